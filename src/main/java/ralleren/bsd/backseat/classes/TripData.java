/*
 * Holds one trip's details and its payment progress as plain fields. It is built from a front-seat
 * or saved JSON object, and toJSON writes it back under the same keys, so feeding toJSON's output
 * to the JSON constructor gives the same values. AppSharedPreferences.saveTripData stores toJSON's
 * output, and the saved copy is read back through the constructor. Fields the JSON lacks keep
 * their defaults: empty strings, "0" for the pay status, zero amounts and false flags. Only the
 * payment-side fields have setters.
 */
package ralleren.bsd.backseat.classes;

import org.json.JSONObject;

/**
 * The trip as the front seat sends it, plus what the back seat adds while it is paid (card data,
 * tip, paid amount). The JSON keys are the field names, so a saved trip reads back the same way.
 */
public class TripData {
    /**
     * Every string starts non-null, so the getters return empty text rather than null when a trip
     * has not supplied a value.
     */
    private String confirmationNumber = "", serviceID = "", dropOffAddress = "", paymentMethod = "";
    /**
     * tripPayStatus defaults to "0", which is also what a missing key leaves in the JSON
     * constructor.
     */
    private String tripPayStatus = "0", tipState = "", cachedTransactionId = "", finalSaleResponse = "";
    private String cardType = "", cardNumber = "", cardExpiry = "", authCode = "";
    private double currentTip, currentExtra, maxTip, cardBalance, prePaySaleAmount, paidAmount;
    private boolean signatureRequired, tipApplicable, maxTipInPercentage;

    /**
     * An empty trip with all defaults; after this, values change only through the setters.
     */
    public TripData() {
    }

    /**
     * Each optString passes the field's own initial value as the fallback, so a missing key keeps
     * the default declared above instead of becoming null.
     */
    public TripData(JSONObject trip) {
        confirmationNumber = trip.optString("confirmationNumber", confirmationNumber);
        serviceID = trip.optString("serviceID", serviceID);
        dropOffAddress = trip.optString("dropOffAddress", dropOffAddress);
        paymentMethod = trip.optString("paymentMethod", paymentMethod);
        tripPayStatus = trip.optString("tripPayStatus", tripPayStatus);
        tipState = trip.optString("tipState", tipState);
        cachedTransactionId = trip.optString("cachedTransactionId", cachedTransactionId);
        finalSaleResponse = trip.optString("finalSaleResponse", finalSaleResponse);
        cardType = trip.optString("cardType", cardType);
        cardNumber = trip.optString("cardNumber", cardNumber);
        cardExpiry = trip.optString("cardExpiry", cardExpiry);
        authCode = trip.optString("authCode", authCode);
        // Amounts fall back to 0 when the key is missing or its value cannot be read as a number;
        // org.json also converts a numeric string, so "4.50" gives 4.5.
        currentTip = trip.optDouble("currentTip", 0);
        currentExtra = trip.optDouble("currentExtra", 0);
        maxTip = trip.optDouble("maxTip", 0);
        cardBalance = trip.optDouble("cardBalance", 0);
        prePaySaleAmount = trip.optDouble("prePaySaleAmount", 0);
        paidAmount = trip.optDouble("paidAmount", 0);
        // optBoolean gives false for a missing key, which matches the field defaults.
        signatureRequired = trip.optBoolean("signatureRequired");
        tipApplicable = trip.optBoolean("tipApplicable");
        maxTipInPercentage = trip.optBoolean("maxTipInPercentage");
    }

    /**
     * Writes every field under its own name, using the same keys the constructor reads. org.json's
     * put throws on a NaN or infinite double, so a broken amount surfaces here as the declared
     * exception.
     */
    public JSONObject toJSON() throws Exception {
        return new JSONObject().put("confirmationNumber", confirmationNumber).put("serviceID", serviceID)
                .put("dropOffAddress", dropOffAddress).put("paymentMethod", paymentMethod)
                .put("tripPayStatus", tripPayStatus).put("tipState", tipState)
                .put("cachedTransactionId", cachedTransactionId).put("finalSaleResponse", finalSaleResponse)
                .put("cardType", cardType).put("cardNumber", cardNumber).put("cardExpiry", cardExpiry)
                .put("authCode", authCode).put("currentTip", currentTip).put("currentExtra", currentExtra)
                .put("maxTip", maxTip).put("cardBalance", cardBalance).put("prePaySaleAmount", prePaySaleAmount)
                .put("paidAmount", paidAmount).put("signatureRequired", signatureRequired)
                .put("tipApplicable", tipApplicable).put("maxTipInPercentage", maxTipInPercentage);
    }

    /**
     * The confirmation number, service ID, drop-off address, cached transaction ID, final sale
     * response, extra, maximum tip and the three flags have no setters, so they change only by
     * building a new TripData from JSON.
     */
    public String getConfirmationNumber() { return confirmationNumber; }
    public String getServiceID() { return serviceID; }
    public String getDropOffAddress() { return dropOffAddress; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public String getTripPayStatus() { return tripPayStatus; }
    public void setTripPayStatus(String tripPayStatus) { this.tripPayStatus = tripPayStatus; }
    public String getTipState() { return tipState; }
    public void setTipState(String tipState) { this.tipState = tipState; }
    public String getCachedTransactionId() { return cachedTransactionId; }
    public String getFinalSaleResponse() { return finalSaleResponse; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getCardExpiry() { return cardExpiry; }
    public void setCardExpiry(String cardExpiry) { this.cardExpiry = cardExpiry; }
    public String getAuthCode() { return authCode; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
    public double getCurrentTip() { return currentTip; }
    public void setCurrentTip(double currentTip) { this.currentTip = currentTip; }
    public double getCurrentExtra() { return currentExtra; }
    public double getMaxTip() { return maxTip; }
    public double getCardBalance() { return cardBalance; }
    public void setCardBalance(double cardBalance) { this.cardBalance = cardBalance; }
    public double getPrePaySaleAmount() { return prePaySaleAmount; }
    public void setPrePaySaleAmount(double prePaySaleAmount) { this.prePaySaleAmount = prePaySaleAmount; }
    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }
    public boolean isSignatureRequired() { return signatureRequired; }
    public boolean isTipApplicable() { return tipApplicable; }
    public boolean isMaxTipInPercentage() { return maxTipInPercentage; }
}
