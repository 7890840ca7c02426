/* Stand-in for Google Play services, written for this project (not the real library). */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public final class Invitation implements Parcelable {
    private final String mId;
    private final String mInviterId;
    private final String mInviterName;
    private final int mVariant;

    public Invitation(String invitationId, String inviterPlayerId, String inviterName, int variant) {
        mId = invitationId;
        mInviterId = inviterPlayerId;
        mInviterName = inviterName;
        mVariant = variant;
    }

    public String getInvitationId() {
        return mId;
    }

    public int getVariant() {
        return mVariant;
    }

    public Participant getInviter() {
        return new Participant("p0", new Player(mInviterId, mInviterName), Participant.STATUS_JOINED);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mInviterId);
        out.writeString(mInviterName);
        out.writeInt(mVariant);
    }

    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in.readString(), in.readString(), in.readString(), in.readInt());
        }

        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
