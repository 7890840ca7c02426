package com.jalnozo.gpgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velvaro.BorderlandsTPS.TestSupport;
import com.velvaro.BorderlandsTPS.UE3JavaApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The game activity behind the signing check; tests play the engine and the Play services user. */
@RunWith(RobolectricTestRunner.class)
public abstract class GpgsTestBase {
    private final Map<String, String> saved = new HashMap<>();
    protected ActivityController<UE3JavaApp> ctl;
    protected UE3JavaApp game;

    @Before
    public void startGame() throws Exception {
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        TestSupport.clearEngineLog();
        start();
    }

    @After
    public void restoreProperties() {
        saved.forEach((k, v) -> prop(k, v));
    }

    protected UE3JavaApp start() {
        ctl = Robolectric.buildActivity(UE3JavaApp.class).setup();
        return game = ctl.get();
    }

    protected void prop(String key, String value) {
        if (!saved.containsKey(key))
            saved.put(key, System.getProperty(key));
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /** Runs the main looper, then waits for the thread that reports the sign-in to the engine. */
    protected void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (game.mSaveGameSyncThread != null)
            game.mSaveGameSyncThread.join(10000);
    }

    protected void signIn() throws Exception {
        game.JavaCallback_SignIn(true);
        settle();
    }

    /** Arguments of the last NativeCallback_SignInChanged. */
    protected String signedIn() throws Exception {
        String last = null;
        for (String line : TestSupport.engineCalls())
            if (line.startsWith("NativeCallback_SignInChanged "))
                last = line.substring(29);
        return last;
    }

    protected Intent started(int requestCode) {
        ShadowActivity.IntentForResult r = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    protected void result(Intent request, int code, Intent data) throws Exception {
        shadowOf(game).receiveResult(request, code, data);
        settle();
    }

    protected void click(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }
}
