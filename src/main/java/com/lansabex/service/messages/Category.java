package com.lansabex.service.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of a connection state, as the log and the notification show it.
 */
public enum Category implements Parcelable {
    INITIAL,
    WAITING_FOR_USER_INPUT,
    NOT_CONNECTED,
    CONNECTED,
    ACTIVITY;

    public static final Parcelable.Creator<Category> CREATOR = new EnumCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
