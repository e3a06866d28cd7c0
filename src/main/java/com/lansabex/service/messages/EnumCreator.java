package com.lansabex.service.messages;

import android.os.Parcel;
import android.os.Parcelable;

class EnumCreator implements Parcelable.Creator<Category> {

    @Override
    public Category createFromParcel(Parcel source) {
        return Category.values()[source.readInt()];
    }

    @Override
    public Category[] newArray(int size) {
        return new Category[size];
    }
}
