package com.jalnozo.gpgs;

import android.os.FileObserver;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
* Provides generalized support for saving and loading ongoing game save files and synchronizing those save files using Google Play Games snapshots.
*/
public class SaveGameManager
{
	private String TAG = "NVIDIA";
	private GoogleApiClient mApiClient = null;
	private File mSaveDir = null;
	private FileObserver mFileObserver = null;
	private Semaphore mNeedsSync;
	private Semaphore mSyncFinished;
	private Thread mThread = null;
	private static final long MAX_AWAIT_TIME_SECONDS = 30;

	private static final String EXT_NEEDSSYNC = ".needsSync";
	private static final String EXT_SYNCED = ".synced";

	/**
	* Constructor that assigns the logging tag to use.
	* @param logTag The Log tag
	*/
	public SaveGameManager(String logTag)
	{
		mNeedsSync = new Semaphore(0);
		mSyncFinished = new Semaphore(0);
		TAG = logTag;
	}

	private byte[] readData(File file)
	{
		try
		{
			byte[] result = null;
			FileInputStream input = new FileInputStream(file);
			// The initial buffer size is only a size hint taken from the file length; the loop
			// reads until the end of the stream whatever the length is.
			ByteArrayOutputStream output = new ByteArrayOutputStream((int)file.length());
			try
			{
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, len);
				}
				result = output.toByteArray();
			}
			finally
			{
				input.close();
				output.close();
			}
			return result;
		}
		catch (IOException e)
		{
			Log.d(TAG, "SaveGameManager: Error reading from " + file.getName() + ": " + e.toString());
		}
		// A read failure returns null rather than throwing. Callers treat null as failure, so a
		// missing file is never uploaded as empty.
		return null;
	}

	private boolean writeData(File file, byte[] data)
	{
		// Null data is rejected before the file is opened, so an existing file is not truncated.
		if (data == null)
		{
			Log.d(TAG, "SaveGameManager: Error writing to " + file.getName() + ": null data");
			return false;
		}
		try
		{
			FileOutputStream output = new FileOutputStream(file);
			try
			{
				output.write(data, 0, data.length);
			}
			finally
			{
				output.close();
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "SaveGameManager: Error writing to " + file.getName() + ": " + e.toString());
			return false;
		}
		return true;
	}

	/**
	* Deletes the specified file in the save directory.
	* @param file The file name of the file to delete.
	*/
	public boolean delete(String file)
	{
		File f = new File(mSaveDir, file);
		return f.delete();
	}

	/**
	* Deletes all cloud snapshots for this game.
	*/
	public void deleteAllCloudFiles()
	{
		if (mApiClient != null && mApiClient.isConnected())
		{
			// Stops any running sync and waits for it, so the thread does not upload files again
			// while they are being deleted.
			this.synchronizeWait(true);
			// Load the Cloud Saves Folder if it exists
			Snapshots.LoadSnapshotsResult loadResult = Games.Snapshots.load(mApiClient, true).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
			// Ensure success.
			if (!loadResult.getStatus().isSuccess())
			{
				Log.d(TAG, "SaveGameManager: Sync Failed to load snapshots from Google Play Games for delete. " + loadResult.getStatus());
			}
			else
			{
				// Loop through snapshots and delete
				SnapshotMetadataBuffer snapshots = loadResult.getSnapshots();
				final int snapshotCount = snapshots.getCount();
				for (int i = 0; i < snapshotCount; i++)
				{
					Snapshots.DeleteSnapshotResult deleteResult = Games.Snapshots.delete(mApiClient, snapshots.get(i)).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
					if (!deleteResult.getStatus().isSuccess())
					{
						Log.d(TAG, "SaveGameManager: Failed to delete snapshot " + snapshots.get(i).getUniqueName() + ". " + deleteResult.getStatus());
					}
				}
				snapshots.release();
			}
		}
	}

	/**
	* Enumerates all of the files in the save directory.
	* @return An array of String objects representing the file names found in the save directory.
	*/
	public String[] enumerate()
	{
		// Waits for any pending sync so the listing reflects downloads and deletions.
		this.synchronizeWait(false);

		Log.d(TAG, "SaveGameManager: Enumerating Directory " + mSaveDir.getName());
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				int extLoc = name.lastIndexOf('.');
				// Hides the sync marker files, so callers see only save names. The result is null
				// if the directory cannot be listed.
				return extLoc == -1 || (!name.substring(extLoc).equals(EXT_NEEDSSYNC) && !name.substring(extLoc).equals(EXT_SYNCED));
			}
		};
		File[] files = mSaveDir.listFiles(filter);
		String[] fileNames = null;
		if (files != null)
		{
			fileNames = new String[files.length];
			for (int i = 0; i < files.length; i++)
			{
				fileNames[i] = files[i].getName();
			}
		}
		return fileNames;
	}

	/**
	* Initializes the SaveGameManager using the specified Google Play Games client and save directory.
	* @param apiClient The Google Play Games client.
	* @param saveDir The save directory that will be monitored for changes and synced to the cloud for the specified player.
	* @return true if successful, false otherwise.
	*/
	public boolean initialize(GoogleApiClient apiClient, File saveDir)
	{
		try
		{
			if (mThread == null)
			{
				mThread = new Thread(new SnapshotSyncRunnable());
				mThread.start();
			}

			// The first call waits for the thread's first pass; with no client set, sync returns
			// at once and this releases the finished signal.
			synchronizeWait(true);

			// Assigned only after waiting, so a running pass never sees the client and directory
			// change in the middle of the pass.
			mApiClient = apiClient;
			mSaveDir = saveDir;

			// Queue sync
			synchronize();

			// Replaces any previous observer so a second initialize does not leave two watchers on
			// the old directory.
			if (mFileObserver != null)
			{
				mFileObserver.stopWatching();
				mFileObserver = null;
			}
			mFileObserver = new FileObserver(saveDir.getCanonicalPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE)
			{
				@Override
				public void onEvent(int event, String path)
				{
					try
					{
						// Changes to .needsSync and .synced marker files are ignored, so writing
						// markers during sync does not trigger another sync.
						if (path != null && !(path.lastIndexOf('.') != -1 && path.substring(path.lastIndexOf('.')).equals(EXT_NEEDSSYNC)) && !(path.lastIndexOf('.') != -1 && path.substring(path.lastIndexOf('.')).equals(EXT_SYNCED)))
						{
							switch( event )
							{
							case FileObserver.CLOSE_WRITE:
							case FileObserver.CREATE:
							case FileObserver.DELETE:
							case FileObserver.MOVED_FROM:
							case FileObserver.MOVED_TO:
								synchronize();
								break;
								default:
								{
									Log.d(TAG, "SaveGameManager: FileObserver: DEFAULT( Event value = " + event + " ) : " + path);
								}
								break;
							}
						}
					}
					catch(Exception e)
					{
						Log.d(TAG, "SaveGameManager: FileObserver: ", e);
					}
				}
			};
			mFileObserver.startWatching();
		}
		catch( Exception e )
		{
			Log.e(TAG, "SaveGameManager: Failed to Initialize:  ", e );
			return false;
		}
		return true;
	}

	/**
	* Returns the contents of the specified save game file.
	* @param file The file name of the file to load.
	* @param lastModifiedOut A long[] such that the first value will be set to the last-modified date of the file that is read. Can be an empty array.
	* @return The contents of the file, or null if an exception occurred.
	*/
	public byte[] read(String file, long[] lastModifiedOut)
	{
		// Waits for any pending sync so a newer cloud copy is read rather than the stale local
		// one.
		this.synchronizeWait(false);

		File f = new File(mSaveDir, file);
		// An empty array skips reporting the time; a null array throws.
		if (lastModifiedOut.length > 0)
		{
			lastModifiedOut[0] = f.lastModified();
		}
		return readData(f);
	}

	/**
	* Set the Google Play Games client to use.
	* @param apiClient The Google Play Games client to use for synchronization save games.
	*/
	public void setApiClient(GoogleApiClient apiClient)
	{
		mApiClient = apiClient;
	}

	/**
	* Set the log tag to use during logging.
	* @param logTag The Android log tag to use.
	*/
	public void setTag(String logTag)
	{
		TAG = logTag;
	}

	/**
	* Signals the synchronization thread to perform a synchronization but does not block.
	*/
	public void synchronize()
	{
		// Draining first makes later synchronizeWait calls block until the newly requested pass
		// ends, not return on the previous pass's permit.
		mSyncFinished.drainPermits();
		mNeedsSync.release();
	}

	/**
	* Blocks until the synchronization thread has finished synchronizing.
	* @param interruptCurrentSync true to drop pending sync requests and interrupt any ongoing sync first.
	*/
	public void synchronizeWait(boolean interruptCurrentSync)
	{
		if( interruptCurrentSync )
		{
			// Wipe out any previous sync requests
			mNeedsSync.drainPermits();
			// Try and interrupt any ongoing sync.
			mThread.interrupt();
		}
		// Wait for sync finished signal.
		mSyncFinished.acquireUninterruptibly();
		mSyncFinished.release();
	}

	/**
	* Writes data to the specified file in the save directory.
	* @param file The file name of the file to write.
	* @param data The data to write into the file. Will overwrite an existing file.
	* @return true if the file was successfully written, false otherwise.
	*/
	public boolean write(String file, byte[] data)
	{
		File f = new File(mSaveDir, file);
		return writeData(f, data);
	}

	/**
	* Runnable used to synchronize the local save files in the mSaveDir with the snapshots in the cloud.
	*/
	private class SnapshotSyncRunnable implements Runnable
	{
		/**
		 * Tolerance in milliseconds, so small clock or file system rounding differences do not
		 * cause an upload or download.
		 */
		private static final int TIMESTAMP_RESOLUTION = 2000;
		private static final int FIRST_IS_NEWER = 1;
		private static final int SAME_AGE = 0;
		private static final int FIRST_IS_OLDER = -1;

		/**
		 * Compares two millisecond times with a tolerance of TIMESTAMP_RESOLUTION. For example, t1
		 * = 10000 and t2 = 11500 gives a difference of 1500, which is within 2000, so the result
		 * is SAME_AGE; t2 = 12500 gives FIRST_IS_OLDER.
		 */
		private int CompareTimestamps( long t1, long t2 )
		{
			long diff = t2 - t1;
			if( diff > TIMESTAMP_RESOLUTION )
			{
				return FIRST_IS_OLDER;
			}
			else if( diff < -TIMESTAMP_RESOLUTION )
			{
				return FIRST_IS_NEWER;
			}
			return SAME_AGE;
		}

		/**
		* Deletes the specified snapshot from the cloud.
		* @param metaData The metadata for the snapshot in the cloud.
		* @return true if successful, false otherwise.
		*/
		private boolean deleteSnapshot(SnapshotMetadata metaData)
		{
			Snapshots.DeleteSnapshotResult deleteResult = Games.Snapshots.delete(mApiClient, metaData).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
			if (!deleteResult.getStatus().isSuccess())
			{
				Log.d(TAG, "SaveGameManager: Failed to delete snapshot " + metaData.getUniqueName() + ". " + deleteResult.getStatus());
				return false;
			}
			return true;
		}

		private boolean downloadSnapshot(Snapshot snapshot, long timestamp, File destFile)
		{
			try
			{
				SnapshotContents contents = snapshot.getSnapshotContents();
				if (contents == null)
				{
					Log.d(TAG, "SaveGameManager: Failed to download snapshot " + destFile.getName() + ". snapshotContents is null");
					return false;
				}
				byte[] data = contents.readFully();
				if (data == null)
				{
					Log.d(TAG, "SaveGameManager: Failed to download snapshot " + destFile.getName() + ". data is null");
					return false;
				}
				if (!writeData(destFile, data))
				{
					// Removes a partly written file so it is not later taken as a newer local save
					// and uploaded.
					destFile.delete();
					return false;
				}
				// The timestamp is set to the cloud time so the next CompareTimestamps sees the
				// two copies as the same age.
				destFile.setLastModified(timestamp);
			}
			catch (IOException e)
			{
				Log.d(TAG, "SaveGameManager: Failed to download snapshot " + destFile.getName() + ". " + e);
				return false;
			}
			finally
			{
				// Be sure to release the snapshot!
				Games.Snapshots.discardAndClose(mApiClient, snapshot);
			}
			return true;
		}

		/**
		* Replaces the local save file with the specified snapshot.
		* @param metaData The metadata for the file in the cloud.
		* @param timestamp The newest timestamp for the cloud save.
		* @param localFile The local save file to replace.
		* @return true if the local file was replaced, false otherwise.
		*/
		private boolean replaceLocal(SnapshotMetadata metaData, long timestamp, File localFile)
		{
			// The 3 is passed as given to open; the same value is used wherever a snapshot is
			// opened.
			Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mApiClient, metaData, 3).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
			if (!openResult.getStatus().isSuccess())
			{
				Log.d(TAG, "SaveGameManager: Failed to open snapshot " + metaData.getUniqueName() + ". " + openResult.getStatus());
				return false;
			}
			return downloadSnapshot(openResult.getSnapshot(), timestamp, localFile);
		}

		/**
		* Replaces the specified snapshot with the local save file.
		* @param metaData The metadata for the file in the cloud.
		* @param localFile The local save file to use to replace the snapshot.
		* @return true if successful, false otherwise.
		*/
		private boolean replaceSnapshot(SnapshotMetadata metaData, File localFile)
		{
			Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mApiClient, metaData, 3).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
			if (!openResult.getStatus().isSuccess())
			{
				Log.d(TAG, "SaveGameManager: Failed to open snapshot " + localFile.getName() + ". " + openResult.getStatus());
				return false;
			}
			return uploadSnapshot(openResult.getSnapshot(), localFile);
		}

		/**
		* Performs the actual synchronization between the local save files and the cloud snapshots.
		*/
		private void sync()
		{
			// If not signed in, return
			if (mApiClient == null || !mApiClient.isConnected())
			{
				return;
			}

			Log.d(TAG, "SaveGameManager: Sync Starting");

			// Load the Cloud Saves Folder if it exists
			Snapshots.LoadSnapshotsResult loadResult = Games.Snapshots.load(mApiClient, true).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
			// Ensure success.
			if (!loadResult.getStatus().isSuccess())
			{
				Log.d(TAG, "SaveGameManager: Sync Failed to load snapshots from Google Play Games. " + loadResult.getStatus());
				return;
			}

			// Loop through snapshots and download those that are newer than any locally available saved games into the local save folder.
			SnapshotMetadataBuffer snapshots = loadResult.getSnapshots();
			try
			{
				ArrayList<String> foundNames = new ArrayList<String>();
				final int snapshotCount = snapshots.getCount();
				for (int i = 0; i < snapshotCount; i++)
				{
					if (Thread.interrupted())
					{
						Log.d(TAG, "SaveGameManager: Sync Aborted");
						return;
					}
					SnapshotMetadata metaData = snapshots.get(i);
					// Truncate to whole seconds
					long snapshotLastModified = metaData.getLastModifiedTimestamp() / 1000L * 1000L;
					String uniqueName = metaData.getUniqueName();
					File localSavedFile = new File(mSaveDir, uniqueName);
					File syncedFile = new File(mSaveDir, uniqueName + EXT_SYNCED);
					if (!localSavedFile.exists())
					{
						if (syncedFile.exists())
						{
							// We used to have this locally; fetch it again only if the cloud save is newer than the last sync
							if (CompareTimestamps(syncedFile.lastModified(), snapshotLastModified) == FIRST_IS_OLDER)
							{
								// Since the file doesn't exist locally, but does exist in the cloud, download it from the cloud.
								Log.d(TAG, "SaveGameManager: Downloading snapshot " + uniqueName + " because the local synced file is older.");
								if (replaceLocal(metaData, snapshotLastModified, new File(mSaveDir, uniqueName)))
								{
									updateSynced(syncedFile, snapshotLastModified);
								}
								// Recorded even if the download failed, so the local loop below
								// does not treat the name as absent from the cloud.
								foundNames.add(uniqueName);
							}
							else // otherwise it has been deleted locally, so delete the cloud version
							{
								Log.d(TAG, "SaveGameManager: Deleting snapshot " + uniqueName + " because it was deleted locally.");
								// The marker is only removed once the cloud delete succeeds, so a
								// failed delete is retried on the next sync.
								if (deleteSnapshot(metaData))
								{
									syncedFile.delete();
								}
							}
						}
						else
						{
							// If no local version exists, get the cloud version
							// Since the file doesn't exist locally, but does exist in the cloud, download it from the cloud.
							Log.d(TAG, "SaveGameManager: Downloading snapshot " + uniqueName + " because there is no local save.");
							if (replaceLocal(metaData, snapshotLastModified, new File(mSaveDir, uniqueName)))
							{
								updateSynced(syncedFile, snapshotLastModified);
							}
							foundNames.add(uniqueName);
						}
					}
					else
					{
						// If the local version exists, determine if it matches.
						int timestampDiff = CompareTimestamps(localSavedFile.lastModified(), snapshotLastModified);
						if (timestampDiff == FIRST_IS_NEWER)
						{
							Log.d(TAG, "SaveGameManager: Uploading snapshot " + uniqueName + " because local is newer.");
							if (replaceSnapshot(metaData, localSavedFile))
							{
								// Records the local time, which uploadSnapshot has just set to the
								// committed snapshot time.
								updateSynced(syncedFile, localSavedFile.lastModified());
							}
						}
						else if (timestampDiff == FIRST_IS_OLDER)
						{
							Log.d(TAG, "SaveGameManager: Downloading snapshot " + uniqueName + " because local is older.");
							if (replaceLocal(metaData, snapshotLastModified, localSavedFile))
							{
								updateSynced(syncedFile, snapshotLastModified);
							}
						}
						else
						{
							Log.d(TAG, "SaveGameManager: Found snapshot: " + uniqueName);
						}
						foundNames.add(uniqueName);
					}
				}

				// Go through local files not found in the cloud: delete those that were synced before, upload the rest.
				// null when the directory is missing or unreadable; there is then no local file.
				File[] files = mSaveDir.listFiles();
				for (File f : files == null ? new File[0] : files)
				{
					if (Thread.interrupted())
					{
						Log.d(TAG, "SaveGameManager: Sync Aborted");
						// Breaks instead of returning so the buffer is still released in finally
						// and the finish log runs.
						break;
					}
					String uniqueName = f.getName();
					int extLoc = uniqueName.lastIndexOf('.');
					// Remove leftover sync request files
					if (extLoc != -1 && f.getName().substring(extLoc).equals(EXT_NEEDSSYNC))
					{
						f.delete();
						continue;
					}
					// Skipped the synced files, we create them for every save file we touch
					if (extLoc != -1 && f.getName().substring(extLoc).equals(EXT_SYNCED))
					{
						continue;
					}
					// Names handled in the cloud loop are skipped. The rest are either deleted in
					// the cloud (they have a marker) or never uploaded (they have no marker).
					if (!foundNames.contains(uniqueName))
					{
						File syncedFile = new File(mSaveDir, uniqueName + EXT_SYNCED);
						if (syncedFile.exists())
						{
							// We found a synced file for this save, meaning this was deleted in the cloud
							Log.d(TAG, "SaveGameManager: Deleting local save " + uniqueName + " because it has been deleted from the cloud");
							f.delete();
							syncedFile.delete();
						}
						else
						{
							// Local save but no cloud save, upload it since it hasn't been synced yet
							Log.d(TAG, "SaveGameManager: Uploading local save " + uniqueName + " because it has not been uploaded to the cloud yet");
							// Opens by name with create set to true, so a new snapshot is created
							// for this file.
							Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mApiClient, uniqueName, true, 3).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
							if (!openResult.getStatus().isSuccess())
							{
								Log.d(TAG, "SaveGameManager: Failed to open snapshot " + uniqueName + ". " + openResult.getStatus());
								continue;
							}
							if (uploadSnapshot(openResult.getSnapshot(), f))
							{
								updateSynced(syncedFile, f.lastModified());
							}
						}
					}
				}
			}
			finally
			{
				// Be sure to release the buffer!
				snapshots.release();
			}

			Log.d(TAG, "SaveGameManager: Sync Finished");
		}

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					// Blocks until at least one sync has been requested; an interrupt that lands
					// while idle is swallowed below and still counts as a finished sync.
					mNeedsSync.acquire();

					// We don't want to run the loop for every request, just once for all outstanding requests.
					mNeedsSync.drainPermits();
					// Clears the finished signal before syncing, so synchronizeWait callers block
					// until this pass completes rather than returning on a stale permit.
					mSyncFinished.drainPermits();

					sync();
				}
				catch (InterruptedException e)
				{
				}

				// Always released, even after an interrupt or an early return from sync, so
				// waiters are never left blocked once a pass ends.
				mSyncFinished.release();
			}
		}

		private void updateSynced(File synced, long timestamp)
		{
			try
			{
				// createNewFile does nothing if the marker already exists, and the timestamp is
				// still updated.
				synced.createNewFile();
				synced.setLastModified(timestamp);
			}
			catch (IOException e)
			{
				Log.d(TAG, "SaveGameManager: Failed to update synced file", e);
			}
		}

		/**
		* Uploads the specified local save file to the specified cloud snapshot.
		* @param snapshot The snapshot to modify with the local save data.
		* @param localFile The local file to upload.
		* @return true if successful, false otherwise.
		*/
		private boolean uploadSnapshot(Snapshot snapshot, File localFile)
		{
			byte[] data = readData(localFile);
			if (data == null)
			{
				// The opened snapshot has to be closed even when there is nothing to upload.
				Games.Snapshots.discardAndClose(mApiClient, snapshot);
				return false;
			}
			else
			{
				SnapshotContents snapshotContents = snapshot.getSnapshotContents();
				snapshotContents.writeBytes(data);

				SnapshotMetadataChange metaDataChange = new SnapshotMetadataChange.Builder().build();
				Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(mApiClient, snapshot, metaDataChange).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
				if (!commitResult.getStatus().isSuccess())
				{
					Log.d(TAG, "SaveGameManager: Failed to commit snapshot " + localFile.getName() + ". " + commitResult.getStatus());
					return false;
				}
				// Aligns the local time with the cloud time so the next sync compares them as the
				// same age instead of uploading again.
				localFile.setLastModified(commitResult.getSnapshotMetadata().getLastModifiedTimestamp());
			}
			return true;
		}
	}
}
