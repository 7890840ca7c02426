/*
 * Runs the screen that fetches a game's expansion files before the game starts. startDownloader
 * registers the extra files, resets stored metadata when any are missing, and calls
 * startDownloadServiceIfRequired. That method sends each needed download through performLVLCheck,
 * whose allow callback re-enters it with write-permission checking on, then through the storage
 * permission request and finally startDownloadService. The service reports back through the
 * IDownloaderClient callbacks. A completed download is MD5-checked on a worker thread, which
 * either launches getMainActivityClass or restarts this activity. The static gameLaunched and
 * downloadRetries are shared by every instance in the process, and subclasses supply the logo,
 * icons, public key and main activity.
 */
package com.jalnozo.lightspeed.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.Arrays;

public abstract class LightspeedDownloaderActivity extends Activity implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback {

    private TextView versionInfo = null;

    /**
     * Static, so it outlives any single instance. Once set by startGame, later startDownloader and
     * startGame calls in the same process return early instead of launching the game twice.
     */
    public static boolean gameLaunched = false;
    /**
     * Static, so the count of failed MD5 verifications survives the finish-and-restart cycle in
     * handleGameLaunch.
     */
    public static int downloadRetries = 0;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 0;

    public abstract void debugLog(String message);

    /**
     * Drawable resource placed into the logo view by initializeDownloadUI.
     */
    public abstract int getImageResource();

    /**
     * Handed to LightspeedDownloaderService by startDownloader before the service can be started.
     */
    public abstract int getLeanbackIcon();

    /**
     * Copied into Helpers.obbSubDir by startDownloader; the default null is copied as is.
     */
    public String getObbSubDirectory() {
        return null;
    }

    /**
     * Text for the optional versionInfo view; the default null is passed straight to setText.
     */
    public String getVersionInfo() {
        return null;
    }

    public abstract ExtraExpansionFile[] getExtraExpansionFiles();

    /**
     * Used both as the license check key and as the input that getSALT folds into the salt bytes.
     */
    public abstract String getPublicKey();

    /**
     * Activity class that startGame launches once the files are present and verified.
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    /*
     * Obfuscation salt for LVL check
     */
    private byte[] mSalt = null;
    /**
     * Counts performLVLCheck calls since the last startGame, which resets it to zero.
     */
    private int numLvlChecksRequested = 0;
    /**
     * performLVLCheck refuses a call once the count has reached this, so a fourth call shows an
     * error instead of contacting the server.
     */
    private static final int maxLvlCheckRequests = 3; // Only 3 attempts are allowed to LVL server

    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressFraction;
    private TextView progressPercent;
    private TextView averageSpeed;
    private TextView timeRemaining;
    private View dashboard;
    private View cellMessage;
    private Button pauseButton;
    private Button wifiSettingsButton;
    private IDownloaderService remoteService;
    private IStub downloaderClientStub;

    private ImageView logo;
    /**
     * Set by onDownloadStateChanged for the failure states. After that, further state changes are
     * ignored and the pause button quits the process.
     */
    private boolean isFailed = false;
    /**
     * Mirrors the pause button label; toggled by the button and cleared or set on each state
     * change.
     */
    private boolean isPaused = false;
    /**
     * False between onStop and the next onResume; startGame only opens the game while it is true
     * and otherwise just shows a toast.
     */
    private boolean isAutoStartGame = true;
    /**
     * Guards initializeDownloadUI so the layout is inflated once. Until it is set, the view fields
     * are null and UI updates in onDownloadStateChanged are skipped.
     */
    private boolean hasInitializedDownloadUI = false;

    /**
     * Set by startDownloader and read later by the LVL updater and the verify thread in
     * onDownloadCompleted.
     */
    private ExtraExpansionFile[] extraExpansionFiles;

    /**
     * initializeDownloadUI paints the window background only when a subclass returns something
     * other than TRANSPARENT.
     */
    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * Hook that receives the four custom buttons looked up from the layout; any of them may be
     * null if the layout lacks that id.
     */
    public void addCustomUI(Button[] buttons) {
    }

    /**
     * Hook called when verification starts and when a download fails, so subclasses can take down
     * what addCustomUI added.
     */
    public void removeCustomUI() {
    }

    /**
     * Reads the hash code of the first signing certificate of this package and, on a mismatch,
     * kills the current process.
     */
    private void checkAppSignature() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            int sig = packageInfo.signatures[0].hashCode();
            // Compared against a fixed value, so any other signing certificate takes the kill
            // branch.
            if (sig != 1961694519) {
                Process.killProcess(Process.myPid());
                int crash = 0 / 0; // to crash the game as well
            }
        } catch (Throwable throwable) {
            // Any failure, such as NameNotFoundException, is rethrown unwrapped, so it escapes
            // onCreate as the original exception type.
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable without wrapping it, including checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions pass through
        // without a throws clause. Declaring a RuntimeException return lets callers write throw
        // rethrow(x) and satisfy flow analysis.
        throw (T) thrown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any downloader setup, so a failed check stops the
        // activity before it does any work.
        this.checkAppSignature();
        debugLog("onCreate");
        super.onCreate(savedInstanceState);

        // Hands every external files directory to Helpers before any expansion file path is built
        // below.
        Helpers.initPaths(getApplicationContext().getExternalFilesDirs(null));

        // The stub carries the IDownloaderClient callbacks. When it is null, the connect and
        // disconnect calls in the lifecycle methods are skipped.
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LightspeedDownloaderService.class);
        if (downloaderClientStub == null) {
            debugLog("downloaderClientStub is null after DownloaderClientMarshaller.CreateStub()!");
        }
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy");
        super.onDestroy();
        // Disconnected here too, because handleGameLaunch calls this before onStop runs. Cleared
        // so that later connect and disconnect calls become no-ops.
        if (null != downloaderClientStub) {
            downloaderClientStub.disconnect(this);
        }
        this.downloaderClientStub = null;
    }

    /**
     * Returns true only when the main expansion file exists and each extra file passes
     * Helpers.doesFileExist for its name and expected size. A null array checks the main file
     * alone.
     */
    public boolean checkForExistingExpansionFiles(ExtraExpansionFile[] extraExpansionFiles) {
        debugLog("checkForExistingExpansionFiles");
        boolean result = true;
        File mainExpansionFile = new File(Helpers.getOriginalSaveFilePath(this));
        // The main file is only tested for existence, not for size.
        result = mainExpansionFile.exists();

        // Skipped when the main file is already missing, and the loop stops at the first missing
        // extra file because one miss decides the result.
        if (result && extraExpansionFiles != null) {
            for (ExtraExpansionFile eef : extraExpansionFiles) {
                if (!Helpers.doesFileExist(this, eef.getFileName(), eef.getFileSize(), false)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns true when at least one extra file's MD5 differs from the expected value. Files with
     * a null MD5 are not hashed.
     */
    public boolean verifyFiles(Context context, ExtraExpansionFile[] extraExpansionFiles) {
        boolean isError = false;
        if (extraExpansionFiles != null) {
            for (ExtraExpansionFile eef : extraExpansionFiles) {
                if (eef.getMD5() != null) {
                    // Builds the path as the save directory for that name plus the file name
                    // itself.
                    File fileToCheck = new File(Helpers.getSaveFilePath(context, eef.getFileName()), eef.getFileName());
                    String md5ofFile = SecurityHelper.getFileMD5(fileToCheck);
                    if (!md5ofFile.equalsIgnoreCase(eef.getMD5())) {
                        debugLog("MD5 error on file:" + fileToCheck.getAbsolutePath() + " eef.MD5:" + eef.getMD5() + " vs MD5:" + md5ofFile);
                        // Removing the bad file makes checkForExistingExpansionFiles report it
                        // missing on the restart that handleGameLaunch triggers, so it gets
                        // downloaded again.
                        fileToCheck.delete();
                        isError = true;
                    }
                }
            }
        }
        // Every file is checked, even after the first mismatch, so all bad copies are deleted in
        // one pass.
        return isError;
    }

    /**
     * Called when the service reports a completed download. It shows an indeterminate verifying
     * state, hashes the files off the UI thread, then hands the result to handleGameLaunch on the
     * UI thread.
     */
    public void onDownloadCompleted() {
        this.removeCustomUI();
        // With the pause button hidden, verification can't be paused.
        this.showMininalDash(R.string.downloader_verify, false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                final boolean isError = verifyFiles(getApplicationContext(), extraExpansionFiles);
                // handleGameLaunch touches views and starts activities, so the result is posted
                // back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleGameLaunch(isError);
                    }
                });
            }
        };
        thread.setName("LightspeedDownloaderActivity Verify thread");
        thread.start();
    }

    /**
     * Handle application launch (from shortcut tile) or game re-launch due to errors.
     */
    public void handleGameLaunch(boolean isError) {
        if (isError) {
            // MD5's didn't match - trigger re download and verify if we haven't done that too many times at this point
            downloadRetries++;
            // Retries are counted before the check, so errors one to four restart the activity and
            // the fifth, when the count reaches 5, shows the fatal dialog.
            if (downloadRetries > 4) {
                // at this point the package STILL didn't match after repeated downloads, so there's something wrong and user needs to acquire a new copy.
                this.showErrorDialog(R.string.downloader_failed);
            } else {
                // The restart reuses the original launching intent, so the new instance runs the
                // same startDownloader path and refetches the files deleted by verifyFiles.
                Intent launchingIntent = getIntent();
                finish();
                // Called directly to disconnect from the service right away, before the lifecycle
                // would reach onStop.
                this.onDestroy();
                startActivity(launchingIntent);
            }
        } else {
            this.startGame();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        debugLog("onServiceConnected");
        // Wraps the service messenger in a proxy used by the pause, resume and cellular buttons.
        // The client messenger is then sent so the service can deliver progress and state
        // callbacks here.
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
    }

    @Override
    protected void onStart() {
        debugLog("onStart");

        super.onStart();
        if (null != downloaderClientStub) {
            // Also connected in onResume, so the activity reattaches whichever of the two runs.
            downloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop() {
        debugLog("onStop");
        super.onStop();
        // Marks the activity as not in front, so a download that finishes now leaves startGame
        // showing a toast instead of opening the game.
        isAutoStartGame = false;
        if (null != downloaderClientStub) {
            downloaderClientStub.disconnect(this);
        }
    }

    @Override
    protected void onResume() {
        debugLog("onResume");
        super.onResume();
        // Re-enables automatic game launch once the activity is back in front.
        isAutoStartGame = true;
        if (null != downloaderClientStub) {
            downloaderClientStub.connect(this);
        }
    }

    /**
     * Inflates the download layout and wires its buttons. Idempotent, since both the download path
     * and showErrorDialog call it.
     */
    public void initializeDownloadUI() {
        if (hasInitializedDownloadUI) {
            debugLog("Already initialized download UI");
            return;
        }

        debugLog("Initialize download UI");
        hasInitializedDownloadUI = true;

        // Load content view
        setContentView(R.layout.downloader);

        int backgroundColor = this.getBackgroundColor();
        if (backgroundColor != Color.TRANSPARENT) {
            this.getWindow().getDecorView().setBackgroundColor(backgroundColor);
        }

        // Map UI components
        logo = (ImageView) findViewById(R.id.logo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.statusText);
        progressFraction = (TextView) findViewById(R.id.progressAsFraction);
        progressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        averageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        timeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        dashboard = findViewById(R.id.downloaderDashboard);
        cellMessage = findViewById(R.id.approveCellular);
        pauseButton = (Button) findViewById(R.id.pauseButton);
        wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

        this.versionInfo = (TextView) this.findViewById(R.id.versionInfo);
        // findViewById returns null when the layout has no view with this id, so the text is only
        // set if the view is present.
        if (this.versionInfo != null) {
            this.versionInfo.setText(this.getVersionInfo());
        }

        logo.setImageResource(this.getImageResource());

        // Set button Listeners
        pauseButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the failed state the button reads Quit, so a tap ends the process instead of
                // toggling pause.
                if (isFailed) {
                    System.exit(0);
                } else {
                    if (isPaused) {
                        if (null != remoteService) {
                            remoteService.requestContinueDownload();
                        }
                    } else {
                        if (null != remoteService) {
                            remoteService.requestPauseDownload();
                        }
                    }
                    // The flag and label flip even when no service proxy exists yet, so they track
                    // taps rather than confirmed service state.
                    isPaused = !isPaused;
                    pauseButton.setText(isPaused ? R.string.Resume : R.string.Pause);
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings so the user can connect instead of approving
                // cellular data.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the cellular download flag before asking the service to continue, so the
                // resumed download is allowed on mobile data.
                if (null != remoteService) {
                    remoteService.setDownloadFlags(DownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    remoteService.requestContinueDownload();
                }
                // The approval panel is hidden whether or not a service proxy was available.
                cellMessage.setVisibility(View.GONE);
            }
        });

        // Custom buttons
        Button[] buttons = new Button[4];
        if (buttons != null) {
            buttons[0] = (Button) findViewById(R.id.customButton1);
            buttons[1] = (Button) findViewById(R.id.customButton2);
            buttons[2] = (Button) findViewById(R.id.customButton3);
            buttons[3] = (Button) findViewById(R.id.customButton4);
            // Hands the four buttons to the subclass hook; the base version does nothing with
            // them.
            this.addCustomUI(buttons);
        }
    }

    public void startDownloader(ExtraExpansionFile[] extraExpansionFiles) {
        debugLog("startDownloader");

        // Guards against starting a second download flow after the game was already opened in this
        // process.
        if (gameLaunched) {
            debugLog("Game already launched");
            this.finish();
            return;
        }

        this.extraExpansionFiles = extraExpansionFiles;

        // Set game specific leanback icon
        LightspeedDownloaderService.setLeanbackIconResourceId(this.getLeanbackIcon());
        // Set, together with the leanback icon, before the service can start, so both are in place
        // when it runs.
        Helpers.obbSubDir = this.getObbSubDirectory();

        // Add all extra expansion file names to the Helpers class so it can parse them
        if (extraExpansionFiles != null) {
            // Each extra name is registered with Helpers so the downloader library treats these
            // files as expected expansion files.
            for (ExtraExpansionFile eef : extraExpansionFiles) {
                Helpers.addExtraExpansionFile(eef.getFileName());
            }
        }

        // Reset the stored download metadata if the expansion files are missing
        DownloadsDB db = DownloadsDB.getDB(this);

        if (!checkForExistingExpansionFiles(extraExpansionFiles)){
            // Resets the stored metadata only when some file is missing, and does so before the
            // download status query that follows.
            db.updateMetadata(-1, -1);
        }

        // Passing false means any required download first goes through the license check.
        this.startDownloadServiceIfRequired(false);
    }

    /**
     * Start the download service if a download is required, after the LVL check has passed.
     */
    public void startDownloadServiceIfRequired(boolean checkWritePermissions) {
        try {
            // A NameNotFoundException from this query is caught below and ends the process.
            int status = DownloaderClientMarshaller.getDownloadRequiredStatus(this);

            switch (status) {

                // Everything is already on disk, so the game starts without showing the download
                // UI.
                case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED:
                    debugLog("No download required");
                    startGame();
                    return;

                case DownloaderClientMarshaller.LVL_CHECK_REQUIRED:
                case DownloaderClientMarshaller.DOWNLOAD_REQUIRED:
                    initializeDownloadUI();

                    // complete the LVL check before you download the files
                    if (!checkWritePermissions || status == DownloaderClientMarshaller.LVL_CHECK_REQUIRED) {
                        // The first pass, and any pass where the status still needs a license
                        // check, runs performLVLCheck. Its allow callback calls back here with
                        // true, and the call cap in performLVLCheck stops endless repetition.
                        performLVLCheck();
                        return;
                    }

                    // Reached only after a license check succeeded and the status says a plain
                    // download is needed.
                    debugLog("Download required");
                    // LVL check succeeded already, request WRITE permissions now if needed
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // onRequestPermissionsResult starts the service if permission is granted,
                        // so this path returns without starting it.
                        this.requestWritePermissions();
                        return;
                    }

                    // Start the download service
                    this.startDownloadService();
                    return;

                // Any other status only logs; no UI is shown and nothing is started.
                default:
                    debugLog("startDownloader: Unhandled case statement");
            }

        } catch (PackageManager.NameNotFoundException e) {
            debugLog(e.getMessage());
            System.exit(0);
            return;
        }
    }

    /**
     * Start Lightspeed Download Service
     */
    public void startDownloadService() {
        // Builds a notification intent that reopens this same concrete activity class, with its
        // action and categories copied from the launch intent.
        Intent launchingIntent = this.getIntent();
        Intent intentToLaunchThisActivityFromNotification =
                new Intent(this, this.getClass());
        // NEW_TASK lets the intent start from a notification, and CLEAR_TOP reuses the existing
        // instance of this activity if it is in the task.
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Copy the launching intent's action and categories
        intentToLaunchThisActivityFromNotification.setAction(launchingIntent.getAction());
        // getCategories returns null when the launch intent has none, so the copy is guarded.
        if (launchingIntent.getCategories() != null) {
            for (String category : launchingIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }

        // Build PendingIntent used to open this activity from Notification
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
        // Starts the service named by LightspeedDownloaderService, giving it the pending intent
        // for its notification.
        DownloaderClientMarshaller.startDownloadService(this, pendingIntent, this.getPackageName(), LightspeedDownloaderService.class.getName());
    }

    public void performLVLCheck() {
        // With a cap of 3, calls one to three go to the license server and a fourth shows the
        // unexpected-error dialog.
        if (this.numLvlChecksRequested >= maxLvlCheckRequests) {
            debugLog("performLVLCheck: Exceeding number of level checks.  Aborting to prevent account lockout.");
            this.showErrorDialog(R.string.unexpected_error);
            return;
        }

        numLvlChecksRequested++;

        // The updater gets the public key, the salt derived from that key, and the extra files set
        // by startDownloader.
        LightspeedLVLUpdater lvlUpdater = new LightspeedLVLUpdater(this, this.getPublicKey(), this.getSALT(), this.extraExpansionFiles,
                new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                        debugLog("performLVLCheck::allow reason=" + reason);

                        // The status re-check updates the UI and may request permissions, so it is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startDownloadServiceIfRequired(true);
                            }
                        });
                    }

                    @Override
                    public void dontAllow(int reason) {
                        debugLog("performLVLCheck::dontAllow reason=" + reason);
                        // showErrorDialog posts its own work to the UI thread, so it is safe to
                        // call from this callback.
                        showErrorDialog(R.string.license_check_failed);
                    }

                    @Override
                    public void applicationError(int errorCode) {
                        debugLog("performLVLCheck::applicationError errorCode=" + errorCode);
                        showErrorDialog(R.string.unexpected_error);
                    }
                }
        );

        lvlUpdater.update();
    }

    /**
     * Initialize minimal dashboard
     */
    public void showMininalDash(int statusResId, boolean hide) {
        // When hiding, statusResId is ignored, which is why showErrorDialog passes 0.
        if (hide) {
            dashboard.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        } else {
            dashboard.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            averageSpeed.setText("");
            timeRemaining.setText("");
            progressPercent.setText("");
            progressFraction.setText("");
            // Shows an indeterminate bar because no byte counts are reported during verification.
            progressBar.setIndeterminate(true);
            statusText.setText(statusResId);
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start game activity
     */
    public void startGame() {
        // Resets the license check budget whether or not the game is launched.
        numLvlChecksRequested = 0;

        if (gameLaunched) {
            debugLog("Game already launched");
            return;
        }

        // Set before the focus check and cleared again in the else branch, so it stays true only
        // when the game activity was actually started.
        gameLaunched = true;
        // If the activity was stopped, the game is not opened. A toast reports the finished
        // download, and a later launch goes through the no-download-required path.
        if (isAutoStartGame) {
            debugLog("Launching Game");
            Intent intent = new Intent(this, this.getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            debugLog("Exiting game as activity doesn't have focus");
            gameLaunched = false;
            String downloadFinishedToast = String.format(getString(R.string.DownloadToast), Helpers.getAppName(getApplicationContext()));
            Toast.makeText(getApplicationContext(), downloadFinishedToast, Toast.LENGTH_LONG).show();
        }
        // The downloader screen is finished in both branches.
        this.finish();
    }

    /**
     * Derives a 20-byte salt from the public key once and caches it in mSalt.
     */
    public byte[] getSALT() {
        if (mSalt == null) {
            String publicKey = getPublicKey();
            mSalt = new byte[20];
            // Each character is added into slot i % 20, so characters 0, 20, 40 and so on all add
            // into slot 0. For a 45-character key, slots 0 to 4 take three characters each and the
            // rest take two.
            for (int i = 0; i < publicKey.length(); i++) {
                // The char is narrowed to its low 8 bits and the byte sum wraps around on
                // overflow.
                mSalt[i % 20] += (byte) publicKey.charAt(i);
            }
        }
        return mSalt;
    }

    /**
     * Show error message dialog
     */
    public void showErrorDialog(final int resourceId) {
        // Captured for the dialog builder inside the posted Runnable.
        final Context ctx = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflates the layout if needed, so an error raised before any download UI still
                // has a screen behind the dialog.
                initializeDownloadUI();
                // Hides the dashboard and status text so only the dialog message is shown.
                showMininalDash(0, true);
                new AlertDialog.Builder(ctx)
                        .setMessage(getString(resourceId))
                        .setPositiveButton(getString(R.string.Quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog only lets the user quit: both the button and
                                // cancelling end the process.
                                System.exit(0);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                System.exit(0);
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Speed and time remaining are formatted by Helpers into the localized string resources.
        averageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        progressBar.setIndeterminate(false);
        // Shifting right by 8 divides by 256 so long byte counts fit the int range of ProgressBar.
        // For example, 1,000,000,000 total bytes becomes a max of 3,906,250.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer percentage, e.g. 250,000,000 of 1,000,000,000 bytes gives 250,000,000 * 100 /
        // 1,000,000,000 = 25%.
        progressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        progressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Once a failure state is seen, no later state can change the UI or start the game from
        // this instance.
        if (isFailed) {
            return;
        } else {
            // The status text is only set after initializeDownloadUI, since the views are null
            // before that.
            if (hasInitializedDownloadUI) {
                int textID = Helpers.getDownloaderStringResourceIDFromState(newState);
                debugLog(getString(textID));
                statusText.setText(textID);
            }

            boolean indeterminate = false;
            boolean isCellMsg = false;
            // Both flags are reset before the switch, so each state sets its own pause and failure
            // status afresh.
            isFailed = false;
            isPaused = false;

            // States 1 to 3 show an indeterminate bar and 4 a normal one. 5 starts verification
            // and 8 or 9 ask for cellular approval. 14 to 20 mark failure, 21 starts the game, and
            // any other value shows the download as paused.
            switch (newState) {
                case 1:
                case 2:
                case 3:
                    indeterminate = true;
                    break;
                case 4:
                    break;
                case 5:
                    // Returns early so verification, not this method, decides the next UI.
                    this.onDownloadCompleted();
                    return;
                case 8:
                case 9:
                    // cellular download needs the user's approval
                    isCellMsg = true;
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    // Failure states turn the pause button into a Quit button and hide the
                    // progress details further down.
                    isFailed = true;
                    break;
                case 21:
                    // Starts the game straight away without running MD5 verification.
                    this.startGame();
                    return;
                default:
                    // Any state not listed above, such as 6, 7 or 10 to 13, is shown as paused
                    // with a Resume label.
                    isPaused = true;
                    break;
            }

            // UI changes are applied only after initializeDownloadUI has mapped the views.
            if (hasInitializedDownloadUI) {
                // show appropriate UI
                if (isCellMsg) {
                    dashboard.setVisibility(View.GONE);
                    cellMessage.setVisibility(View.VISIBLE);
                } else {
                    dashboard.setVisibility(View.VISIBLE);
                    cellMessage.setVisibility(View.GONE);
                    progressBar.setIndeterminate(indeterminate);
                    // The label priority is Quit for failure, then Resume when paused, else Pause.
                    pauseButton.setText(isFailed ? R.string.Quit : isPaused ? R.string.Resume : R.string.Pause);
                }
                // On failure, custom UI and every progress detail are hidden, leaving the status
                // text and the Quit button.
                if (isFailed) {
                    removeCustomUI();
                    progressPercent.setVisibility(View.GONE);
                    progressFraction.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    timeRemaining.setVisibility(View.GONE);
                    averageSpeed.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Requests the write permission, showing the rationale first if needed.
     */
    private void requestWritePermissions() {
        this.debugLog("requestWritePermissions");

        this.debugLog("requestWritePermissions:  Manifest.permission.WRITE_EXTERNAL_STORAGE ungranted");
        // is need to show rationale?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Shows the app's explanation dialog, whose Continue button makes the actual
            // permission request.
            this.showWritePermissionRationaleDialog();
            this.debugLog("requestWritePermissions:  displaying rationale");
        } else {
            this.debugLog("requestWritePermissions:  requesting write permission");
            // The answer arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty arrays mean the request was interrupted, which counts as a refusal.
        this.debugLog("onRequestPermissionsResult:  " + requestCode + Arrays.toString(permissions) + Arrays.toString(grantResults));
        switch (requestCode) {
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // An empty result array or a refusal shows the rationale again, so the user either
                // grants the permission or quits from that dialog.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.showWritePermissionRationaleDialog();
                } else {
                    // Starts the service directly, since the license check and status query
                    // already ran before the permission request.
                    this.startDownloadService();
                }
                break;
            }
            default:
                // Other request codes fall through to the base Activity handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Explains the need for storage access and offers a choice between quitting and asking for the
     * permission again.
     */
    private void showWritePermissionRationaleDialog() {
        this.debugLog("showWritePermissionRationaleDialog");
        final Context downloaderActivity = this;
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
        permissionDialog.setMessage(R.string.permission_rationale_write_external_storage);
        permissionDialog.setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Refusing ends the process, since the download can't go ahead without write
                // access.
                System.exit(0);
            }
        });

        permissionDialog.setPositiveButton(R.string.permissions_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Re-requests the permission under the same request code, so the result goes
                // through onRequestPermissionsResult again.
                ActivityCompat.requestPermissions((Activity) downloaderActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        });

        AlertDialog permissionAlert = permissionDialog.create();
        // Stops a touch outside the dialog from dismissing it, which would leave the screen with
        // no action in progress.
        permissionAlert.setCanceledOnTouchOutside(false);
        permissionAlert.show();
    }
}
