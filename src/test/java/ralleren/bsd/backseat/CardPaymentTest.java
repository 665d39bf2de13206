/*
 * Tests card payments from end to end against local back-office and front-seat servers. setUp
 * starts the servers, writes their addresses into the app's settings and starts MainActivity
 * through AppHost. Each test then sends the front seat's trip messages and taps views by id name.
 * Results are read from what the servers received: the front seat's 3004 payment result and the
 * back office's SavePaymentDetails record. The reader.card system property sets the card the
 * reader offers; setUp sets it and tearDown clears it. Tests whose names start with "icabbi" also
 * get a second front-seat server as the car's iCabbi link.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.time.Duration;
import java.util.List;

/**
 * Card payments on the reader stand-in: sale, decline, cancel, split, post-auth completion, and a
 * sale's payment going to the car's iCabbi link (a second front-seat stand-in) when it has one.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    /**
     * Lets setUp see the running test's name, which decides whether the iCabbi server is started.
     */
    @Rule
    public TestName testName = new TestName();
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private FrontSeat icabbi;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Started on port 0, then asked for its URL and port, so the settings follow whichever
        // port it got.
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        // The card the reader offers; the decline test replaces it with one that has a fourth
        // field, 1000.
        System.setProperty("reader.card", "4111111111111111,12/30,chip");
        // Written before startMainActivity, so the link service and the screens read these
        // addresses from the start.
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort(), "SWIPER_TYPE", "Ingenico");
        if (testName.getMethodName().startsWith("icabbi")) {
            icabbi = FrontSeat.start(0);
            AppHost.setSettings("ICABBI_ADDRESS", "127.0.0.1:" + icabbi.getPort());
        }
        controller = AppHost.startMainActivity();
    }

    @After
    public void tearDown() {
        frontSeat.stop();
        backOffice.stop();
        if (icabbi != null) icabbi.stop();
        // Cleared so that no later test starts with this card.
        System.clearProperty("reader.card");
    }

    @Test
    public void approvedSaleIsReportedSignedAndReceipted() throws Exception {
        // An empty string adds nothing to tripData: a plain 25.50 trip with no tip.
        endTrip("");
        tap("llCreditCardLayout");
        JSONObject result = awaitMessage(3004);
        assertTrue(result.getBoolean("isCardPayment") && result.getBoolean("isPaymentComplete"));
        // The whole 25.50 fare is paid by the one sale.
        assertEquals(25.5, result.getDouble("amountPaid"), 0.001);
        assertEquals("VISA", result.getString("cardType"));
        String record = awaitPaymentRecord();
        assertTrue(record, record.contains("amount=25.50") && record.contains("operation=SALE") && record.contains("message=Transaction successful"));

        // A VISA card is signed for; the receipt follows, as the fare is paid.
        assertTrue(AppHost.idleUntil(() -> AppHost.topActivity() instanceof CaptureSignature, 5000));
        View pad = AppHost.findView("flSignaturePad");
        long now = SystemClock.uptimeMillis();
        // Draws one stroke on the pad, from (20,20) to (80,40), before Done is tapped.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        tap("btnSignatureDone");
        awaitMessage(3008);
        assertTrue(AppHost.idleUntil(() -> AppHost.topActivity() instanceof ReceiptActivity, 5000));
        // The receipt shows the whole fare, 25.5 with two decimals.
        assertEquals("Total fare: $25.50", ((TextView) AppHost.findView("tvReceiptTotalFare")).getText().toString());
    }

    @Test
    public void icabbiLinkGetsTheApprovedSalesPaymentInsteadOfTheFrontSeat() throws Exception {
        endTrip("");
        tap("llCreditCardLayout");
        // Waiting for the record first makes the iCabbi check start after the sale went through.
        awaitPaymentRecord();
        assertTrue(AppHost.idleUntil(() -> !icabbi.received().isEmpty(), 5000));
        JSONObject payment = new JSONObject(icabbi.received().get(0));
        assertEquals("Credit", payment.getString("paymentMethod"));
        assertEquals(25.5, payment.getDouble("amountPaid"), 0.001);
        assertEquals(0, payment.getDouble("tip"), 0.001);
        assertFalse(payment.getString("authCode").isEmpty());
        // With an iCabbi link, the front seat gets no 3004 result for the sale.
        assertFalse(frontSeat.received().toString().contains("\"MessageType\":3004"));
    }

    @Test
    public void declinedSaleShowsTheFailureDialogUntilOk() throws Exception {
        // This card's fourth field makes the sale fail with "Insufficient funds", as the record
        // shows.
        System.setProperty("reader.card", "4111111111111111,12/30,chip,1000");
        endTrip("");
        tap("llCreditCardLayout");
        assertTrue(awaitPaymentRecord().contains("message=Transaction failed: Insufficient funds"));
        assertTrue(AppHost.idleUntil(() -> AppHost.findView("btnIngenicoOk") != null, 5000));
        assertEquals("Insufficient funds", ((TextView) AppHost.findView("tvIngenicoResponseValue")).getText().toString());
        assertEquals("$0.00", ((TextView) AppHost.findView("tvIngenicoAuthAmntValue")).getText().toString());
        // The dialog closes itself after 60 s (java.util.Timer, real time); OK does the same at once.
        tap("btnIngenicoOk");
        AppHost.idle(200);
        // findView gives null once neither a shown dialog nor the screen holds the id.
        assertNull(AppHost.findView("btnIngenicoOk"));
        assertEquals(View.GONE, AppHost.findView("swipeOverlay").getVisibility());
        assertFalse(frontSeat.received().toString().contains("\"MessageType\":3004"));
        // After the decline, nothing is counted as paid.
        assertEquals(0, StaticDeclarations.PAID_AMOUNT, 0.001);

        // The SDK gives the authorized amount in cents.
        TripPaymentFragment payment = ((MainActivity) AppHost.topActivity()).tripPaymentFragment;
        // Called directly with "1535" as the authorized amount: 1535 cents shows as $15.35.
        payment.ingenicoResponseDialog("Declined", "", "", "1535", "Paid Amount:");
        AppHost.idle(200);
        assertEquals("$15.35", ((TextView) AppHost.findView("tvIngenicoAuthAmntValue")).getText().toString());
        // The app closes with the dialog open; its one-minute close then finds no screen to act on.
        controller.pause().stop().destroy();
        // The task runs at once by hand instead of after the minute; the test passes only if it
        // does not throw once the activity is gone.
        payment.ingenicoResponseDialogTimerTask.run();
    }

    @Test
    public void cancelledSwipeChargesNothing() throws Exception {
        endTrip("");
        tap("llCreditCardLayout");
        cancelSwipeOnceOffered();
        // Five seconds of real time leave room for any late payment message or record to show up.
        AppHost.idle(5000);
        assertFalse(frontSeat.received().toString().contains("\"MessageType\":3004"));
        assertFalse(backOffice.received().toString().contains("SavePaymentDetails"));
        assertEquals(View.GONE, AppHost.findView("swipeOverlay").getVisibility());
        // The card panel stays, with its split and change-method buttons.
        assertTrue(AppHost.findView("btnSplitPayment").isShown());
    }

    @Test
    public void splitPaymentRefusesMoreThanDueAndChargesAPart() throws Exception {
        endTrip("");
        tap("llCreditCardLayout");
        cancelSwipeOnceOffered();
        tap("btnSplitPayment");
        ((TextView) AppHost.findView("et_amount_to_charge")).setText("40.00");
        // 40.00 is more than the 25.50 due, so a toast refuses it and the amount to charge stays
        // 0.
        tap("charge_amount_btn_ok_dialog");
        assertEquals("You can't charge more than the amount due", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(0, StaticDeclarations.AMOUNT_TO_CHARGE, 0.001);

        tap("btnSplitPayment");
        ((TextView) AppHost.findView("et_amount_to_charge")).setText("10.00");
        // 10.00 of 25.50 is charged, leaving 15.50 owed, and the payment is not complete.
        tap("charge_amount_btn_ok_dialog");
        JSONObject result = awaitMessage(3004);
        assertFalse(result.getBoolean("isPaymentComplete"));
        assertEquals(10, result.getDouble("amountPaid"), 0.001);
        assertEquals(15.5, result.getDouble("owedAmount"), 0.001);
        assertTrue(awaitPaymentRecord().contains("amount=10.00"));
    }

    @Test
    public void inAccessibilityModeAConfirmedSplitIsCharged() throws Exception {
        // Message 2002 turns on accessibility mode, and the buttons below are then pressed with
        // long clicks instead of taps.
        frontSeat.send("{\"MessageType\":2002,\"IS_ACCESSIBILITY_MODE\":true}");
        endTrip("");
        AppHost.findView("llCreditCardLayout").performLongClick();
        cancelSwipeOnceOffered();
        AppHost.findView("btnSplitPayment").performLongClick();
        ((TextView) AppHost.findView("et_amount_to_charge")).setText("10.00");
        tap("charge_amount_btn_ok_dialog");
        assertEquals(10, awaitMessage(3004).getDouble("amountPaid"), 0.001);
    }

    @Test
    public void postAuthCompletesTheTripsAuthorization() throws Exception {
        // A cachedTransactionId in tripData gives the trip an authorization; message 2004 then
        // completes it without a card tap, and the record shows AUTH_COMPLETE.
        endTrip(",\"cachedTransactionId\":\"TX-AUTH-1\"");
        frontSeat.send("{\"MessageType\":2004}");
        JSONObject result = awaitMessage(3004);
        assertTrue(result.getBoolean("isPaymentComplete"));
        assertEquals(25.5, result.getDouble("amountPaid"), 0.001);
        String record = awaitPaymentRecord();
        assertTrue(record, record.contains("operation=AUTH_COMPLETE") && record.contains("amount=25.50"));
        assertTrue(AppHost.idleUntil(() -> AppHost.topActivity() instanceof ReceiptActivity, 5000));
    }

    /** The front seat ends a 25.50 trip without a tip; the payment methods show once the reader is ready. */
    private void endTrip(String tripData) {
        // tripState DROPPED with TOTAL_FARE 25.5 ends the trip; tripData is spliced in after
        // paymentMethod, so any extra text must start with a comma.
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"DROPPED\",\"tripData\":{\"confirmationNumber\":\"C1001\",\"paymentMethod\":\"Cash\"" + tripData + "},\"TOTAL_FARE\":25.5,\"FARE_UPDATE\":\"25.50\"}");
        // Waits up to 10 s for both the reader setup flag and the payment-type panel on screen.
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && AppHost.findView("rlPaymentTypesLayout") != null && AppHost.findView("rlPaymentTypesLayout").isShown(), 10000));
    }

    /**
     * The passenger cancels as soon as the cancel button shows. Android's clock is moved in small
     * steps here, so a slow machine cannot let the reader read the card before the tap.
     */
    private void cancelSwipeOnceOffered() {
        View cancel = AppHost.findView("btnSwipeCancel");
        // At most 1000 steps of 10 ms, which is 10 s of Android time.
        for (int i = 0; i < 1000 && !cancel.isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(cancel.isShown());
        tap("btnSwipeCancel");
    }

    private void tap(String idName) {
        AppHost.findView(idName).performClick();
        // 100 ms of looper time lets the click's posted work run before the next step.
        AppHost.idle(100);
    }

    private JSONObject awaitMessage(int messageType) throws Exception {
        String tag = "\"MessageType\":" + messageType;
        assertTrue("no message " + messageType, AppHost.idleUntil(() -> frontSeat.received().toString().contains(tag), 15000));
        List<String> received = frontSeat.received();
        // Searches from the newest line; idleUntil has already seen the tag, so a match ends the
        // loop.
        for (int i = received.size() - 1; ; i--) {
            if (received.get(i).contains(tag)) return new JSONObject(received.get(i));
        }
    }

    /**
     * Gives the first back-office line that starts with SavePaymentDetails, whose fields include
     * amount= and operation=; if the name appears but no line starts with it, the result is "".
     */
    private String awaitPaymentRecord() {
        assertTrue(AppHost.idleUntil(() -> backOffice.received().toString().contains("SavePaymentDetails"), 15000));
        for (String line : backOffice.received()) {
            if (line.startsWith("SavePaymentDetails")) return line;
        }
        return "";
    }
}
