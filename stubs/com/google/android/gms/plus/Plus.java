/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("Plus.SCOPE_PLUS_LOGIN");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class Account {
        // One local account: there is no default choice to forget.
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
