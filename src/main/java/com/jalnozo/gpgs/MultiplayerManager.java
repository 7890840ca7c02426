/*
 * Manages Google Play Games real-time multiplayer invitations and rooms for one activity.
 * initialize stores the API client and registers this object as the invitation listener, so
 * incoming invitations queue up for invitePopReceived. invitePopAccepted reports an invitation
 * passed in or picked from the inbox. inviteShowSendUI and inviteShowInboxUI start platform
 * activities whose results the host must pass to onActivityResult, and chosen players go into the
 * invitee list, from which sendInvites creates a room. Room callbacks keep mRoomId current so
 * leaveRoom can leave the room before a new one is created or the lobby changes.
 */
package com.jalnozo.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiplayerManager implements RoomUpdateListener, RoomStatusUpdateListener,
        RealTimeMessageReceivedListener, OnInvitationReceivedListener
{
    /**
     * Request codes for startActivityForResult, matched in onActivityResult, so they must not
     * clash with request codes the host activity uses itself.
     */
    final static int RC_SELECT_PLAYERS = 10000;
    final static int RC_INVITATION_INBOX = 10001;

    private GoogleApiClient mApiClient = null;
    private Activity mActivity = null;
    private String TAG = "NVIDIA";
    /**
     * Gates logDebug and logWarn only; logError writes regardless of this flag.
     */
    private boolean mlogDebug = true;

    /**
     * Set when the player picker is launched and cleared in handleSelectPlayersResult, so a second
     * picker cannot be started while one is on screen.
     */
    private boolean mSendingInvites = false;
    private boolean mShowingInbox = false;
    /**
     * Filled by onInvitationReceived on the listener thread and drained by invitePopReceived,
     * hence a concurrent queue; onInvitationRemoved drops entries by id.
     */
    private ConcurrentLinkedQueue<Invitation> mInvites = new ConcurrentLinkedQueue<Invitation>();
    /**
     * One pending invitation, from initialize or from the inbox result, consumed by
     * invitePopAccepted.
     */
    private Invitation mInvitation = null;

    /**
     * Used as the room variant when a room is created; inviteSetLobby changes it.
     */
    private int mLobbyId = 0;
    /**
     * Player ids to invite; each sendInvites invites the whole list, and entries leave it only
     * when the peer declines or the lobby changes.
     */
    private CopyOnWriteArrayList<String> mInvitedList = new CopyOnWriteArrayList<String>();

    /**
     * Set on successful create or join and cleared on leave, disconnect or failed join; while
     * null, leaveRoom does nothing.
     */
    private String mRoomId = null;

    public MultiplayerManager(String tag, Activity activity)
    {
        TAG = tag;
        mActivity = activity;
    }

    public void setApiClient(GoogleApiClient apiClient)
    {
        mApiClient = apiClient;
    }

    public void setTag(String tag)
    {
        TAG = tag;
    }

    /**
     * Returns true if the id was appended and false if an entry already matched; each entry is
     * tested with String.matches using the new id as the pattern.
     */
    private boolean addInvited(String player_id)
    {
        boolean bfound = false;
        for (String invited_player_id : mInvitedList)
        {
            if (invited_player_id.matches(player_id))
            {
                bfound = true;
                break;
            }
        }
        if (!bfound)
        {
            mInvitedList.add(player_id);
            return (true);
        }
        return (false);
    }

    private void handleInvitationInboxResult(int response, Intent data)
    {
        // Cleared before checking the result so the inbox can be shown again even after a cancel.
        mShowingInbox = false;
        if (response != Activity.RESULT_OK)
        {
            logWarn("*** invitation inbox UI cancelled, " + response);
            return;
        }

        try
        {
            logDebug("Invitation inbox UI succeeded.");
            Bundle extras = data.getExtras();
            // If data or its extras are missing, the exception is logged and mInvitation keeps its
            // earlier value.
            mInvitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
        }
        catch (Exception e)
        {
            logWarn(e.getMessage());
        }
    }

    private void handleSelectPlayersResult(int response, Intent data)
    {
        // Cleared first so a cancelled or failed selection still allows another inviteShowSendUI
        // call.
        mSendingInvites = false;

        if (response != Activity.RESULT_OK)
        {
            logWarn("*** select players UI cancelled, " + response);
            return;
        }

        if (!mApiClient.isConnected())
        {
            logWarn("GoogleApiClient is not connected.");
            return;
        }
        logDebug("Select players UI succeeded.");

        // Each selected id is added once; ids already pending are skipped by addInvited, and the
        // room is then rebuilt with the full list.
        final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        for (String invitee : invitees)
        {
            addInvited(invitee);
        }

        sendInvites();
    }

    private void logDebug(String msg)
    {
        if (mlogDebug)
        {
            Log.d(TAG, "MultiplayerManager: " + msg);
        }
    }

    private void logError(Exception e)
    {
        Log.e(TAG, "MultiplayerManager: ", e);
    }

    private void logError(String msg)
    {
        Log.e(TAG, "MultiplayerManager: " + msg);
    }

    private void logWarn(String msg)
    {
        if (mlogDebug)
        {
            Log.w(TAG, "MultiplayerManager: WARNING: " + msg);
        }
    }

    /**
     * Removes only the first matching entry; CopyOnWriteArrayList iterates a snapshot, so removing
     * inside the loop does not throw.
     */
    private void removeInvited(String player_id)
    {
        for (String invited_player_id : mInvitedList)
        {
            if (invited_player_id.matches(player_id))
            {
                mInvitedList.remove(invited_player_id);
                break;
            }
        }
    }

    private void sendInvites()
    {
        final int inviteeCount = mInvitedList.size();
        logDebug("sendInvites:  Invitee count: " + inviteeCount);
        if (inviteeCount == 0)
        {
            return;
        }

        // Any current room is left so the new room holding all invitees replaces it; the new id
        // arrives later through onRoomCreated.
        leaveRoom();

        // Copies the list into a fresh ArrayList for addPlayersToInvite, taking a snapshot of the
        // current invitees.
        ArrayList<String> invitees = new ArrayList<String>();
        for (String invitee : mInvitedList)
        {
            invitees.add(invitee);
        }

        logDebug("sendInvites:  Creating room...");
        // Registering this object for room updates, status and messages is what routes the room
        // callbacks below to this class.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this)
                .addPlayersToInvite(invitees)
                .setVariant(mLobbyId);

        RoomConfig roomConfig = roomConfigBuilder.build();
        // Creation is asynchronous; the outcome arrives in onRoomCreated with a status code.
        Games.RealTimeMultiplayer.create(mApiClient, roomConfig);

        logDebug("sendInvites:  Room created, waiting for it to be ready...");
    }

    /**
     * The invitation may be null; the listener is registered only if the client is connected at
     * this moment, and any exception is logged rather than thrown.
     */
    public void initialize(GoogleApiClient apiClient, Invitation invitation)
    {
        try
        {
            setApiClient(apiClient);
            mInvitation = invitation;

            if (mApiClient.isConnected())
            {
                // register listener so we are notified if we receive an invitation to play
                // while we are in the game
                Games.Invitations.registerInvitationListener(mApiClient, this);
            }
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    /**
     * variant must have at least one element; for an invitation with variant 3, variant[0] becomes
     * 3 and the inviter's player id is returned. The invitation is then declined through the API
     * and cleared, so a later call returns null and leaves variant untouched.
     */
    public String invitePopAccepted(int[] variant)
    {
        String inviter = null;
        // check for a pending accepted invitation
        if (mInvitation != null)
        {
            variant[0] = mInvitation.getVariant();
            inviter = mInvitation.getInviter().getPlayer().getPlayerId();
            Games.RealTimeMultiplayer.declineInvitation(mApiClient, mInvitation.getInvitationId());
            mInvitation = null;
        }
        return (inviter);
    }

    /**
     * Returns the display name of the oldest queued invitation and removes it, or null when the
     * queue is empty.
     */
    public String invitePopReceived()
    {
        String inviter = null;
        Invitation invitation = mInvites.poll();
        if (invitation != null)
        {
            inviter = invitation.getInviter().getDisplayName();
        }
        return (inviter);
    }

    /**
     * Adds the player, then creates a room inviting every pending player, not just this one.
     */
    public void inviteSend(String player_id)
    {
        addInvited(player_id);
        sendInvites();
    }

    // Switches the lobby, dropping pending invitees and leaving the current room.
    public void inviteSetLobby(int lobby_id)
    {
        // Passing the current lobby id does nothing, so invitees and the room are kept.
        if (mLobbyId != lobby_id)
        {
            mInvitedList.clear();
            leaveRoom();
            mLobbyId = lobby_id;
        }
    }

    // Call this method to display inbox intent for all invitations.
    // Returns false only if the client is not connected.
    public boolean inviteShowInboxUI()
    {
        // If the inbox is already showing, returns true without starting it again.
        if (!mShowingInbox)
        {
            if (mApiClient != null && mApiClient.isConnected())
            {
                mShowingInbox = true;
                logDebug("showInboxUI");
                Intent intent = Games.Invitations.getInvitationInboxIntent(mApiClient);
                mActivity.startActivityForResult(intent, RC_INVITATION_INBOX);
                return (true);
            }
            return (false);
        }
        return (true);
    }

    // Starts an activity for selecting player(s) to invite to your game
    public boolean inviteShowSendUI(int minOpponents, int maxOpponents)
    {
        // Allows 1 to 7 opponents with min not above max: (1, 7) is accepted, while (2, 1) and (0,
        // 3) are rejected.
        if ((minOpponents > maxOpponents) || (minOpponents < 1) || (maxOpponents > 7))
        {
            logDebug("showInviteUI: Invalid number of players requested");
            return (false);
        }

        // mApiClient is dereferenced without a null check, so setApiClient or initialize must be
        // called first.
        if (!mApiClient.isConnected())
        {
            logDebug("showInviteUI: Not connected");
            return (false);
        }

        if (mSendingInvites)
        {
            logDebug("showInviteUI: Already Started");
            return (false);
        }

        logDebug("showInviteUI: Starting Activity");

        mSendingInvites = true;

        // The final false requests no automatch slots, so only picked players are invited.
        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mApiClient, minOpponents,
                maxOpponents, false);
        mActivity.startActivityForResult(intent, RC_SELECT_PLAYERS);
        return (true);
    }

    /**
     * True while either platform UI started here is waiting for its result.
     */
    public boolean isShowingInboxOrInvite()
    {
        return (mShowingInbox || mSendingInvites);
    }

    /**
     * Leaves only when a room id is known and the client is connected; mRoomId is cleared later by
     * onLeftRoom, not here.
     */
    public void leaveRoom()
    {
        try
        {
            if (mRoomId != null)
            {
                if (mApiClient != null && mApiClient.isConnected())
                {
                    logDebug("Leaving room: " + mRoomId);
                    Games.RealTimeMultiplayer.leave(mApiClient, this, mRoomId);
                }
            }
        }
        catch (Exception e)
        {
            logError("leaveRoom ERROR: " + e.getMessage());
        }
    }

    /**
     * Returns true for this class's request codes even when the user cancelled, and false so the
     * host can handle any other request.
     */
    public boolean onActivityResult(int request, int response, Intent data)
    {
        switch (request)
        {
            case RC_SELECT_PLAYERS:
                handleSelectPlayersResult(response, data);
                return (true);

            case RC_INVITATION_INBOX:
                handleInvitationInboxResult(response, data);
                return (true);

            default:
                break;
        }

        return (false);
    }

    // Implementation of OnInvitationReceivedListener
    @Override
    public void onInvitationReceived(Invitation invitation)
    {
        logDebug("onInvitationReceived id=" + invitation.getInvitationId() + " from "
                + invitation.getInviter().getDisplayName());
        mInvites.add(invitation);
    }

    // Implementation of OnInvitationReceivedListener
    @Override
    public void onInvitationRemoved(String invitationId)
    {
        logDebug("onInvitationRemoved id=" + invitationId);
        // Removes only the first invitation whose id matches.
        Iterator<Invitation> iterator = mInvites.iterator();
        while (iterator.hasNext())
        {
            Invitation invite = iterator.next();
            if (invite.getInvitationId().equals(invitationId))
            {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void onConnectedToRoom(Room room)
    {
        logDebug("onConnectedToRoom: " + room);
    }

    @Override
    public void onDisconnectedFromRoom(Room room)
    {
        logDebug("onDisconnectedFromRoom: " + room);
        // Forgetting the room here stops leaveRoom from trying to leave a room already lost.
        mRoomId = null;
    }

    @Override
    public void onJoinedRoom(int response, Room room)
    {
        logDebug("onJoinedRoom: " + response + ", " + room);
        // A failed join clears the id so no stale room is left later.
        if (response == GamesStatusCodes.STATUS_OK)
        {
            mRoomId = room.getRoomId();
        }
        else
        {
            mRoomId = null;
        }
    }

    @Override
    public void onLeftRoom(int response, String roomId)
    {
        logDebug("onLeftRoom: " + response + ", " + roomId);
        mRoomId = null;
    }

    @Override
    public void onP2PConnected(String participantId)
    {
        logDebug("onP2PConnected: " + participantId);
    }

    @Override
    public void onP2PDisconnected(String participantId)
    {
        logDebug("onP2PDisconnected: " + participantId);
    }

    @Override
    public void onPeerDeclined(Room room, List<String> participantIds)
    {
        logDebug("onPeerDeclined: " + participantIds + ", " + room.getRoomId());
        // Maps each room participant id to a player id before removing it from the invitees; an
        // exception for one participant is logged and the loop continues with the rest.
        for (String participant_id : participantIds)
        {
            try
            {
                Participant participant = room.getParticipant(participant_id);
                String player_id = participant.getPlayer().getPlayerId();
                removeInvited(player_id);
            }
            catch (Exception e)
            {
                logWarn(e.getMessage());
            }
        }
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds)
    {
        logDebug("onPeerInvitedToRoom: " + participantIds + ", " + room.getRoomId());
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds)
    {
        logDebug("onPeerJoined: " + participantIds + ", " + room.getRoomId());
    }

    @Override
    public void onPeerLeft(Room room, List<String> participantIds)
    {
        logDebug("onPeerLeft: " + participantIds + ", " + room.getRoomId());
    }

    @Override
    public void onPeersConnected(Room room, List<String> participantIds)
    {
        logDebug("onPeersConnected: " + participantIds + ", " + room.getRoomId());
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> participantIds)
    {
        logDebug("onPeersDisconnected: " + participantIds + ", " + room.getRoomId());
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message)
    {
        logDebug("onRealTimeMessageReceived: Message received: " + message);
    }

    @Override
    public void onRoomAutoMatching(Room room)
    {
        logDebug("onRoomAutoMatching: " + room.getRoomId());
    }

    @Override
    public void onRoomConnected(int response, Room room)
    {
        logDebug("onRoomConnected: " + response + ", " + room);
    }

    @Override
    public void onRoomConnecting(Room room)
    {
        logDebug("onRoomConnecting: " + room.getRoomId());
    }

    @Override
    public void onRoomCreated(int response, Room room)
    {
        logDebug("onRoomCreated: " + response + ", " + room);

        // A failed creation leaves mRoomId at its previous value.
        if (response == GamesStatusCodes.STATUS_OK)
        {
            mRoomId = room.getRoomId();
        }
    }
}
