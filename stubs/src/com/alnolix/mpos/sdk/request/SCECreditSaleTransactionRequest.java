// Stand-in for the mPOS SDK: a credit sale keyed into the secure card entry page.
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

import java.util.Locale;

public class SCECreditSaleTransactionRequest implements Parcelable {
    private final Amount amount;
    private final Locale locale;

    public SCECreditSaleTransactionRequest(Amount amount, Locale locale) {
        this.amount = amount;
        this.locale = locale;
    }

    public Amount getAmount() { return amount; }
    public TransactionType getType() { return TransactionType.CreditSale; }
    public Locale getLocale() { return locale; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(amount, flags);
        dest.writeString(locale == null ? null : locale.toLanguageTag());
    }

    public static final Creator<SCECreditSaleTransactionRequest> CREATOR = new Creator<SCECreditSaleTransactionRequest>() {
        @Override
        public SCECreditSaleTransactionRequest createFromParcel(Parcel in) {
            Amount amount = in.readTypedObject(Amount.CREATOR);
            String tag = in.readString();
            return new SCECreditSaleTransactionRequest(amount, tag == null ? null : Locale.forLanguageTag(tag));
        }

        @Override
        public SCECreditSaleTransactionRequest[] newArray(int size) { return new SCECreditSaleTransactionRequest[size]; }
    };
}
