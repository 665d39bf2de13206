// Stand-in for the mPOS SDK: a credit sale through the card reader.
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class CreditSaleTransactionRequest {
    private final Amount amount;

    public CreditSaleTransactionRequest(Amount amount) {
        this.amount = amount;
    }

    public Amount getAmount() { return amount; }
    public TransactionType getType() { return TransactionType.CreditSale; }
}
