/*
 * Drives the card type screen that comes up at pick-up, through a running app wired to local
 * back-office and front-seat servers. start() points the app at both servers and waits until six
 * payment icons have loaded and the reader flag is set. It then has the front seat allow balance
 * checks. Helpers send a pick-up and wait for its trip data, tap views by id name, and parse the
 * newest message of a given type that the app sent to the front seat. Trip state is kept in static
 * fields of StaticDeclarations, so pickUp clears tripData before each new trip.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.PaymentIcons;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;

/** The card type screen at pick-up, its prepaid ride cards and the card inquiry (reader: the mPOS stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CardTypeTest {
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Both servers are started with 0, and the address each one actually uses is read back
        // through getBaseUrl and getPort in the settings below.
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort(), "SWIPER_TYPE", "Ingenico");
        activity = AppHost.startMainActivity().get();
        // Waiting for both conditions, for up to 10 s, means every test starts with the icon list
        // filled and the reader connected.
        assertTrue(AppHost.idleUntil(() -> activity.homeFragment.paymentIconInfoList.size() == 6 && StaticDeclarations.IS_INGENICO_CONNECTED, 10000));
        // This type 2002 settings message is sent only once the app is up, so every test runs with
        // ALLOW_CHECK_BALANCE on.
        frontSeat.send("{\"MessageType\":2002,\"ALLOW_CHECK_BALANCE\":true}");
    }

    @After
    public void stop() {
        frontSeat.stop();
        backOffice.stop();
    }

    private void pickUp(String cardType) {
        // Clearing tripData first lets the wait below tell this pick-up's data apart from data
        // left by an earlier trip.
        StaticDeclarations.tripData = null;
        // The TOTAL_FARE of 25.5 sent here is the amount that the card read reports later.
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"PICKEDUP\",\"tripData\":{\"confirmationNumber\":\"C7\",\"cardType\":\"" + cardType + "\"},\"TOTAL_FARE\":25.5}");
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.tripData != null, 5000));
        // The extra 200 ms lets the screen change that follows the trip data settle.
        AppHost.idle(200);
    }

    private static boolean inView(String tag) {
        // fragmentInView holds the tag of the fragment the app last put on screen.
        return StaticDeclarations.fragmentInView.equals(tag);
    }

    private static void tap(String idName) {
        AppHost.findView(idName).performClick();
        // The 100 ms idle lets posted UI work run before the next assertion.
        AppHost.idle(100);
    }

    /**
     * Waits up to 5 s for a line of that type, then parses the last such line, so a repeated
     * message yields the newest one.
     */
    private JSONObject awaitSent(int messageType) throws Exception {
        assertTrue(AppHost.idleUntil(() -> frontSeat.received().stream().anyMatch(line -> line.contains("\"MessageType\":" + messageType)), 5000));
        return new JSONObject(frontSeat.received().stream().filter(line -> line.contains("\"MessageType\":" + messageType)).reduce((a, b) -> b).get());
    }

    @Test
    public void screenShowsTheBackOfficeIconsWithAnImageForATripWithoutCardType() throws Exception {
        // A trip whose card type is Cash does not open the card type screen.
        pickUp("Cash");
        assertFalse(inView(CardTypeFragment.TAG));

        // The back office answers again: WeHo (ID 4) has no link, TCTP Senior Taxi (ID 6) no image.
        JSONArray icons = new JSONArray();
        for (PaymentIcons icon : activity.homeFragment.paymentIconInfoList) {
            // Icon 4 gets an empty link and icon 6 a link ending in .gif instead of .png; every
            // other icon keeps its link.
            String link = icon.getIconID().equals("4") ? "" : icon.getIconID().equals("6") ? icon.getIconLink().replace(".png", ".gif") : icon.getIconLink();
            icons.put(new JSONObject().put("ID", icon.getIconID()).put("MediaType", "Image").put("Link", link).put("MediaName", icon.getIconName() + ".png"));
        }
        String reply = new JSONObject().put("ResponseCode", "1").put("PaymentIcons", icons).toString();
        // Feeding the reply straight to the home fragment's callback with code 33 reloads the icon
        // list as if the back office had answered; the last argument is the reply's length.
        activity.homeFragment.callbackResponseReceived(33, new JSONObject(reply), reply.length());
        // The trip is ended first, so the next pick-up with an empty card type opens the screen
        // anew with the edited icons.
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"ENDED\"}");
        pickUp("");
        assertTrue(inView(CardTypeFragment.TAG));
        for (String shown : new String[]{"ivCash", "ivCard", "ivCityRide", "ivTorrance"}) {
            assertTrue(shown, AppHost.findView(shown).isShown());
        }
        // Both views end up GONE, while the four checked above stay shown.
        assertEquals(View.GONE, AppHost.findView("ivWeHo").getVisibility());
        assertEquals(View.GONE, AppHost.findView("ivBellCab").getVisibility());
        // The City Ride image is scaled with FIT_CENTER inside its view.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) AppHost.findView("ivCityRide")).getScaleType());
    }

    @Test
    public void cashOrCardGoesBackHome() {
        pickUp("");
        tap("ivCash");
        assertTrue(activity.homeFragment.isResumed() && !inView(CardTypeFragment.TAG));
        assertEquals("Cash/Credit Card Payment", BackSeatStatus.statusMsg);

        // showFragment reopens the screen directly, with no second pick-up needed.
        activity.showFragment(CardTypeFragment.TAG);
        tap("ivCard");
        assertTrue(activity.homeFragment.isResumed() && !inView(CardTypeFragment.TAG));
        assertEquals("Credit Card Payment", BackSeatStatus.statusMsg);

        // With three icons only, WeHo (entry 3) takes its fixed label.
        activity.showFragment(CardTypeFragment.TAG);
        // subList(3, 6) is a view of the fragment's own list, so clearing it removes entries 3, 4
        // and 5 from that list.
        activity.homeFragment.paymentIconInfoList.subList(3, 6).clear();
        tap("ivWeHo");
        assertEquals("WeHo - Ask PAX to Swipe Card", BackSeatStatus.statusMsg);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void prepaidCardAsksThePassengerCountThenReadsTheCardForTheInquiry() throws Exception {
        pickUp("");
        // A prepaid card type first opens a dialog that asks for the passenger count.
        tap("ivCityRide");
        Dialog passengerCount = ShadowDialog.getLatestDialog();
        assertTrue(passengerCount.isShowing());
        tap("btnPassengerDialogCancel");
        // The long idle lets the dismissal finish; a cancel must send no card read (type 3007) and
        // must leave the screen up.
        AppHost.idle(800);
        assertFalse(passengerCount.isShowing());
        assertTrue(inView(CardTypeFragment.TAG));
        assertFalse(frontSeat.received().stream().anyMatch(line -> line.contains("3007")));

        tap("ivWeHo");
        // Choosing two passengers makes the app read the card and send a type 3007 message to the
        // front seat.
        tap("btnPassenger2");
        JSONObject read = awaitSent(3007);
        assertEquals("WeHo", read.getString("cardType"));
        assertEquals("2", read.getString("passengerCount"));
        // trackData begins with the card number and '=', and the masked number keeps only the last
        // four digits.
        assertTrue(read.getString("trackData").startsWith("4111111111111111="));
        assertEquals("************1111", read.getString("maskedCardNumber"));
        // A read from this screen is not flagged as a prepaid request; the payment screen's
        // prepaid option in PclSaleTest sends true.
        assertFalse(read.getBoolean("isPrepaidCardRequest"));
        assertEquals(25.5, read.getDouble("amount"), 0);

        // A refused card leaves the screen up with the front seat's message; a known one shows its balance.
        TextView inquiry = activity.tripdetailFragment.tvTripDetailInquiryResponse;
        // Type 2003 carries the front seat's inquiry answer; on failure its responseMessage is
        // shown in the trip detail's inquiry text.
        frontSeat.send("{\"MessageType\":2003,\"isSuccess\":false,\"cardType\":\"WeHo\",\"cardBalance\":0,\"responseMessage\":\"Card not found\"}");
        assertTrue(AppHost.idleUntil(() -> inquiry.getText().toString().equals("Card not found"), 5000));
        assertTrue(inView(CardTypeFragment.TAG));
        frontSeat.send("{\"MessageType\":2003,\"isSuccess\":true,\"cardType\":\"WeHo\",\"cardBalance\":40,\"responseMessage\":\"Approved\"}");
        // On success the app moves to the trip detail, stores the card type and balance, and
        // formats the balance with two decimals, so 40 becomes $40.00.
        assertTrue(AppHost.idleUntil(() -> inView(TripDetailFragment.TAG), 5000));
        assertEquals("WeHo", StaticDeclarations.InquirySuccessCardType);
        assertEquals(40, StaticDeclarations.tripData.getCardBalance(), 0);
        assertEquals("WeHo card balance: $40.00", inquiry.getText().toString());
        assertTrue(inquiry.isShown());
        assertFalse(CardTypeFragment.isCardFragmentVisible);
        frontSeat.send("{\"MessageType\":2001,\"tripState\":\"ENDED\"}");
        // Ending the trip hides the inquiry text again.
        assertTrue(AppHost.idleUntil(() -> inquiry.getVisibility() != View.VISIBLE, 5000));
    }

    @Test
    public void afterThreeMinutesTheTripDetailShowsWithTheCheckBalanceButtonWhichReopensTheScreen() {
        pickUp("");
        assertTrue(inView(CardTypeFragment.TAG));
        // Running the timer task by hand has the same effect as its three-minute delay running
        // out, without the wait.
        CardTypeFragment.cardTypeTimerTask.run();
        AppHost.idle(200);
        assertTrue(activity.homeFragment.isResumed() && !inView(CardTypeFragment.TAG));
        View checkBalance = activity.tripdetailFragment.btnCheckCardBal;
        assertTrue(checkBalance.isShown());

        // The check-balance button brings the card type screen back and sets isCardFragmentVisible
        // again.
        checkBalance.performClick();
        AppHost.idle(200);
        assertTrue(inView(CardTypeFragment.TAG));
        assertTrue(CardTypeFragment.isCardFragmentVisible);
    }
}
