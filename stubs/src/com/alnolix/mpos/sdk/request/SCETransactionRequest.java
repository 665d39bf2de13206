// Stand-in for the mPOS SDK: a secure card entry transaction of any type.
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class SCETransactionRequest implements Parcelable {
    private final Amount amount;
    private final TransactionType type;

    public SCETransactionRequest(Amount amount, TransactionType type) {
        this.amount = amount;
        this.type = type;
    }

    public Amount getAmount() { return amount; }
    public TransactionType getType() { return type; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(amount, flags);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<SCETransactionRequest> CREATOR = new Creator<SCETransactionRequest>() {
        @Override
        public SCETransactionRequest createFromParcel(Parcel in) {
            Amount amount = in.readTypedObject(Amount.CREATOR);
            String type = in.readString();
            return new SCETransactionRequest(amount, type == null ? null : TransactionType.valueOf(type));
        }

        @Override
        public SCETransactionRequest[] newArray(int size) { return new SCETransactionRequest[size]; }
    };
}
