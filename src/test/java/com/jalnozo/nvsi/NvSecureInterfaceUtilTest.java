package com.jalnozo.nvsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velvaro.BorderlandsTPS.TestSupport;
import com.velvaro.BorderlandsTPS.UE3JavaApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.UUID;

/** NVSI as the engine drives it: private methods called by reflection on the instance the game set up. */
@RunWith(RobolectricTestRunner.class)
public class NvSecureInterfaceUtilTest {

    private final NvSecureInterfaceUtil nvsi = NvSecureInterfaceUtil.getInstance();
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        for (String f : new String[] { "progressDialog", "errorDialog", "uniqueID" }) {
            set(f, null);
        }
        set("gpuClass", "unknown");
        set("uiFlags", 0);
        game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        TestSupport.clearEngineLog();
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : NvSecureInterfaceUtil.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(nvsi, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(String name) throws Exception {
        Field f = NvSecureInterfaceUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object get(String name) throws Exception {
        return field(name).get(nvsi);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(nvsi, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long status() throws Exception {
        return (Long) get("callbackStatus");
    }

    private long post(HttpServer server, String body) throws Exception {
        call("httpPost", "http://127.0.0.1:" + server.getAddress().getPort() + "/nvsi", "verify", body.getBytes());
        for (int i = 0; i < 200 && status() == 0; i++) {
            Thread.sleep(50);
        }
        return status();
    }

    private static HttpServer server(final int code, final String error) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = (ex.getRequestHeaders().getFirst("X-Aurora-Func") + ":" + new String(in)).getBytes();
            if (error != null) {
                ex.getResponseHeaders().add("X-Aurora-Error", error);
                ex.getResponseHeaders().add("X-Aurora-Error-Message", "bad " + error);
            }
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    private static String text(Dialog d) {
        return ((TextView) d.findViewById(1)).getText().toString();
    }

    private Dialog failureDialog(String code) throws Exception {
        call("dismissProgressDialog", true, code);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void licenceCheckIsRefusedInDevelopmentMode() throws Exception {
        assertTrue((Boolean) call("isDevelopmentMode"));
        assertFalse((Boolean) call("isFakeGoogleMode"));
        call("checkLicense", 42L);
        assertEquals(0, status());
        idle();
        assertEquals(2, status());
        assertEquals("Google response", get("googleResponse"));
        assertEquals("Google signature", get("googleSignature"));
    }

    @Test
    public void httpPostStoresTheResponseLength() throws Exception {
        HttpServer server = server(200, null);
        try {
            assertEquals(12, post(server, "hello"));
            assertArrayEquals("verify:hello".getBytes(), (byte[]) call("httpGetResult"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpPostReportsFailures() throws Exception {
        HttpServer ok = server(200, "E7"), failed = server(500, null);
        try {
            assertEquals(-2, post(ok, "x"));
            assertEquals(-2, post(failed, "x"));
        } finally {
            ok.stop(0);
            failed.stop(0);
        }
        assertEquals(-1, post(failed, "x"));
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("httpPost", "http://127.0.0.1:1/", "verify", new byte[0]);
        assertEquals(-4, status());
    }

    @Test
    public void progressDialogShowsAndHides() throws Exception {
        call("showProgressDialog");
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Checking license...", ((TextView) d.findViewById(2)).getText().toString());
        call("dismissProgressDialog", false, "0");
        idle();
        assertFalse(d.isShowing());
        assertNull(get("errorDialog"));
    }

    @Test
    public void failureDialogButtonsReachTheEngine() throws Exception {
        call("setUIFlags", 1);
        Dialog d = failureDialog("E42");
        assertEquals("This copy of the game could not be verified. Error code: E42", text(d));
        d.findViewById(11).performClick();
        assertFalse(d.isShowing());
        assertTrue(TestSupport.engineCalled("native_nvsiForceRecheck 1"));

        d = failureDialog("E43");
        d.findViewById(13).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        d.findViewById(12).performClick();
        assertFalse(d.isShowing());
        assertTrue(TestSupport.engineCalled("native_nvsiCancelVerification"));

        call("setUIFlags", 2);
        assertNull(failureDialog("E44").findViewById(13));
        call("showNetworkFailedToast");
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog()).startsWith("Could not reach the license server."));
    }

    @Test
    public void screenOffReachesTheEngine() throws Exception {
        game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(TestSupport.engineCalled("native_nvsiOnScreenOff"));
        game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(TestSupport.engineCalled("native_nvsiOnScreenOff"));
        call("cleanup");
        TestSupport.clearEngineLog();
        game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(TestSupport.engineCalled("native_nvsiOnScreenOff"));
    }

    @Test
    public void uniqueIdFollowsTheAndroidId() throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        String id = (String) call("getUniqueID");
        assertEquals(UUID.nameUUIDFromBytes("device-1".getBytes()).toString(), id);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(id, call("getUniqueID"));
        set("uniqueID", null);
        String random = (String) call("getUniqueID");
        assertNotEquals(id, random);
        assertEquals(random, call("getUniqueID"));
    }

    @Test
    public void missingSnippetsAndGpuFeature() throws Exception {
        assertNull(call("getSnippetCode"));
        assertNull(call("getSnippetData"));
        for (String name : new String[] { "android.hardware.wifi", "com.jalnozo.nvsi.gpu.class.high" }) {
            assertEquals(name.contains("gpu") ? name : "unknown", addFeature(name));
        }
    }

    private Object addFeature(String name) throws Exception {
        FeatureInfo f = new FeatureInfo();
        f.name = name;
        shadowOf(game.getPackageManager()).addSystemAvailableFeature(f);
        return call("getGPUClassFeature");
    }
}
