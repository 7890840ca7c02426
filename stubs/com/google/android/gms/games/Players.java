/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

// Known players are the signed-in one and the people visible to them (Plus.PeopleApi).
public final class Players {
    public static final class LoadPlayersResult extends Result {
        private final DataBuffer<Player> mPlayers;

        LoadPlayersResult(List<Player> players) {
            super(GamesStatusCodes.STATUS_OK);
            mPlayers = new DataBuffer<Player>(players);
        }

        public DataBuffer<Player> getPlayers() {
            return mPlayers;
        }

        @Override
        public void release() {
            mPlayers.release();
        }
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        Person me = Plus.PeopleApi.getCurrentPerson(client);
        return me == null ? null : new Player(me.getId(), me.getDisplayName());
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        List<Person> known = new ArrayList<Person>();
        known.add(Plus.PeopleApi.getCurrentPerson(client));
        String page = null;
        do {
            People.LoadPeopleResult people = Plus.PeopleApi.loadVisible(client, page).await();
            for (int i = 0; i < people.getPersonBuffer().getCount(); i++)
                known.add(people.getPersonBuffer().get(i));
            page = people.getNextPageToken();
        } while (page != null);
        List<Player> found = new ArrayList<Player>();
        for (Person p : known)
            if (p != null && p.getId().equals(playerId))
                found.add(new Player(p.getId(), p.getDisplayName()));
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(found));
    }

    public Intent getCompareProfileIntent(GoogleApiClient client, Player player) {
        client.checkConnected();
        return new Intent("com.google.android.gms.games.VIEW_PROFILE").putExtra("playerId", player.getPlayerId());
    }
}
