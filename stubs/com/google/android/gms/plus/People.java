/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

// The local player and the people visible to them come from system properties, read on each call:
// gms.stub.player.id (empty: no profile), .name, .age ("min-max", either side or all may be empty),
// .friends ("id" or "id=name", comma separated); gms.stub.people.pagesize sets the page length.
public final class People {
    public static final class LoadPeopleResult extends Result {
        private final PersonBuffer mBuffer;
        private final String mNext;

        LoadPeopleResult(PersonBuffer buffer, String nextPageToken) {
            super(GamesStatusCodes.STATUS_OK);
            mBuffer = buffer;
            mNext = nextPageToken;
        }

        public PersonBuffer getPersonBuffer() {
            return mBuffer;
        }

        public String getNextPageToken() {
            return mNext;
        }

        @Override
        public void release() {
            mBuffer.release();
        }
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        client.checkConnected();
        String id = System.getProperty("gms.stub.player.id", "player1");
        String[] age = (System.getProperty("gms.stub.player.age", "18-20") + "-").split("-");
        Person.AgeRange range = age.length == 0 ? null : new Person.AgeRange(number(age[0]), age.length > 1 ? number(age[1]) : null);
        return id.isEmpty() ? null : new Person(id, System.getProperty("gms.stub.player.name", "Player One"), range);
    }

    private static Integer number(String s) {
        return s.isEmpty() ? null : Integer.valueOf(s.trim());
    }

    // The page token is the index of the page's first person.
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        client.checkConnected();
        List<Person> all = new ArrayList<Person>();
        for (String f : System.getProperty("gms.stub.player.friends", "player2=Player Two,player3=Player Three").split(",")) {
            String[] idName = f.trim().split("=", 2);
            if (!idName[0].isEmpty())
                all.add(new Person(idName[0], idName[idName.length - 1], null));
        }
        int from = Math.min(all.size(), pageToken == null ? 0 : Integer.parseInt(pageToken));
        int to = Math.min(all.size(), from + Math.max(1, Integer.getInteger("gms.stub.people.pagesize", 2)));
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new PersonBuffer(all.subList(from, to)), to < all.size() ? String.valueOf(to) : null));
    }
}
