/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class SnapshotMetadataBuffer extends DataBuffer<SnapshotMetadata> {
    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        super(items);
    }
}
