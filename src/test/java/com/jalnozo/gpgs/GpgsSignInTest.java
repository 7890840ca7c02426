package com.jalnozo.gpgs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.velvaro.BorderlandsTPS.TestSupport;

import org.junit.Test;

import java.io.ObjectInputStream;

public class GpgsSignInTest extends GpgsTestBase {
    private static final String ME = "1 player1 Player One 18 2 idtoken:YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com:player1";
    private static final String NOBODY = "0 0 null 0 -1 null";

    private ObjectInputStream stored() throws Exception {
        return new ObjectInputStream(game.openFileInput("signin.dat"));
    }

    @Test
    public void signInStoresThePlayerShowsProfilesAndSignOutTellsTheEngine() throws Exception {
        prop("gms.stub.player.age", "-21");
        prop("gms.stub.people.pagesize", "1");
        game.JavaCallback_SignIn(false);
        settle();
        assertEquals(ME.replace(" 18 ", " 21 "), signedIn());
        ObjectInputStream in = stored();
        assertEquals("player1", in.readObject());
        assertEquals("Player One", in.readObject());
        assertEquals(21, in.readInt());
        assertArrayEquals(new String[] { "player2", "player3" }, (String[]) in.readObject());

        game.JavaCallback_ShowProfile("player3");
        settle();
        assertEquals("player3", started(GoogleServicesSignIn.RC_SHOW_PROFILE).getStringExtra("playerId"));
        game.JavaCallback_ShowProfile("nobody");
        settle();
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        game.JavaCallback_SignOut();
        assertEquals("0 null null 0 -1 null", signedIn());
        assertNull(stored().readObject());
        signIn();
        assertEquals(ME.replace(" 18 ", " 21 "), signedIn());
    }

    @Test
    public void failedConnectResolutionAndNotNow() throws Exception {
        // A resolution whose intent cannot be sent ends in the failure dialog, and then a result.
        new GoogleServicesSignIn("GpgsSignInTest", game, game, null).onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED) {
            @Override
            public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
                throw new IntentSender.SendIntentException("cancelled");
            }
        });
        click(BUTTON_POSITIVE);
        assertEquals(NOBODY, signedIn());

        prop("gms.stub.connect.fail", "8");
        signIn();
        click(BUTTON_POSITIVE);
        assertEquals(NOBODY, signedIn());

        prop("gms.stub.connect.fail", "4");
        signIn();
        Intent resolve = started(GoogleServicesSignIn.RC_RESOLVE_ERROR);
        prop("gms.stub.connect.fail", null);
        result(resolve, Activity.RESULT_OK, null);
        assertEquals(ME, signedIn());
        TestSupport.clearEngineLog();
        ctl.pause().stop().restart();
        settle();
        assertEquals(ME, signedIn());

        // After a restart the stored player signs in silently; "Not now" forgets it.
        prop("gms.stub.connect.fail", "13");
        start().JavaCallback_SignIn(false);
        settle();
        click(BUTTON_NEGATIVE);
        click(BUTTON_POSITIVE);
        assertEquals(NOBODY, signedIn());
        prop("gms.stub.connect.fail", null);
        TestSupport.clearEngineLog();
        start().JavaCallback_SignIn(false);
        settle();
        assertEquals(NOBODY, signedIn());
    }
}
