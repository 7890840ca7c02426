/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

// The project sets no fields, so a change carries nothing beyond the commit itself.
public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
