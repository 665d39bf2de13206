// Stand-in for the mPOS SDK: the payment processor, deciding each sale from the request and the card.
package com.alnolix.mpos.sdk;

import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import cardreader.PresentedCard;

public class Payment {
    private static final int STEP_MS = 300;
    private static final int PRESENT_CARD_MS = 2000; // the passenger takes a moment to present the card, and may cancel meanwhile

    private final Map<String, TransactionCallback> sceCallbacks = new HashMap<>();
    private String sceKeyRefId;
    private Charge pending; // the last charge started; abortTransaction stops it
    private int counter;

    /** A started charge; its callback is fixed (reader sale) or looked up by key when answering (secure card entry). */
    private final class Charge {
        final TransactionCallback callback;
        final String keyRefId;
        boolean finished;

        Charge(TransactionCallback callback, String keyRefId) {
            this.callback = callback;
            this.keyRefId = keyRefId;
        }

        TransactionCallback target() {
            synchronized (Payment.this) {
                return keyRefId != null ? sceCallbacks.get(keyRefId) : callback;
            }
        }
    }

    Payment() {
    }

    public void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest req, final TransactionCallback cb) {
        final int total = total(req.getAmount());
        final Charge charge = start(cb, null);
        step(charge, () -> {
            if (!Ingenico.getInstance().device().isConnected()) {
                finish(charge, 1024, null);
                return;
            }
            if (!Ingenico.getInstance().user().hasSession()) {
                finish(charge, 6002, new TransactionResponse(6002, "Session expired", "", "", null, "", "", CardType.Unknown, "", 0));
                return;
            }
            cb.updateProgress(1000, "");
            step(charge, PRESENT_CARD_MS, () -> {
                final PresentedCard card = PresentedCard.current();
                if (card.isChip()) cb.updateProgress(1001, "");
                step(charge, () -> {
                    String reason = card.decline(total);
                    TransactionResponse r = result(card, reason == null ? 0 : codeFor(reason), reason, total, entryMode(card));
                    finish(charge, r.getResponseCode(), r);
                    if (card.isChip()) {
                        post(() -> cb.updateProgress(1011, ""), STEP_MS);
                        post(() -> cb.updateProgress(1013, ""), 2 * STEP_MS);
                    }
                });
            });
        });
    }

    /** Completes an earlier authorization with the card that was presented for it. */
    public void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest req, final TransactionCallback cb) {
        final int total = total(req.getAmount());
        final String original = req.getOriginalTransactionId();
        post(() -> {
            PresentedCard card = PresentedCard.current();
            String reason = original == null || original.trim().isEmpty() ? "Invalid original transaction"
                    : total <= 0 ? "Invalid amount" : null;
            TransactionResponse r = result(card, reason == null ? 0 : 4001, reason, total, entryMode(card));
            cb.done(r.getResponseCode(), r);
        }, STEP_MS);
    }

    /** Stops the pending reader sale or secure card entry charge; its callback gets done(4946, null) once. */
    public void abortTransaction() {
        final Charge charge;
        synchronized (this) {
            charge = pending;
            if (charge == null || charge.finished) return;
            charge.finished = true;
            pending = null;
        }
        post(() -> {
            TransactionCallback target = charge.target();
            if (target != null) target.done(4946, null);
        }, 0);
    }

    public synchronized void setSecureCardEntryCallback(String keyRefId, TransactionCallback cb) {
        sceCallbacks.put(keyRefId, cb);
        sceKeyRefId = keyRefId;
    }

    public void processSecureCardEntryTransaction(SCECreditSaleTransactionRequest request, String cvv, String postalCode, String newCardsOption) {
        secureCardEntry(request.getAmount(), cvv, postalCode);
    }

    public void processSecureCardEntryTransaction(SCECreditAuthTransactionRequest request, String cvv, String postalCode, String newCardsOption) {
        secureCardEntry(request.getAmount(), cvv, postalCode);
    }

    /** Typed cards carry no limit, so a refund is never declined for funds. */
    public void processSecureCardEntryTransaction(SCECreditRefundTransactionRequest request, String cvv, String postalCode, String newCardsOption) {
        secureCardEntry(request.getAmount(), cvv, postalCode);
    }

    public void processSecureCardEntryTransaction(SCETransactionRequest request, String cvv, String postalCode, String newCardsOption) {
        secureCardEntry(request.getAmount(), cvv, postalCode);
    }

    private void secureCardEntry(Amount amount, final String cvv, final String postalCode) {
        final int total = total(amount);
        final Charge charge;
        synchronized (this) {
            charge = start(null, sceKeyRefId == null ? "" : sceKeyRefId);
        }
        step(charge, () -> {
            PresentedCard card = typedCard(charge.keyRefId);
            if (card == null) {
                finish(charge, 4002, new TransactionResponse(4002, "Unknown card", "", "", POSEntryMode.Keyed, "", "", CardType.Unknown, "", 0));
                return;
            }
            String reason = cvv == null || !cvv.matches("\\d{3,4}") ? "Invalid CVV"
                    : postalCode == null || postalCode.trim().isEmpty() ? "Invalid postal code"
                    : card.decline(total);
            TransactionResponse r = result(card, reason == null ? 0 : codeFor(reason), reason, total, POSEntryMode.Keyed);
            finish(charge, r.getResponseCode(), r);
        });
    }

    /** Reverses NativeHelper.keyRefIdFor: "KR1." + base64url(number + "|" + expiry); null when it is not such a key. */
    private static PresentedCard typedCard(String keyRefId) {
        if (keyRefId == null || !keyRefId.startsWith("KR1.")) return null;
        try {
            String plain = new String(Base64.getUrlDecoder().decode(keyRefId.substring(4)), StandardCharsets.US_ASCII);
            int bar = plain.indexOf('|');
            if (bar < 0) return null;
            return new PresentedCard(plain.substring(0, bar), plain.substring(bar + 1), false, -1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private synchronized Charge start(TransactionCallback cb, String keyRefId) {
        pending = new Charge(cb, keyRefId);
        return pending;
    }

    private void finish(Charge charge, int code, TransactionResponse response) {
        synchronized (this) {
            if (charge.finished) return;
            charge.finished = true;
            if (pending == charge) pending = null;
        }
        TransactionCallback target = charge.target();
        if (target != null) target.done(code, response);
    }

    private void step(final Charge charge, final Runnable r) {
        step(charge, STEP_MS, r);
    }

    private void step(final Charge charge, long delayMs, final Runnable r) {
        post(() -> {
            if (!charge.finished) r.run();
        }, delayMs);
    }

    private static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    private TransactionResponse result(PresentedCard card, int code, String reason, int total, POSEntryMode mode) {
        String expiry = String.format("%02d%02d", card.expiryMonth(), card.expiryYear() % 100);
        CardType type = CardType.valueOf(card.brand());
        if (reason != null) {
            return new TransactionResponse(code, reason, "", "", mode, card.masked(), "", type, expiry, 0);
        }
        int n;
        synchronized (this) {
            n = ++counter;
        }
        String id = "TX" + System.currentTimeMillis() + n;
        String authCode = String.format("%06d", Math.floorMod((id + ":" + total).hashCode(), 1000000));
        return new TransactionResponse(0, "Approved", id, "CL" + n, mode, card.masked(), authCode, type, expiry, total);
    }

    private static int codeFor(String reason) {
        switch (reason) {
            case "Invalid amount": return 4001;
            case "Card expired": return 4003;
            case "Invalid CVV":
            case "Invalid postal code": return 4004;
            default: return 4002; // invalid card number, insufficient funds, unknown card
        }
    }

    private static POSEntryMode entryMode(PresentedCard card) {
        return card.isChip() ? POSEntryMode.ContactEMV : POSEntryMode.MagStripe;
    }

    private static int total(Amount amount) {
        return amount == null || amount.getTotal() == null ? 0 : amount.getTotal();
    }
}
