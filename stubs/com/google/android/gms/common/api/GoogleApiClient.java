/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashSet;
import java.util.Set;

// Connects on the main looper to the local player of the settings (see Plus.PeopleApi), or fails
// with the error code in system property gms.stub.connect.fail.
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopes);

        boolean onUploadServerAuthCode(String idToken, String serverAuthCode);

        class CheckResult {
            final boolean mRequired;

            CheckResult(boolean required) {
                mRequired = required;
            }

            public static CheckResult newAuthNotRequiredResult() {
                return new CheckResult(false);
            }
        }
    }

    public static final class Api {
        final String mName;

        public Api(String name) {
            mName = name;
        }
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
            mClient = new GoogleApiClient(context, callbacks, failed);
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            mClient.mScopes.add(scope);
            return this;
        }

        public Builder setViewForPopups(View view) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId, ServerAuthCodeCallbacks callbacks) {
            mClient.mServerClientId = serverClientId;
            mClient.mAuth = callbacks;
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private static Bundle sHint;

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailed;
    private final Set<Scope> mScopes = new HashSet<Scope>();
    private String mServerClientId;
    private ServerAuthCodeCallbacks mAuth;
    private volatile int mState; // 0 disconnected, 1 connecting, 2 connected

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
        mContext = context;
        mCallbacks = callbacks;
        mFailed = failed;
    }

    // The next successful connect hands this to onConnected, as when the app is opened from an
    // accepted invitation (key Multiplayer.EXTRA_INVITATION).
    public static synchronized void setConnectionHint(Bundle hint) {
        sHint = hint;
    }

    private static synchronized Bundle takeHint() {
        Bundle hint = sHint;
        sHint = null;
        return hint;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mState == 2;
    }

    public void checkConnected() {
        if (mState != 2)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public void connect() {
        if (mState != 0)
            return;
        mState = 1;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mState != 1)
                return; // disconnected meanwhile
            int fail = Integer.getInteger("gms.stub.connect.fail", 0);
            if (fail != 0) {
                mState = 0;
                mFailed.onConnectionFailed(new ConnectionResult(fail));
                return;
            }
            mState = 2;
            if (mAuth != null) {
                Person me = Plus.PeopleApi.getCurrentPerson(this);
                String token = "idtoken:" + mServerClientId + ":" + (me == null ? "" : me.getId());
                if (mAuth.onCheckServerAuthorization(token, mScopes).mRequired)
                    mAuth.onUploadServerAuthCode(token, "authcode:" + token);
            }
            mCallbacks.onConnected(takeHint());
        });
    }

    public void disconnect() {
        mState = 0;
    }
}
