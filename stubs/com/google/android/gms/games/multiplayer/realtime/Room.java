/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Participant "p0" is the creator; invited players follow as "p1", "p2", ...
public final class Room {
    private final String mId;
    private final RoomConfig mConfig;
    private final Map<String, Participant> mParticipants = new LinkedHashMap<String, Participant>();

    public Room(String id, RoomConfig config, Player creator) {
        mId = id;
        mConfig = config;
        add(creator, Participant.STATUS_JOINED);
        for (String playerId : config.getInvitedPlayerIds())
            add(new Player(playerId, playerId), Participant.STATUS_INVITED);
    }

    private void add(Player player, int status) {
        String id = "p" + mParticipants.size();
        mParticipants.put(id, new Participant(id, player, status));
    }

    public String getRoomId() {
        return mId;
    }

    public int getVariant() {
        return mConfig.getVariant();
    }

    public synchronized ArrayList<String> getParticipantIds() {
        return new ArrayList<String>(mParticipants.keySet());
    }

    public synchronized Participant getParticipant(String participantId) {
        return mParticipants.get(participantId);
    }

    // Plays an invited player answering; the room's listeners hear it on the main looper, and once
    // nobody is left to answer a room with a joined peer reports onRoomConnected.
    public synchronized void respond(String playerId, boolean join) {
        boolean waiting = false, joined = false;
        List<String> ids = null;
        for (Participant p : mParticipants.values()) {
            if (ids == null && p.getStatus() == Participant.STATUS_INVITED && p.getPlayer().getPlayerId().equals(playerId)) {
                p = new Participant(p.getParticipantId(), p.getPlayer(), join ? Participant.STATUS_JOINED : Participant.STATUS_DECLINED);
                mParticipants.put(p.getParticipantId(), p);
                ids = Collections.singletonList(p.getParticipantId());
            }
            waiting |= p.getStatus() == Participant.STATUS_INVITED;
            joined |= p.getStatus() == Participant.STATUS_JOINED && !p.getParticipantId().equals("p0");
        }
        if (ids == null)
            return;
        final List<String> who = ids;
        final boolean connected = !waiting && joined;
        RoomStatusUpdateListener status = mConfig.getRoomStatusUpdateListener();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status != null && join)
                status.onPeerJoined(this, who);
            else if (status != null)
                status.onPeerDeclined(this, who);
            if (connected)
                mConfig.getRoomUpdateListener().onRoomConnected(GamesStatusCodes.STATUS_OK, this);
        });
    }

    @Override
    public synchronized String toString() {
        return "Room{" + mId + ", " + mParticipants.values() + "}";
    }
}
