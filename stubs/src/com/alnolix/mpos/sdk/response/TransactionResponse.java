// Stand-in for the mPOS SDK: the processor's answer to a transaction.
package com.alnolix.mpos.sdk.response;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;

public class TransactionResponse {
    private final String transactionId;
    private final String clientTransactionId;
    private final POSEntryMode posEntryMode;
    private final String redactedCardNumber;
    private final String authCode;
    private final CardType cardType;
    private final String cardExpirationDate;
    private final Integer authorizedAmount;
    private final Integer responseCode;
    /** The processor's message: "Approved" or the decline reason. */
    public String f;

    public TransactionResponse(Integer responseCode, String message, String transactionId, String clientTransactionId,
                               POSEntryMode posEntryMode, String redactedCardNumber, String authCode, CardType cardType,
                               String cardExpirationDate, Integer authorizedAmount) {
        this.responseCode = responseCode;
        this.f = message == null ? "" : message;
        this.transactionId = transactionId == null ? "" : transactionId;
        this.clientTransactionId = clientTransactionId == null ? "" : clientTransactionId;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber == null ? "" : redactedCardNumber;
        this.authCode = authCode == null ? "" : authCode;
        this.cardType = cardType == null ? CardType.Unknown : cardType;
        this.cardExpirationDate = cardExpirationDate == null ? "" : cardExpirationDate;
        this.authorizedAmount = authorizedAmount == null ? 0 : authorizedAmount;
    }

    public String getTransactionId() { return transactionId; }
    public String getClientTransactionId() { return clientTransactionId; }
    public POSEntryMode getPosEntryMode() { return posEntryMode; }
    public String getRedactedCardNumber() { return redactedCardNumber; }
    public String getAuthCode() { return authCode; }
    public CardType getCardType() { return cardType; }
    /** MMYY */
    public String getCardExpirationDate() { return cardExpirationDate; }
    /** Cents; 0 on a decline. */
    public Integer getAuthorizedAmount() { return authorizedAmount; }
    public Integer getResponseCode() { return responseCode; }

    @Override
    public String toString() {
        return "TransactionResponse{code=" + responseCode + ", message=" + f + ", transactionId=" + transactionId
                + ", clientTransactionId=" + clientTransactionId + ", entry=" + posEntryMode + ", card=" + redactedCardNumber
                + ", type=" + cardType + ", expiry=" + cardExpirationDate + ", authCode=" + authCode
                + ", authorized=" + authorizedAmount + "}";
    }
}
