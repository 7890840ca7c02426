package com.jalnozo.gpgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.velvaro.BorderlandsTPS.TestSupport;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class GpgsAchievementsTest extends GpgsTestBase {

    private String achievements() {
        Object signIn = ReflectionHelpers.getField(game, "mGoogleServicesSignIn");
        GoogleApiClient client = ReflectionHelpers.getField(signIn, "mGoogleApiClient");
        AchievementBuffer all = Games.Achievements.load(client, true).await().getAchievements();
        String s = "";
        for (int i = 0; i < all.getCount(); i++)
            s += all.get(i) + " ";
        return s;
    }

    @Test
    public void unlockOnlineQueueOfflineReplayOnConnectAndUiFlag() throws Exception {
        prop("gms.stub.achievement.steps", "3000");
        game.onWindowFocusChanged(true);
        game.JavaCallback_ShowAchievementsUI();
        settle();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started(10001).getAction());
        TestSupport.clearEngineLog();
        game.onWindowFocusChanged(false);
        assertFalse(TestSupport.engineCalled("NativeCallback_InterruptionChanged 1"));
        game.onWindowFocusChanged(true);
        game.onWindowFocusChanged(false);
        assertTrue(TestSupport.engineCalled("NativeCallback_InterruptionChanged 1"));

        game.JavaCallback_UnlockAchievement("achievement_rocketeer");
        game.JavaCallback_UnlockAchievement("app_name");
        game.JavaCallback_UnlockAchievement("achievement_missing");
        assertEquals("ach_rocketeer:2:1000 Game:0:0 ", achievements());

        game.JavaCallback_SignOut();
        game.JavaCallback_UnlockAchievement("achievement_rocketeer");
        game.JavaCallback_UnlockAchievement("achievement_rocketeer");
        game.JavaCallback_UnlockAchievement("Quit");
        File queue = new File(game.getFilesDir(), "oadplayer1.bin");
        byte[] bytes = Files.readAllBytes(queue.toPath());
        assertFalse(new String(bytes, "ISO-8859-1").contains("rocketeer"));
        assertEquals("unlocked=Quit\nincremented=ach_rocketeer,2000\n",
                AchievementsManager.SimpleEncryption.decrypt(bytes, "YOUR_GAME_ID    "));

        signIn();
        assertFalse(queue.exists());
        assertEquals("ach_rocketeer:0:3000 Game:0:0 Quit:0:0 ", achievements());
    }
}
