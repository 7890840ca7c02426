/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// Reads the snapshot's file; written bytes wait in memory for Snapshots.commitAndClose.
public final class SnapshotContents {
    final File mFile;
    byte[] mData;
    boolean mClosed;

    SnapshotContents(File file) {
        mFile = file;
    }

    public synchronized byte[] readFully() throws IOException {
        if (mClosed)
            throw new IOException("snapshot closed");
        if (mData != null)
            return mData.clone();
        return mFile.isFile() ? Files.readAllBytes(mFile.toPath()) : new byte[0];
    }

    public synchronized boolean writeBytes(byte[] data) {
        if (mClosed)
            return false;
        mData = data.clone();
        return true;
    }
}
