package com.jalnozo.gpgs;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>AchievementsManager</code> class handles syncing of all achievement requests with Google Play Services. 
 * 
 * <p>If the <code>GoogleApiClient</code> is not connected, unlock, reveal and increment requests are saved offline
 * and are sent to Google Play Services on the next call to <code>initialize</code> with a connected client.
 * 
 * <p>In order to keep offline data safe the given key will be used with a cipher to encrypt all the data.
 */
public class AchievementsManager {

	private static final int REQUEST_ACHIEVEMENTS	= 10001;
	
	private GoogleApiClient mApiClient = null;
	private Activity mActivity = null;
	private String TAG = "NVIDIA";
	
	private Achievement[] mAchievements = null;
    private File mOfflineDB = null; 	// The file that contains the offline achievements
    private String mEncryptionKey = null;
    
    private LinkedList<String> mUnlockedDisconnected = null;			// Offline 'unlocked' request
    private LinkedList<String> mRevealedDisconnected = null;			// Offline 'reveal' request
    private HashMap<String,Integer> mIncrementedDisconnected = null;	// Offline 'increment' request
	
	private boolean mShowingAchievements 		 = false; // If user is in achievements UI while this is set to true
	
	
	
	/**
	 * Creates a new instance of the AchievementsManager class.
	 * 
	 * @param tag	a string to put in adb logs, used for easy search of AchievementsManager actions in logs.
	 * @param act	the current activity.
	 */
	public AchievementsManager(String tag, Activity act) {
		TAG = tag;
		mActivity = act;
	}
	
	
	
	private void addOfflineIncrement(String achievement, int value) {
		// Accumulate increments made while offline
		Integer previous = mIncrementedDisconnected.get(achievement);
		mIncrementedDisconnected.put(achievement, previous == null ? value : previous + value);
		saveOfflineDB();
	}
	
	
	
	private void addOfflineReveal(String achievement) {
		boolean add = true;
		for(String aracc : mRevealedDisconnected) {
			if(achievement.equals(aracc)) {
				// If an existing reveal was found -- stop the check
				add = false;
				break;
			}
		}
		
		if(add) {
			mRevealedDisconnected.add(achievement);
			saveOfflineDB();
		}
	}
	
	
	
	private void addOfflineUnlock(String achievemnt) {
		boolean add = true;
		for(String aracc : mUnlockedDisconnected) {
			if(achievemnt.equals(aracc)) {
				// If an existing unlock was found -- stop the check
				add = false;
				break;
			}
		}
		
		if(add) {
			mUnlockedDisconnected.add(achievemnt);
			saveOfflineDB();
		}
	}
	
	
	
	private void incrementOfflineIncrements() {
		Iterator<Map.Entry<String, Integer>> it = mIncrementedDisconnected.entrySet().iterator();
		
		while(it.hasNext()) {
			Map.Entry<String, Integer> entry 	= it.next();
			String key 						= entry.getKey();
			int value 						= entry.getValue();
			
			Games.Achievements.increment(mApiClient, key, value);
		}
		
		mIncrementedDisconnected.clear();
	}
	
	
	
	private void load(boolean force) {
		if(mApiClient == null || !mApiClient.isConnected())
			return;

		Games.Achievements.load(mApiClient, force).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

			@Override
			public void onResult(Achievements.LoadAchievementsResult result) {
				if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
					Log.w(TAG, "Failed to load achievements");
					result.release();
				}
				else {
					AchievementBuffer abuff = result.getAchievements();
					
					int len = abuff.getCount();
					mAchievements = new Achievement[len];
					
					for(int i = 0; i < len; ++i)
						mAchievements[i] = abuff.get(i);
					
					Log.d(TAG, "Loaded " + len + " Achievements");
					result.release();
				}
			}
		});
	}

	
	
	private void loadOfflineDB() {
		try {
			byte[] bytes 							= new byte[(int) mOfflineDB.length()];
            DataInputStream in 						= new DataInputStream(new FileInputStream(mOfflineDB));
            in.readFully(bytes);
            in.close();
            String decipered 						= SimpleEncryption.decrypt(bytes, mEncryptionKey);
            BufferedReader read 					= new BufferedReader(new StringReader(decipered));
            
            String line = read.readLine();
            
            while(line != null) {
            	if(line.startsWith("unlocked=")) {
            		String item = line.substring(line.indexOf("=") + 1);
            		mUnlockedDisconnected.add(item);
            	}
            	else if(line.startsWith("revealed=")) {
            		String item = line.substring(line.indexOf("=") + 1);
            		mRevealedDisconnected.add(item);
            	}
            	else if(line.startsWith("incremented=")) {
            		String sub = line.substring(line.indexOf("=") + 1, line.indexOf(","));
            		int value  = Integer.parseInt(line.substring(line.indexOf(",") + 1));
            		mIncrementedDisconnected.put(sub, value);
            	}
            	
            	line = read.readLine();
            }
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: ", e);
		}
	}
	
	
	
	private void revealOfflineReveals() {
		for(String aracc : mRevealedDisconnected) {
			Games.Achievements.reveal(mApiClient, aracc);
		}
		
		mRevealedDisconnected.clear();
	}
	
	
	
	private String sanitizeEncryptionKey(String key) {
		int len = key.length(); 
		
		if(len != 16) {
			if(len > 16) {
				Log.w(TAG, "AchievementsManager: Encryption key is too long");
				key = key.substring(0, 16);
			}
			else if(len < 16) {
				Log.w(TAG, "AchievementsManager: Encryption key is too short");
				key = String.format("%1$-16s", key);
			}
		}
		
		return key;
	}
	
	
	
	private void saveOfflineDB() {
        try {        	
        	StringBuilder sb = new StringBuilder();
        	
        	Iterator<String> itunl = mUnlockedDisconnected.iterator();
        	while(itunl.hasNext()) {
        		String item = itunl.next();
        		sb.append("unlocked=" + item + "\n");
        	}
        	
        	Iterator<String> itrev = mRevealedDisconnected.iterator();
        	while(itrev.hasNext()) {
        		String item = itrev.next();
        		sb.append("revealed=" + item + "\n");
        	}
        	
        	Iterator<Map.Entry<String, Integer>> itinc = mIncrementedDisconnected.entrySet().iterator();
        	while(itinc.hasNext()) {
        		Map.Entry<String, Integer> entry = itinc.next();
        		sb.append("incremented=" + entry.getKey() + "," + entry.getValue() + "\n");
        	}

			FileOutputStream out 	= new FileOutputStream(mOfflineDB);
			byte[] enc 				= SimpleEncryption.encrypt(sb.toString(), mEncryptionKey);
			
			out.write(enc);
			out.close();
        }
        catch(Exception e) {
        	Log.w(TAG, "AchievementsManager: ", e);
        }
	}
	
	
	
	private void unlockOfflineUnlocks() {
		for(String aracc : mUnlockedDisconnected) {
			Games.Achievements.unlock(mApiClient, aracc);
		}
		
		mUnlockedDisconnected.clear();
	}
	
	
	
	/**
	 * Increment an achievement. If the player is disconnected the increment value will be saved offline.
	 *  
	 * @param achievement	the string achievement ID associated with this achievement.
	 * @param amount		the value to increment the achievement with.
	 * @return				weather the increment was successful or not.
	 */
	public boolean increment(String achievement, int amount) {
		boolean retVal = false;
		
		try {
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Can't increment achievement " + achievement + " because user is diconnected");
				addOfflineIncrement(achievement, amount);
			}
			else {
				Log.d(TAG, "AchievementsManager: Incrementing achievement " + achievement);
				Games.Achievements.increment(mApiClient, achievement, amount);
				retVal = true;
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: Increment achievment '" + achievement + "' failed: " + e);
			addOfflineIncrement(achievement, amount);
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Increment an achievement. If the player is disconnected the increment value will be saved offline.
	 * 
	 * @param resourceID	string name representing the achievement id as set saved in the resource id.
	 * @param value			the value to increment the achievement with.
	 * @return				weather the increment was successful or not.
	 */
	public boolean incrementByName(String resourceID, int value) {
		boolean retVal = false;
		
		try {
			int id = mActivity.getResources().getIdentifier(resourceID, "string", mActivity.getPackageName());
			String achievementID = mActivity.getBaseContext().getString(id);
			
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Can't increment achievement " + resourceID + " because user is diconnected");
				addOfflineIncrement(achievementID, value);
			}
			else {
				Log.d(TAG, "AchievementsManager: Incrementing achievement " + achievementID);
				Games.Achievements.increment(mApiClient, achievementID, value);
				retVal = true;
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: Increment achievment '" + resourceID + "' failed: " + e);
		}
		
		
		return retVal;
	}
	
	
	
	/**
	 * Sets up the offline storage and, if the client is connected, sends all saved offline requests
	 * and loads the achievements.
	 * 
	 * @param googleApiClient	the <code>GoogleApiClient</code> to use. If null then will only write to file.
	 * @param writePath			a file path where to save all data.
	 * @param postFix			this is added at the end of the save file name. This is used to make sure several users can share the same device.
	 * @param encryptionKey		key to encrypt all data that will be saved to the file.
	 * 
	 * @see com.google.android.gms.common.api.GoogleApiClient					GoogleApiClient
	 */
	public void initialize(GoogleApiClient googleApiClient, File writePath, String postFix, String encryptionKey) {
		try {
			mEncryptionKey 				= sanitizeEncryptionKey(encryptionKey);
			String fname 				= "oad" + postFix + ".bin";	
			mApiClient 					= googleApiClient;

			mUnlockedDisconnected 		= new LinkedList<String>();
			mRevealedDisconnected 		= new LinkedList<String>();
			mIncrementedDisconnected	= new HashMap<String, Integer>();
			
			mOfflineDB = new File(writePath, fname);

			if(mOfflineDB.exists()) {
				loadOfflineDB();
			}
			
			if(mApiClient != null && mApiClient.isConnected()) {
				unlockOfflineUnlocks();
				revealOfflineReveals();
				incrementOfflineIncrements();
	            mOfflineDB.delete();
				load(true);
			}	
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: ", e);
		}
	}
	
	
	
	/**
	 * Will return true if the <code>AchievementsManager</code> launched the achievements UI,
	 * false otherwise. 
	 * 
	 * @return	true if achievements UI is currently opened.
	 */
	public boolean isShowingAchievements() {
		return mShowingAchievements;
	}
	

	
	/**
	 * Clears the flag that marks the achievements UI as shown.
	 */
	public void resetShowingAchievements() {
		mShowingAchievements = false;
	}
	
	
	
	/**
	 * Reveal an achievement. If the player is offline the reveal value will be saved on disk.
	 * 
	 * @param achievement	the string achievement id associated with this achievement.
	 * @return				weather the reveal value was succesful or not.
	 */
	public boolean reveal(String achievement) {
		boolean retVal = false;
		
		try {
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Can't reveal achievement " + achievement + " because user is diconnected");
				addOfflineReveal(achievement);
			}
			else {
				Log.d(TAG, "AchievementsManager: Revealing achievement " + achievement);
				Games.Achievements.reveal(mApiClient, achievement);
				retVal = true;
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: reveal achievment '" + achievement + "' failed: " + e);
			addOfflineReveal(achievement);
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Set the google api client. This is to be used if client was not defined at time of
	 * achievement manager constructor, but only in the connected callback.
	 * 
	 * @param googleApiClient	a valid <code>GoogleApiClient</code>.
	 * 
	 * @see com.google.android.gms.common.api.GoogleApiClient 					GoogleApiClient
	 */
	public void setApiClient(GoogleApiClient googleApiClient) {
		mApiClient = googleApiClient;
	}
	

	
	/**
	 * Can be used to set a different tag to the logs.
	 * 
	 * @param tag	the new tag. 
	 */
	public void setTag(String tag) {
		TAG = tag;
	}

	
	/**
	 * Launches the achievements UI. This <b>DOES NOT</b> handle the UI result; the activity
	 * has to handle it in its own onActivityResult.
	 * 
	 * @return weather the <code>AchievementsManager</code> could launch the user interface.
	 */
	public boolean showUI() {
		boolean retVal = true;
		
		try {
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Not showing achievments UI because GoogleAPIClient is not connected");
				retVal = false;
			}
			else {
				Log.d(TAG, "AchievementsManager: Showing achievments UI");
				mShowingAchievements = true;
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mApiClient),REQUEST_ACHIEVEMENTS);
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: Show achievment UI failed: " + e);
			mShowingAchievements = false;
			retVal = false;
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Unlock an achievement. If the player is disconnected the unlock value will be saved on disk.
	 * 
	 * @param achievement	the string achievement id associated with this achievement.
	 * @return				weather the unlock value was successful or not.
	 */
	public boolean unlock(String achievement) {
		boolean retVal = false;
		
		try {
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Can't unlock achievement " + achievement + " because user is diconnected");
				addOfflineUnlock(achievement);
			}
			else {
				Log.d(TAG, "AchievementsManager: Unlocking achievement " + achievement);
				Games.Achievements.unlock(mApiClient, achievement);
				retVal = true;
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: Unlock achievment '" + achievement + "' failed: " + e);
			addOfflineUnlock(achievement);
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Unlock an achievement. If the player is disconnected the unlock value will be saved on disk.
	 * 
	 * @param resourceID	string name representing the achievement id as set saved in the resource id.
	 * @return				weather the unlock was successful or not.
	 */
	public boolean unlockByName(String resourceID) {
		boolean retVal = false;
		
		try {
			int id = mActivity.getResources().getIdentifier(resourceID, "string", mActivity.getPackageName());
			String achievementID = mActivity.getBaseContext().getString(id);
			
			if(mApiClient == null || !mApiClient.isConnected()) {
				Log.d(TAG, "AchievementsManager: Can't unlock achievement " + resourceID + " because user is diconnected");
				addOfflineUnlock(achievementID);
			}
			else {
				Log.d(TAG, "AchievementsManager: Unlocking achievement " + achievementID + "(" + resourceID + ")");
				Games.Achievements.unlock(mApiClient, achievementID);
				retVal = true;
			}
		}
		catch(Exception e) {
			Log.w(TAG, "AchievementsManager: UnlockByName on '" + resourceID + "' achievment failed: " + e);
		}
		
		return retVal;
	}
	
	
	
	static class SimpleEncryption {
		
		private static String mCipherInitVector = "6B1A7314410C4f6b";
		
		
		public static String decrypt(byte[] enc, String key) throws Exception {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(mCipherInitVector.getBytes("UTF-8")));
			return new String(cipher.doFinal(enc), "UTF-8");
		}

		
		public static byte[] encrypt(String inp, String key) throws Exception {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(mCipherInitVector.getBytes("UTF-8")));
			return cipher.doFinal(inp.getBytes("UTF-8"));
		}
	}
}
