/*
 * Connects an Android activity to a license verification flow and to the dialogs that report its
 * outcome. setActivity must run first: it stores the activity, registers a screen on/off receiver,
 * reads keys and messages from string resources and creates a main-thread Handler that the dialog
 * methods post through. Results travel through the volatile callbackStatus field, written by a
 * background HTTP thread, by the license callback or directly by the fake path; HTTP bodies land
 * in responseBytes. The error dialog's buttons and the screen-off receiver hand control back
 * through the native methods.
 */
package com.jalnozo.nvsi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class NvSecureInterfaceUtil {

    /**
     * Held from setActivity onward; almost every method dereferences it, so nothing else may run
     * before setActivity.
     */
    private Activity activity = null;

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static NvSecureInterfaceUtil instance = new NvSecureInterfaceUtil();

    /**
     * Registered in init and unregistered in cleanup, so those two calls must pair up one to one.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();

    /**
     * Both dialogs are created, replaced and dismissed only inside Runnables posted to
     * mainHandler, or from button clicks on the main thread.
     */
    private Dialog progressDialog = null;
    private Dialog errorDialog = null;
    private String networkFailedTitle;
    private String networkFailedMessage;
    private String licenseCheckFailedTitle;
    private String licenseCheckFailedMessage;

    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private ServerManagedPolicy licenseCheckPolicy;

    /**
     * Holds whichever raw resource was read last; code and data share this one field.
     */
    private byte[] snippetBytes;
    private byte[] responseBytes;

    /**
     * Both keys come from string resources and are trimmed; a blank value is treated the same as a
     * missing resource.
     */
    private String publicKey = null;
    private String privateKey = null;
    private boolean developmentMode = false;
    private boolean fakeGoogleMode = false;
    /**
     * Bit set built from the NVSI_FLAG_ constants; buildAlertDialog reads it, and the retry button
     * passes it back to native code.
     */
    private int uiFlags = 0;

    private Handler mainHandler;

    /**
     * Volatile because the HTTP thread and the license callback write it while other threads read
     * it; it holds either a CS_ code or a positive response length.
     */
    private volatile long callbackStatus;
    /**
     * Overwritten by a real or fake license result; these initial texts remain until a check
     * succeeds.
     */
    private String googleResponse = "Google response";
    private String googleSignature = "Google signature";

    private String uniqueID = null;

    private String gpuClass = "unknown";

    private final String TAG = "NVSI";

    /**
     * Negative codes are failures, 0 means a result is still pending, and 1 and 2 are the license
     * verdicts.
     */
    final int CS_NOT_CONNECTED = -4;
    final int CS_TIMEOUT = -3;
    final int CS_ERROR = -2;
    final int CS_EXCEPTION = -1;
    final int CS_PENDING = 0;
    final int CS_ALLOW = 1;
    final int CS_DO_NOT_ALLOW = 2;

    /**
     * Bit masks: for example, flags 3 (1 | 2) mean "show UI" without the settings button.
     */
    final int NVSI_FLAG_NO_UI = 0;
    final int NVSI_FLAG_SHOW_UI = (1 << 0);
    final int NVSI_FLAG_NO_SETTINGS_BUTTON = (1 << 1);

    /**
     * Private so that the static instance is the only one.
     */
    private NvSecureInterfaceUtil() {
    }

    /**
     * Must follow setActivity, and may run only once per registration: unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void cleanup() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        activity.unregisterReceiver(mReceiver);
    }

    /**
     * Posted to the main thread because dialogs can be touched only there. hide() keeps
     * progressDialog alive, so showProgressDialog or cleanup can still dismiss it later.
     */
    private void dismissProgressDialog(final boolean fail, final String errorCode) {
        final Context context = this.activity;
        mainHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hide();
                }

                // The error code appears only if the message resource contains a format
                // placeholder such as %s.
                if (fail) {
                    showNVSIFailureDialog(context,
                            licenseCheckFailedTitle,
                            String.format(licenseCheckFailedMessage, errorCode));
                }
            }
        });
    }

    private String getCachePath() {
        return activity.getCacheDir().getAbsolutePath();
    }

    private String getFilesPath() {
        return activity.getFilesDir().getAbsolutePath();
    }

    /**
     * Scans every system feature and keeps the last name containing the marker, so with two
     * matching features the later one wins; with none, the previous value (initially "unknown") is
     * returned.
     */
    private String getGPUClassFeature() {
        FeatureInfo[] fl = activity.getPackageManager().getSystemAvailableFeatures();

        for (Object o : fl) {
            FeatureInfo fi = (FeatureInfo) o;
            if (fi.name != null && fi.name.contains("com.jalnozo.nvsi.gpu.class")) {
                gpuClass = fi.name;
            }
        }

        return gpuClass;
    }

    public static NvSecureInterfaceUtil getInstance() {
        return instance;
    }

    private String getPackageName() {
        return activity.getApplicationContext().getPackageName();
    }

    /**
     * Returns null when the raw resource is absent (identifier 0); otherwise returns the array
     * that readSnippetBytes stored in snippetBytes.
     */
    private byte[] getSnippetCode() {
        Resources resources = activity.getResources();

        Log.v(TAG, "loading snippet code");
        int codeResourceID =
                resources.getIdentifier(
                        "nvsi_snippet_code",
                         "raw",
                         activity.getPackageName());
        Log.v(TAG, "Code resource ID: " + codeResourceID);
        if (codeResourceID == 0) {
            return null;
        }
        readSnippetBytes(codeResourceID);
        return snippetBytes;
    }

    /**
     * Same steps as getSnippetCode for the data resource; both write snippetBytes, so a result
     * must be used before the other is loaded.
     */
    private byte[] getSnippetData() {
        Resources resources = activity.getResources();

        Log.v(TAG, "loading snippet data");
        int dataResourceID =
                resources.getIdentifier(
                        "nvsi_snippet_data",
                        "raw",
                        activity.getPackageName());
        Log.v(TAG, "Data resource ID: " + dataResourceID);
        if (dataResourceID == 0) {
            return null;
        }
        readSnippetBytes(dataResourceID);
        return snippetBytes;
    }

    /**
     * A non-null ANDROID_ID becomes a name-based UUID, so the same device id always yields the
     * same string. With no id, a random UUID is made once and then reused, because uniqueID stays
     * set: a second call with a null id returns the first random value.
     */
    private String getUniqueID() {
        String androidId = 
            Settings.Secure.getString(activity.getContentResolver(),
                                          Settings.Secure.ANDROID_ID); 
        if (androidId != null) {
            try {
              byte[] bytes = androidId.getBytes("utf8");
              uniqueID = UUID.nameUUIDFromBytes(bytes).toString();
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException " + e.toString());
                uniqueID = null;
            }
        }

        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
        }

        return uniqueID;
    }

    private byte[] httpGetResult() {
        return responseBytes;
    }

    /**
     * Runs one POST on its own thread and reports through callbackStatus and responseBytes instead
     * of a return value.
     */
    private class HTTPRequestTask extends Thread {
        private HTTPRequestData data;

        HTTPRequestTask(HTTPRequestData data) {
            this.data = data;
        }

        protected void onPostExecute(Long result) {
            callbackStatus = result;
        }

        /**
         * Up to five attempts; only a connect timeout decrements retries and keeps the loop going,
         * so every other outcome ends it after one pass.
         */
        public void run() {
            Long result = 0L;
            int  retries = 5;

            do {

                //
                // Clear the callbackStatus before HTTP post to make sure
                // we don't process the results from a previous request.
                //
                callbackStatus = CS_PENDING;

                try
                {
                    // Both the connect timeout and the read timeout are 5000 ms, so an unreachable
                    // host fails in about 5 s per attempt.
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5000);
                    HttpConnectionParams.setSoTimeout(params, 5000);

                    HttpClient client = new DefaultHttpClient(params);
                    HttpPost post = new HttpPost(data.url);

                    post.addHeader("X-Aurora-Func", data.func);

                    ByteArrayEntity entity = new ByteArrayEntity(data.in);
                    post.setEntity(entity);

                    HttpResponse response = client.execute(post);

                    Log.v(TAG, response.getStatusLine().toString() +
                            "-" + Integer.toString(response.getStatusLine().getStatusCode()));

                    // Success needs both a status below 300 and no X-Aurora-Error header; a 200
                    // that carries the header still counts as an error.
                    if (response.getStatusLine().getStatusCode() < 300 &&
                            (response.getFirstHeader("X-Aurora-Error") == null)) {
                        // The content length becomes the status, so a 512-byte body sets
                        // callbackStatus to 512. The body is read only when that length is
                        // positive.
                        result = response.getEntity().getContentLength();
                        if (result > 0) {
                            responseBytes = EntityUtils.toByteArray(response.getEntity());
                        }
                    } else {
                        // A status below 300 in this branch means the error header was present, so
                        // only then are the error headers and body logged.
                        result = -2L;
                        if (response.getStatusLine().getStatusCode() < 300) {
                            Log.e(TAG, response.getFirstHeader("X-Aurora-Error").toString());
                            Log.e(TAG, response.getFirstHeader("X-Aurora-Error-Message").toString());
                            if (response.getEntity() != null) {
                                Log.v(TAG, EntityUtils.toString(response.getEntity()));
                            }
                        }
                    }
                    // Published only after responseBytes is stored, so a reader that sees a
                    // positive status finds the new bytes.
                    callbackStatus = result;
                }
                catch (ClientProtocolException e){
                    Log.e(TAG, "ClientProtocolException " + e.toString());
                    callbackStatus = -1L;
                }
                catch (RuntimeException e){
                    Log.e(TAG, "RuntimeException " + e.toString());
                    callbackStatus = -1L;
                }
                 catch (ConnectTimeoutException e){
                    Log.e(TAG, "ConnectTimeoutException " + e.toString());
                    callbackStatus = -3L;
                    retries--;
                }
                catch (IOException e) {
                    Log.e(TAG, "IOException " + e.toString());
                    callbackStatus = -1L;
                }
            } while (retries > 0 && callbackStatus == -3L) ;
        }
    }

    private class HTTPRequestData {
        public String url;
        public String func;
        public byte[] in;
    }

    /**
     * Offline is reported at once with CS_NOT_CONNECTED and no thread is started; otherwise the
     * status is set to pending before the thread starts, so a reader never sees a stale result.
     */
    private void httpPost(String url, String func, byte[] in) {
        if (!isOnline()) {
            callbackStatus = CS_NOT_CONNECTED;
        } else {
            callbackStatus = CS_PENDING;
            HTTPRequestData data = new HTTPRequestData();
            data.url = url;
            data.func = func;
            data.in = in;

            new HTTPRequestTask(data).start();
        }
    }

    /**
     * Screen on/off broadcasts reach only receivers registered at runtime, which is why the
     * receiver is registered here and not declared statically.
     */
    private void init() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        activity.registerReceiver(mReceiver, filter);
    }

    private boolean isDevelopmentMode() { return developmentMode; }

    private boolean isFakeGoogleMode() { return fakeGoogleMode; }

    private boolean isOnline() {
        NetworkInfo netInfo = null;
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
            // null when there is no active network
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        }
        catch(Exception e)
        {
            // Assume online when the network state can't be queried.
            return true;
        }
    }

    native void native_nvsiCancelVerification();

    native void native_nvsiForceRecheck(int uiFlags);

    native void native_nvsiOnScreenOff();

    /**
     * Must be called before any other method. It registers the receiver through init, sets
     * fakeGoogleMode when a non-blank private key resource exists, and sets developmentMode when
     * the public key is missing or blank.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        init();

        Resources resources = activity.getResources();

        int fakeGooglePrivateKeyResourceId =
                resources.getIdentifier("nvsi_fake_google_private_key",
                                        "string",
                                        activity.getPackageName());

        if (fakeGooglePrivateKeyResourceId != 0) {
            privateKey = activity.getString(fakeGooglePrivateKeyResourceId).trim();
            if (privateKey.length() == 0) {
                fakeGoogleMode = false;
            } else {
                fakeGoogleMode = true;
            }
        } else {
            fakeGoogleMode = false;
        }

        // determine if we're running in development mode or production mode.
        // a missing or empty public key means development mode.

        int publicKeyResourceId =
                resources.getIdentifier("nvsi_google_public_key",
                                        "string",
                                        activity.getPackageName());

        if (publicKeyResourceId != 0) {
            publicKey = activity.getString(publicKeyResourceId).trim();
            if (publicKey.length() == 0) {
                developmentMode = true;
            } else {
                developmentMode = false;
            }
        } else {
            developmentMode = true;
        }

        // set the failure messages
        licenseCheckFailedTitle =
                activity.getString(resources.getIdentifier("nvsi_license_check_failure_title",
                        "string",
                        activity.getPackageName())).trim();

        // These four message resources must exist: a missing name gives identifier 0, and
        // getString(0) throws Resources.NotFoundException.
        licenseCheckFailedMessage =
                activity.getString(resources.getIdentifier("nvsi_license_check_failure_message",
                        "string",
                        activity.getPackageName())).trim();

        networkFailedTitle =
                activity.getString(resources.getIdentifier("nvsi_network_failure_title",
                        "string",
                        activity.getPackageName())).trim();

        networkFailedMessage =
                activity.getString(resources.getIdentifier("nvsi_network_failure_message",
                        "string",
                        activity.getPackageName())).trim();

        // Bound to the activity's main looper so that the posted dialog Runnables run on the UI
        // thread.
        mainHandler = new Handler(activity.getMainLooper());
    }

    private void setUIFlags(int flags) {
        uiFlags = flags;
    }

    /**
     * Dismisses any earlier error dialog first, so at most one is shown. Must run on the main
     * thread, which is why the callers post through mainHandler.
     */
    private void showNVSIFailureDialog(Context context, String title, String message)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        errorDialog = new Dialog(context);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(buildAlertDialog(context, message));

        errorDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        errorDialog.show();
    }

    /**
     * Posts to the main thread so it can be called from any thread.
     */
    private void showNetworkFailedToast() {
        final Context context = this.activity;
        mainHandler.post(new Runnable() {
            public void run() {
                showNVSIFailureDialog(context, networkFailedTitle, networkFailedMessage);
            }
        });
    }

    /**
     * Replaces any progress dialog that is already showing instead of stacking a second one.
     */
    private void showProgressDialog() {
        final Context context = this.activity;
        mainHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new Dialog(context);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(buildProgressBar(context));
                progressDialog.show();
            }
        });
    }

    /**
     * The fake path is taken whenever a non-blank private key resource was found, regardless of
     * developmentMode.
     */
    private void checkLicense(long nonce) {
        if (fakeGoogleMode) {
            checkLicenseFake(privateKey, nonce);
        } else {
            checkLicenseNoFake(publicKey, nonce);
        }
    }

    /**
     * Completes synchronously: the status is CS_ALLOW and the response and signature are set
     * before this method returns.
     */
    private void checkLicenseFake(String key, long nonce) {
        Log.v(TAG, "fake google license");
        callbackStatus = CS_ALLOW;
        GoogleFake.GoogleResponse gr =
                GoogleFake.generateFakeResponse(key, nonce, activity.getPackageName(), 0);
        googleResponse = gr.response;
        googleSignature = gr.signature;
        Log.v(TAG, "response: " + gr.response + ", signature: " + gr.signature);
    }

    /**
     * Asynchronous: the status is reset to 0 (pending), and MyLicenseCheckerCallback later sets it
     * to allow, error or do-not-allow.
     */
    private void checkLicenseNoFake(String key, long nonce) {
        callbackStatus = 0;
        String deviceId =
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Construct the LicenseChecker with a policy and public key.
        byte[] salt = new byte[] {
            (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05,
            (byte)0x06, (byte)0x07, (byte)0x08, (byte)0x09, (byte)0x0a,
            (byte)0x0b, (byte)0x0c, (byte)0x0d, (byte)0x0e, (byte)0x0f,
            (byte)0x10, (byte)0x11, (byte)0x12, (byte)0x13, (byte)0x14
        };

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        licenseCheckPolicy = new ServerManagedPolicy(
                activity,
                new AESObfuscator(salt, activity.getPackageName(), deviceId));

        Log.v(TAG, "Pub key: `" + key + "'");

        // The nonce is passed through to the checker together with the key, and checkAccess
        // reports back through the callback.
        mChecker = new LicenseChecker(activity, licenseCheckPolicy, key, nonce);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Performs a single read into a 64 KiB buffer and copies only the bytes read. A read of zero
     * bytes or end of stream stores null, and an IOException leaves snippetBytes unchanged.
     */
    private void readSnippetBytes(int resId) {
        InputStream stream = activity.getResources().openRawResource(resId);
        byte[] bytes = new byte[1024*64];
        try {
            int nRead = stream.read(bytes);
            if (nRead > 0) {
                snippetBytes = Arrays.copyOf(bytes, nRead);
            } else {
                snippetBytes = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.toString());
        }
    }

    /**
     * SCREEN_ON is also registered, but only SCREEN_OFF is forwarded to native code.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Tell native code the screen went off
                native_nvsiOnScreenOff();
            }
        }
    }

    /**
     * Builds the error dialog's content in code, without a layout file: the message at the top,
     * then a button bar below it that holds retry on the right, cancel to its left and, unless
     * NVSI_FLAG_NO_SETTINGS_BUTTON is set, settings on the left.
     */
    View buildAlertDialog(Context context, String message)
    {
        Resources resources = context.getResources();

        RelativeLayout rl = new RelativeLayout(context);
        rl.setId(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.setLayoutParams(params);
        rl.setPadding(10, 10, 10, 10);
        rl.setBackgroundColor(0xFF212121);

        TextView text = new TextView(context);
        text.setId(1);
        text.setText(message);
        text.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
        // Set after setTextAppearance because applying an appearance replaces the text color.
        text.setTextColor(android.graphics.Color.WHITE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
        rl.addView(text);

        RelativeLayout buttonBar = new RelativeLayout(context);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 0);
        // The view ids set here are what BELOW and LEFT_OF resolve against, so each referenced
        // view needs its id before the rule is added.
        params.addRule(RelativeLayout.BELOW, text.getId());
        buttonBar.setLayoutParams(params);
        buttonBar.setId(2);

        /* add the "try again" button */
        Button retryButton = new Button(context);
        retryButton.setTextColor(android.graphics.Color.WHITE);
        int retryId =
                resources.getIdentifier("nvsi_error_dialog_button_tryagain",
                        "string",
                        activity.getPackageName());
        retryButton.setText(activity.getString(retryId).trim());
        retryButton.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault);
        retryButton.setId(11);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        retryButton.setLayoutParams(params);

        // StateListDrawable uses the first entry that matches, so focused is checked before
        // pressed, and the transparent fallbacks come last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF424242));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF303030));
        drawable.addState(new int[]{-android.R.attr.state_checked}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        drawable.addState(new int[]{-android.R.attr.state_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        drawable.addState(new int[]{-android.R.attr.state_window_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        retryButton.setBackgroundDrawable(drawable);


        // Retry hands the current uiFlags back to native code, then dismisses the dialog and
        // clears the field so the next failure builds a fresh one.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                native_nvsiForceRecheck(uiFlags);
                errorDialog.dismiss();
                errorDialog = null;
            }
        });

        buttonBar.addView(retryButton);

        // Focus goes to retry when there is no settings button; otherwise the settings button
        // takes focus further down.
        if ((uiFlags & NVSI_FLAG_NO_SETTINGS_BUTTON) != 0) {
            retryButton.requestFocus();
        }

        /* add the "cancel" button */
        Button cancelButton = new Button(context);
        cancelButton.setTextColor(android.graphics.Color.WHITE);
        int cancelId =
                resources.getIdentifier("nvsi_error_dialog_button_cancel",
                        "string",
                        activity.getPackageName());
        cancelButton.setText(activity.getString(cancelId).trim());
        cancelButton.setId(12);
        cancelButton.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault);

        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Depends on retry's id 11 set above; cancel sits immediately to retry's left.
        params.addRule(RelativeLayout.LEFT_OF, retryButton.getId());
        cancelButton.setLayoutParams(params);

        StateListDrawable drawable2 = new StateListDrawable();
        drawable2.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF424242));
        drawable2.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF303030));
        drawable2.addState(new int[]{-android.R.attr.state_checked}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        drawable2.addState(new int[]{-android.R.attr.state_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        drawable2.addState(new int[]{-android.R.attr.state_window_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        cancelButton.setBackgroundDrawable(drawable2);

        // Cancel tells native code to stop verifying and closes the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                native_nvsiCancelVerification();
                errorDialog.dismiss();
                errorDialog = null;
            }
        });

        buttonBar.addView(cancelButton);

        // The settings button opens the system settings screen but leaves the dialog open, so the
        // user can return and press retry.
        if ((uiFlags & NVSI_FLAG_NO_SETTINGS_BUTTON) == 0) {
            Button settingsButton = new Button(context);
            settingsButton.setTextColor(android.graphics.Color.WHITE);
            int settingsId =
                    resources.getIdentifier("nvsi_error_dialog_button_settings",
                            "string",
                            activity.getPackageName());
            settingsButton.setText(activity.getString(settingsId).trim());
            settingsButton.setId(13);
            settingsButton.setTextAppearance(context,
                    android.R.style.TextAppearance_DeviceDefault);

            StateListDrawable drawable3 = new StateListDrawable();
            drawable3.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF424242));
            drawable3.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF303030));
            drawable3.addState(new int[]{-android.R.attr.state_checked}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            drawable3.addState(new int[]{-android.R.attr.state_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            drawable3.addState(new int[]{-android.R.attr.state_window_focused}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            settingsButton.setBackgroundDrawable(drawable3);

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            settingsButton.setLayoutParams(params);

            settingsButton.requestFocus();

            buttonBar.addView(settingsButton);
        }

        rl.addView(buttonBar);

        return rl;
    }

    /**
     * The spinner is a fixed 200 by 200 pixels, centered, with the waiting title below it at id 2,
     * placed relative to the spinner's id 1.
     */
    View buildProgressBar (Context context)
    {
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.setLayoutParams(params);
        rl.setPadding(20, 20, 20, 20);
        rl.setBackgroundColor(0xFF212121);

        NvProgressBar pb = new NvProgressBar(context);
        pb.setId(1);
        params = new RelativeLayout.LayoutParams(200, 200);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(20, 20, 20, 30);
        pb.setLayoutParams(params);
        rl.addView(pb);

        TextView text = new TextView(context);
        text.setId(2);
        int resId =
                context.getResources().getIdentifier("nvsi_waiting_dialog_title",
                        "string",
                        activity.getPackageName());
        text.setText(activity.getString(resId).trim());
        text.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
        text.setTextColor(android.graphics.Color.WHITE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // BELOW resolves through pb's id 1, which is set before this rule is added.
        params.addRule(RelativeLayout.BELOW, pb.getId());
        text.setLayoutParams(params);
        rl.addView(text);

        return rl;
    }

    /**
     * Each callback writes a final CS_ code into callbackStatus; only allow also stores the
     * response and signature.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(String response, String signature) {
            googleResponse = response;
            googleSignature = signature;
            String keys = "LVL: ";
            String values = "Allow";
            Log.v(TAG, keys + values);

            callbackStatus = CS_ALLOW;
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode) {
            String keys = "LVL: ";
            String values =  "error " + errorCode;
            Log.e(TAG, keys + values);
            // An application error gives CS_ERROR (-2), the same code the HTTP task uses for
            // server errors.
            callbackStatus = CS_ERROR;
        }

        @Override
        public void dontAllow() {
            String keys = "LVL: ";
            String values = "Don't Allow";
            Log.e(TAG, keys + values);
            callbackStatus = CS_DO_NOT_ALLOW;
        }
    }
}
