/*
 * Hosts a native game engine inside one Android activity. It loads the native library, builds a
 * GPU surface with splash and progress overlays, and forwards lifecycle changes, touch, key,
 * gamepad and mouse input, network status and vsync frame times to NativeCallback_ methods. The
 * public JavaCallback_ methods provide movie, music and pooled-sound playback, dialogs and a
 * text-entry dialog, cloud snapshots, sign-in, achievements, invites and voice capture, and most
 * of them post their UI work through the main-thread handler. Startup must run in order: onCreate
 * creates the handler, systemStartupCheck sets the storage paths, and only then does systemInit
 * build the surface, sound pool and shared values that later callbacks read. Pause and resume both
 * go through SetInterruption, which owns the paused flag, the wake lock and the frame-callback
 * chain, while voice capture shares one frame buffer between a background thread and the reader
 * under a single lock with two conditions.
 */
package com.velvaro.BorderlandsTPS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.AutomaticGainControl;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.jalnozo.gpgs.AchievementsManager;
import com.jalnozo.gpgs.GoogleServicesSignIn;
import com.jalnozo.gpgs.MultiplayerManager;
import com.jalnozo.gpgs.SaveGameManager;
import com.jalnozo.nvsi.NvSecureInterfaceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the movie-completion, movie-error, input-device, sign-in, memory-trim and
 * permission-result callbacks, so each of those platform events arrives on this activity and can
 * be passed on to the native side.
 */
public class UE3JavaApp extends Activity implements MediaPlayer.OnCompletionListener, MovieUpdateMessage, InputManager.InputDeviceListener,
		                                            GoogleServicesSignIn.Listener
													,ComponentCallbacks2
													,ActivityCompat.OnRequestPermissionsResultCallback
{

	/**
	 * Named result codes for the integers that the NativeCallback_nvsi wrapper natives return,
	 * numbered densely from zero.
	 */
	private static final int NVSI_OK = 0;
	private static final int NVSI_PENDING = 1;
	private static final int NVSI_INVALID = 2;
	private static final int NVSI_JNI_NOT_INITIALIZED = 3;
	private static final int NVSI_PAUSED = 4;
	private static final int NVSI_SERVER_ERROR = 5;
	private static final int NVSI_SERVER_TIMEOUT = 6;
	private static final int NVSI_HTTP_REQUEST_EXCEPTION = 7;
	private static final int NVSI_BAD_PARAMETER = 8;
	private static final int NVSI_OUT_OF_MEMORY = 9;
	private static final int NVSI_HARDWARE_CHANNEL_FAILURE = 10;
	private static final int NVSI_SNIPPET_CODE_READY = 11;
	private static final int NVSI_SNIPPET_CODE_MISSING_OR_INVALID = 12;
	private static final int NVSI_NOT_SUPPORTED = 13;
	private static final int NVSI_THREADING_VIOLATION = 14;
	private static final int NVSI_TTL_ABOUT_TO_EXPIRE = 15;
	private static final int NVSI_NETWORK_IS_NOT_REACHABLE = 16;
	private static final int NVSI_USER_GAVE_UP_VERIFICATION = 17;

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
	 * so the microphone request can be told apart from any other request.
	 */
	private static final int RECORD_AUDIO_PERMISSION = 1;

	/**
	 * Log tag for every message in this class, and also the tag handed to the save, achievement,
	 * multiplayer and sign-in helpers when they are built.
	 */
	private static final String TAG = "BLTPS";
	/**
	 * Folder under external storage that holds loose content. systemStartupCheck appends it to
	 * form UE3ExternalStoragePath, where movies, songs, sounds and the crash marker are looked up
	 * before assets, and systemInit stores it as BASE_DIR.
	 */
	private static String ContentPath = "BorderlandsTPS";
	/**
	 * Per-activity preferences. Only the key language is used: it is saved on each pause and
	 * compared on create and restart to detect a locale change.
	 */
	private static SharedPreferences mPrefs;

    /**
     * Keyboard types accepted by JavaCallback_ShowKeyboard. Standard gives plain text, and the
     * password and email types select the matching text input variation.
     */
    private static final byte SKT_Standard = 0x0;
    private static final byte SKT_Password = 0x1;
    private static final byte SKT_Email = 0x2;

	/**
	 * Parsed once at class load. The version checks below compare this against LOLLIPOP_MR1 and M.
	 */
	private static final int mAndroidBuildVersion = Integer.parseInt(Build.VERSION.SDK);


	/**
	 * Main-thread handler, created in onCreate before systemStartupCheck posts to it. UI changes
	 * requested from other threads reach the main thread only through this handler.
	 */
	protected Handler handler = null;

	/**
	 * ranInit gates NativeCallback_Cleanup, so cleanup is sent only after native init was
	 * attempted. paused is owned by SetInterruption and also stops the vsync chain from reposting
	 * itself.
	 */
	private boolean ranInit = false, paused = false;
	/**
	 * painter restarts the vsync frame-callback chain. SetInterruption posts it when leaving the
	 * paused state and removes it when pausing.
	 */
	private Runnable initRunnable = null, painter = null;
	/**
	 * Pool for short sound effects, created in systemInit with six streams. Every JavaCallback
	 * sound method uses it, so none of them may run before systemInit.
	 */
	private SoundPool GSoundPool = null;

	private int checkTimes;
	/**
	 * nvsiStatus keeps the result of the one nvsi init made on the first JavaCallback_StopVideo,
	 * and nvsiInitCalled makes that init happen only once.
	 */
	private int nvsiStatus;
	private boolean nvsiInitCalled = false;

	/**
	 * Both are created in systemInit. The frame callback reports each frame time to native and
	 * reposts itself while the game is not paused.
	 */
	private Choreographer mChoreographer;
	private Choreographer.FrameCallback mVSyncFrameCallback;

	private String InstallErrorMessage = "";
	/**
	 * Music volume from 0 to 1, applied to both channels. A value of exactly 0 makes PlaySong skip
	 * creating a player. It is written only on the main thread, through a posted runnable.
	 */
	private float GlobalMusicVolume = 1.0f;
	/**
	 * Movie player, non-null only between the movie view's surfaceCreated and StopVideo. HaltMedia
	 * uses its presence to decide that a movie is showing.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Looping music player. Every PlaySong replaces it, and StopSong releases it on the main
	 * thread.
	 */
	private MediaPlayer songPlayer = null;
	/**
	 * Overlay surface for the current movie. It is added above the game view and removed in
	 * StopVideo.
	 */
	private SurfaceView videoView = null;
	/**
	 * Set as soon as a movie is requested, before any player exists, so
	 * JavaCallback_IsMoviePlaying and the back key see it at once. StopVideo clears it, and so
	 * does a movie file that cannot be found.
	 */
	private boolean bIsMoviePlaying = false;
	/**
	 * Long and short sides of the game surface, filled by surfaceChanged. On the first run they
	 * are still 0 when NativeCallback_Init is called, because init happens before the surface view
	 * exists.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int previousKey = -1;
	private boolean previousKeyDown = false;
	/**
	 * The text field of the open input dialog and the dialog itself. The dismiss listener reads
	 * the text from the field, and CloseInputDialog dismisses the dialog.
	 */
	private EditText KeyboardText = null;
	private AlertDialog InputDialog = null;

	private boolean bUseAndroidDesignatedStorage = false;
	/**
	 * External storage root with a trailing slash, set in systemStartupCheck and exposed to native
	 * as STORAGE_ROOT.
	 */
	private String ExternalStoragePath = "";
	private String UE3ExternalStoragePath = "";
	/**
	 * Save folder returned to native. It starts as the current directory and becomes
	 * savegame/<player id> under the app's files folder after sign-in.
	 */
	private String mSavePath = "./";

	// Voice recording
	private AutomaticGainControl mAGC = null;
	/**
	 * When true and the platform offers automatic gain control, it is attached to each new
	 * recorder.
	 */
	private boolean mEnableAGC = true;
	/**
	 * The recorder, which is null until initAudioInput succeeds and null again after
	 * releaseAudioInput. A non-null value also makes initAudioInput return early.
	 */
	private AudioRecord mAudioRecord = null;
	/**
	 * True from a successful start until a stop. The capture thread parks while it is false.
	 * Because releaseAudioInput leaves it unchanged, onResume can restart recording after onStop.
	 */
	private boolean mIsRecording = false;
	/**
	 * Whether the game wants recording. It is kept across permission prompts and device changes so
	 * that recording can begin once a recorder exists.
	 */
	private boolean mIsRecordingRequested = false;
	/**
	 * Bytes of the current frame filled so far, from 0 up to mFrameBufferSize. The reader waits
	 * for a full frame, and the capture thread waits for that frame to be drained. It is guarded
	 * by lock.
	 */
	private int mBytesAvailable = 0;
	/**
	 * Frame copy handed to the reader, and the direct buffer the recorder reads into. Both are one
	 * frame long and are reallocated with every new recorder.
	 */
	private byte[] mAudioRecordByteArray;
	private ByteBuffer mAudioRecordByteBuffer;
	/**
	 * Platform minimum buffer size for the chosen format, or an error code. The recorder gets
	 * twice the larger of this value and one frame.
	 */
	private int mMinInBufferSizeinBytes;
	// Audio sources tried in order: MIC, DEFAULT
	private int[] mAudioSources = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT};
	private int[] mAudioDevices = {7, 3, 13, 8, 11, 15};
	/**
	 * Capture format is 8000 Hz, one channel, 16-bit samples, which is 16000 bytes per second.
	 * JavaCallback_GetVoiceOptimalSampleRate reports this rate.
	 */
	private int mSampleRateInHz = 8000;
	/**
	 * One frame of 1280 bytes at 16000 bytes per second holds 640 samples, which is 80 ms of
	 * audio.
	 */
	private int mFrameBufferSize = 1280;
	private int mChannelInConfig = AudioFormat.CHANNEL_IN_MONO;
	private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Runnable and thread of the capture loop. Both are set together and cleared together by the
	 * stop paths, and a new pair is created only when both are null.
	 */
	private GetVoiceDataThread mGetVoiceDataThreadRunnable = null;
	private Thread mGetVoiceDataThread = null;
	/**
	 * mAudioManager is obtained only above API 22, where device-change callbacks exist.
	 * mAudioDeviceCallbackRegistered keeps the callback from being registered twice.
	 */
	private AudioManager mAudioManager = null;
	private AudioDevicesChangedCallback mDevicesChangedCallback = null;
	private boolean mAudioDeviceCallbackRegistered = false;
	/**
	 * One lock guards the frame state. The buffer-empty condition wakes a capture thread waiting
	 * for the frame to be drained, and the recording condition wakes one waiting for recording to
	 * start.
	 */
	private Lock lock = new ReentrantLock();
	private Condition mAudioRecordBufferEmptyCV = lock.newCondition();
	private Condition mIsRecordingCV = lock.newCondition();

	static
	{
		// Runs once when the class is first used, so the library is loaded before any native
		// method here can be called. A missing library makes class initialization fail.
		System.loadLibrary("UnrealEngine3");
	}

	/**
	 * Native entry points provided by the loaded library. Their parameter lists must match the
	 * library's exported signatures, or the first call throws a link error.
	 */
	public native boolean NativeCallback_Init(int ScreenWidth, int ScreenHeight, float ScreenSize, boolean bPaused, Object assets, boolean bREMDPresent, int TotalRAM, boolean bIsTV);
	public native void NativeCallback_PostInitUpdate(Surface surface, int width, int height);
	public native boolean NativeCallback_onPause();
	public native boolean NativeCallback_onResume();
	public native void NativeCallback_Render(int dpiX, int dpiY);
  public native void NativeCallback_PostVSync(long frameTimeNanos);

	public native boolean NativeCallback_InterruptionChanged(boolean bPaused);
	public native void NativeCallback_Cleanup();
	public native boolean NativeCallback_KeyEvent(int inControllerId, int inType, int inKeyCode, int inUnicode, long inTimestamp);
	public native boolean NativeCallback_MotionEvent(int inControllerId, int inType, float inHatX, float inHatY,
																									float inAxis1, float inAxis2, float inAxis3, float inAxis4,
																									float inAccelX, float inAccelY, int inId, long inTimestamp);
  public native boolean NativeCallback_MouseEvent(int inControllerId, float AxisX, float AxisY,
                                                  float RelAxisX, float RelAxisY, int buttons1, int buttons2, int scroll);

  public native boolean NativeCallback_InputEvent(int inTouchId, int inX, int inY, int inFinger, long inTimestamp);
	public native boolean NativeCallback_SystemStats(long AvailUsedMem, int ProcCpu);
	public native int NativeCallback_nvsiInitWrapper(int mode);
	public native int NativeCallback_nvsiLockWrapper();
	public native int NativeCallback_nvsiUnlockWrapper();
	public native int NativeCallback_nvsiPauseWrapper();
	public native int NativeCallback_nvsiResumeWrapper();
	public native int NativeCallback_nvsiCheckStatusWrapper();
	public native int NativeCallback_nvsiCloseWrapper();
	public native void NativeCallback_MovieFinished();
	public native void NativeCallback_KeyboardFinished(String text, boolean bCanceled);
  public native boolean NativeCallback_DeviceEvent(int ControllerId, int ControllerType, boolean bConnected);
  public native void NativeCallback_LanguageSet(String Language);
  public native void NativeCallback_NetworkUpdate(boolean bConnected, boolean bIsWifi, long ipaddress);
  public native String       NativeCallback_GetGraphicsPath();

  public native void NativeCallback_ForceGarbageCollection(boolean bOnlyOnLowVidmem);

  public native void NativeCallback_SignInChanged(boolean bLoggedIn, String PlayerId, String PlayerName,
      int PlayerAge,
      String[] PlayerFriends,
      String PlayerToken
      );
  public native void NativeCallback_ContentPurchased(String productId);

	/**
	 * Holder that pairs a byte array with the count of valid bytes in it.
	 */
	public class RawData
	{
		public byte[] data;
		public int length;
	}

	/**
	 * Builds the runtime once memory has been checked: sound pool, screen size, crash check,
	 * shared values, native init, vsync chain, GPU surface with overlays, a one-second network
	 * poll and a screen wake lock. systemStartupCheck calls it either directly or from the
	 * low-memory dialog.
	 */
	public boolean systemInit(int TotalRAM, boolean bIsTV)
	{
		// audio init
		GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

		/*--Manage screen size--*/
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Physical size is pixels divided by dots per inch, so 1080 px at 400 dpi is 2.7 in and
		// 1920 px is 4.8 in. The diagonal is then sqrt(2.7² + 4.8²), about 5.5 in.
		float ScreenWidth   = dm.widthPixels * (1/dm.xdpi);
		float ScreenHeight  = dm.heightPixels * (1/dm.ydpi);
		float screenInches	= (float)Math.sqrt((float)Math.pow(ScreenWidth,2) + (float)Math.pow(ScreenHeight,2));
		Log.d(TAG,"Screen Size(Inches) X: " + ScreenWidth + " Y: " + ScreenHeight + " Diag: " + screenInches);

		getPackageManager();
		Log.d(TAG, "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT true");

		/*Check for startup crash*/
		boolean bSafeRES = CheckStartupCrash();

		// The map is created here, so getAppLocalValue and the other map accessors must not run
		// before systemInit. surfaceCreated later adds LOCAL_IP.
		appLocalValues = new HashMap<String, String>();
		// Doesn't necessarily apply to all Android versions and devices (mounting differences)
		appLocalValues.put("STORAGE_ROOT", ExternalStoragePath);
		appLocalValues.put("BASE_DIR", ContentPath);

		// Set before the native call, so cleanup is still sent even when init reports failure.
		ranInit = true;
		// The bPaused argument is true. The surface size here is still 0 on the first run, and the
		// real size follows through NativeCallback_PostInitUpdate. A false result only shows a
		// dialog whose button does nothing, and setup continues.
		if (!NativeCallback_Init(surfaceWidth, surfaceHeight, screenInches, true, getAssets(), bSafeRES, TotalRAM, bIsTV)) {
			final UE3JavaApp act = this;
			handler.post(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setMessage(getString(R.string.Init_Failed)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).setCancelable(false).show();
				}
			});
		}

		// The frame callback reposts itself only while not paused, so pausing ends the chain after
		// at most one more frame.
		mChoreographer = Choreographer.getInstance();
		mVSyncFrameCallback = new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos) {
				NativeCallback_PostVSync(frameTimeNanos);
				if (!paused) {
					mChoreographer.postFrameCallback(this);
				}
			}
		};
		// Posted only by SetInterruption when it leaves the paused state, and removed by it when
		// pausing.
		painter = new Runnable() {
			public void run() {
				// Removed first so that a quick pause and resume never leaves two frame chains.
				mChoreographer.removeFrameCallback(mVSyncFrameCallback);
				mChoreographer.postFrameCallback(mVSyncFrameCallback);
			}
		};

		PrimaryGPUView = new SurfaceView(this);
		// Immersive sticky fullscreen with hidden navigation
		PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		SurfaceHolder surfaceHolder = PrimaryGPUView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		surfaceHolder.addCallback(new SurfaceHolder.Callback()
		{
			// Sorts the sides so surfaceWidth is always the longer one: 1080 by 1920 becomes 1920
			// by 1080. The native side receives the surface on every change.
			public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height)
			{
				Log.d(TAG,"Surface changed: " + width + ", " + height);

				surfaceWidth = width >  height ? width  : height;
				surfaceHeight= width <= height ? width  : height;
				NativeCallback_PostInitUpdate(holder.getSurface(), surfaceWidth, surfaceHeight);
			}

			// Runs on every surface creation. Each time it refreshes LOCAL_IP. After the first
			// creation it tells native the interruption ended, and only on the first does it log
			// free space and the graphics path.
			public void surfaceCreated(final SurfaceHolder holder)
			{
				Log.d(TAG,"In surfaceCreated");
				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

				String localAddress = getLocalIpAddress();
				Log.d(TAG,"Local Ip: " + localAddress);
				// A null address is stored as an empty string, so the key exists once any surface
				// has been created.
				if(localAddress == null) {
				  Log.d(TAG,"Setting ip to empty string");
				  appLocalValues.put("LOCAL_IP", "");
				} else {
				  appLocalValues.put("LOCAL_IP", localAddress);
				}

			  // This test comes before the flag is set below, so the first creation does not
			  // report an interruption end.
			  if(bFirstSurfaceCreated) {
          NativeCallback_InterruptionChanged(false);
        }

        if(!bFirstSurfaceCreated) {
          CheckFileIntegrity();
          bFirstSurfaceCreated = true;
        }
			}

			public void surfaceDestroyed(final SurfaceHolder holder) {
				Log.d(TAG, "Surface surfaceDestroyed");
			}

		});

		// set the content view
		setContentView(PrimaryGPUView);
		// Over the surface: the splash until HideSplash, the install splash from the first
		// MessageUpdate, and the progress text that UpdateProgressText writes.
		SplashScreen = new ImageView(this);
		SplashScreen.setImageResource(R.drawable.splash);
		SplashScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		addContentView(SplashScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		InstallSplashScreen = new ImageView(this);
		InstallSplashScreen.setImageResource(R.drawable.install_splash);
		InstallSplashScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		InstallSplashScreen.setVisibility(View.GONE);
		addContentView(InstallSplashScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Progress = new TextView(this);
		Progress.setTextColor(Color.WHITE);
		// Added last, so the progress text draws above both splash images at the bottom centre.
		addContentView(Progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

    // Polls the connection. The runnable reposts itself one second after each run, so a single
    // post keeps it going.
    UpdateNetworkTask = new Runnable() {
      @Override
      public void run() {
        UpdateNetworkStatus();

        handler.postDelayed(this, 1000);
      }
    };

    handler.post(UpdateNetworkTask);

    // A screen-dim wake lock is held while the game runs. SetInterruption releases it on pause and
    // takes a new one on resume.
    PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
    CurrentLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ScreenUp");
    CurrentLock.acquire();

		return true;
	}

	@Override
	public void finish() {
		Log.d(TAG, "+++++++++++++++++++++++++++++++++++ FINISH!!!");
	}

  /**
   * Null whenever no lock is held. Both release paths test for null, so the lock is never released
   * twice.
   */
  private PowerManager.WakeLock CurrentLock = null;

	/**
	 * Reads a whole text file in 1024-char chunks. On any error it logs and returns whatever was
	 * read so far, which may be an empty string.
	 */
	public String readFileAsString(String filePath)
	{
		java.lang.StringBuffer fileData = new StringBuffer(8096);
		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new FileReader(filePath), 8096);
			char[] buf = new char[1024];
			int numRead = 0;
			while((numRead = reader.read(buf)) != -1) {

				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}

			reader.close();

		}
		catch (Exception ex)
		{
			Log.d(TAG, "Failed readFileAsString " + filePath);
		}
		return fileData.toString();
	}

  /**
   * Returns the first line that contains MemTotal, or an empty string if there is none or reading
   * fails. systemStartupCheck splits the result on spaces to get the kilobyte count.
   */
  public static String ReadMemFileToString(File MemFile)
  {
    java.lang.StringBuilder memory = new StringBuilder();
     try
     {
       BufferedReader reader = new BufferedReader(new FileReader(MemFile));
       String data = "";
       while ((data = reader.readLine()) != null)
       {
         if (data.indexOf("MemTotal") != -1)
         {
          memory.append(data);
          break;
         }
       }
       reader.close();

     } catch (IOException e)
     {
       e.printStackTrace();
     }
    return memory.toString();
  }

  /**
   * Returns the first line of the stream, or the default when the stream has no lines. A read
   * error before the first line also gives the default.
   */
  static String ReadFileServingPath(InputStream PathFile, String default_value)
  {

    java.lang.StringBuilder ServingPath = new StringBuilder();
    boolean Found = false;
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(PathFile));
      String data = "";

      while ((data = reader.readLine()) != null)
      {
        Found = true;
        ServingPath.append(data);
        break;
      }
      reader.close();

    } catch (IOException e)
    {
      e.printStackTrace();
    }

    // Return the first line if there was one, otherwise the default
    if(Found)
    {
      return ServingPath.toString();
    }
    else
    {
      return default_value;
    }
  }

  /**
   * Clears the playing flag at once. Then, on the main thread, it stops and releases the player
   * and removes the overlay; when neither exists it does nothing more.
   */
  private void StopVideo()
	{
		bIsMoviePlaying = false;
		handler.post(new Runnable()
		{
			public void run()
			{
				Log.d(TAG,"StopVideo called");
				if (mediaPlayer != null)
				{
					Log.d(TAG,"Stopping video");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (videoView != null)
				{
					ViewGroup parent = (ViewGroup)videoView.getParent();
					parent.removeView(videoView);
					videoView = null;
				}
			}
		});
	}

	/**
	 * Thread that prepares the movie player off the main thread. StartVideo joins any previous one
	 * before it sets up a new movie.
	 */
	private Thread MoviePrepareThread = null;

	/**
	 * End of a movie: report it to native, then tear down the player and view. MovieError takes
	 * the same path for errors, back-key skips and pauses.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG,"onCompletion called");
		// post done to callback
		NativeCallback_MovieFinished();
		StopVideo();
	}

	@Override
	public void MovieError()
	{
		// post done to callback
		NativeCallback_MovieFinished();
		StopVideo();
	}

	/**
	 * Shows the explanation only when the platform says one should be shown. Continue asks for the
	 * permission again and Deny just closes the dialog. Returns whether the dialog was shown.
	 */
	public boolean showRecordAudioPermissionRationaleDialog()
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
		{
			Log.d(TAG, "showPermissionRationaleDialog");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PermissionRationale_RecordAudio);
			builder.setNegativeButton(R.string.Permissions_Deny, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			final Activity callingActivity = this;
			builder.setPositiveButton(R.string.Permissions_Continue,
									  new DialogInterface.OnClickListener() {
										  public void onClick(DialogInterface dialog, int id) {
											  dialog.dismiss();
											  ActivityCompat.requestPermissions(callingActivity,
																				new String[]{Manifest.permission.RECORD_AUDIO},
																				RECORD_AUDIO_PERMISSION);
										  }});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			return true;
		}
		return false;
	}

	/**
	 * On a grant, the recorder is built and recording resumes if it was asked for before the
	 * prompt. On a denial, the rationale may be shown, which can lead to another request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		Log.d(TAG, "onRequestPermissionsResult:  "+ requestCode + (permissions.length > 0 ? permissions[0] : "")
				+ (grantResults.length > 0 ? String.valueOf(grantResults[0]) : ""));

		switch (requestCode)
		{
			case RECORD_AUDIO_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					initAudioInput();

					if (mIsRecordingRequested)
					{
						Log.d(TAG, "onRequestPermissionsResult:  StartVoiceRecording because recording previously requested");
						JavaCallback_StartVoiceRecording();
					}
				}
				else
				{
					showRecordAudioPermissionRationaleDialog();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Plays a movie from loose storage, falling back to assets. It stops any current movie, checks
	 * that the file exists in one place or the other, and waits for a previous prepare thread.
	 * Then, on the main thread, it adds an overlay surface whose creation builds the player.
	 */
	public void StartVideo(final String triggeredMoviePath)
	{
		StopVideo();

		bIsMoviePlaying = true;

		final String fullFilePath = UE3ExternalStoragePath + triggeredMoviePath;
		final UE3JavaApp act = this;

		// When neither the storage file nor the asset opens, native is told at once that the movie
		// finished, so it does not wait for a movie that never starts.
		if(!((new File(fullFilePath)).exists()))
		{
			try
			{
				getAssets().openFd(triggeredMoviePath).close();
			}
			catch (Exception e)
			{
				Log.d(TAG, "EXCEPTION - Failed to find video!!! " + fullFilePath);
				bIsMoviePlaying = false;
				NativeCallback_MovieFinished();
				return;
			}
		}

		// Joining blocks the calling thread until the previous preparation ends, so two prepare
		// threads never run at the same time.
		if (MoviePrepareThread != null)
		{
			try
			{
				MoviePrepareThread.join();
			}
			catch (Exception e)
			{
				Log.d(TAG, "EXCEPTION - Couldnt join movie thread!!!");
			}

			MoviePrepareThread = null;
		}

		handler.post(new Runnable()
		{
			public void run()
			{
				videoView = new SurfaceView(act);

				// Z-ordered on top so the movie covers the game surface.
				videoView.setZOrderOnTop(true);

				SurfaceHolder holder = videoView.getHolder();
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				holder.addCallback(new SurfaceHolder.Callback()
				{
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						Log.d(TAG,"StartVideo.surfaceChanged called");
					}

					public void surfaceCreated(SurfaceHolder holder)
					{
						Log.d(TAG,"StartVideo.surfaceCreated called");
						// Skips building a player when the view was already cleared by StopVideo,
						// or when a player exists because the surface was recreated.
						if (videoView == null || mediaPlayer != null)
						{
							return;
						}

						// A callback from an older movie view is ignored, so only the current
						// view's holder can get a player.
						if(holder != videoView.getHolder())
						{
							return;
						}

						try
						{
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.reset();

							final String fullFilePath = UE3ExternalStoragePath + triggeredMoviePath;
							if((new File(fullFilePath)).exists()) 
							{
								mediaPlayer.setDataSource(fullFilePath);
								Log.d(TAG, "Starting video(from Storage): " + fullFilePath);
							}
							else //Grab from ASSETS
							{
								try 
								{
									AssetFileDescriptor afd = getAssets().openFd(triggeredMoviePath);
									mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
									afd.close();
									Log.d(TAG, "Starting video(from Assets): " + triggeredMoviePath);

								} catch (Exception e)
								{
									Log.d(TAG, "EXCEPTION - Failed Finding video in scard & assets: " + triggeredMoviePath);
								}
							}

							//Launch it
							mediaPlayer.setDisplay(holder);
							mediaPlayer.setOnCompletionListener(act);
							MoviePrepareThread = new Thread(new MoviePreparationThread(mediaPlayer, act), "MoviePrepareThread");
							MoviePrepareThread.start();
						}
						catch (Exception e)
						{
							// Any failure while building the player is handled like a finished
							// movie, so native does not wait.
							MovieError();
							Log.d(TAG, "EXCEPTION - Couldn't start video: " + triggeredMoviePath);
						}
					}

					public void surfaceDestroyed(SurfaceHolder holder)
					{
						 Log.d(TAG,"StartVideo.surfaceDestroyed called");
					}
				});

				act.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				Log.d(TAG, "Video triggered: " + triggeredMoviePath);
			}
		});
	}

	/**
	 * Used on pause. A showing movie is ended outright through MovieError rather than paused,
	 * while music is only paused so RestoreMedia can continue it.
	 */
	public void HaltMedia()
	{
		try
		{
			if (mediaPlayer != null)
			{
				MovieError();
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Failed Pause Movie " + ex.getMessage());
		}

		try
		{
			if (songPlayer != null)
			{
				songPlayer.pause();
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Failed HaltMusic " + ex.getMessage());
		}
	}

	/**
	 * Restarts whichever players still exist. Errors are caught per player, so one failure does
	 * not stop the other player.
	 */
	public void RestoreMedia()
	{
		try
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.start();
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Failed Restore Movie " + ex.getMessage());
		}

		try
		{
			if (songPlayer != null)
			{
				songPlayer.start();
			}
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Failed RestoreMusic " + ex.getMessage());
		}
	}

	/**
	 * Posts a stop and then a start to the main thread. Because they run in posting order, the old
	 * player is released before the new one is built.
	 */
	public void PlaySong(final String triggeredSongPath)
	{
		StopSong();
		handler.post(new Runnable()
		{
			public void run()
			{
				// With volume at exactly 0 no player is created, so raising the volume later does
				// not bring this song back; another PlaySong call is needed.
				if (GlobalMusicVolume == 0.0f)
				{
					Log.d(TAG, "No Volume skipping song");
					return;
				}

				try
				{
					songPlayer = new MediaPlayer();

					final String fullFilePath = UE3ExternalStoragePath + triggeredSongPath;
					// The storage file wins when it exists. Otherwise the asset of the same
					// relative path is used.
					if ((new File(fullFilePath)).exists())
					{
						songPlayer.setDataSource(fullFilePath);
						Log.d(TAG, "Starting song(from Storage): " + fullFilePath);
					}
					else //Grab from ASSETS
					{
						try
						{
							AssetFileDescriptor afd = getAssets().openFd(triggeredSongPath);
							songPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							Log.d(TAG, "Starting song(from Assets): " + triggeredSongPath);
						}
						catch (Exception e)
						{
							Log.d(TAG, "EXCEPTION - Failed Finding song in scard & assets: " + triggeredSongPath);
						}
					}

					// prepare runs synchronously on the main thread. If no source was set it
					// throws, and the catch below only logs.
					songPlayer.prepare();
					songPlayer.setLooping(true);
					songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
					songPlayer.start();
				}
				catch (Exception e)
				{
					Log.d(TAG, "EXCEPTION - Couldn't start song: " + triggeredSongPath);
				}
			}
		});
	}

	public void StopSong()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if (songPlayer != null)
				{
					try
					{
						if (songPlayer.isPlaying())
						{
							songPlayer.stop();
						}
					}
					catch (Exception e)
					{
						Log.d(TAG, "EXCEPTION - song acting up: " + e.getMessage());
					}
					// release runs even when stop threw, so the player is always freed and the
					// field cleared.
					songPlayer.release();
					songPlayer = null;
				}
			}
		});
	}

	/**
	 * Starts this app's launch activity with clear-top. Any failure, including a null launch
	 * intent, is only logged.
	 */
	public void RelaunchApp()
	{
		try
		{
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		catch (Exception e)
		{
			Log.d(TAG, "RelaunchApp: " + e.getMessage());
		}
	}

	public Handler GetHandler()
	{
		return handler;
	}

	/**
	 * Opens this package's store page through a market URI. NEW_TASK starts the store in its own
	 * task.
	 */
	public void GoToOurApp()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads the store app's version name and checks that it is at least 2.3. For example, 3.1
	 * passes because 3 > 2, 2.3 passes and 2.2 fails. A missing app or a non-numeric part gives
	 * false.
	 */
	private boolean IsNewMarketInstalled()
	{
		boolean bNewMarket = false;
		PackageManager pm = getPackageManager();
		try
		{
			String[] version = pm.getPackageInfo("com.android.vending", 0).versionName.split("\\.");
			if (version.length >= 2)
			{
				int major = Integer.parseInt(version[0]);
				int minor = Integer.parseInt(version[1]);
				if (major > 2 || (major == 2 && minor >= 3))
				{
					bNewMarket = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Couldn't find market on the phone...");
		}
		return bNewMarket;
	}

	/**
	 * Sets bIsOnline when any network is connected or connecting, and bIsOnWifi when wifi is. It
	 * only ever sets the flags, never clears them, and always returns true.
	 */
	public boolean CheckAndInstallFiles(Activity activity, String dataPath, AssetManager assets, int mode)
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null)
		{
			NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())
			{
				bIsOnline = true;
			}

			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.isConnectedOrConnecting())
			{
				bIsOnWifi = true;
			}
		}
		return true;
	}

	/**
	 * Runs once, on the first surface creation. It only logs free external space and the graphics
	 * path reported by native.
	 */
	public void CheckFileIntegrity()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Block size is widened to long before multiplying. For example, 4096-byte blocks times
		// 262144 free blocks is 1073741824 bytes, which is 1024 MB.
		Log.d(TAG, "Avaliable Space(MBs):" + (int) ((long) stat.getBlockSize() * stat.getFreeBlocks() / 1048576L));
		Log.d(TAG, "GraphicsType:" + NativeCallback_GetGraphicsPath());
	}

	/**
	 * Central pause and resume switch. Pausing stops frame posting, halts media, tells native,
	 * saves the language and drops the wake lock, and resuming needs window focus and redoes these
	 * steps. Both branches test paused, so repeated calls change nothing.
	 */
	public void SetInterruption(boolean bPauseGame)
	{
		// A pause is ignored while an invite, achievements or sign-in overlay is showing. The
		// exception is when onStop has set bAppStopping, which forces the pause through.
		if (bPauseGame && !bAppStopping)
		{
			// Google overlays take focus; don't pause the game for them
			if (mMultiplayerManager.isShowingInboxOrInvite() || mAchievementsManager.isShowingAchievements()
					|| mGoogleServicesSignIn.isShowingSignIn())
			{
				return;
			}
		}
		else if (mAchievementsManager.isShowingAchievements())
		{
			mAchievementsManager.resetShowingAchievements();
		}

		Log.d(TAG, "SetInterruption: PauseGame = " + bPauseGame + ";  currentlyPaused = " + paused);

		if (bPauseGame && !paused)
		{
			handler.removeCallbacks(painter);
			paused = true;
			HaltMedia();

			// A false answer from native ends the process immediately.
			if (!NativeCallback_InterruptionChanged(true))
			{
				Log.d(TAG, "Killing process");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			// The current language is saved on every pause, so onCreate and onRestart can detect a
			// locale change.
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("language", getResources().getConfiguration().locale.getLanguage());
			edit.commit();

			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}
		}

		// Resume is refused without window focus. onWindowFocusChanged calls again when focus
		// returns.
		if (!bPauseGame && paused && bWindowHasFocus)
		{
			paused = false;

			// Any lock still held is released first, so at most one wake lock is held.
			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			CurrentLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ScreenUp");
			CurrentLock.acquire();

			RestoreMedia();
			handler.post(painter);
			NativeCallback_InterruptionChanged(false);
		}
	}

	/**
	 * Logs memory and asks native for a garbage collection, passing true for its bOnlyOnLowVidmem
	 * flag.
	 */
	@Override
	public void onLowMemory()
	{
		Log.d(TAG,"onLowMemory called");
		printMemoryInfo();
		NativeCallback_ForceGarbageCollection(true);
	}

	///////////////////////////////////// ANDROID OVERRIDES EVENTS /////////////////////
	@Override
	protected void onRestart()
	{
		// Same locale check as onCreate, for returning from the stopped state. If the language
		// differs from the one saved at pause, the saved value is cleared and the process exits,
		// so the next launch starts fresh.
		super.onRestart();

		JavaCallback_RestorePurchases();

		mPrefs = getPreferences(Context.MODE_PRIVATE);

		String prevLanguage = mPrefs.getString("language", "null");
		String currentLanguage = getResources().getConfiguration().locale.getLanguage();

		if(!prevLanguage.equals("null") && !prevLanguage.equals(currentLanguage))
		{
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("language", "null");
			edit.commit();

			finish();
			System.exit(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged: " + newConfig);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here. The signature check runs first, the handler must exist before
	 * systemStartupCheck posts to it, and the sign-in, save, achievement and multiplayer helpers
	 * are built only after systemInit has run or been queued.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		verifySignature();

		super.onCreate(savedInstanceState);

		mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		mInputDeviceStates = new SparseArray<InputDeviceState>();
		
		// Mouse extension support is probed by calling its init. Any Throwable, including a
		// missing class, turns the feature off.
		try {
		  Wrap_NVMouseExtensions.init();
		  gf_NVMouseExtensions = true;
		}
		catch(Throwable t) {
		  gf_NVMouseExtensions = false;
		}

		mPrefs = getPreferences(Context.MODE_PRIVATE);

		String prevLanguage = mPrefs.getString("language", "null");
		String currentLanguage = getResources().getConfiguration().locale.getLanguage();

		// A language change since the last pause requires a full restart
		if(!prevLanguage.equals("null") && !prevLanguage.equals(currentLanguage))
		{
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("language", "null");
			edit.commit();

			finish();
			System.exit(0);
		}
		else
		{
			// Hardware volume keys control the music stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			bHasNewMarket = IsNewMarketInstalled();

			handler = new Handler();

			NvSecureInterfaceUtil.getInstance().setActivity(this);

			// Audio device callbacks need API 23, hence the test against LOLLIPOP_MR1, which is
			// 22.
			if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (mAudioManager != null) {
					mDevicesChangedCallback = new AudioDevicesChangedCallback(this);
					if (mDevicesChangedCallback != null) {
						Log.d(TAG, "onCreate:  Calling registerAudioDeviceCallback");
						registerAudioDeviceCallback();
					}
				}

			}

			systemStartupCheck();
			mSaveGameManager = new SaveGameManager(TAG);
			mAchievementsManager = new AchievementsManager(TAG, this);
			mMultiplayerManager = new MultiplayerManager(TAG, this);

			mGoogleServicesSignIn = new GoogleServicesSignIn(TAG, this, this, "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com");
		}
	}

	/**
	 * Joystick moves become one native call per event, carrying the hat, four stick axes and two
	 * triggers; mouse data goes through handleMouseEvents. Nothing reaches native while the text
	 * dialog is open.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent ev)
	{
		boolean isHandled = super.onGenericMotionEvent(ev);

		// If the keyboard is open, don't send anything over to the game.
		if (!bKeyboardOpen)
		{
			if (ev.getDevice() != null)
			{
				// The platform reports controller number 0 for a device that has no assigned game
				// controller slot.
				int ControllerId = ev.getDevice().getControllerNumber();

				if (ev.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK))
				{
					if (ev.getAction() == MotionEvent.ACTION_MOVE)
					{
						final int historySize = ev.getHistorySize();
						final InputDevice device = ev.getDevice();
                        final int index = ev.getActionIndex();
						final int id = ev.getPointerId(index);

						// Each axis passes through the dead zone in getAdjustedAxisValue before it
						// is sent.
						float leftTrigger = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_LTRIGGER);
						float rightTrigger = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_RTRIGGER);

						int hasLeftTriggerAxis = 0;
						int hasRightTriggerAxis = 0;

						// check whether the device reports the trigger axes
						List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();
						for (InputDevice.MotionRange range : motionRanges) {
							if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
								if (range.getAxis() == MotionEvent.AXIS_LTRIGGER) {
									hasLeftTriggerAxis = 1;
								}

								if(range.getAxis() == MotionEvent.AXIS_RTRIGGER) {
									hasRightTriggerAxis = 1;
								}
							}
						}

						// if not supported report 'brake, gas' instead of 'ltrig, rtrig'
						if(!(hasLeftTriggerAxis != 0 && hasRightTriggerAxis != 0)) {
							// Gas fills the right trigger and brake fills the left.
							rightTrigger = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_GAS);
							leftTrigger = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_BRAKE);
						}

						float hatX     = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_HAT_X);
						float hatY     = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_HAT_Y);
						float axisX0 = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_X);
						float axisY0 = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_Y);
						float axisZ0 = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_Z);
						float axisRZ   = getAdjustedAxisValue(ev, device, MotionEvent.AXIS_RZ);

						// Only the current sample is sent, not the batched history. The two
						// trigger values take the native method's two accel slots.
						isHandled |= NativeCallback_MotionEvent(ControllerId, ev.getAction(), hatX, hatY, axisX0, axisY0, axisZ0, axisRZ, leftTrigger, rightTrigger, id, ev.getEventTime());
					}
				}
        // Mouse handling runs for every event that has a device, joystick or not, and its result
        // is OR-ed into the return value.
        isHandled |= handleMouseEvents(ev) ;
			}
		}

		return isHandled;
	}

	/**
	 * Caches the device and reports it as connected, with its controller number and type.
	 */
	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDeviceState state = getInputDeviceState(deviceId);
        Log.i(TAG, "Device added: " + state.mDevice);
		NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), true);
	}

	/**
	 * A change is reported as a disconnect followed by a connect, and the cached state is rebuilt
	 * in between so the axes are read again. Devices not in the cache are ignored.
	 */
	@Override
	public void onInputDeviceChanged(int deviceId) {
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if(state != null) {
			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), false);
			mInputDeviceStates.remove(deviceId);
			state = getInputDeviceState(deviceId);
            Log.i(TAG, "Device changed: " + state.mDevice);
			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), true);
		}
	}

	/**
	 * Uses the cached device for the report, since the platform may no longer have a record of it.
	 */
	@Override
	public void onInputDeviceRemoved(int deviceId) {
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if(state != null) {
			Log.i(TAG, "Device removed: " + state.mDevice);
			mInputDeviceStates.remove(deviceId);
			NativeCallback_DeviceEvent(state.mDevice.getControllerNumber(), getInputDeviceType(state.mDevice), false);
		}
	}

	/**
	 * Returns the cached state, creating and logging it the first time the device is seen. Returns
	 * null when the platform has no device for the id.
	 */
	private InputDeviceState getInputDeviceState(int deviceId) {
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state == null) {
			final InputDevice device = mInputManager.getInputDevice(deviceId);
			if (device == null) {
				return null;
			}
			state = new InputDeviceState(device);
			mInputDeviceStates.put(deviceId, state);
			Log.i(TAG, "Device enumerated: " + state.mDevice);
			Log.i(TAG, "Device Controler Num: " + state.mDevice.getControllerNumber());
			Log.i(TAG, "Is suitable gamepad: " + isSuitableGamepad(state));
			Log.i(TAG, "Has Start button: " + hasGamepadKeys(state.mDevice, KeyEvent.KEYCODE_BUTTON_START));
		}
		return state;
	}

	// Controller type reported to NativeCallback_DeviceEvent: 2 keyboard, 4 gamepad, 5 NVIDIA device
	private int getInputDeviceType(InputDevice device) {
		// A gamepad without an alphabetic keyboard starts at 4 and an alphabetic keyboard at 2.
		// The name prefix or vendor id 2389 then replaces either value with 5.
		int type = device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC ? 2 : 4;
		if (device != null && (device.getName().startsWith("NVIDIA") || device.getVendorId() == 2389)) {
			type = 5;
		}
		return type;
	}

	/**
	 * True only if the device reports every listed key. With no keys given the loop is empty and
	 * the answer is true.
	 */
	private static boolean hasGamepadKeys(InputDevice device, int... keyCodes) {
		boolean[] hasKeys = device.hasKeys(keyCodes);
		for (boolean hasKey : hasKeys) {
			if (!hasKey) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A suitable gamepad has a nonzero controller number, the face, shoulder, thumb and back
	 * buttons, both sticks, either a hat or four dpad keys, and triggers as either trigger axes or
	 * gas and brake axes.
	 */
	private static boolean isSuitableGamepad(InputDeviceState state) {
		InputDevice device = state.mDevice;
		return device.getControllerNumber() != 0
				&& hasGamepadKeys(device, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
						KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y,
						KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1,
						KeyEvent.KEYCODE_BACK)
				&& state.hasAxes(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
				&& (state.hasAxes(MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y)
						|| hasGamepadKeys(device, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
								KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT))
				&& (state.hasAxes(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER)
						|| state.hasAxes(MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE));
	}

	/**
	 * Rounds dp times density to the nearest pixel. For example, 20 dp at density 2.625 is 52.5,
	 * plus 0.5 truncates to 53.
	 */
	private int getPxFromDp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * While the dialog is open, keys go to the platform. Menu and search are swallowed and volume
	 * keys pass through. Other keys go to native, falling back to the platform when native
	 * declines, and events with no device are left unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean bHandled = false;
    if (bKeyboardOpen) {
      bHandled = super.onKeyDown(keyCode, event);
    }else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
      bHandled = true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      /* Leave volume keys to the system */
      bHandled = false;
    } else if (event.getDevice() != null) {
      int ControllerId = event.getDevice().getControllerNumber();
        bHandled = NativeCallback_KeyEvent(ControllerId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
        if (bHandled == false) {
          bHandled = super.onKeyDown(keyCode, event);
        }
    } else {
      bHandled = false;
    }

    return bHandled;
  }

	/**
	 * Mirrors onKeyDown with two extra rules for back. While a movie plays, back ends it through
	 * MovieError, and that test comes before the device test, so it works even for events without
	 * a device.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bHandled = false;
		if (bKeyboardOpen)
		{
			bHandled = super.onKeyUp(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			bHandled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			/* Leave volume keys to the system */
			bHandled = false;
		}
		else if (bIsMoviePlaying && keyCode == KeyEvent.KEYCODE_BACK)
		{
			MovieError();
			bHandled = true;
		}
		else if (event.getDevice() != null)
		{
			int ControllerId = event.getDevice().getControllerNumber();
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
                // Back is handled by the game only, never by the activity
                bHandled = NativeCallback_KeyEvent(ControllerId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
			}
			else
			{
				bHandled = NativeCallback_KeyEvent(ControllerId, event.getAction(), keyCode, event.getUnicodeChar(), event.getEventTime());
				if (bHandled == false)
				{
					bHandled = super.onKeyUp(keyCode, event);
				}
			}
		}

		return bHandled;
	}

	/**
	 * Debug helper that logs the action name for down and up events only. Pointer down and up are
	 * folded into plain down and up, and the pointer index comes from the bits above
	 * ACTION_POINTER_ID_SHIFT.
	 */
	private void dumpEvent(MotionEvent ev)
	{
		String names[] = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
				"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();

		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
			actionCode = MotionEvent.ACTION_DOWN;
		} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
			actionCode = MotionEvent.ACTION_UP;
		}

		sb.append("event ACTION_").append(names[actionCode]);

		if (actionCode == MotionEvent.ACTION_DOWN
				|| actionCode == MotionEvent.ACTION_UP) {
			sb.append("(pid ").append(
					ev.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT));
			Log.d(TAG, sb.append(")").toString());
		}
	}

	/**
	 * Turns a constant's value back into its name by reflection. For example, value 1 with prefix
	 * ACTION_ on KeyEvent gives ACTION_UP. Several matches are joined with a bar, and with no
	 * match the number itself is returned.
	 */
	static String convDevice(String prefix, int value) {
		List<String> names = getConstName(InputDevice.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convInputEvent(String prefix, int value) {
		List<String> names = getConstName(InputEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convKeyEvent(String prefix, int value) {
		List<String> names = getConstName(KeyEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	static String convMotionEvent(String prefix, int value) {
		List<String> names = getConstName(MotionEvent.class, prefix, value);
		return names.size() == 0 ? String.valueOf(value) : join(names);
	}

	/**
	 * Logs identity, controller number, keyboard type and sources. A null device logs one line and
	 * returns.
	 */
	static void dumpInputDevice(InputDevice device) {
		Log.d(TAG, "--------input device info------ ");
		if (device == null) {
			Log.d(TAG, "input device is null...");
			return;
		}
		Log.d(TAG, "id=" + device.getId());
		Log.d(TAG, "vendor id=" + device.getVendorId());
		Log.d(TAG, "product id=" + device.getProductId());
		Log.d(TAG, "descriptor=" + device.getDescriptor());
		Log.d(TAG, "controller number=" + device.getControllerNumber());
		Log.d(TAG, "keyboardType=" + convDevice("KEYBOARD_TYPE", device.getKeyboardType()));
		Log.d(TAG, "name=" + device.getName());
		Log.d(TAG, "sources=" + device.getSources());
		Log.d(TAG, "controller num=" + device.getControllerNumber());
	}

	/**
	 * Logs the event, its source by constant name and then its device.
	 */
	static void dumpInputEvent(InputEvent event) {
		Log.d(TAG, "--------input event info------ ");
		Log.d(TAG, event.toString());
		Log.d(TAG, "deviceId=" + event.getDeviceId());
		Log.d(TAG, "source=" + convDevice("SOURCE_", event.getSource()));
		dumpInputDevice(event.getDevice());
	}

	public static void dumpKeyEvent(KeyEvent event) {
		Log.d(TAG, "key event info------ " + event.toString());
		dumpInputEvent(event);
		Log.d(TAG, "action=" + convKeyEvent("ACTION_", event.getAction()));
		Log.d(TAG, "downTime=" + event.getDownTime());
		Log.d(TAG, "eventTime=" + event.getEventTime());
		Log.d(TAG, "flags=" + convKeyEvent("FLAG_", event.getFlags()));
		Log.d(TAG, "metaState=" + convKeyEvent("META_", event.getMetaState()));
		Log.d(TAG, "keyCode=" + event.getKeyCode());
		Log.d(TAG, "keyCodeStr=" + KeyEvent.keyCodeToString(event.getKeyCode()));
		Log.d(TAG, "isGamepadButton=" + KeyEvent.isGamepadButton(event.getKeyCode()));
		Log.d(TAG, "repeatCount=" + event.getRepeatCount());
	}

	/**
	 * Logs every field, every per-pointer axis value and every historical sample of a motion
	 * event. The nested loops make the output grow as pointers times history times axes.
	 */
	public static void dumpMotionEvent(MotionEvent event) {
		Log.d(TAG, "========= DUMP MOTION EVENT ========");
		dumpInputEvent(event);
		Log.d(TAG, "--------motion event info------");
		Log.d(TAG, event.toString());
		Log.d(TAG, "action=" + convMotionEvent("ACTION_", event.getAction()));
		Log.d(TAG, "actionIndex=" + event.getActionIndex());
		Log.d(TAG, "actionMasked=" + event.getActionMasked());
		Log.d(TAG, "downTime=" + event.getDownTime());
		Log.d(TAG, "eventTime=" + event.getEventTime());
		Log.d(TAG, "edgeFlags=" + convMotionEvent("EDGE_", event.getEdgeFlags()));
		Log.d(TAG, "flags=" + convMotionEvent("FLAG_", event.getFlags()));
		Log.d(TAG, "metaState=" + convKeyEvent("META_", event.getMetaState()));
		Log.d(TAG, "rawX=" + event.getRawX());
		Log.d(TAG, "rawY=" + event.getRawY());
		Log.d(TAG, "xPrecision=" + event.getXPrecision());
		Log.d(TAG, "yPrecision=" + event.getYPrecision());
		Log.d(TAG, "pointerCount=" + event.getPointerCount());
		Log.d(TAG, "historySize=" + event.getHistorySize());
		for (int p = 0; p < event.getPointerCount(); p++) {
			for (Integer axis : getAxisIds(event.getDevice())) {
				int axisId = axis;
				Log.d(TAG, MotionEvent.axisToString(axisId) + " p" + p + "=" + event.getAxisValue(axisId, p));
			}
			Log.d(TAG, "orientation p" + p + "=" + event.getOrientation(p));
			Log.d(TAG, "pointerId p" + p + "=" + event.getPointerId(p));
			Log.d(TAG, "pressure p" + p + "=" + event.getPressure(p));
			Log.d(TAG, "size p" + p + "=" + event.getSize(p));
			Log.d(TAG, "toolMajor p" + p + "=" + event.getToolMajor(p));
			Log.d(TAG, "toolMinor p" + p + "=" + event.getToolMinor(p));
			Log.d(TAG, "touchMajor" + p + "=" + event.getTouchMajor(p));
			Log.d(TAG, "touchMinor p" + p + "=" + event.getTouchMinor(p));
			Log.d(TAG, "x p" + p + "=" + event.getX(p));
			Log.d(TAG, "y p" + p + "=" + event.getY(p));
		}
		for (int h = 0; h < event.getHistorySize(); h++) {
			Log.d(TAG, "historicalOrientation h" + h + "=" + event.getHistoricalEventTime(h));
		}
		for (int p = 0; p < event.getPointerCount(); p++) {
			for (int h = 0; h < event.getHistorySize(); h++) {
				for (Integer axis : getAxisIds(event.getDevice())) {
					int axisId = axis;
					Log.d(TAG, MotionEvent.axisToString(axisId) + " p" + p + "h" + h + "="
							+ event.getHistoricalAxisValue(axisId, p, h));
				}
				Log.d(TAG, "historicalOrientation p" + p + "h" + h + "=" + event.getHistoricalOrientation(p, h));
				Log.d(TAG, "historicalPressure p" + p + "h" + h + "=" + event.getHistoricalPressure(p, h));
				Log.d(TAG, "historicalSize p" + p + "h" + h + "=" + event.getHistoricalSize(p, h));
				Log.d(TAG, "historicalToolMajor p" + p + "h" + h + "=" + event.getHistoricalToolMajor(p, h));
				Log.d(TAG, "historicalToolMinor p" + p + "h" + h + "=" + event.getHistoricalToolMinor(p, h));
				Log.d(TAG, "historicalTouchMajor" + p + "h" + h + "=" + event.getHistoricalTouchMajor(p, h));
				Log.d(TAG, "historicalTouchMinor p" + p + "h" + h + "=" + event.getHistoricalTouchMinor(p, h));
				Log.d(TAG, "historicalX p" + p + "h" + h + "=" + event.getHistoricalX(p, h));
				Log.d(TAG, "historicalY p" + p + "h" + h + "=" + event.getHistoricalY(p, h));
			}
		}
		for (InputDevice.MotionRange range : event.getDevice().getMotionRanges()) {
			dumpMotionRange(range);
		}
		Log.d(TAG, "========= END DUMP MOTION EVENT ========" + event.toString());
	}

	/**
	 * Logs one motion range: axis name, source, flat, fuzz, bounds and span.
	 */
	static void dumpMotionRange(InputDevice.MotionRange range) {
		Log.d(TAG, "--------motion range info------ ");
		Log.d(TAG, range.toString());
		Log.d(TAG, "axis=" + MotionEvent.axisToString(range.getAxis()));
		Log.d(TAG, "source=" + range.getSource());
		Log.d(TAG, "flat=" + range.getFlat());
		Log.d(TAG, "fuzz=" + range.getFuzz());
		Log.d(TAG, "max=" + range.getMax());
		Log.d(TAG, "min=" + range.getMin());
		Log.d(TAG, "range=" + range.getRange());
	}

	/**
	 * Lists the axes of the device's motion ranges, so an axis reported for several sources
	 * appears once per range. A null device gives an empty list.
	 */
	static List<Integer> getAxisIds(InputDevice device) {
		List<Integer> axisIds = new ArrayList<Integer>();
		if (device != null) {
			for (InputDevice.MotionRange range : device.getMotionRanges()) {
				axisIds.add(range.getAxis());
			}
		}
		return axisIds;
	}

	/**
	 * Same walk as getAxisIds, but returns the axis names instead of the ids.
	 */
	public static List<String> getAxisNames(InputDevice device) {
		List<String> axisNames = new ArrayList<String>();
		if (device != null) {
			for (InputDevice.MotionRange range : device.getMotionRanges()) {
				axisNames.add(MotionEvent.axisToString(range.getAxis()));
			}
		}
		return axisNames;
	}

	// Names of the public int constants of a class that start with prefix and equal value
	public static List<String> getConstName(Class<?> cls, String prefix, int value) {
		List<String> names = new ArrayList<String>();
		for (Field field : cls.getFields()) {
			try {
				Object fieldValue = field.get(null);
				// Only Integer fields qualify, so long or string constants never match, and the
				// prefix is tested on the field name.
				if (fieldValue instanceof Integer && ((Integer) fieldValue).intValue() == value && field.getName().startsWith(prefix)) {
					names.add(field.getName());
				}
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "error");
			} catch (IllegalAccessException e) {
				Log.d(TAG, "error");
			}
		}
		return names;
	}

	/**
	 * Joins with a bar: for example, [A, B] gives A|B, because each item gets a trailing bar and
	 * the last one is cut off. Null and empty lists give the words null and empty.
	 */
	public static String join(List<String> list) {
		if (list == null) {
			return "null";
		}
		if (list.size() == 0) {
			return "empty";
		}
		if (list.size() == 1) {
			return list.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			sb.append(item).append("|");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Non-cancelable confirmation dialog. The positive button kills the process at once with no
	 * further teardown, and the negative button just closes the dialog.
	 */
	public void JavaCallback_ShowCloseDialog(String MessageText, String yeaString, String nayString)
	{
		final UE3JavaApp act = this;
		final String messageString = MessageText;
		final String yea = yeaString;
		final String nay = nayString;

		Log.d(TAG,"JavaCallback_ShowCloseDialog");
		handler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(messageString)
				.setCancelable(false)
				.setPositiveButton(yea, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
					{
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(nay, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
					{
						dialog.cancel();
					}
				});

        builder.show();

			}
		});
	}

	/**
	 * Results go to the sign-in helper first and to the multiplayer helper only if sign-in did not
	 * claim them. Results that neither claims are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"onActivityResult: req=" + String.valueOf(requestCode) + ", resp=" + resultCode);

		if (mGoogleServicesSignIn.onActivityResult(requestCode, resultCode, data)) {
			// we're done.  The SignIn object took care of it.
		} else if (!mMultiplayerManager.onActivityResult(requestCode, resultCode, data)) {
			// We didn't handle it.  Do nothing for now.
		}
	}

	/**
	 * Points saves, achievements and multiplayer at the signed-in client, syncs saves on a
	 * background thread and only then tells native. It then opens whichever UI was waiting for
	 * this sign-in.
	 */
	@Override
	public void onSignInCompleted(final GoogleApiClient googleClient, Invitation invitation,
			final String playerId, final String playerName, final int playerAge, final String[] accountFriends, final String token) {
		try {
			// A null player id becomes 0, so saves without an id go to savegame/0 under the app's
			// files folder.
			String tempPlayerId = (playerId == null ? "0" : playerId);
			Log.i(TAG, "Signed in as " + tempPlayerId + ", Google client is " + (googleClient.isConnected() ? "connected" : "not connected"));
			File profileDir = new File(getFilesDir(), "savegame");
			File savegameDir = new File(profileDir, tempPlayerId);
			mSavePath = savegameDir.getAbsolutePath();
			savegameDir.mkdirs();
			mSaveGameManager.initialize(googleClient, savegameDir);

			mAchievementsManager.initialize(googleClient, getFilesDir(), tempPlayerId, "YOUR_GAME_ID");
			mMultiplayerManager.initialize(googleClient, invitation);

			final String finalPlayerId = tempPlayerId;

			// The sign-in notice to native is sent only after synchronizeWait returns, so the game
			// hears of the player after the save sync finishes.
			mSaveGameSyncThread = new Thread() {
				public void run() {
					mSaveGameManager.synchronizeWait(false);
					NativeCallback_SignInChanged(googleClient.isConnected(), finalPlayerId, playerName, playerAge, accountFriends, token);
				}
			};
			mSaveGameSyncThread.start();

			if (googleClient.isConnected()) {
				if (mAfterSignIn_ShowAchievements) {
					mAchievementsManager.showUI();
				} else if (mAfterSignIn_ShowInbox) {
					mMultiplayerManager.inviteShowInboxUI();
				}
			}

			// Both pending flags are cleared whether or not a UI was shown, so a failed sign-in
			// does not open it later.
			mAfterSignIn_ShowAchievements = false;
			mAfterSignIn_ShowInbox = false;

		} catch (Exception e) {
			Log.w(TAG,  "onSignInCompleted:  ", e);
		}
	}

	/**
	 * Clears the saved language so a normal exit does not trigger the locale restart, unhooks the
	 * audio device callback and frees the recorder before the native cleanup in systemCleanup.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");

		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("language", "null");
		edit.commit();

		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (mAudioManager != null) {
				Log.d(TAG, "onDestroy:  calling unregisterAudioDeviceCallback");
				unregisterAudioDeviceCallback();
				mAudioManager = null;
				mDevicesChangedCallback = null;
			}
		}

		releaseAudioInput();

		super.onDestroy();

		systemCleanup();
		NativeCallback_nvsiCloseWrapper();
	}

	/**
	 * Sends native cleanup if init ran, stops frame posting and kills its own process, so callers
	 * must finish their own teardown before calling it.
	 */
	protected void systemCleanup()
	{
		Log.d(TAG, "*=*=*=*= systemCleanup =*=*=*=*");

		if(ranInit)
		{
			NativeCallback_Cleanup();
		}

		handler.removeCallbacks(painter);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Starts sign-in handling and builds the recorder each time the activity becomes visible.
	 * onStop releases the recorder again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");

		mGoogleServicesSignIn.onStart();

		initAudioInput();
	}

	/**
	 * bAppStopping is true only while this method runs, so the SetInterruption call here pauses
	 * even when an overlay is showing.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");

		bAppStopping = true;

		releaseAudioInput();

		mGoogleServicesSignIn.onStop();

		if (mAchievementsManager.isShowingAchievements()) {
			mAchievementsManager.resetShowingAchievements();
		}

		if (!paused) {
			SetInterruption(true);
		}

		bAppStopping = false;
	}

	/**
	 * Leaving by home or recents pauses here, ahead of onPause.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		SetInterruption(true);
	}

	/**
	 * Touches reach native only when the base class did not take them and no dialog is open. Mouse
	 * data is checked separately and can still mark the event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean isHandled = super.onTouchEvent(ev);

		if (!bKeyboardOpen)
		{
			if (!isHandled)
			{
				final int action = ev.getAction();
				final int actionMask = action & MotionEvent.ACTION_MASK;

				// a MOVE event carries all pointers, so each one is reported
				if (actionMask == MotionEvent.ACTION_MOVE)
				{
					for (int i = 0; i < ev.getPointerCount(); i++)
					{
						isHandled |= NativeCallback_InputEvent(MotionEvent.ACTION_MOVE, (int)ev.getX(i), (int)ev.getY(i), ev.getPointerId(i), ev.getEventTime());
					}
				}
				else
				{
					// For down and up events the bits above the shift give the pointer index. For
					// example, action 0x105 is POINTER_DOWN (5) for index 1, and it is sent as a
					// plain DOWN with that pointer's id.
					final int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					final int id = ev.getPointerId(index);

					int eventType = actionMask;
					if (actionMask == MotionEvent.ACTION_POINTER_DOWN) { eventType = MotionEvent.ACTION_DOWN; }
					if (actionMask == MotionEvent.ACTION_POINTER_UP)   { eventType = MotionEvent.ACTION_UP; }

					isHandled |= NativeCallback_InputEvent(eventType, (int)ev.getX(index), (int)ev.getY(index), id, ev.getEventTime());
				}
			}
      isHandled |= handleMouseEvents(ev) ;
		}

		return isHandled;
	}

	/**
	 * Closes any text dialog, stops listening for device changes and pauses. onResume enumerates
	 * devices again to catch what changed in between.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG,"onPause");
		// CloseInputDialog sets the focus flag, so the focus gain that follows the dismiss does
		// not count as a resume.
		if (bKeyboardOpen) {
			CloseInputDialog();
		}

		bAppActive = false;

		mInputManager.unregisterInputDeviceListener(this);

		printMemoryInfo();
		NativeCallback_onPause();

		SetInterruption(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		boolean bWasPaused = !bAppActive;
		bAppActive = true;
		mInputManager.registerInputDeviceListener(this, null);

		printMemoryInfo();

		// The listener is unregistered while paused, so devices are enumerated again on each
		// resume. Devices removed or added while paused are reported to the game; devices already
		// cached, and those found on the first resume, are not.
		for (int i = mInputDeviceStates.size() - 1; i >= 0; --i) {
			// Iterates backwards so that removals made through onInputDeviceRemoved do not skip
			// entries.
			if (mInputManager.getInputDevice(mInputDeviceStates.keyAt(i)) == null) {
				onInputDeviceRemoved(mInputDeviceStates.keyAt(i));
			}
		}
		int[] ids = mInputManager.getInputDeviceIds();
		for(int i = 0; i < ids.length; ++i) {
			if (bWasPaused && mInputDeviceStates.get(ids[i]) == null) {
				onInputDeviceAdded(ids[i]);
			} else {
				getInputDeviceState(ids[i]);
			}
		}

		// The recorder rebuilt in onStart is not recording yet. This restarts capture when it was
		// on before, since mIsRecording survives the release in onStop.
		if (mIsRecording) {
			JavaCallback_StartVoiceRecording();
		}

		// Native hears of the resume before SetInterruption, which keeps the game paused until the
		// window has focus.
		NativeCallback_onResume();
		SetInterruption(false);
	}

	/**
	 * Logs system memory from ActivityManager in MB, the app's own PSS (given in KB and divided by
	 * 1024), and a breakdown parsed from the first 36 lines of /proc/meminfo. Only an IOException
	 * is caught there.
	 */
	private void printMemoryInfo() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Bytes become MB by dividing by 1048576, so 3221225472 bytes is 3072 MB.
		long availableMegs = memoryInfo.availMem / 1048576L;
		long totalMegs = memoryInfo.totalMem / 1048576L;
		long thresholdMegs = memoryInfo.threshold / 1048576L;
		Log.d(TAG,"MemoryInfo:  availMem: " + availableMegs + " MB");
		Log.d(TAG,"MemoryInfo:  totalMem: " + totalMegs + " MB");
		Log.d(TAG,"MemoryInfo:  threshold: " + thresholdMegs + " MB");

		int pid = android.os.Process.myPid();
		int currentTotalPssInMb  = activityManager.getProcessMemoryInfo(new int[] { pid })[0].getTotalPss() / 1024;
		Log.d(TAG,"MemoryInfo:  totalPSS: " + currentTotalPssInMb + " MB used by app");

		String memInfo = "";
		try {
			BufferedReader reader=new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			for(int i=0;i<36;i++) {
				memInfo += " " + reader.readLine();
			}

			// values are picked by token position in the first 36 lines of /proc/meminfo
			String[] meminfo = memInfo.split("\\s+");
			int memTotal   = Integer.valueOf(meminfo[2]) / 1024;
			int memFree    = Integer.valueOf(meminfo[5]) / 1024;
			int swapCached = Integer.valueOf(meminfo[8]) / 1024;
			int active     = Integer.valueOf(meminfo[11]) / 1024;
			int inactive   = Integer.valueOf(meminfo[14]) / 1024;
			int active_    = Integer.valueOf(meminfo[17]) / 1024;
			int inactive_  = Integer.valueOf(meminfo[56]) / 1024;
			int active_anon      = Integer.valueOf(meminfo[62]) / 1024;
			int inactive_anon    = Integer.valueOf(meminfo[65]) / 1024;
			int active_file      = Integer.valueOf(meminfo[74]) / 1024;
			int inactive_file    = Integer.valueOf(meminfo[77]) / 1024;
			int unevictable      = Integer.valueOf(meminfo[98]) / 1024;
			// Free is MemFree plus the inactive count minus active anonymous. Used is the sum of
			// the active, inactive, file, anonymous and unevictable counts, and lost is what
			// remains of the total.
			int freeRAM    = memFree + inactive - active_anon;
			int usedRAM    = active + active_ + inactive_ +
					inactive_anon +
					active_file + inactive_file +
					unevictable + active_anon;

			int lostRAM    = memTotal - freeRAM - usedRAM;

			Log.d(TAG,"MemoryInfo:  " + meminfo[4] + " " + memFree + " MB");
			Log.d(TAG,"MemoryInfo:  TotalRAM: " + memTotal + " MB");
			Log.d(TAG,"MemoryInfo:  FreeRAM: " + freeRAM + " MB");
			Log.d(TAG,"MemoryInfo:  UsedRAM: " + usedRAM + " MB");
			Log.d(TAG,"MemoryInfo:  LostRAM: " + lostRAM + " MB");

			reader.close();
		} catch(IOException e) {
			Log.e(TAG, "MemoryInfo Failed: " + e.getMessage());
		}
	}

	/**
	 * Sends language and memory stats to native, sets the storage paths and reads total RAM. Below
	 * 267 MB it asks the user first and then runs systemInit with 512 assumed; otherwise it runs
	 * systemInit directly.
	 */
	public boolean systemStartupCheck()
	{
		String PackageName = getPackageName();
		Log.d(TAG, "PackageName: " + PackageName );

		String LanguageText = getResources().getConfiguration().locale.getLanguage();
		NativeCallback_LanguageSet(LanguageText);
		Log.d(TAG, "LanguageText:" + LanguageText);

		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		Log.d(TAG," DM  W= " + dm.widthPixels + " H=" + dm.heightPixels);

		display.getRealMetrics(dm);
		Log.d(TAG, " DMR W= " + dm.widthPixels + " H=" + dm.heightPixels);

		Log.d(TAG, " Refresh " + display.getRefreshRate());

		ActivityManager.MemoryInfo statsMGR = new ActivityManager.MemoryInfo();
		ActivityManager actMGR= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		actMGR.getMemoryInfo(statsMGR);

		NativeCallback_SystemStats(statsMGR.availMem, Runtime.getRuntime().availableProcessors());

		printMemoryInfo();

		Log.i(TAG, "Android build version: " + mAndroidBuildVersion);

		// The paths are set here because systemInit, reached below, reads them for the crash
		// marker and STORAGE_ROOT.
		ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" ;
		UE3ExternalStoragePath = ExternalStoragePath + ContentPath + "/";
		Log.d(TAG, "Storage Path: " + UE3ExternalStoragePath);

		int TotalMemory = 512; // used when the value is not present

		File ProcInfo = new File("proc/meminfo");
		if(ProcInfo.exists()) {
		String MemData = ReadMemFileToString(ProcInfo);
		Log.d(TAG, MemData);
		// A MemTotal line splits into three tokens: label, number and unit. For example, 2048000
		// kB gives 2000 MB. Any other shape keeps the 512 default.
		String[] meminfo = MemData.split("[ ]+");

		if (meminfo.length == 3) {
		  int MemorySize = Integer.parseInt(meminfo[1]);
		  TotalMemory = MemorySize / 1024;
		}
	      }
	     else
	     {
	   	  Log.d(TAG, "no Proc Meminfo");
	     }

		Log.d(TAG, " TotalMemory " + TotalMemory);
		final UE3JavaApp act = this;

		// 267 MB is the floor. Below it the game starts only after the user presses Ok, and 512 is
		// passed instead of the measured value.
		if(TotalMemory < 267)
		{
		  handler.post(new Runnable()
		  {
		    public void run()
		    {
		      AlertDialog.Builder builder = new AlertDialog.Builder(act);
		      builder.setMessage(getString(R.string.MemNotEnough)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		            systemInit(512,getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
		          }
		      }).setCancelable(false).show();
		    }
		  });
	        }
		else
		  systemInit(TotalMemory, getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));

		return true;
	}

	/**
	 * Focus drives pausing: losing focus pauses and gaining it resumes. A loss while the text
	 * dialog is open is ignored, and the first gain after the dialog closes is swallowed because
	 * the dialog, not the game, had focus.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		if (!bKeyboardOpen || hasFocus)
		{
			if (bFocusGainedFromInputDialog && hasFocus)
			{
				bFocusGainedFromInputDialog = false;
			} else {
			Log.d(TAG,"onWindowFocusChanged " + hasFocus);
        UpdateNetworkStatus();

			// Stored before SetInterruption, which reads it to decide whether a resume is allowed.
			bWindowHasFocus = hasFocus;
			SetInterruption(!hasFocus);

			if (PrimaryGPUView != null)
			{
				if (bWindowHasFocus)
				{
					Log.d(TAG,"Forcing content view");
					// The immersive flags are reapplied through a post on each focus gain.
					handler.post(new Runnable()
					{
						public void run (){
							PrimaryGPUView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					});
				}
			}
      }
		}
	}

	/**
	 * Sets the focus flag before dismissing so the focus gain that follows is not treated as a
	 * resume. The dismiss listener then reports the text to native.
	 */
	protected void CloseInputDialog()
	{
		bFocusGainedFromInputDialog = true;
		InputDialog.dismiss();
		bKeyboardOpen = false;
	}


	/////////////////////////////////// Java Callbacks ///////////////////////
	public String JavaCallback_GetGameDir() {
		// App-private files folder.
		return getFilesDir().toString();
	}

	public String JavaCallback_GetSaveDir() {
		return mSavePath;
	}

	public String JavaCallback_GetAppLocalValue(String key) {
		return getAppLocalValue(key);
	}

	public boolean JavaCallback_HasAppLocalValue(String key) {
		return hasAppLocalValue(key);
	}

	public void JavaCallback_SetAppLocalValue(String key, String value) {
		setAppLocalValue(key, value);
	}

	/**
	 * Plain map access. get returns null for a missing key, and has tells a missing key from a
	 * stored null.
	 */
	public String getAppLocalValue(String key) {
		return appLocalValues.get(key);
	}

	public boolean hasAppLocalValue(String key) {
		return appLocalValues.containsKey(key);
	}

	public void setAppLocalValue(String key, String value) {
		appLocalValues.put(key, value);
	}

	/**
	 * Only logs the call.
	 */
	public void JavaCallback_HideAds()
	{
		Log.d(TAG, "JavaCallback_HideAds");
	}

	public void JavaCallback_ShowAds()
	{
		Log.d(TAG, "JavaCallback_ShowAds");
	}

	/**
	 * Removes the splash image on the main thread. Later calls find the field null and do nothing.
	 */
	public void JavaCallback_HideSplash() {
		handler.post(new Runnable()
        {
          public void run()
          {
            if(SplashScreen != null) {
              ViewGroup parent = (ViewGroup) SplashScreen.getParent();
              if(parent != null)
                parent.removeView(SplashScreen);

              SplashScreen = null;
            }
          }
        });
	}

	public void JavaCallback_InviteSend(String message) {
		// The invite calls pass straight through to the multiplayer helper.
		mMultiplayerManager.inviteSend(message);
	}
	public String JavaCallback_InvitePopReceived() {
		return mMultiplayerManager.invitePopReceived();
	}
	public String JavaCallback_InvitePopAccepted(int[] variants) {
		return mMultiplayerManager.invitePopAccepted(variants);
	}
	/**
	 * If the inbox cannot open, sign-in is started and a flag is set, so onSignInCompleted opens
	 * the inbox after a connected sign-in.
	 */
	public void JavaCallback_InviteShowInboxUI() {
		if (!mMultiplayerManager.inviteShowInboxUI()) {
			mAfterSignIn_ShowInbox = true;
			mGoogleServicesSignIn.signIn(true, true);
		}
	}
	public void JavaCallback_InviteShowSendUI() {
		mMultiplayerManager.inviteShowSendUI(1, 3);
	}
	public void JavaCallback_InviteSetLobby(int activeUsersCount) {
		mMultiplayerManager.inviteSetLobby(activeUsersCount);
	}

	/**
	 * Checks cached devices only, so a controller plugged in while paused is unknown until
	 * onResume enumerates devices again.
	 */
	public boolean JavaCallback_IsGamepadConnected(int controllerNumber)
	{
		for(int i = 0; i < mInputDeviceStates.size(); ++i) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if(state != null && state.mDevice.getControllerNumber() == controllerNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true iff there's a gamepad connected and all the connected
	 * gamepad support the Start button.
	 */
	public boolean JavaCallback_HaveAllGamepadsStartButton()
	{
		// With no suitable gamepad cached the answer is false, so an empty cache does not count as
		// all gamepads having Start.
		boolean sawAny = false;
		for(int i = 0; i < mInputDeviceStates.size(); ++i) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state != null && isSuitableGamepad(state)) {
				sawAny = true;
				boolean hasStart = hasGamepadKeys(state.mDevice, KeyEvent.KEYCODE_BUTTON_START);
				if (!hasStart) {
					return false;
				}
			}
		}

		if (!sawAny) {
			return false;
		}

		return true;
	}

	/**
	 * The first cached device with that controller number decides. Unknown numbers give false.
	 */
	public boolean JavaCallback_HasGamepadStartButton(int controllerNumber) {
		for(int i = 0; i < mInputDeviceStates.size(); ++i) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state != null && state.mDevice.getControllerNumber() == controllerNumber) {
				return hasGamepadKeys(state.mDevice, KeyEvent.KEYCODE_BUTTON_START);
			}
		}
		return false;
	}

	/**
	 * Looks for an alphabetic keyboard that is not a virtual device.
	 */
	public boolean JavaCallback_IsHardwareKeyboardConnected() {
		int[] ids = mInputManager.getInputDeviceIds();
		for(int i = 0; i < ids.length; ++i) {
			InputDevice inputDevice = mInputManager.getInputDevice(ids[i]);
			if (inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC && !inputDevice.isVirtual()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * In-app billing is off: the check answers false, and the purchase and restore calls return at
	 * once.
	 */
	public boolean JavaCallback_IsInAppBillingSupported() {
    return false;
	}
	public void JavaCallback_RequestPurchase(String productId) {
    return ;
	}
	public void JavaCallback_RestorePurchases() {
    return ;
	}

	/**
	 * Snapshot calls go straight to the save manager, which onSignInCompleted points at the
	 * player's save folder.
	 */
	public boolean JavaCallback_SnapshotDelete(String name) {
		return mSaveGameManager.delete(name);
	}
	public String[] JavaCallback_SnapshotEnumerate() {
		return mSaveGameManager.enumerate();
	}
	public byte[] JavaCallback_SnapshotRead(String name, long[] length) {
		return mSaveGameManager.read(name, length);
	}
	public boolean JavaCallback_SnapshotWrite(String name, byte[] data) {
		return mSaveGameManager.write(name, data);
	}

	/**
	 * Announces every cached device with a nonzero controller number as connected again, so native
	 * can rebuild its list. Devices with number 0 are skipped.
	 */
	public void JavaCallback_RefreshGamepadsStatus()
	{
		for(int i = 0; i < mInputDeviceStates.size(); ++i) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if(state != null) {
				int controllerNumber = state.mDevice.getControllerNumber();
				if (controllerNumber != 0) {
					int controllerType = getInputDeviceType(state.mDevice);
                    Log.i(TAG, "RefreshGamepadsStatus: Controller " + controllerNumber + ", Type: " + controllerType);
	    			NativeCallback_DeviceEvent(controllerNumber, controllerType, true);
				}
			}
		}
	}

	/**
	 * Reads the flag that StartVideo sets before any player exists.
	 */
	public boolean JavaCallback_IsMoviePlaying()
	{
		return bIsMoviePlaying;
	}

	public void JavaCallback_StartVideo(String movieName)
	{
		Log.d(TAG, "JavaCallback_StartVideo: " + movieName + ".m4v");
		// Movie names map to Movies/<name>.m4v, looked up in the storage folder and then in
		// assets.
		StartVideo("Movies/" + movieName + ".m4v");
	}

	public void JavaCallback_StopVideo()
	{
		Log.d(TAG, "JavaCallback_StopVideo");
		StopVideo();

		// The first stop also performs the one-time nvsi init with mode 1. Later stops only stop
		// the movie.
		if (!nvsiInitCalled)
		{
			nvsiStatus = NativeCallback_nvsiInitWrapper(1);
			Log.d(TAG, "Initializing NVSI. Result=" + nvsiStatus);
			nvsiInitCalled = true;
		}
	}

	public void JavaCallback_PlaySong(String songName)
	{
		Log.d(TAG, "JavaCallback_PlaySong: " + songName + ".mp3");
		// Song names map to Music/<name>.mp3, looked up in storage and then in assets.
		PlaySong("Music/" + songName + ".mp3");
	}

	public void JavaCallback_StopSong()
	{
		Log.d(TAG, "JavaCallback_StopSong");
		StopSong();
	}

	public void JavaCallback_UpdateMusicVolume(final float FinalVolume)
	{
		// Stored on the main thread, so it is ordered with PlaySong's posted start, which reads
		// it.
		handler.post(new Runnable()
		{
			public void run()
			{
				GlobalMusicVolume = FinalVolume;
				try
				{
					if (songPlayer != null)
					{
						songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed JavaCallback_UpdateMusicVolume " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Tries Audio/<name>.wav in storage first, then in assets. A load id of 0 or less counts as
	 * failure, and if both tries fail that id is returned.
	 */
	public int JavaCallback_LoadSoundFile(String soundName)
	{
		String storagePath = UE3ExternalStoragePath + "Audio/" + soundName + ".wav";
		int soundId = GSoundPool.load(storagePath, 0);
		if (soundId <= 0)
		{
			String assetPath = "Audio/" + soundName + ".wav";
			try
			{
				AssetFileDescriptor afd = getAssets().openFd(assetPath);
				soundId = GSoundPool.load(afd, 0);
				afd.close();
				Log.d(TAG, "loadSoundFile(from asset): " + assetPath);
			}
			catch (Exception e)
			{
				Log.d(TAG, "loadSoundFile(failed): " + assetPath);
			}
		}
		else
		{
			Log.d(TAG, "loadSoundFile(from storage): " + storagePath);
		}
		return soundId;
	}

	/**
	 * A loop count of -1 repeats until the stream is stopped, and 0 plays once. Priority is 0 and
	 * the rate is 1.0.
	 */
	public int JavaCallback_PlaySound(int soundId, boolean bLooping)
	{
		return GSoundPool.play(soundId, 0.0f, 0.0f, 0, bLooping ? -1 : 0, 1.0f);
	}

	public void JavaCallback_StopSound(int streamId)
	{
		GSoundPool.stop(streamId);
	}

	public void JavaCallback_SetVolume(int streamId, float volume)
	{
		GSoundPool.setVolume(streamId, volume, volume);
	}

	public void JavaCallback_UnloadSoundID(int soundId)
	{
		GSoundPool.unload(soundId);
	}

	/**
	 * Leaves any room, stops sign-in and frees the microphone before systemCleanup ends the
	 * process.
	 */
	public void JavaCallback_QuitRequested()
	{
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.onStop();
		releaseAudioInput();
		systemCleanup();
		finish();
	}

	/**
	 * Scales the render buffer relative to the view, so 0.5 on a 1920 by 1080 view gives 960 by
	 * 540. Setting the view as the whole content again also drops the splash and progress
	 * overlays.
	 */
	public void JavaCallback_SetFixedSizeScale(final float FinalScale)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				SurfaceHolder holder = PrimaryGPUView.getHolder();
				Log.d(TAG, "JavaCallback_SetFixedSizeScale " + (int) (PrimaryGPUView.getWidth() * FinalScale) + "x"
						+ (int) (PrimaryGPUView.getHeight() * FinalScale));
				holder.setFixedSize((int) (PrimaryGPUView.getWidth() * FinalScale),
						(int) (PrimaryGPUView.getHeight() * FinalScale));
				((ViewGroup) PrimaryGPUView.getParent()).removeView(PrimaryGPUView);
				setContentView(PrimaryGPUView);
			}
		});
	}

	public void JavaCallback_SetMouseCursor(boolean bVisible)
	{
		setMouseVisibility(bVisible);
	}

	/**
	 * If the achievements UI cannot open, sign-in is started and onSignInCompleted opens the UI
	 * after a connected sign-in.
	 */
	public void JavaCallback_ShowAchievementsUI()
	{
		if (!mAchievementsManager.showUI())
		{
			mAfterSignIn_ShowAchievements = true;
			mGoogleServicesSignIn.signIn(true, true);
		}
	}

	/**
	 * Nine listed names are incremented by 1000 steps, and any other name is unlocked outright.
	 * The name comparison is exact and case sensitive.
	 */
	public void JavaCallback_UnlockAchievement(String achievementName)
	{
		// these achievements are incremental and are completed by a full increment
		String[] incrementalAchievements = { "achievement_that_tasted_purple", "achievement_side_quest_student",
				"achievement_moon_mission_meister", "achievement_mouth_to_mouth", "achievement_rocketeer",
				"achievement_air_supremacy", "achievement_no_im_athena", "achievement_moxxis_sampler",
				"achievement_lunar_looter" };
		for (String incremental : incrementalAchievements)
		{
			if (achievementName.equals(incremental))
			{
				mAchievementsManager.incrementByName(achievementName, 1000);
				return;
			}
		}
		mAchievementsManager.unlockByName(achievementName);
	}

	public void JavaCallback_ShowProfile(String playerId)
	{
		mGoogleServicesSignIn.showProfile(playerId);
	}

	/**
	 * Passes the inverse of bInteractive as the first sign-in argument and false as the second.
	 * The after-sign-in UI flags are left as they are.
	 */
	public void JavaCallback_SignIn(boolean bInteractive)
	{
		mGoogleServicesSignIn.signIn(!bInteractive, false);
	}

	/**
	 * Native is told of the sign-out right away with null values, without waiting for a callback.
	 */
	public void JavaCallback_SignOut()
	{
		mMultiplayerManager.leaveRoom();
		mGoogleServicesSignIn.signOut();
		NativeCallback_SignInChanged(false, null, null, 0, null, null);
	}

	/**
	 * Opens the URL in whatever app handles a view intent, in a new task.
	 */
	public void JavaCallback_ShowWebPage(final String FinalURL)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				Uri uri = Uri.parse(FinalURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows a quit dialog that cannot be cancelled, then calls onPause directly to stop the game
	 * behind it. Quit exits the VM.
	 */
	public void JavaCallback_NVSIFatalError()
	{
		Log.d(TAG, "JavaCallback_NVSIFatalError");
		final UE3JavaApp act = this;
		handler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.NVSIFatalError);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						System.exit(0);
					}
				});
				builder.show();
			}
		});
		onPause();
	}

	/**
	 * Shows a quit dialog that cannot be cancelled; Quit exits the VM.
	 */
	public void JavaCallback_ShowGLASMUpdateRequired()
	{
		Log.d(TAG, "JavaCallback_ShowGLASMUpdateRequired");
		final UE3JavaApp act = this;
		handler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.GLASMUpdateRequired);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						System.exit(0);
					}
				});
				builder.show();
			}
		});
	}

	// Google Play Game Service Support
	private SparseArray<InputDeviceState> mInputDeviceStates;
	private InputManager mInputManager;

	private AchievementsManager mAchievementsManager = null;
	private SaveGameManager mSaveGameManager = null;
	private GoogleServicesSignIn mGoogleServicesSignIn = null;
	private MultiplayerManager mMultiplayerManager = null;

	/**
	 * Pending requests to open achievements or the inbox once a sign-in started for that purpose
	 * completes.
	 */
	private boolean mAfterSignIn_ShowAchievements = false;
	private boolean mAfterSignIn_ShowInbox = false;

	private boolean bHasNewMarket = false;

	private HashMap<String, String> appLocalValues;

	private ImageView SplashScreen = null, InstallSplashScreen = null;
	/**
	 * Makes MessageUpdate show the install splash on its first call only.
	 */
	private boolean bReceivedFirstInstallMessage = false;

	/**
	 * SetInterruption refuses to resume while bWindowHasFocus is false. bAppStopping forces pauses
	 * through the overlay check.
	 */
	public boolean bWindowHasFocus = true;
	public boolean bAppActive = true, bAppStopping = false;
	/**
	 * Lets surfaceCreated tell the first creation apart from later ones.
	 */
	private boolean bFirstSurfaceCreated = false;

	public Thread mSaveGameSyncThread = null;

	/**
	 * bIsOnWifi and bIsFullyConnected are rewritten by each network poll. bIsOnline is only ever
	 * set, by CheckAndInstallFiles.
	 */
	public boolean bIsOnWifi = false, bIsFullyConnected = false, bIsOnline = false;
	private Runnable UpdateNetworkTask = null;

  private SurfaceView PrimaryGPUView = null ;
  private TextView Progress = null, LicenseChecking = null;

	/**
	 * Marker file name under the storage folder. WriteCrash creates it, and the next
	 * CheckStartupCrash deletes it and passes true as NativeCallback_Init's sixth argument.
	 */
	private String CrashFile = ".crash";

  /**
   * Set in onCreate by probing the mouse extension. Mouse events and cursor visibility are only
   * handled when it is true.
   */
  private static boolean gf_NVMouseExtensions;
  private boolean bCursorVisibility = false;

  // The NVIDIA mouse button state is a sum of Left Button 0x01 and Right Button 0x02
  private int previousButtonState = 0;

  /**
   * Set by CloseInputDialog so the next focus gain is swallowed instead of resuming the game.
   */
  private boolean bFocusGainedFromInputDialog = false;
	/**
	 * Starts true for each dialog and is cleared only by the done action, so closing with back or
	 * any other way counts as a cancel.
	 */
	private boolean bWasInputCancelled = false;

	//ACTUAL Keyboard
	public void JavaCallback_ShowKeyboard(String titleText, String descriptionText, String startText, int MaxLength, final byte KeyboardType)
	{
		Log.d(TAG, "JavaCallback_ShowKeyboard");
		final UE3JavaApp act = this;

		/*Prep Data*/
		final String TitleText = titleText;
		final String DescriptionText = descriptionText;
		final String DefaultText = startText;
		final int MAX_LENGTH = MaxLength;

		handler.post(new Runnable()
		{
			public void run()
			{
				if (!bKeyboardOpen) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(act);

					builder.setTitle(TitleText);
					builder.setMessage(DescriptionText);

					builder.setOnDismissListener(new DialogInterface.OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							Log.d(TAG, "InputDialog.onDismiss " + bWasInputCancelled);
							bKeyboardOpen = false;
							NativeCallback_KeyboardFinished(KeyboardText.getText().toString().trim(), bWasInputCancelled);
						}
					});

					bWasInputCancelled = true;

					KeyboardText = new InputEditText(act);
					KeyboardText.setSingleLine();
					KeyboardText.setText(DefaultText);

					InputFilter[] fArray = new InputFilter[1];
					fArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
					KeyboardText.setFilters(fArray);

					// Type 0 for standard gives plain text once TYPE_CLASS_TEXT is added below.
					int Type = 0;
					if (KeyboardType == SKT_Password)
					{
						Type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
					}
					else if (KeyboardType == SKT_Email)
					{
						Type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					}

					KeyboardText.setInputType(Type | InputType.TYPE_CLASS_TEXT);
					KeyboardText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					KeyboardText.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							Log.d(TAG, "KeyboardText.onEditorAction(" + actionId + ", " + event + ")");
							if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
							{
								CloseInputDialog();
								bWasInputCancelled = false;
							}

							// Returning false lets the editor keep its default handling of the
							// action.
							return false;
						}
					});

					// Add custom padding to the dialog.
					LinearLayout container = new LinearLayout(act);
					// 20 dp on each side and 10 dp at the bottom, converted with getPxFromDp.
					int padLeft = getPxFromDp(20);
					int padTop = 0;
					int padRight = getPxFromDp(20);
					int padBottom = getPxFromDp(10);
					container.setPadding(padLeft, padTop, padRight, padBottom);
					container.addView(KeyboardText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					KeyboardText.requestFocus();
					builder.setView(container);

					InputDialog = builder.show();
					InputMethodManager imm = (InputMethodManager)act.getSystemService(INPUT_METHOD_SERVICE);
					// SHOW_FORCED asks the input method to stay open until the user closes it.
					imm.showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
				}
				// Set even when a dialog was already open, so a second request leaves the first
				// dialog in place.
				bKeyboardOpen = true;
				return;
			}
		});
	}
	/**
	 * Text field that closes the dialog itself when back is released, before the input method
	 * handles the key. Returning false still lets the key continue.
	 */
	class InputEditText extends EditText
	{
		public InputEditText(Context context)
		{
			super(context);
		}


        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
	        {
		        CloseInputDialog();
	        }
            return false;
        }
    }
	/**
	 * True while the text dialog is up. Input handlers stop sending to native, and focus losses
	 * are ignored.
	 */
	private boolean bKeyboardOpen = false;

	/**
	 * Progress text updates are posted in order, and the install splash is made visible only on
	 * the first call.
	 */
	public void MessageUpdate(String newMessageText)
	{
		handler.post(new UpdateProgressText(Progress, newMessageText));

		if (!bReceivedFirstInstallMessage)
		{
			handler.post(new Runnable()
			{
				public void run (){
					if(InstallSplashScreen != null) {
						InstallSplashScreen.setVisibility(View.VISIBLE);
						}
				}
			});
		}
		bReceivedFirstInstallMessage = true;
	}

	/**
	 * Only requests a redraw of the install splash and the progress text.
	 */
	public void VerifyInstallSplash()
	{
		InstallSplashScreen.invalidate();
		Progress.invalidate();
	}

	/**
	 * Reports the connection to native on each poll. Connected means the active network is fully
	 * connected, and the address is the wifi one or the first non-loopback IPv4 address. A network
	 * that is only connecting leaves bIsOnWifi true and bIsFullyConnected false.
	 */
	public void UpdateNetworkStatus() {
    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connManager != null) {
		  NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
      long ipaddress = 0;

      if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())
		  {
        bIsOnWifi = true;

        if (activeNetworkInfo.isConnected())
        {
          bIsFullyConnected = true;

          if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
          {
              WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
              ipaddress = wifiManager.getConnectionInfo().getIpAddress();
          }
          else
          {
                  ipaddress = getLocalIpAddressAsLong();
                  bIsOnWifi = false;
          }
        }
        else
        {
          bIsFullyConnected = false;
        }
      }
      else
      {
        bIsOnWifi = false;
        bIsFullyConnected = false;
      }

      NativeCallback_NetworkUpdate(bIsFullyConnected, bIsOnWifi, ipaddress);
    }
	}

	/**
	 * The marker is deleted as soon as it is found, so the true result applies to this one launch
	 * only.
	 */
	boolean CheckStartupCrash()
	{
		String DataPath = UE3ExternalStoragePath;
		String FilePath = DataPath + CrashFile;

		boolean bResult = false;

		File Crash = new File(FilePath);
		if(Crash.exists()) {
		  Log.d(TAG, "Detected Crash File");
		  Crash.delete();
			bResult = true; //Run Safe renderer
		}

		return bResult;
	}

	/**
	 * Writes a one-byte marker file. Any failure is caught and ignored.
	 */
	void WriteCrash() {
	  Log.d(TAG, "Writting Crash File");
		try {
      String FilePath = UE3ExternalStoragePath + CrashFile;

      File Crash = new File(FilePath);
      OutputStream CrashStream = new FileOutputStream(Crash);
      CrashStream.write(0x01);
      CrashStream.close();

    } catch (Exception e) {
    }
	}

  /**
   * Logs the highest trim level matched: for example, 60 matches MODERATE and 20 matches
   * UI_HIDDEN. At any level it then logs memory and asks native for a collection.
   */
  @Override
  public void onTrimMemory(int level) {
    if(level >= TRIM_MEMORY_COMPLETE) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_COMPLETE");
    } else if(level >= TRIM_MEMORY_MODERATE) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_MODERATE");
    } else if(level >= TRIM_MEMORY_BACKGROUND) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_BACKGROUND");
    } else if(level >= TRIM_MEMORY_UI_HIDDEN) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_UI_HIDDEN");
    } else if(level >= TRIM_MEMORY_RUNNING_CRITICAL) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_RUNNING_CRITICAL");
    } else if(level >= TRIM_MEMORY_RUNNING_LOW) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_RUNNING_LOW");
    } else if(level >= TRIM_MEMORY_RUNNING_MODERATE) {
      Log.d(TAG,"onTrimMemory called with level="+level+" TRIM_MEMORY_RUNNING_MODERATE");
    }

    printMemoryInfo();
    NativeCallback_ForceGarbageCollection(true);
	}

	/**
	 * Returns the first non-loopback IPv4 address on any interface, limited to eth interfaces when
	 * the active network is ethernet. Returns null when there is no active network or no such
	 * address.
	 */
	public String getLocalIpAddress() {
	  String ip = null;
		try {
	    Enumeration<NetworkInterface> NetInfo = NetworkInterface.getNetworkInterfaces();
	    while(NetInfo.hasMoreElements()) {
	      NetworkInterface ni = NetInfo.nextElement();
		      ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		      if(connManager != null) {
		        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
		        if(activeNetworkInfo == null) {
		          return ip;
		        }
		        
		        // on ethernet only the eth interfaces are considered
		        if(activeNetworkInfo.getType()==ConnectivityManager.TYPE_ETHERNET)
		          if(!ni.getName().startsWith("eth")) continue;
		      }
	      Enumeration<InetAddress> addresses = ni.getInetAddresses();
	      while(addresses.hasMoreElements()) {
	        InetAddress inetAddress = addresses.nextElement();
	        if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
	          ip = inetAddress.getHostAddress();
	          return ip;
	        }
	      } 
	    }
	  } catch (SocketException e) {
	    Log.d(TAG,e.toString());
	  }
	  return ip;
	}

	/**
	 * Same search as getLocalIpAddress, returned as a long in wifi byte order. Returns 0 when
	 * nothing is found.
	 */
	public long getLocalIpAddressAsLong() {
		try {
	    Enumeration<NetworkInterface> NetInfo = NetworkInterface.getNetworkInterfaces();
	    while(NetInfo.hasMoreElements()) {
	      NetworkInterface ni = NetInfo.nextElement();
	      ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      if (connManager != null)
				{
					NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
					if (activeNetworkInfo == null)
					{
						return 0;
					}
					// on ethernet only the eth interfaces are considered
					if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
						if (!ni.getName().startsWith("eth")) continue;
	      }
	      Enumeration<InetAddress> addresses = ni.getInetAddresses();
	      while(addresses.hasMoreElements()) {
	        InetAddress inetAddress = addresses.nextElement();
					if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						byte[] ipAddr = inetAddress.getAddress();

						// same byte order as WifiInfo.getIpAddress()
						return     ((ipAddr[3] & 0xFFL) << 24)
									+((ipAddr[2] & 0xFFL) << 16)
									+((ipAddr[1] & 0xFFL) << 8)
									+((ipAddr[0] & 0xFFL) << 0);
					}
				}
	    }
	  } catch (SocketException e) {
	    Log.d(TAG,e.toString());
	  }
	  return 0;
	}


	// Check for mouse extensions to Event Handling
  public boolean handleMouseEvents(MotionEvent ev) {
    boolean retVal = false;

    if ((ev.getDevice() != null) && (ev.isFromSource(InputDevice.SOURCE_MOUSE)) && gf_NVMouseExtensions) {
      int ControllerId = ev.getDevice().getControllerNumber();

      int buttons = ev.getButtonState();

      // Mouse down and mouse up are derived from changes in the button state.
      // Left button is 0x01, right button is 0x02; 1 means pressed, 2 means released.
      int Left = (buttons & 0x01) != 0 ? 1 : 0;
      int Right = (buttons & 0x02) != 0 ? 1 : 0;

      // If we lifted
      if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE) {
        // Determine which button we lifted in this event
        switch (previousButtonState) {
          // With one button down before, releasing it marks that button 2: previous 0x01 plus an
          // up event gives Left = 2.
          case 0x01:
            Left = 2;
            break;
          case 0x02:
            Right = 2;
            break;
          default:
            break;
        }

        // Both were down before; the one no longer held was released
        if ((previousButtonState & 0x01) != 0 && (previousButtonState & 0x02) != 0) {
          switch (buttons) {
            case 0x01:
              Right = 2;
              break;
            case 0x02:
              Left = 2;
              break;
            default:
              break;
          }
        }
      }

      // Saved on every mouse event, not only on releases, so the next release compares against the
      // latest state.
      previousButtonState = buttons; // Save off the state
      float relX = ev.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeX(), 0);
      // Relative Y is negated, so native sees the opposite sign to the one the device reports.
      float relY = -ev.getAxisValue(Wrap_NVMouseExtensions.getAxisRelativeY(), 0);
      retVal = NativeCallback_MouseEvent(ControllerId, ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y),
          relX, relY, Left, Right,
          (int) ev.getAxisValue(MotionEvent.AXIS_VSCROLL));
    }
    return retVal;

	}

	// Kills the app when it is not signed with the expected certificate
	private void verifySignature() {
		try
		{
			// Compares the hash of the first signing certificate with a fixed value. Any
			// exception, such as a missing package record, is rethrown and ends onCreate.
			if (1961694519 != getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode()) {
				android.os.Process.killProcess(android.os.Process.myPid());
				// fails hard should the process survive the kill
				int crash = 0 / 0;
			}
		}
		catch (Throwable t)
		{
			// sneakyThrow never returns normally, so this throw is never reached.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the throwable passes through unchanged whatever its
		// type.
		throw (T) thrown;
	}


	///////////// NV Mouse Extension methods ///////////////////

	public void setMouseVisibility(boolean cursorVisibility) {
      if(gf_NVMouseExtensions) {
        bCursorVisibility = cursorVisibility;
        Wrap_NVMouseExtensions.setCursorVisibility(mInputManager, bCursorVisibility);
      }
	}

	//////////////////// Analog Stick Calibration ///////////////

	public float getAdjustedAxisValue(MotionEvent event, InputDevice device, int axis) {
		float value = event.getAxisValue(axis);

		float flat = 0.01f; // fallback when the device reports no range

		// use the flat area reported by the device, if we got one
		if(device.getMotionRange(axis) != null) {
			flat = device.getMotionRange(axis).getFlat();
		}

		value = Math.abs(value) >= flat ? value : 0;

		return value;
	}

	//////////////////// Voice Recording ///////////////

	private void registerAudioDeviceCallback()
	{
		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && !mAudioDeviceCallbackRegistered && mAudioManager != null && mDevicesChangedCallback != null)
		{
			mAudioDeviceCallbackRegistered = true;
			mAudioManager.registerAudioDeviceCallback(mDevicesChangedCallback, null);
		}
	}

	/**
	 * Clears the registered flag so a later register can run again.
	 */
	private void unregisterAudioDeviceCallback()
	{
		if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			if (mAudioManager != null && mDevicesChangedCallback != null)
			{
				mAudioDeviceCallbackRegistered = false;
				mAudioManager.unregisterAudioDeviceCallback(mDevicesChangedCallback);
			}
		}
	}

	/**
	 * Builds the recorder once. It lists input devices, asks for the minimum buffer, then tries
	 * each source in order and keeps the first that initializes, adding gain control when
	 * available. It returns early if a recorder exists or the format is rejected.
	 */
	public void initAudioInput()
	{
		if (mAudioRecord != null)
		{
			return;
		}

		try
		{
			if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && mAudioManager != null)
			{
				AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
				for (int i = 0; i < devices.length; i++)
				{
					if (devices[i].getProductName() != null)
					{
						Log.d(TAG, "List of audio input devices: " + i + " " + devices[i].getProductName() + ", type:" + devices[i].getType());
					}
					else
					{
						Log.d(TAG, "List of audio input devices: " + i + " type:" + devices[i].getType());
					}
				}
			}

			// A bad-value minimum means the format itself is rejected, so no source is tried.
			mMinInBufferSizeinBytes = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelInConfig, mAudioFormat);
			if (mMinInBufferSizeinBytes == AudioRecord.ERROR_BAD_VALUE)
			{
				Log.w(TAG, "Invalid MinBufferSize, unable to initialize audio input: " + mMinInBufferSizeinBytes);
				return;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Error getting MinBufferSize for samplete rate=" + mSampleRateInHz + "Hz channel config="
					+ mChannelInConfig + " and audio format=" + mAudioFormat);
		}

		for (int audioSource : mAudioSources)
		{
			try
			{
				// VOICE_RECOGNITION is skipped on API 23+
				if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION)
				{
					continue;
				}

				Log.d(TAG, "Attempting audioRecord init with input audio source=" + audioSource + " sample rate="
						+ mSampleRateInHz + "Hz channel config=" + mChannelInConfig + " audio format="
						+ mAudioFormat + " and buffer size=" + mFrameBufferSize + "(" + mMinInBufferSizeinBytes + ")");
				// The buffer is twice the larger of the minimum and one frame. With a minimum of
				// 640 bytes, that is max(640, 1280) * 2 = 2560 bytes.
				mAudioRecord = new AudioRecord(audioSource, mSampleRateInHz, mChannelInConfig, mAudioFormat,
						Math.max(mMinInBufferSizeinBytes, mFrameBufferSize) * 2);

				if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					if (mEnableAGC && AutomaticGainControl.isAvailable())
					{
						mAGC = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
						if (mAGC != null)
						{
							Log.d(TAG, "AutomaticGainControl enabled");
						}
						else
						{
							Log.w(TAG, "Error enabling AutomaticGainControl");
						}
					}
					Log.d(TAG, "Audio input detected and initialized");
					// Frame buffers are one frame long and are made only for the recorder that
					// succeeds.
					mAudioRecordByteArray = new byte[mFrameBufferSize];
					mAudioRecordByteBuffer = ByteBuffer.allocateDirect(mFrameBufferSize);
					return;
				}

				Log.w(TAG, "Error initializing input audio.");
				// A recorder that did not reach STATE_INITIALIZED is released before the next
				// source is tried.
				if (mAudioRecord != null)
				{
					mAudioRecord.release();
				}
				mAudioRecord = null;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception in initAudioInput, keep trying." + e.getMessage());
			}
		}
	}

	/**
	 * First clears the voice thread's run flag, then stops and releases the recorder under the
	 * lock, so the voice thread never reads a released recorder. The frame state is reset so the
	 * next initAudioInput starts with an empty frame.
	 */
	public void releaseAudioInput()
	{
		Log.d(TAG, "Releasing Audio Input");
		if (mAGC != null)
		{
			mAGC.release();
		}

		lock.lock();
		if (mAudioRecord != null)
		{
			if (mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null)
			{
				mGetVoiceDataThreadRunnable.stop();
				mGetVoiceDataThreadRunnable = null;
				mGetVoiceDataThread = null;
			}
			mAudioRecord.stop();
			mAudioRecord.release();
		}

		mAudioRecord = null;
		mAudioRecordByteArray = null;
		mAudioRecordByteBuffer = null;
		mBytesAvailable = 0;
		// Both conditions are signalled after the reset, so a capture thread waiting in either
		// await wakes and sees the stop.
		mAudioRecordBufferEmptyCV.signal();
		mIsRecordingCV.signal();
		lock.unlock();
		mMinInBufferSizeinBytes = 0;
	}

	// Fills the frame buffer; waits while a full frame has not been consumed yet
	private void GetVoiceData()
	{
		// The lock is reentrant, so this nested acquire from the capture loop is allowed, and
		// await releases every hold while it waits.
		lock.lock();
		try
		{
			// The voice thread waits here while a whole frame is still unread. Only a reset of
			// mBytesAvailable to 0 with a signal (JavaCallback_GetVoice, or a stop) lets it go on.
			while (mBytesAvailable == mFrameBufferSize)
			{
				mAudioRecordBufferEmptyCV.await();
			}

			if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				// Rewound so that each read starts at the beginning of the direct buffer.
				mAudioRecordByteBuffer.rewind();
				// Before API 23, a blocking read fills a whole frame that stays in the direct
				// buffer until it is read out. From API 23, a non-blocking read adds what is ready
				// and copies it straight into the array, so a frame can build up over passes: 400
				// then 880 bytes make 1280.
				if (mAndroidBuildVersion < Build.VERSION_CODES.M)
				{
					mBytesAvailable = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize);
				}
				else
				{
					int bytesRead = mAudioRecord.read(mAudioRecordByteBuffer, mFrameBufferSize - mBytesAvailable, AudioRecord.READ_NON_BLOCKING);
					mAudioRecordByteBuffer.get(mAudioRecordByteArray, mBytesAvailable, bytesRead);
					mBytesAvailable += bytesRead;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error getting voice data: " + e.getMessage());
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Reports only whole frames: 1280 when one is ready and 0 for a partial frame.
	 */
	public int JavaCallback_GetAvailableVoice()
	{
		return mBytesAvailable == mFrameBufferSize ? mBytesAvailable : 0;
	}

	/**
	 * Returns the frame array whatever maxBytes is, marks it consumed and wakes the capture thread
	 * to fill the next frame. Any nonzero count, even a partial frame, is handed out, and the same
	 * array object is returned every time and refilled later.
	 */
	public byte[] JavaCallback_GetVoice(int maxBytes)
	{
		lock.lock();
		try
		{
			if (mBytesAvailable <= 0)
			{
				return null;
			}
			if (mAndroidBuildVersion < Build.VERSION_CODES.M)
			{
				// Before API 23 the bytes are still in the direct buffer and are copied out here.
				// From API 23 they were copied during capture.
				mAudioRecordByteBuffer.get(mAudioRecordByteArray);
			}
			mBytesAvailable = 0;
			mAudioRecordBufferEmptyCV.signal();
			return mAudioRecordByteArray;
		}
		catch (Exception e)
		{
			Log.e(TAG, "JavaCallback_GetVoice: " + e.getMessage());
		}
		finally
		{
			lock.unlock();
		}
		return null;
	}

	public int JavaCallback_GetVoiceOptimalSampleRate()
	{
		return mSampleRateInHz;
	}

	/**
	 * Records the request even when there is no recorder, so a later permission grant or device
	 * change can start recording. With a recorder that is not already recording, it starts
	 * capture, wakes a parked capture thread and creates the thread if none exists.
	 */
	public void JavaCallback_StartVoiceRecording()
	{
		mIsRecordingRequested = true;
		if (mAudioRecord != null && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
		{
			mAudioRecord.startRecording();
			mIsRecording = true;

			if (mAndroidBuildVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				AudioDeviceInfo routedDevice = mAudioRecord.getRoutedDevice();
				if (routedDevice != null && routedDevice.getProductName() != null)
				{
					Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording on device "
							+ routedDevice.getProductName() + ", type " + routedDevice.getType());
				}
			}
			else
			{
				Log.d(TAG, "JavaCallback_StartVoiceRecording: Start recording");
			}

			// The signal is sent under the lock, as the condition requires.
			lock.lock();
			mIsRecordingCV.signal();
			lock.unlock();

			if (mGetVoiceDataThread == null && mGetVoiceDataThreadRunnable == null)
			{
				mGetVoiceDataThreadRunnable = new GetVoiceDataThread();
				mGetVoiceDataThread = new Thread(mGetVoiceDataThreadRunnable);
				mGetVoiceDataThread.start();
			}
		}
	}

	/**
	 * Clears both flags, stops the capture loop and the recorder, and resets the frame count. The
	 * recorder itself is kept for a later start.
	 */
	public void JavaCallback_StopVoiceRecording()
	{
		mIsRecordingRequested = false;
		mIsRecording = false;
		if (mAudioRecord != null)
		{
			Log.d(TAG, "JavaCallback_StopVoiceRecording: Stop recording");
			if (mGetVoiceDataThread != null && mGetVoiceDataThreadRunnable != null)
			{
				mGetVoiceDataThreadRunnable.stop();
				mGetVoiceDataThreadRunnable = null;
				mGetVoiceDataThread = null;
			}
			mAudioRecord.stop();
		}
		// As in JavaCallback_GetVoice: count first, then signal, both under the lock, so that a
		// voice thread waiting on a full frame, or for recording to start, wakes and ends.
		lock.lock();
		mBytesAvailable = 0;
		mAudioRecordBufferEmptyCV.signal();
		mIsRecordingCV.signal();
		lock.unlock();
	}

	/**
	 * Capture loop: parks until recording starts, then calls GetVoiceData over and over. stop only
	 * clears the flag, so the thread ends after its current pass once it is awake.
	 */
	private class GetVoiceDataThread implements Runnable
	{
		/**
		 * volatile so that a stop from another thread is seen by the loop without taking the lock.
		 */
		private volatile boolean mRunning = true;

		@Override
		public void run()
		{
			Log.d(TAG, "GetVoiceDataThread:  Entering thread");
			while (mRunning)
			{
				lock.lock();
				try
				{
					// The thread parks here until JavaCallback_StartVoiceRecording signals; once
					// stopped it does not park, and the stop paths signal one already parked.
					// GetVoiceData checks the recorder state itself, so a wake-up while not
					// recording reads nothing.
					if (!mIsRecording && mRunning)
					{
						Log.d(TAG, "GetVoiceDataThread:  Awaiting mIsRecording");
						mIsRecordingCV.await();
					}
					GetVoiceData();
				}
				catch (Exception e)
				{
					Log.e(TAG, "GetVoiceDataThread: " + e.getMessage());
				}
				finally
				{
					lock.unlock();
				}
			}
			Log.d(TAG, "GetVoiceDataThread:  Exiting thread");
		}

		public void stop()
		{
			mRunning = false;
		}
	}

	/**
	 * Rebuilds the recorder whenever an input device appears or disappears, and keeps the game's
	 * recording request across the rebuild.
	 */
	private final class AudioDevicesChangedCallback extends AudioDeviceCallback {

		private Activity mActivity;

		public AudioDevicesChangedCallback(final Activity activity) {
			mActivity = activity;
		}

		private void reinitializeAudioRecording()
		{
			// StopVoiceRecording clears the request flag, so the flag is saved before the call and
			// restored after it.
			final boolean isRecordingRequestedRestore = mIsRecordingRequested;
			JavaCallback_StopVoiceRecording();
			mIsRecordingRequested = isRecordingRequestedRestore;

			releaseAudioInput();
			// Without the permission, the rebuild waits for onRequestPermissionsResult, which
			// builds the recorder and restarts recording when it was requested.
			if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				Log.d(TAG, "reinitializeAudioRecording:  requesting audio permission");
				ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_PERMISSION);
			} else
			{
				initAudioInput();
				if (mIsRecordingRequested)
				{
					JavaCallback_StartVoiceRecording();
				}
			}
		}

		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
		{
			// Only the first source device in the batch triggers a rebuild, and output devices are
			// ignored.
			for (AudioDeviceInfo device : addedDevices)
			{
				if (device.isSource())
				{
					Log.d(TAG, "AudioDevicesChangedCallback: Recoding Device Added: " + device.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
		{
			for (AudioDeviceInfo device : removedDevices)
			{
				if (device.isSource())
				{
					Log.d(TAG, "AudioDevicesChangedCallback: Recording Device Removed: " + device.getProductName());
					reinitializeAudioRecording();
					break;
				}
			}
		}
	}

    /**
     * Provides input state of a connected input device, tracking events
     * coming from joysticks and gamepads.
     */
    private static class InputDeviceState {
        private final InputDevice mDevice;
        private final int[] mAxes;
        private final float[] mAxisValues;
        private final SparseIntArray mKeys;

        /**
         * Makes two passes over the motion ranges: the first counts joystick axes to size the
         * arrays, the second fills them in order. A device with no joystick axes gets empty
         * arrays, so hasAxes is false for any axis asked.
         */
        public InputDeviceState(InputDevice device) {
            mDevice = device;

            int numAxes = 0;
            List<InputDevice.MotionRange> ranges = device.getMotionRanges();
            for(InputDevice.MotionRange range : ranges) {
                if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
                    numAxes++;
                }
            }
            mAxes = new int[numAxes];
            mAxisValues = new float[numAxes];

            numAxes = 0;
            for(InputDevice.MotionRange range : ranges) {
                if (range.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) {
                    mAxes[numAxes++] = range.getAxis();
                }
            }

            // Maps a key code to 1 when down and 0 when up. Codes never pressed are absent.
            mKeys = new SparseIntArray();
        }

        public InputDevice getDevice() {
            return mDevice;
        }

        /**
         * The indices taken here are positions in the sparse table, which is sorted by key code;
         * they are not key codes.
         */
        public int getKeyCount() {
            return mKeys.size();
        }

        public int getKeyCode(int index) {
            return mKeys.keyAt(index);
        }

        public boolean isKeyPressed(int index) {
            return mKeys.valueAt(index) != 0;
        }

        public int getAxisCount() {
            return mAxes.length;
        }

        public int getAxis(int index) {
            return mAxes[index];
        }

        public float getAxisValue(int index) {
            return mAxisValues[index];
        }

        public int[] getAxes() {
            return mAxes;
        }

        /**
         * @return true iff the device reports all of the given joystick axes.
         */
        public boolean hasAxes(int... axes) {
            for (int axis : axes) {
                boolean found = false;
                // Each wanted axis is found by a linear scan. With no axes asked, the answer is
                // true.
                for (int deviceAxis : mAxes) {
                    if (deviceAxis == axis) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Process the current state of a joystick axis.
         *
         * @param event The motion event to process.
         * @return True if the event was handled, false otherwise.
         */
        public boolean onJoystickMotion(MotionEvent event) {
            StringBuilder message = new StringBuilder();
            message.append(mDevice.getName()).append(" - Joystick Motion:\n");

            final int historySize = event.getHistorySize();
            for (int i = 0; i < mAxes.length; i++) {
                final int axis = mAxes[i];
                final float value = event.getAxisValue(axis);
                // mAxisValues keeps the latest value for each axis, in mAxes order. History
                // samples are only logged.
                mAxisValues[i] = value;

                message.append("  ").append(MotionEvent.axisToString(axis)).append(": ");

                for (int historyPos = 0; historyPos < historySize; historyPos++) {
                    message.append(event.getHistoricalAxisValue(axis, historyPos)).append(", ");
                }

                message.append(value).append("\n");
            }

			Log.i(TAG, message.toString());
            return true;
        }

        /**
         * Process the current state of keys.
         *
         * @param event The key event to process.
         * @return True if the event was handled, false otherwise.
         */
        public boolean onKeyDown(KeyEvent event) {
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode)) {
                // Repeats are not recorded again, so holding a key records it once, but every
                // repeat still counts as handled.
                if (event.getRepeatCount() == 0) {
                    final String symbolicName = KeyEvent.keyCodeToString(keyCode);
                    mKeys.put(keyCode, 1);
                    Log.i(TAG, mDevice.getName() + " - Key Down: " + symbolicName);
                }
                return true;
            }
            return false;
        }

        /**
         * Process the current state of keys.
         *
         * @param event The key event to process.
         * @return True if the event was handled, false otherwise.
         */
        public boolean onKeyUp(KeyEvent event) {
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode)) {
                // A release for a key never seen down changes nothing but is still reported as
                // handled.
                int index = mKeys.indexOfKey(keyCode);
                if (index >= 0) {
                    final String symbolicName = KeyEvent.keyCodeToString(keyCode);
                    mKeys.put(keyCode, 0);
                    Log.i(TAG, mDevice.getName() + " - Key Up: " + symbolicName);
                }
                return true;
            }
            return false;
        }

        /**
         * Dpad directions, dpad centre and space count as game keys, plus any key the platform
         * calls a gamepad button.
         */
        private static boolean isGameKey(int keyCode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    return true;
                default:
                    return KeyEvent.isGamepadButton(keyCode);
            }
        }
	}
}
