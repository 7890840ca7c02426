/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// State lives in these objects for the whole process, shared by every client.
public final class Games {
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("Games.SCOPE_GAMES");
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Invitations Invitations = new Invitations();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    // One local account: there is nothing to forget.
    public static PendingResult<Result> signOut(GoogleApiClient client) {
        return new PendingResult<Result>(new Result(GamesStatusCodes.STATUS_OK));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Invitations {
        private final List<Invitation> mInbox = new CopyOnWriteArrayList<Invitation>();
        private volatile GoogleApiClient mClient;
        private volatile OnInvitationReceivedListener mListener;

        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.checkConnected();
            mClient = client;
            mListener = listener;
        }

        // Extra "invitations" lists the inbox; the picked one comes back as Multiplayer.EXTRA_INVITATION.
        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS").putParcelableArrayListExtra("invitations", new ArrayList<Invitation>(mInbox));
        }

        // Plays an inviter: the invitation enters the inbox and reaches the listener while its client is connected.
        public void deliver(Invitation invitation) {
            mInbox.add(invitation);
            post(() -> {
                if (mListener != null && mClient.isConnected())
                    mListener.onInvitationReceived(invitation);
            });
        }

        void remove(String invitationId) {
            for (Invitation i : mInbox)
                if (i.getInvitationId().equals(invitationId) && mInbox.remove(i))
                    post(() -> {
                        if (mListener != null && mClient.isConnected())
                            mListener.onInvitationRemoved(invitationId);
                    });
        }
    }

    public static final class RealTimeMultiplayer {
        private final List<Room> mRooms = new CopyOnWriteArrayList<Room>();
        private int mCount;

        // Creates a room of the current player and the invited players; answer for them with Room.respond.
        public void create(GoogleApiClient client, RoomConfig config) {
            client.checkConnected();
            Room room = new Room("room" + (++mCount), config, Players.getCurrentPlayer(client));
            mRooms.add(room);
            post(() -> {
                config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, room);
                if (config.getRoomStatusUpdateListener() != null)
                    config.getRoomStatusUpdateListener().onPeerInvitedToRoom(room, room.getParticipantIds().subList(1, room.getParticipantIds().size()));
            });
        }

        public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
            client.checkConnected();
            boolean left = mRooms.removeIf(r -> r.getRoomId().equals(roomId));
            post(() -> listener.onLeftRoom(left ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_INTERNAL_ERROR, roomId));
        }

        public void declineInvitation(GoogleApiClient client, String invitationId) {
            client.checkConnected();
            Invitations.remove(invitationId);
        }

        public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
            client.checkConnected();
            return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                    .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
        }

        // The rooms created and not yet left, oldest first.
        public List<Room> getRooms() {
            return new ArrayList<Room>(mRooms);
        }
    }
}
