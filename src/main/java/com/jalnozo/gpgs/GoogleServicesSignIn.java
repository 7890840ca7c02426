/*
 * Runs a Google Play Games sign-in for one activity through a GoogleApiClient built with the
 * Games, Plus and Drive APIs, and ends each path by handing the Listener the player's id, name,
 * age, friend ids, server token and any pending multiplayer invitation. The last known player is
 * cached in a private file, which the constructor reads and each completion rewrites, so a silent
 * sign-in can finish without connecting when no player is cached. Connection failures go to a
 * resolution intent or an error dialog, and their outcome comes back through onActivityResult or
 * onCancel. The host activity must forward onStart, onStop and onActivityResult for the flow to
 * continue.
 */
package com.jalnozo.gpgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.velvaro.BorderlandsTPS.R;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Google Play Games Services SignIn sequence
 */
public class GoogleServicesSignIn
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            GoogleApiClient.ServerAuthCodeCallbacks,
            DialogInterface.OnCancelListener {

    /**
     * Log tag, set by the constructor and replaceable later with setTag.
     */
    private String TAG = "NVIDIA";

    private Activity mActivity = null;
    private Listener mListener = null;

    private GoogleApiClient mGoogleApiClient = null;
    /**
     * True while a resolution intent or error dialog is showing; onConnectionFailed ignores new
     * failures while it is set, and isShowingSignIn reports it.
     */
    private boolean mResolvingError = false;

    /**
     * Set once signIn actually connects; together with a cached player id it lets onStart
     * reconnect.
     */
    private boolean mConnectOnStart = false;
    /**
     * When true, a user cancel completes sign-in with the current player instead of showing the
     * caution dialog.
     */
    private boolean mIgnoreCancel = false;
    /**
     * True only when readPlayer could not read a cache, so the first silent signIn still connects;
     * signIn clears it once it connects.
     */
    private boolean mFirstRun = false;

    /**
     * When set, connect first shows a dialog that lets the user connect or force the failure path.
     */
    private boolean mSignInDebug = false;

    /**
     * Never null; forgetting the identity means replacing it with an empty Player.
     */
    private Player mPlayer = new Player();
    /**
     * Server token saved by onCheckServerAuthorization and copied into the player in onConnected.
     */
    private String mToken = null;

    /**
     * Invitation from the connection hint, delivered with the next completion and then cleared.
     */
    private Invitation mInvitation = null;

    static final int RC_RESOLVE_ERROR = 10101;
    static final int RC_SHOW_PROFILE = 10102;

    /**
     * Private cache file; readPlayer must read the fields in the same order writePlayer writes
     * them.
     */
    static final String FILENAME = "signin.dat";

    /**
     * Cached identity: null fields mean no player is known, and an age of 0 means unknown.
     */
    private class Player {
        String mId = null;
        String mName = null;
        int mAge = 0;
        String[] mFriends = null;
        String mToken = null;
    }

    public interface Listener {
        /**
         * Called at the end of every sign-in path, including failure and decline, with whatever
         * the player fields hold at that moment.
         */
        public void onSignInCompleted(GoogleApiClient googleApiClient, Invitation invitation, String id, String name, int age, String[] friends, String token);
    }

    // constructor
    public GoogleServicesSignIn(String tag, Activity activity, Listener listener, String serverClientId) {
        TAG = tag;
        mActivity = activity;
        mListener = listener;

        // The cache is read before anything else, so mFirstRun and the cached id are known before
        // the first signIn.
        readPlayer();

        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .setViewForPopups(mActivity.findViewById(android.R.id.content));

        // Without a server client id no server auth code is requested, and mToken stays null
        // unless the auth callback runs.
        if (serverClientId != null) {
            builder.requestServerAuthCode(serverClientId, this);
        }

        mGoogleApiClient = builder.build();
    }

    /**
     * With mIgnoreCancel set, completes at once with the cached player. Otherwise a dialog offers
     * Sign In, which restarts a non-silent signIn that no longer ignores cancels, or Not now,
     * which clears the player. That empty player is then written to the cache, so a later silent
     * signIn skips connecting.
     */
    private void cancelSignIn() {
        if (mIgnoreCancel) {
            signInComplete();
        } else {
            AlertDialog dlg = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.GPGS_FeatureLossCaution)
                .setCancelable(false)
                .setNegativeButton(R.string.GPGS_SignIn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        signIn(false, false);
                    }
                })
                .setPositiveButton(R.string.GPGS_NotNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mPlayer = new Player();
                        signInComplete();
                    }
                })
                .create();
            // Together with setCancelable(false), this forces the user to pick one of the two
            // buttons.
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    private void connect() {
        if (mSignInDebug) {
            // The debug dialog is posted to the UI thread, so connect can be called from any
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dlg = new AlertDialog.Builder(mActivity)
                            .setMessage("Sign In Debug")
                            .setCancelable(false)
                            .setNegativeButton("Connect", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mGoogleApiClient.connect();
                                }
                            })
                            .setPositiveButton("Fail", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    failSignIn();
                                }
                            })
                            .create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }
            });
        } else {
            mGoogleApiClient.connect();
        }
    }

    private void debugLog(String s) {
        Log.d(TAG,"GoogleServicesSignIn: " + s);
    }

    private void errorLog(String s) {
        Log.e(TAG,"GoogleServicesSignIn: " + s);
    }

    /**
     * Completes with whatever mPlayer holds once the user acknowledges the failure, so the callers
     * choose whether to clear it first.
     */
    private void failSignIn() {
        AlertDialog dlg = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.GPGS_FailedSignIn)
                .setCancelable(false)
                .setPositiveButton(R.string.GPGS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        signInComplete();
                    }
                })
                .create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Turns Games activity result codes into readable names for logs; any other code prints as its
     * plain number.
     */
    private String getActivityResultCodeString(int rc) {
        switch(rc) {
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                return "RESULT_APP_MISCONFIGURED";
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                return "RESULT_LICENSE_FAILED";
            case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
                return "RESULT_NETWORK_FAILURE";
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                return "RESULT_SIGN_IN_FAILED";
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                return "RESULT_RECONNECT_REQUIRED";
            default:
                return Integer.toString(rc);
        }
    }

    /**
     * Any exception, such as a missing file on first launch or truncated or mismatched data,
     * resets the player and marks this as a first run.
     */
    private void readPlayer() {
        try {
            ObjectInputStream in = new ObjectInputStream(mActivity.openFileInput(FILENAME));
            try {
                mPlayer = new Player();
                mPlayer.mId = (String)in.readObject();
                mPlayer.mName = (String)in.readObject();
                mPlayer.mAge = in.readInt();
                mPlayer.mFriends = (String[])in.readObject();
                mPlayer.mToken = (String)in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            mPlayer = new Player();
            mFirstRun = true;
        }
    }

    /**
     * The player is written before the listener is notified, so the cache matches what was
     * reported. The invitation is cleared afterwards, so it is delivered only once.
     */
    private void signInComplete() {
        debugLog("signInComplete");
        writePlayer();
        if (mListener != null)
            mListener.onSignInCompleted(mGoogleApiClient, mInvitation, mPlayer.mId, mPlayer.mName, mPlayer.mAge, mPlayer.mFriends, mPlayer.mToken);
        mInvitation = null;
    }

    /**
     * MODE_PRIVATE replaces the previous file; if writing fails, the exception is dropped and the
     * file may be left incomplete or unchanged.
     */
    private void writePlayer() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(mActivity.openFileOutput(FILENAME, Context.MODE_PRIVATE));
            try {
                out.writeObject(mPlayer.mId);
                out.writeObject(mPlayer.mName);
                out.writeInt(mPlayer.mAge);
                out.writeObject(mPlayer.mFriends);
                out.writeObject(mPlayer.mToken);
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    public boolean isShowingSignIn() {
        return mResolvingError;
    }

    /**
     * Returns true only for RC_RESOLVE_ERROR; every other request code, including RC_SHOW_PROFILE,
     * is left for the host to handle.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean handled = false;
        switch (requestCode) {
            case RC_RESOLVE_ERROR:
                // The error resolution has finished; retry, ask again or fail
                mResolvingError = false;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        debugLog("onActivityResult(RC_RESOLVE_ERROR, RESULT_OK)");
                        connect();
                        break;

                    case Activity.RESULT_CANCELED:
                        debugLog("onActivityResult(RC_RESOLVE_ERROR, RESULT_CANCELLED)");
                        cancelSignIn();
                        break;

                    default:
                        errorLog("onActivityResult(RC_RESOLVE_ERROR, " + getActivityResultCodeString(resultCode) + ")");
                        failSignIn();
                        break;
                }
                handled = true;
                break;
        }

        return handled;
    }

    // DialogInterface.OnCancelListener
    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered as the cancel listener of the error dialog in onConnectionFailed; clearing
        // the flag lets later failures be resolved again.
        debugLog("onCancel");
        mResolvingError = false;
        cancelSignIn();
    }

    // GoogleApiClient.ServerAuthCodeCallbacks
    @Override
    public CheckResult onCheckServerAuthorization(String token, Set<Scope> scopes) {
        // Keeps the token for onConnected and reports that no further server authorization is
        // needed.
        debugLog("onCheckServerAuthorization");
        mToken = token;
        return CheckResult.newAuthNotRequiredResult();
    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(final Bundle connectionHint) {
        debugLog("onConnected");

        final Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        // Without a current person the connection is dropped and the player cleared, so the
        // failure reports an empty identity.
        if (person == null) {
            errorLog("getCurrentPerson is null");
            mGoogleApiClient.disconnect();
            mPlayer = new Player();
            failSignIn();
        } else {
            // A connection hint may carry an invitation the user accepted before launch; without a
            // hint, any earlier invitation is discarded.
            if (connectionHint == null) {
                mInvitation = null;
            } else {
                mInvitation = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
            }

            // A different account, or no cached id, starts a fresh Player so the old friend list
            // is not kept. The same account keeps its cached friends until the reload below
            // replaces them.
            if (!person.getId().equals(mPlayer.mId)) {
                mPlayer = new Player();
            }
            mPlayer.mId = person.getId();
            mPlayer.mName = person.getDisplayName();
            mPlayer.mToken = mToken;

            // Age comes from the age range: the minimum if present, else the maximum, else 0. For
            // example, a range with only a maximum of 17 gives 17.
            mPlayer.mAge = 0;
            if (person.hasAgeRange()) {
                Person.AgeRange range = person.getAgeRange();
                if (range.hasMin()) {
                    mPlayer.mAge = range.getMin();
                } else if (range.hasMax()) {
                    mPlayer.mAge = range.getMax();
                }
            }

            // A null page token loads the first page. friendList belongs to this callback
            // instance, so passing this for later pages builds up ids across every page.
            Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                ArrayList<String> friendList = new ArrayList<>();

                @Override
                public void onResult(People.LoadPeopleResult result) {
                    if (result.getStatus().isSuccess()) {
                        PersonBuffer friends = result.getPersonBuffer();
                        if (friends != null) {
                            int n = friends.getCount();
                            // Grows the list once per page, by that page's count, before adding.
                            friendList.ensureCapacity(friendList.size() + n);
                            for (int i = 0; i < n; i++) {
                                friendList.add(friends.get(i).getId());
                            }
                            friends.release();
                        }
                        // A non-null token means more pages remain; completion waits until the
                        // last page has arrived.
                        String token = result.getNextPageToken();
                        if (token != null) {
                            // Load the next page with this same callback
                            Plus.PeopleApi.loadVisible(mGoogleApiClient, token).setResultCallback(this);
                        } else {
                            mPlayer.mFriends = friendList.toArray(new String[friendList.size()]);
                            signInComplete();
                        }
                    } else {
                        // On failure the friend list is left as it was: the cached list for the
                        // same account, or null for a new one.
                        debugLog("Plus.loadVisible failed: " + result.getStatus().toString());
                        signInComplete();
                    }

                    // Runs after every branch, including after the next page request has been
                    // issued.
                    result.release();
                }
            });
        }
    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is only logged; nothing here reconnects.
        debugLog("onConnectionSuspended");
    }

    // GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Checked in order: an ongoing resolution is ignored, a cancel asks the user again, an
        // intent resolution is started, a user-resolvable error shows a dialog, and anything else
        // fails.
        if (mResolvingError) {
            // Already attempting to resolve an error.
            debugLog("Already resolving error, ignoring error: " + result.toString());
        } else if (result.getErrorCode() == ConnectionResult.CANCELED) {
            debugLog("User Cancelled");
            cancelSignIn();
        } else if (result.hasResolution()) {
            try {
                debugLog("startResolutionForResult: " + result.toString());
                // Set before starting, so failures reported while the resolution is open are
                // ignored.
                mResolvingError = true;
                result.startResolutionForResult(mActivity, RC_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent, so show a dialog and give up.
                errorLog("startResolutionForResult" + e.toString());
                mResolvingError = false;
                failSignIn();
            }
        } else {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            if (api.isUserResolvableError(result.getErrorCode())) {
                // Show dialog using GoogleApiAvailability.getErrorDialog()
                debugLog("Showing dialog for user resolvable error: " + result.toString());
                mResolvingError = true;
                // The dialog's result returns through onActivityResult with RC_RESOLVE_ERROR, or
                // through onCancel if it is dismissed.
                api.getErrorDialog(mActivity, result.getErrorCode(), RC_RESOLVE_ERROR, this).show();
            } else {
                // Not resolvable... so show an dialog and give up.
                errorLog("Unrecoverable error: " + result.toString());
                failSignIn();
            }
        }
    }

    // GoogleApiClient.ServerAuthCodeCallbacks
    @Override
    public boolean onUploadServerAuthCode(String idToken, String serverAuthCode) {
        // Accepts the upload; neither the id token nor the auth code is used here.
        return true;
    }

    public void setTag(String tag) {
        TAG = tag;
    }

    /**
     * Loads the given player and opens the compare-profile screen for the first match; failures
     * and an empty result are only logged.
     */
    public void showProfile(String playerId) {
        debugLog("showProfile");

        Games.Players.loadPlayer(mGoogleApiClient, playerId).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
            @Override
            public void onResult(Players.LoadPlayersResult result) {
                if (!result.getStatus().isSuccess()) {
                    debugLog("Players.loadPlayer failed: " + result.getStatus().toString());
                } else if (result.getPlayers().getCount() == 0) {
                    debugLog("Players.loadPlayer returned 0 players");
                } else {
                    try {
                        Intent intent = Games.Players.getCompareProfileIntent(mGoogleApiClient, result.getPlayers().get(0));
                        mActivity.startActivityForResult(intent, RC_SHOW_PROFILE);
                    } catch (Exception e) {
                        errorLog("showProfile" + e.toString());
                    }
                }
                // The result is released on every branch, after the intent has been built from it.
                result.release();
            }
        });
    }

    public void signIn(boolean silent, boolean ignoreCancel) {
        debugLog("signIn");

        // A silent call with no cached player completes at once, unless this is the first run. For
        // example, after Not now, the next launch reads an empty cache, so mFirstRun is false and
        // mId is null, and no connection is made.
        if (silent && !mFirstRun && mPlayer.mId == null) {
            signInComplete();
        } else {
            mFirstRun = false;
            mConnectOnStart = true;
            mIgnoreCancel = ignoreCancel;
            connect();
        }
    }

    public void signOut() {
        debugLog("signOut");
        // Clears the account choice before disconnecting, so the next sign-in asks for an account
        // again.
        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();

        // The empty player is saved so later silent sign-ins skip connecting; the listener is not
        // notified.
        mPlayer = new Player();
        writePlayer();
    }

    public void onStart() {
        debugLog("onStart");
        // Reconnects only after a sign-in has started and while a player id is cached.
        if (mConnectOnStart && mPlayer.mId != null) {
            connect();
        }
    }

    public void onStop() {
        debugLog("onStop");
        // Disconnects on every stop; onStart reconnects when the conditions above hold.
        mGoogleApiClient.disconnect();
    }
}
