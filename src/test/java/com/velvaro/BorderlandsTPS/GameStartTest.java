package com.velvaro.BorderlandsTPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jalnozo.lightspeed.downloader.LightspeedDownloaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Behind the signing check: the launcher finds the expansion file and starts the game activity. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.acceptSignature(RuntimeEnvironment.getApplication());
        TestSupport.clearEngineLog();
        LightspeedDownloaderActivity.gameLaunched = false;
    }

    @Test
    public void launcherStartsTheGameWhenTheExpansionFileIsPresent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Helpers.initPaths(app.getExternalFilesDirs(null));
        File main = new File(Helpers.getOriginalSaveFilePath(app));
        main.getParentFile().mkdirs();
        assertTrue(main.createNewFile());

        Activity launcher = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UE3JavaApp.class.getName(), started.getComponent().getClassName());

        UE3JavaApp game = Robolectric.buildActivity(UE3JavaApp.class, started).setup().get();
        assertTrue(TestSupport.engineCalled("NativeCallback_Init "));
        assertTrue(!game.isFinishing());
    }
}
