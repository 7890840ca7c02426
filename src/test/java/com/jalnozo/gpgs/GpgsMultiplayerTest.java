package com.jalnozo.gpgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class GpgsMultiplayerTest extends GpgsTestBase {

    private String accepted() {
        int[] variant = { -1 };
        return game.JavaCallback_InvitePopAccepted(variant) + "/" + variant[0];
    }

    private String rooms() throws Exception {
        settle();
        String s = "";
        for (Room r : Games.RealTimeMultiplayer.getRooms()) {
            s += r.getVariant();
            for (String p : r.getParticipantIds())
                s += " " + r.getParticipant(p).getPlayer().getPlayerId();
            s += ";";
        }
        return s;
    }

    @Test
    public void invitationsAcceptedReceivedSentAndLobby() throws Exception {
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, new Invitation("i0", "player7", "Seven", 5));
        GoogleApiClient.setConnectionHint(hint);
        game.JavaCallback_InviteShowInboxUI();
        settle();
        Intent inbox = started(MultiplayerManager.RC_INVITATION_INBOX);
        assertEquals("player7/5", accepted());
        assertEquals("null/-1", accepted());
        result(inbox, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("i1", "player8", "Eight", 2)));
        assertEquals("player8/2", accepted());

        Games.Invitations.deliver(new Invitation("i2", "player9", "Nine", 1));
        settle();
        assertEquals("Nine", game.JavaCallback_InvitePopReceived());
        assertNull(game.JavaCallback_InvitePopReceived());

        game.JavaCallback_InviteSetLobby(4);
        game.JavaCallback_InviteSend("player2");
        assertEquals("4 player1 player2;", rooms());
        game.JavaCallback_InviteShowSendUI();
        result(started(MultiplayerManager.RC_SELECT_PLAYERS), Activity.RESULT_CANCELED, null);
        game.JavaCallback_InviteShowSendUI();
        game.JavaCallback_InviteShowSendUI();
        Intent select = started(MultiplayerManager.RC_SELECT_PLAYERS);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(3, select.getIntExtra("max_players", 0));
        result(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS,
                new ArrayList<>(Arrays.asList("player3", "player2"))));
        assertEquals("4 player1 player2 player3;", rooms());
        Games.RealTimeMultiplayer.getRooms().get(0).respond("player2", false);
        settle();
        game.JavaCallback_InviteSend("player5");
        assertEquals("4 player1 player3 player5;", rooms());
        game.JavaCallback_InviteSetLobby(6);
        assertEquals("", rooms());
        game.JavaCallback_InviteSend("player4");
        assertEquals("6 player1 player4;", rooms());
    }
}
