/*
 * Checks the tip screen and the cash payment of an ended trip by driving the app's views, with a
 * back office and a front seat started for each test. setUp sends tip presets of 15, 20 and 25
 * percent with a dollar symbol. endTrip sends a dropped 25.50 trip and waits for its tip or
 * payment panel, and the tests then tap views by id name and read the front seat's received
 * messages. awaitMessage returns the latest message of a type, so a test that sends twice must
 * wait for the second message before reading it.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The tip screen of an ended trip (preset, custom with its maximum, skip) and cash payment. */
@RunWith(RobolectricTestRunner.class)
public class TipAndCashTest {
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort());
        controller = AppHost.startMainActivity();
        frontSeat.send("{\"MessageType\":2002,\"tip1\":\"15%\",\"tip2\":\"20%\",\"tip3\":\"25%\",\"CURRENCY_SYMBOL\":\"$\"}");
    }

    @After
    public void tearDown() {
        frontSeat.stop();
        backOffice.stop();
    }

    @Test
    public void presetTipIsSentAndPaymentSelectionFollows() throws Exception {
        endTrip(true);
        // 15% of 25.50 is 3.825, shown as $3.82.
        assertEquals("$3.82", text("tvBtnTip1"));
        tap("llBtnTip1");
        // The tip goes out as a bare string, without the currency symbol.
        assertEquals("3.82", awaitMessage(3001).getString("tip"));
        assertEquals("15%", StaticDeclarations.tripData.getTipState());
        assertTrue(AppHost.findView("rlPaymentTypesLayout").isShown());
    }

    @Test
    public void customTipOverTheMaximumIsRefused() throws Exception {
        endTrip(true);
        tap("rlBtnTipOther");
        // The keypad fills from the right in cents: 5, 0, 0, 0 gives $50.00, which is over the
        // maximum of 20 that endTrip sends.
        for (String key : new String[]{"btn5", "btnZero", "btnZero", "btnZero"}) tap(key);
        assertEquals("$50.00", text("etTipDialogVal"));
        tap("btnEnter");
        assertEquals("The tip is more than the maximum allowed tip of $20.00", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(frontSeat.received().toString().contains("\"MessageType\":3001"));

        // Closed and opened again, the dialog shows the tip in force, not the refused one.
        tap("iv_close");
        tap("rlBtnTipOther");
        // No tip was accepted yet, so the dialog starts from $0.00, and 5, 0, 0 gives $5.00, under
        // the maximum.
        assertEquals("$0.00", text("etTipDialogVal"));
        for (String key : new String[]{"btn5", "btnZero", "btnZero"}) tap(key);
        tap("btnEnter");
        assertEquals("5.00", awaitMessage(3001).getString("tip"));
        assertEquals("Other", StaticDeclarations.tripData.getTipState());
        assertTrue(AppHost.findView("rlPaymentTypesLayout").isShown());
    }

    @Test
    public void aPercentageMaximumAllowsATipAtTheMaximum() throws Exception {
        // The flag is added inside tripData, so maxTip 20 counts as a percentage of the fare.
        endTrip(true, ",\"maxTipInPercentage\":true");
        tap("rlBtnTipOther");
        // 20% of the 25.50 total
        for (String key : new String[]{"btn5", "btn1", "btnZero"}) tap(key);
        // 5, 1, 0 gives $5.10, exactly the limit, and it is accepted.
        tap("btnEnter");
        assertEquals("5.10", awaitMessage(3001).getString("tip"));
    }

    @Test
    public void zeroCustomTipSkipsTheTip() throws Exception {
        endTrip(true);
        tap("llBtnTip1");
        awaitMessage(3001);
        // The screen is shown again (the tablet woke): the passenger skips the tip this time.
        controller.pause().resume();
        AppHost.idle(200);
        tap("rlBtnTipOther");
        // Clear is tapped at most five times, so a screen that never reaches $0.00 fails the
        // assertion below instead of looping.
        for (int i = 0; i < 5 && !text("etTipDialogVal").equals("$0.00"); i++) tap("btnClear");
        assertEquals("Skip", text("btnEnter"));
        tap("btnEnter");
        // Waits for a second tip message, since awaitMessage alone would return at once on the
        // first one.
        assertTrue(AppHost.idleUntil(() -> frontSeat.received().stream().filter(m -> m.contains("\"MessageType\":3001")).count() == 2, 10000));
        assertEquals("0.00", awaitMessage(3001).getString("tip"));
        assertEquals(0, StaticDeclarations.TIP, 0.001);
        assertTrue(AppHost.findView("rlPaymentTypesLayout").isShown());
        // Resuming again must not bring back the earlier 15% tip.
        controller.pause().resume();
        AppHost.idle(200);
        assertEquals(0, StaticDeclarations.TIP, 0.001);
    }

    @Test
    public void cashIsReportedAndTheReceiptShows() throws Exception {
        // Without a tip the payment panel comes first, so cash can be tapped at once.
        endTrip(false);
        tap("llCashButtonLayout");
        assertEquals("Cash", awaitMessage(3002).getString("paymentMethod"));
        assertTrue(AppHost.idleUntil(() -> AppHost.topActivity() instanceof ReceiptActivity, 5000));
        assertEquals("Total fare: $25.50", text("tvReceiptTotalFare"));
    }

    /** The front seat ends a 25.50 trip with a 20.00 tip maximum. */
    private void endTrip(boolean tipApplicable) {
        endTrip(tipApplicable, "");
    }

    /**
     * The extra text goes inside the tripData object just before its closing brace, as in the
     * percentage test.
     */
    private void endTrip(boolean tipApplicable, String tripData) {
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"DROPPED\",\"tripData\":{\"confirmationNumber\":\"C1001\",\"paymentMethod\":\"Cash\",\"tipApplicable\":" + tipApplicable + ",\"maxTip\":20" + tripData + "},\"TOTAL_FARE\":25.5,\"FARE_UPDATE\":\"25.50\"}");
        String panel = tipApplicable ? "rlTipLayout" : "rlPaymentTypesLayout";
        // findView is checked for null first, because the panel may not exist until the trip
        // screen is built.
        assertTrue(AppHost.idleUntil(() -> AppHost.findView(panel) != null && AppHost.findView(panel).isShown(), 10000));
    }

    private String text(String idName) {
        return ((TextView) AppHost.findView(idName)).getText().toString();
    }

    private void tap(String idName) {
        AppHost.findView(idName).performClick();
        // A short idle after each click lets the app's posted work run before the next read.
        AppHost.idle(100);
    }

    private JSONObject awaitMessage(int messageType) throws Exception {
        String tag = "\"MessageType\":" + messageType;
        assertTrue("no message " + messageType, AppHost.idleUntil(() -> frontSeat.received().toString().contains(tag), 10000));
        String last = null;
        // Scans all received messages and keeps the last match, so repeated sends of one type
        // yield the newest.
        for (String message : frontSeat.received()) {
            if (message.contains(tag)) last = message;
        }
        return new JSONObject(last);
    }
}
