/* Stand-in for the expansion downloader library: a small in-process replacement for this project (not the real library). */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The downloads (one row per file) and one metadata row (last licence-checked version code, flags, status). */
public class DownloadsDB extends SQLiteOpenHelper {

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SUCCESS = 200;

    private static DownloadsDB sInstance;
    private final Context mContext;

    public static class DownloadInfo {
        public int mIndex;
        public String mUrl;
        public String mFileName;
        public long mTotalBytes;
        public long mCurrentBytes;
        public int mStatus;
    }

    public static synchronized DownloadsDB getDB(Context c) {
        // A new application (as each Robolectric test has) gets its own store.
        if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
            sInstance = new DownloadsDB(c.getApplicationContext());
        }
        return sInstance;
    }

    private DownloadsDB(Context c) {
        super(c, "DownloadsDB", null, 1);
        mContext = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (idx INTEGER PRIMARY KEY, url TEXT, filename TEXT, totalbytes INTEGER,"
                + " currentbytes INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE metadata (id INTEGER PRIMARY KEY, versioncode INTEGER, flags INTEGER, status INTEGER)");
        db.execSQL("INSERT INTO metadata VALUES (0, -1, 0, 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateDownload(int index, String url, String fileName, long totalBytes, long currentBytes, int status) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO downloads VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{index, url, fileName, totalBytes, currentBytes, status});
    }

    public void updateDownload(int index, long currentBytes, int status) {
        getWritableDatabase().execSQL("UPDATE downloads SET currentbytes = ?, status = ? WHERE idx = ?",
                new Object[]{currentBytes, status, index});
    }

    public List<DownloadInfo> getDownloads() {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM downloads ORDER BY idx", null);
        while (c.moveToNext()) {
            DownloadInfo d = new DownloadInfo();
            d.mIndex = c.getInt(0);
            d.mUrl = c.getString(1);
            d.mFileName = c.getString(2);
            d.mTotalBytes = c.getLong(3);
            d.mCurrentBytes = c.getLong(4);
            d.mStatus = c.getInt(5);
            list.add(d);
        }
        c.close();
        return list;
    }

    public void updateMetadata(int versionCode, int status) {
        getWritableDatabase().execSQL("UPDATE metadata SET versioncode = ?, status = ?", new Object[]{versionCode, status});
    }

    public void updateFlags(int flags) {
        getWritableDatabase().execSQL("UPDATE metadata SET flags = ?", new Object[]{flags});
    }

    private int metadata(String column) {
        Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM metadata", null);
        int value = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return value;
    }

    public int getLastCheckedVersionCode() {
        return metadata("versioncode");
    }

    public int getFlags() {
        return metadata("flags");
    }

    public int getStatus() {
        return metadata("status");
    }
}
