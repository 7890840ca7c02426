/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String mName;
    private final long mModified;

    SnapshotMetadata(String uniqueName, long lastModified) {
        mName = uniqueName;
        mModified = lastModified;
    }

    public String getUniqueName() {
        return mName;
    }

    public long getLastModifiedTimestamp() {
        return mModified;
    }

    @Override
    public String toString() {
        return mName + "@" + mModified;
    }
}
