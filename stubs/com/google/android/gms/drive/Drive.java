/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("Drive.SCOPE_APPFOLDER");
}
