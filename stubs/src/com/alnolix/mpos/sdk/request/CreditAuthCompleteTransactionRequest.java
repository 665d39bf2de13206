// Stand-in for the mPOS SDK: completes an earlier credit authorization.
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class CreditAuthCompleteTransactionRequest {
    private final String originalTransactionId;
    private final Amount amount;
    private final String longitude;
    private final String latitude;

    public CreditAuthCompleteTransactionRequest(String originalTransactionId, Amount amount, String longitude, String latitude) {
        this.originalTransactionId = originalTransactionId;
        this.amount = amount;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getOriginalTransactionId() { return originalTransactionId; }
    public Amount getAmount() { return amount; }
    public TransactionType getType() { return TransactionType.CreditAuthComplete; }
}
