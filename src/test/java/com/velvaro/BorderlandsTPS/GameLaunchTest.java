package com.velvaro.BorderlandsTPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-2: launch of the game activity, its start-up dialogs, and the lifecycle through SetInterruption. */
@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {

    private static final File MEMINFO = new File("proc/meminfo");
    private ActivityController<UE3JavaApp> controller;
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        memTotal(3882000);
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        TestSupport.clearEngineLog();
        controller = Robolectric.buildActivity(UE3JavaApp.class,
                new Intent(RuntimeEnvironment.getApplication(), UE3JavaApp.class)).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        MEMINFO.delete();
        MEMINFO.getParentFile().delete();
    }

    private static void memTotal(int kb) throws Exception {
        MEMINFO.getParentFile().mkdirs();
        Files.write(MEMINFO.toPath(), ("MemTotal:        " + kb + " kB\n").getBytes());
    }

    private static List<String> calls(String prefix) throws Exception {
        List<String> found = new ArrayList<>();
        for (String line : TestSupport.engineCalls()) {
            if (line.startsWith(prefix)) {
                found.add(line.substring(prefix.length()));
            }
        }
        return found;
    }

    private SurfaceView view(UE3JavaApp activity) {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchInitsTheEngineAndStartsViewNetworkPollAndWakeLock() throws Exception {
        List<String> calls = TestSupport.engineCalls();
        assertEquals("NativeCallback_LanguageSet en", calls.get(0));
        assertTrue(calls.get(1).startsWith("NativeCallback_SystemStats "));
        assertTrue(calls.get(2), calls.get(2).matches("NativeCallback_Init 0 0 [0-9.]+ 1 assets 0 3791 0"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        int polls = calls("NativeCallback_NetworkUpdate").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(polls + 3, calls("NativeCallback_NetworkUpdate").size());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view(game)).getFakeSurfaceHolder();
        for (int surface = 1; surface <= 2; surface++) {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        holder.emitSurfaceChanged(0, 1080, 1920);
        assertEquals(1, calls("NativeCallback_GetGraphicsPath").size());
        assertEquals(List.of(" 0"), calls("NativeCallback_InterruptionChanged"));
        assertEquals(List.of(" null 1920 1080"), calls("NativeCallback_PostInitUpdate"));
    }

    @Test
    public void lowMemoryWarnsFirstAndInitsWith512AfterOk() throws Exception {
        memTotal(200000);
        TestSupport.clearEngineLog();
        UE3JavaApp low = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        assertTrue(calls("NativeCallback_Init").isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(low.getString(R.string.MemNotEnough), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls("NativeCallback_Init").get(0).endsWith(" 512 0"));
        assertTrue(view(low) != null);
    }

    @Test
    @Config(instrumentedPackages = "com.velvaro.BorderlandsTPS")
    public void failedEngineInitShowsTheInitFailedDialog() {
        // Instrumented, the activity's native methods answer false, as an engine that cannot start would.
        assertEquals(game.getString(R.string.Init_Failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pauseAndResumeFollowFocusAndDestroyCleansUp() throws Exception {
        SharedPreferences prefs = game.getPreferences(0);
        TestSupport.clearEngineLog();
        controller.pause();
        assertEquals("en", prefs.getString("language", null));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.windowFocusChanged(false).stop().restart().start().resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Paused, Robolectric's choreographer gives one frame per frame interval of idled time, as a device does.
        ShadowChoreographer.setPaused(true);
        controller.windowFocusChanged(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int frames = calls("NativeCallback_PostVSync").size();
        assertTrue(frames > 0);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(calls("NativeCallback_PostVSync").size() <= frames + 1);
        assertEquals(List.of(" 1", " 0", " 1"), calls("NativeCallback_InterruptionChanged"));
        assertEquals("null", prefs.getString("language", null));
        assertEquals(1, calls("NativeCallback_Cleanup").size());
        assertEquals(1, calls("NativeCallback_nvsiCloseWrapper").size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
