// Stand-in for the mPOS SDK: a transaction amount, all sums in cents.
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Amount implements Parcelable {
    private final String currency;
    private final Integer total;
    private final Integer subtotal;
    private final Integer tax;
    private final Integer discount;
    private final String discountDescription;
    private final Integer tip;

    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount,
                  String discountDescription, Integer tip) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.discountDescription = discountDescription;
        this.tip = tip;
    }

    public String getCurrency() { return currency; }
    public Integer getTotal() { return total; }
    public Integer getSubtotal() { return subtotal; }
    public Integer getTax() { return tax; }
    public Integer getDiscount() { return discount; }
    public String getDiscountDescription() { return discountDescription; }
    public Integer getTip() { return tip; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeValue(total);
        dest.writeValue(subtotal);
        dest.writeValue(tax);
        dest.writeValue(discount);
        dest.writeString(discountDescription);
        dest.writeValue(tip);
    }

    public static final Creator<Amount> CREATOR = new Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel in) {
            ClassLoader cl = Integer.class.getClassLoader();
            return new Amount(in.readString(), (Integer) in.readValue(cl), (Integer) in.readValue(cl),
                    (Integer) in.readValue(cl), (Integer) in.readValue(cl), in.readString(), (Integer) in.readValue(cl));
        }

        @Override
        public Amount[] newArray(int size) { return new Amount[size]; }
    };

    @Override
    public String toString() {
        return "Amount{" + currency + " total=" + total + " subtotal=" + subtotal + " tax=" + tax
                + " discount=" + discount + " tip=" + tip + "}";
    }
}
