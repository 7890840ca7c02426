package com.velvaro.BorderlandsTPS;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The README's start: launches the game's launcher as Android would and prints what happens. The
 * signing-certificate check stops it on this machine, and on any certificate but the game's.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    private Throwable launch() {
        System.out.println("Starting " + DownloaderActivity.class.getName() + " under Robolectric");
        try {
            Robolectric.buildActivity(DownloaderActivity.class).setup();
        } catch (Throwable t) {
            System.out.println("Launcher stopped by the signing-certificate check: " + t);
            return t;
        }
        return null;
    }

    @Test
    public void launcherStopsAtTheSignatureCheck() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(launch());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        Throwable stopped = launch();
        System.out.println("Process killed: " + ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(stopped instanceof ArithmeticException);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
