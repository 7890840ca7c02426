package com.jalnozo.lightspeed.downloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.sun.net.httpserver.HttpServer;
import com.velvaro.BorderlandsTPS.DownloaderActivity;
import com.velvaro.BorderlandsTPS.TestSupport;
import com.velvaro.BorderlandsTPS.UE3JavaApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The launcher's downloader: licence check, write permission, the service over a loopback server, checksums, alarm. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final int HALF = 1 << 20;
    private final byte[] main = new byte[3 * HALF / 2], extra = new byte[HALF / 2];
    private Application app;
    private HttpServer server;
    private ServiceController<LightspeedDownloaderService> sc;
    private volatile int code = 200, extraServed;
    private volatile String range;
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.acceptSignature(app);
        LightspeedDownloaderActivity.gameLaunched = false;
        LightspeedDownloaderActivity.downloadRetries = 0;
        for (int i = 0; i < main.length; i++) {
            main[i] = (byte) (i * 7);
            extra[i % extra.length] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] d = ex.getRequestURI().getPath().equals("/main") ? main : extra;
            extraServed += d == extra ? 1 : 0;
            String r = ex.getRequestHeaders().getFirst("Range");
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            range = r != null ? r : range;
            ex.sendResponseHeaders(code != 200 ? code : r == null ? 200 : 206, code != 200 ? -1 : d.length - from);
            try (OutputStream o = ex.getResponseBody()) {
                if (code == 200 && d == main && gate != null && from == 0) {
                    o.write(d, 0, HALF);
                    o.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    from = HALF;
                }
                o.write(d, from, d.length - from);
            } catch (Exception e) {
                // the client stopped reading (pause)
            }
        });
        server.start();
        sc = Robolectric.buildService(LightspeedDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightspeedDownloaderService.class), sc.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        Helpers.initPaths(null); // static: later tests resolve paths before any launcher sets them
    }

    private DownloaderActivity launch(ExtraExpansionFile... files) {
        DownloaderActivity a = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        if (files.length > 0) {
            a.startDownloader(files);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Stores the downloads as a passed licence check would, grants the permission and starts the service. */
    private Intent download(DownloaderActivity a, boolean withExtra) {
        DownloadsDB db = DownloadsDB.getDB(app);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        db.updateDownload(0, url + "/main", Helpers.getExpansionAPKFileName(app, true, 1), main.length, 0, DownloadsDB.STATUS_PENDING);
        if (withExtra) {
            db.updateDownload(1, url + "/extra", "extra.dat", extra.length, 0, DownloadsDB.STATUS_PENDING);
        }
        db.updateMetadata(1, 0);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.startDownloadServiceIfRequired(true);
        return start();
    }

    /** The next service start with a notification intent (binding also shows up as a start). */
    private Intent started() {
        Intent it;
        do {
            it = shadowOf(app).getNextStartedService();
        } while (it != null && !it.hasExtra(DownloaderService.EXTRA_PENDING_INTENT));
        return it;
    }

    private Intent start() {
        Intent it = started();
        sc.withIntent(it).startCommand(0, 1);
        return it;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The permission answer, delivered the way the platform does. */
    private static void answer(DownloaderActivity a, int result) {
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(DownloaderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static File saved(String name) {
        return new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), name));
    }

    @Test
    public void missingFilesShowDownloadUiAndRefusedLicenceEndsInDialog() {
        DownloaderActivity a = launch();
        assertNotNull(a.findViewById(R.id.progressBar));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.license_check_failed), dialogMessage());

        a.performLVLCheck();
        a.performLVLCheck();
        shadowOf(Looper.getMainLooper()).idle();
        a.performLVLCheck();
        assertEquals(app.getString(R.string.unexpected_error), dialogMessage());
    }

    @Test
    public void writePermissionIsAskedWithRationaleBeforeTheServiceStarts() {
        DownloaderActivity a = launch();
        DownloadsDB.getDB(app).updateMetadata(1, 0);
        a.startDownloadServiceIfRequired(true);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(started());

        answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_rationale_write_external_storage), dialogMessage());
        Object asked = shadowOf(a).getLastRequestedPermission();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ShadowAlertDialog.reset();
        a.startDownloadServiceIfRequired(true);
        assertEquals(app.getString(R.string.permission_rationale_write_external_storage), dialogMessage());
        assertNull(started());

        answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(LightspeedDownloaderService.class.getName(), started().getComponent().getClassName());

        // An interrupted request brings empty arrays, which count as a refusal.
        ShadowAlertDialog.reset();
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_rationale_write_external_storage), dialogMessage());
    }

    @Test
    public void serviceDownloadsWithCellularApprovalPauseAndResumeThenVerifiedGameStarts() throws Exception {
        gate = new CountDownLatch(1);
        DownloaderActivity a = launch(new ExtraExpansionFile(null, "extra.dat", extra.length, md5(extra), null));
        download(a, true);
        View cell = a.findViewById(R.id.approveCellular);
        await(() -> cell.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.state_paused_need_cellular), text(a, R.id.statusText));

        a.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        a.findViewById(R.id.resumeOverCellular).performClick();
        await(() -> text(a, R.id.progressAsFraction).endsWith(" / 2.00MB"));
        assertEquals(app.getString(R.string.state_downloading), text(a, R.id.statusText));
        assertEquals(2 * HALF >> 8, ((ProgressBar) a.findViewById(R.id.progressBar)).getMax());

        a.findViewById(R.id.pauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        await(() -> text(a, R.id.statusText).equals(app.getString(R.string.state_paused_by_request)));
        assertEquals(app.getString(R.string.Resume), text(a, R.id.pauseButton));
        assertTrue(saved(Helpers.getExpansionAPKFileName(app, true, 1)).length() < main.length);

        a.findViewById(R.id.pauseButton).performClick();
        await(a::isFinishing);
        assertNotNull(range);
        assertArrayEquals(main, Files.readAllBytes(saved(Helpers.getExpansionAPKFileName(app, true, 1)).toPath()));
        assertArrayEquals(extra, Files.readAllBytes(saved("extra.dat").toPath()));
        assertEquals(UE3JavaApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badChecksumDeletesTheFileAndDownloadsAgainThenFailsAfterRepeats() throws Exception {
        ExtraExpansionFile good = new ExtraExpansionFile(null, "good.dat", extra.length, md5(extra).toUpperCase(), null);
        ExtraExpansionFile bad = new ExtraExpansionFile(null, "extra.dat", extra.length, md5(main), null);
        DownloaderActivity a = launch(good, bad);
        Files.write(saved("good.dat").toPath(), extra);
        DownloadsDB.getDB(app).updateFlags(DownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        // One service instance serves every round, as when an earlier screen still holds its binding.
        for (int i = 1; i <= 5; i++) {
            download(a, true);
            int n = i;
            await(() -> LightspeedDownloaderActivity.downloadRetries == n);
            assertEquals(i, extraServed);
            assertFalse(saved("extra.dat").exists());
            assertTrue(saved("good.dat").exists());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(i < 5 ? DownloaderActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
            if (next != null) {
                a = Robolectric.buildActivity(DownloaderActivity.class, next).setup().get();
                a.startDownloader(new ExtraExpansionFile[]{good, bad});
            }
        }
        assertEquals(app.getString(R.string.downloader_failed), dialogMessage());
        assertFalse(LightspeedDownloaderActivity.gameLaunched);
    }

    @Test
    public void failedFetchSetsAnAlarmWhoseReceiverRestartsTheService() throws Exception {
        code = 404;
        DownloaderActivity a = launch();
        DownloadsDB.getDB(app).updateFlags(DownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        Intent first = download(a, false);
        await(() -> text(a, R.id.pauseButton).equals(app.getString(R.string.Quit)));
        assertEquals(app.getString(R.string.state_failed_fetching_url), text(a, R.id.statusText));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        code = 200;
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new LightspeedDownloaderAlarmReceiver().onReceive(app, alarm);
        Intent again = start();
        assertSame(first.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), again.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
        await(() -> DownloadsDB.getDB(app).getStatus() == DownloadsDB.STATUS_SUCCESS);
        assertArrayEquals(main, Files.readAllBytes(saved(Helpers.getExpansionAPKFileName(app, true, 1)).toPath()));
    }
}
