package com.velvaro.BorderlandsTPS;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 9, 10 and 11: dirs and app-local values, crash marker, network poll, memory trims, voice. */
@RunWith(RobolectricTestRunner.class)
public class GameSystemTest {

    private static final String[] MIC = { Manifest.permission.RECORD_AUDIO };
    private Application app;
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.acceptSignature(app);
        TestSupport.clearEngineLog();
        // The microphone hands out at most 500 bytes a read, numbered from 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int n = Math.min(size, 500);
                for (int i = 0; i < n; i++) {
                    buffer.put(i, (byte) i);
                }
                return n;
            }
        });
        game = Robolectric.buildActivity(UE3JavaApp.class, new Intent(app, UE3JavaApp.class)).setup().get();
    }

    private List<String> calls(String name) throws Exception {
        List<String> args = new ArrayList<String>();
        for (String line : TestSupport.engineCalls()) {
            if (line.startsWith(name + " ")) {
                args.add(line.substring(name.length() + 1));
            }
        }
        return args;
    }

    @Test
    public void dirsAndAppLocalValues() throws Exception {
        assertEquals(app.getFilesDir().toString(), game.JavaCallback_GetGameDir());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/",
                game.JavaCallback_GetAppLocalValue("STORAGE_ROOT"));
        assertEquals("BorderlandsTPS", game.JavaCallback_GetAppLocalValue("BASE_DIR"));
        game.JavaCallback_SetAppLocalValue("K", "v");
        assertEquals("v", game.JavaCallback_GetAppLocalValue("K"));
        assertFalse(game.JavaCallback_HasAppLocalValue("LOCAL_IP"));

        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SurfaceView view = (SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertTrue(game.JavaCallback_HasAppLocalValue("LOCAL_IP"));
        assertEquals("", game.JavaCallback_GetAppLocalValue("LOCAL_IP"));

        assertEquals("./", game.JavaCallback_GetSaveDir());
        game.JavaCallback_SignIn(false);
        shadowOf(getMainLooper()).idle();
        File save = new File(game.JavaCallback_GetSaveDir());
        assertTrue(save.isDirectory());
        assertEquals(new File(app.getFilesDir(), "savegame"), save.getParentFile());
    }

    private String crashFlagOfNextStart() throws Exception {
        TestSupport.clearEngineLog();
        Robolectric.buildActivity(UE3JavaApp.class, new Intent(app, UE3JavaApp.class)).setup();
        return calls("NativeCallback_Init").get(0).split(" ")[5];
    }

    @Test
    public void crashMarkerSetsTheSafeFlagOnTheNextStartOnly() throws Exception {
        assertEquals("0", calls("NativeCallback_Init").get(0).split(" ")[5]);
        File marker = new File(Environment.getExternalStorageDirectory(), "BorderlandsTPS/.crash");
        marker.getParentFile().mkdirs();
        game.WriteCrash();
        assertTrue(marker.exists());
        assertEquals("1", crashFlagOfNextStart());
        assertFalse(marker.exists());
        assertEquals("0", crashFlagOfNextStart());
    }

    private String poll() throws Exception {
        TestSupport.clearEngineLog();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> updates = calls("NativeCallback_NetworkUpdate");
        assertEquals(1, updates.size());
        return updates.get(0);
    }

    private static NetworkInfo net(int type, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
    }

    @Test
    public void networkPollReportsEachStateEverySecond() throws Exception {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals("1 1 " + (2 << 24 | 1 << 16 | 168 << 8 | 192), poll());
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
        assertEquals("0 1 0", poll());
        cm.setActiveNetworkInfo(null);
        assertEquals("0 0 0", poll());
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertTrue(poll().startsWith("1 0 "));
    }

    @Test
    public void memoryTrimsAndLowMemoryForceGarbageCollection() throws Exception {
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        game.onLowMemory();
        assertEquals(Collections.nCopies(3, "1"), calls("NativeCallback_ForceGarbageCollection"));
    }

    /** Waits for a whole frame; the voice thread then waits until it is taken. */
    private void full() throws Exception {
        for (int i = 0; i < 500 && game.JavaCallback_GetAvailableVoice() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1280, game.JavaCallback_GetAvailableVoice());
    }

    private byte[] frame() throws Exception {
        full();
        return game.JavaCallback_GetVoice(1280);
    }

    @Test
    public void voiceRecordingHandsOutWholeFramesUntilStopped() throws Exception {
        game.JavaCallback_StartVoiceRecording();
        byte[] data = frame();
        assertEquals(1280, data.length);
        assertEquals((byte) 499, data[499]);
        assertEquals(0, data[500]);
        assertEquals((byte) 279, data[1279]);
        frame();
        full();
        game.JavaCallback_StopVoiceRecording();
        assertEquals(0, game.JavaCallback_GetAvailableVoice());
        assertNull(game.JavaCallback_GetVoice(1280));
        // Stopped with a whole frame waiting: the next start still hands out frame after frame.
        game.JavaCallback_StartVoiceRecording();
        frame();
        assertEquals(1280, frame().length);
    }

    @Test
    public void micChangeWithoutPermissionAsksThenRationaleOrGrantResumesRecording() throws Exception {
        game.JavaCallback_StartVoiceRecording();
        full();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Robolectric's builder leaves the port's role unset; an input device's port is a source.
        ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mRole", 1);
        shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).addInputDevice(headset, true);
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(MIC[0], asked.requestedPermissions[0]);
        assertEquals(0, game.JavaCallback_GetAvailableVoice());

        int[] denied = { PackageManager.PERMISSION_DENIED };
        game.onRequestPermissionsResult(1, MIC, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
        game.onRequestPermissionsResult(1, MIC, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.PermissionRationale_RecordAudio), shadowOf(rationale).getMessage());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotSame(asked, shadowOf(game).getLastRequestedPermission());

        game.onRequestPermissionsResult(1, MIC, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1280, frame().length);
    }
}
