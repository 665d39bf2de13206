/*
 * Runs card payments on the payment screen with the SWIPER_TYPE chosen in start, against local
 * back-office and front-seat servers. start connects the app, checks the terminal flag, and sends
 * a picked-up City Ride trip with a fare of 25.5. The system property reader.card then picks the
 * card that each sale reads, and stop clears it. The tests cover the prepaid option after a
 * balance inquiry, a part payment, a declined sale, a sale that leads to the signature screen, and
 * a hand-built terminal reply decoded by TLV.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.TLV;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The payment screen of a car with the PCL terminal: the prepaid option and PCL sales. */
@RunWith(RobolectricTestRunner.class)
public class PclSaleTest {
    /**
     * Card number, expiry and entry mode, separated by commas; the declined test appends a fourth
     * field.
     */
    private static final String RIDE_CARD = "7000000000001235,12/30,swipe"; // brand Unknown: no signature
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort(), "SWIPER_TYPE", "PCL");
        activity = AppHost.startMainActivity().get();
        // The terminal flag must already be set when the activity starts, with no wait.
        assertTrue(StaticDeclarations.IS_PCL_SWIPER_CONNECTED);
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"PICKEDUP\",\"tripData\":{\"confirmationNumber\":\"C9\",\"cardType\":\"City Ride\",\"paymentMethod\":\"Cash\",\"tipApplicable\":false},\"TOTAL_FARE\":25.5}");
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.tripData != null, 5000));
    }

    @After
    public void stop() {
        // Clearing the property keeps one test's card out of the next test.
        System.clearProperty("reader.card");
        frontSeat.stop();
        backOffice.stop();
    }

    private void dropOff() {
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"DROPPED\"}");
        // The drop-off must bring up the payment fragment; the extra 300 ms lets its views settle.
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.fragmentInView.equals(TripPaymentFragment.TAG), 5000));
        AppHost.idle(300);
    }

    private static void tap(String idName) {
        AppHost.findView(idName).performClick();
        AppHost.idle(100);
    }

    private Dialog awaitResultDialog() {
        // The dialog field stays null until a result arrives, so both the field and its showing
        // state are checked.
        assertTrue(AppHost.idleUntil(() -> activity.tripPaymentFragment.pclCardResponseDialog != null && activity.tripPaymentFragment.pclCardResponseDialog.isShowing(), 5000));
        return activity.tripPaymentFragment.pclCardResponseDialog;
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvPclResponseLbl)).getText().toString();
    }

    /**
     * Polls up to 5 s, then parses the last line of that type, so the newest message wins.
     */
    private JSONObject awaitSent(int messageType) throws Exception {
        assertTrue(AppHost.idleUntil(() -> frontSeat.received().stream().anyMatch(line -> line.contains("\"MessageType\":" + messageType)), 5000));
        return new JSONObject(frontSeat.received().stream().filter(line -> line.contains("\"MessageType\":" + messageType)).reduce((a, b) -> b).get());
    }

    @Test
    public void prepaidOptionWithABalanceAndAnApprovedPartSaleWithItsResult() throws Exception {
        System.setProperty("reader.card", RIDE_CARD);
        // A successful type 2003 inquiry stores a balance of 40, and the prepaid option then shows
        // after drop-off.
        frontSeat.send("{\"MessageType\":2003,\"isSuccess\":true,\"cardType\":\"City Ride\",\"cardBalance\":40,\"responseMessage\":\"Approved\"}");
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.tripData.getCardBalance() == 40, 5000));
        dropOff();
        assertTrue(AppHost.findView("llPrepaidCreditCardLayout").isShown());
        tap("llPrepaidCreditCardLayout");
        JSONObject read = awaitSent(3007);
        assertEquals("City Ride", read.getString("cardType"));
        // A read from the payment screen is marked as a prepaid request, unlike a read from the
        // card type screen.
        assertTrue(read.getBoolean("isPrepaidCardRequest"));
        assertTrue(read.getString("trackData").startsWith("7000000000001235="));

        // 10.00 of the 25.50 on the PCL terminal: the result dialog, no receipt yet.
        tap("btnSplitPayment");
        ((TextView) AppHost.findView("et_amount_to_charge")).setText("10.00");
        // Confirming charges 10.00 of the 25.50 fare.
        tap("charge_amount_btn_ok_dialog");
        Dialog result = awaitResultDialog();
        assertTrue(text(result), text(result).contains("Authorized: 10.00") && text(result).contains("Message: APPROVED") && text(result).contains("Merchant name: BACKSEAT TAXI"));
        // The approval message must appear only once in the dialog text.
        assertEquals(text(result).indexOf("Message: APPROVED"), text(result).lastIndexOf("Message: APPROVED"));
        JSONObject paid = awaitSent(3004);
        assertTrue(paid.getBoolean("isCardPayment"));
        assertFalse(paid.getBoolean("isPaymentComplete"));
        assertEquals(10, paid.getDouble("amountPaid"), 0);
        // The part payment leaves 25.50 - 10.00 = 15.50 owed and the payment incomplete; the card
        // number is masked to its first six and last four digits.
        assertEquals(15.5, paid.getDouble("owedAmount"), 0);
        assertEquals("700000******1235", paid.getString("cardNumber"));
        // The swipe overlay is gone once the sale has finished.
        assertEquals(View.GONE, activity.swipeOverlay.getVisibility());
        tap("btnPclCardSaleOk");
        assertFalse(result.isShowing());
    }

    @Test
    public void declinedSaleShowsTheFailureAndAnApprovedVisaSaleAsksForTheSignature() throws Exception {
        // The card with the extra field ends in a failed sale, as the checks below show.
        System.setProperty("reader.card", RIDE_CARD + ",500");
        dropOff();
        tap("llCreditCardLayout");
        Dialog result = awaitResultDialog();
        assertTrue(text(result), text(result).startsWith("Card sale failed.") && text(result).contains("Message: Insufficient funds"));
        assertEquals(0, StaticDeclarations.PAID_AMOUNT, 0);
        // A failed sale pays nothing and is reported to the back office with the message
        // Transaction failed.
        assertTrue(backOffice.received().stream().anyMatch(line -> line.contains("message=Transaction failed")));
        tap("btnPclCardSaleOk");

        System.setProperty("reader.card", "4111111111111111,12/30,chip");
        tap("btnPaymentType1");
        tap("llCreditCardLayout");
        // An approved sale with this card goes to the signature screen instead of the result
        // dialog, sets the trip's card type and reports the payment as complete.
        assertTrue(AppHost.idleUntil(() -> AppHost.topActivity() instanceof CaptureSignature, 5000));
        assertEquals("VISA", StaticDeclarations.tripData.getCardType());
        assertFalse(activity.tripPaymentFragment.pclCardResponseDialog != null && activity.tripPaymentFragment.pclCardResponseDialog.isShowing());
        assertTrue(awaitSent(3004).getBoolean("isPaymentComplete"));
    }

    @Test
    public void terminalReplyWithLongValuesAndTheNestedContainerReachesTheDialog() throws Exception {
        dropOff();
        String receipt = "R".repeat(300);
        // The inner container is built first so that its length is known when the outer tag is
        // written below.
        byte[] container = bytes("DF21", "CITY CABS", "DF25", "TERMINAL 7");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(bytes("DFFF02", "1", "DE", "TX42", "DF5A", "700000******1235", "9F02", "1250", "DFFF2C", "APPROVED", "DFFF03", receipt));
        // The outer tag is written by hand with a one-byte short length, which holds only while
        // the container stays under 128 bytes.
        reply.write(new byte[]{(byte) 0xDF, (byte) 0xFF, 0x34, (byte) container.length});
        reply.write(container);

        TLV tlv = new TLV(reply.toByteArray());
        // toJSON is given the tag whose value is itself TLV; that value comes back as a JSON
        // string that parses on its own, as the next lines check.
        JSONObject response = tlv.toJSON("DFFF34");
        assertEquals(receipt, response.getString("DFFF03"));
        assertEquals("CITY CABS", new JSONObject(response.getString("DFFF34")).getString("DF21"));
        // The decoded reply goes through the same handler as a terminal answer; the amount 1250
        // shows as 12.50 and is stored as 12.5.
        activity.tripPaymentFragment.handlePclSwipeResponse(response, tlv);
        String text = text(awaitResultDialog());
        assertTrue(text, text.contains("Transaction reference: TX42") && text.contains("Authorized: 12.50")
                && text.contains("Merchant name: CITY CABS") && text.contains("Other: TERMINAL 7"));
        assertEquals(12.5, StaticDeclarations.PAID_AMOUNT, 0);
    }

    /** Tag, value pairs in BER-TLV, with the long length forms where a value needs them. */
    private static byte[] bytes(String... tagValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments alternate between tag and value; tags are hex text, two digits per byte.
        for (int i = 0; i < tagValues.length; i += 2) {
            for (int k = 0; k < tagValues[i].length(); k += 2) out.write(Integer.parseInt(tagValues[i].substring(k, k + 2), 16));
            byte[] value = tagValues[i + 1].getBytes(StandardCharsets.US_ASCII);
            // Lengths over 255 use 0x82 followed by two length bytes, so the 300-byte receipt
            // gives 82 01 2C; lengths from 128 to 255 use 0x81 followed by one byte; shorter
            // lengths are a single byte.
            if (value.length > 0xFF) out.write(new byte[]{(byte) 0x82, (byte) (value.length >> 8)}, 0, 2);
            else if (value.length > 0x7F) out.write(0x81);
            // The low byte is written in every form; in the two-byte form the high byte was
            // already written above.
            out.write(value.length & 0xFF);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }
}
