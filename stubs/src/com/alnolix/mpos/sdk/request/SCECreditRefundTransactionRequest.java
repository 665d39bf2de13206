// Stand-in for the mPOS SDK: a refund to a card keyed into the secure card entry page.
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class SCECreditRefundTransactionRequest implements Parcelable {
    private final Amount amount;
    private final String originalTransactionId;

    public SCECreditRefundTransactionRequest(Amount amount, String originalTransactionId) {
        this.amount = amount;
        this.originalTransactionId = originalTransactionId;
    }

    public Amount getAmount() { return amount; }
    public TransactionType getType() { return TransactionType.CreditRefund; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(amount, flags);
        dest.writeString(originalTransactionId);
    }

    public static final Creator<SCECreditRefundTransactionRequest> CREATOR = new Creator<SCECreditRefundTransactionRequest>() {
        @Override
        public SCECreditRefundTransactionRequest createFromParcel(Parcel in) {
            return new SCECreditRefundTransactionRequest(in.readTypedObject(Amount.CREATOR), in.readString());
        }

        @Override
        public SCECreditRefundTransactionRequest[] newArray(int size) { return new SCECreditRefundTransactionRequest[size]; }
    };
}
