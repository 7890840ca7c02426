/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

import java.io.File;

public final class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    Snapshot(File file) {
        mMetadata = new SnapshotMetadata(file.getName(), file.lastModified());
        mContents = new SnapshotContents(file);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
