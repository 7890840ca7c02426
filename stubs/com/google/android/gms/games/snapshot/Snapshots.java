/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

// Each snapshot is a file named by its unique name in the folder of system property
// gms.stub.snapshots.dir (default: gms-snapshots in the app's files dir); its time is the file's.
public final class Snapshots {
    public static final class LoadSnapshotsResult extends Result {
        private final SnapshotMetadataBuffer mBuffer;

        LoadSnapshotsResult(int statusCode, SnapshotMetadataBuffer buffer) {
            super(statusCode);
            mBuffer = buffer;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return mBuffer;
        }

        @Override
        public void release() {
            mBuffer.release();
        }
    }

    public static final class OpenSnapshotResult extends Result {
        private final Snapshot mSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot) {
            super(statusCode);
            mSnapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }
    }

    public static final class CommitSnapshotResult extends Result {
        private final SnapshotMetadata mMetadata;

        CommitSnapshotResult(int statusCode, SnapshotMetadata metadata) {
            super(statusCode);
            mMetadata = metadata;
        }

        public SnapshotMetadata getSnapshotMetadata() {
            return mMetadata;
        }
    }

    public static final class DeleteSnapshotResult extends Result {
        DeleteSnapshotResult(int statusCode) {
            super(statusCode);
        }
    }

    // These calls run on worker threads, so a client that went away gives a failed result, not an exception.
    private static int status(GoogleApiClient client, boolean ok) {
        return !client.isConnected() ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : ok ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
    }

    private static File dir(GoogleApiClient client) {
        String dir = System.getProperty("gms.stub.snapshots.dir");
        File d = dir != null ? new File(dir) : new File(client.getContext().getFilesDir(), "gms-snapshots");
        d.mkdirs();
        return d;
    }

    // Names may not start with a dot (kept for temporary files) nor leave the folder.
    private static boolean valid(String name) {
        return name.matches("[\\w~-][\\w.~-]*");
    }

    public synchronized PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
        File[] files = client.isConnected() ? dir(client).listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile() && valid(files[i].getName()))
                list.add(new SnapshotMetadata(files[i].getName(), files[i].lastModified()));
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(status(client, true), new SnapshotMetadataBuffer(list)));
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata, int conflictPolicy) {
        return open(client, metadata.getUniqueName(), false, conflictPolicy);
    }

    // There is a single writer, so no conflicts arise and the policy is not needed.
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound, int conflictPolicy) {
        File f = new File(dir(client), name);
        int code = status(client, valid(name) && (createIfNotFound || f.isFile()));
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(code, code == GamesStatusCodes.STATUS_OK ? new Snapshot(f) : null));
    }

    // Writes the contents through a temporary file, so the snapshot is replaced whole.
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotContents contents = snapshot.getSnapshotContents();
        int code = status(client, true);
        SnapshotMetadata metadata = null;
        synchronized (contents) {
            File f = contents.mFile, tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
            try {
                if (code == GamesStatusCodes.STATUS_OK) {
                    Files.write(tmp.toPath(), contents.readFully());
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    metadata = new SnapshotMetadata(f.getName(), f.lastModified());
                    contents.mClosed = true;
                }
            } catch (IOException e) {
                tmp.delete();
                code = GamesStatusCodes.STATUS_INTERNAL_ERROR;
            }
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(code, metadata));
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        synchronized (snapshot.getSnapshotContents()) {
            snapshot.getSnapshotContents().mClosed = true;
        }
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(status(client, client.isConnected() && new File(dir(client), metadata.getUniqueName()).delete())));
    }
}
