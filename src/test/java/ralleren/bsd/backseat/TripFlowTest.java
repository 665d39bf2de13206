/*
 * Walks a trip through the states the front seat sends and checks the fragment in view, the fare
 * fields and the tip message sent back. setUp waits until the home screen's payment icon list is
 * filled and the tip presets are applied before any test sends a trip. Every message goes through
 * send, which waits for a condition showing the app applied it and then idles a little more before
 * views are read.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

/** The trip as the front seat sends it: the screens it shows, its fare, and the tip sent back. */
@RunWith(RobolectricTestRunner.class)
public class TripFlowTest {
    /**
     * Trip message body with a %s slot inside tripData for extra fields such as cardType; the fare
     * is 25.5, shown as 25.50.
     */
    private static final String TRIP = "\"tripData\":{\"confirmationNumber\":\"C1001\",\"dropOffAddress\":\"200 Santa Monica Pier\",\"tipApplicable\":true%s},\"TOTAL_FARE\":25.5,\"FARE_UPDATE\":\"25.50\"";
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort());
        activity = AppHost.startMainActivity().get();
        // Allows up to 10 seconds for the payment icon list to fill before any trip is sent.
        assertTrue(AppHost.idleUntil(() -> activity.homeFragment.paymentIconInfoList.size() > 0, 10000));
        send("{\"MessageType\":2002,\"tip1\":\"15%\",\"tip2\":\"20%\",\"tip3\":\"25%\",\"CURRENCY_SYMBOL\":\"$\"}", () -> StaticDeclarations.tip1.equals("15%"));
    }

    @After
    public void tearDown() {
        frontSeat.stop();
        backOffice.stop();
    }

    private void send(String message, java.util.function.BooleanSupplier applied) {
        frontSeat.send(message);
        assertTrue(message, AppHost.idleUntil(applied, 10000));
        // The condition can turn true before the views catch up, so 200 ms more lets work posted
        // after the change run before views are read.
        AppHost.idle(200);
    }

    private String text(String idName) {
        return ((TextView) AppHost.findView(idName)).getText().toString();
    }

    private void assertFareSummaryShows(String fare) {
        assertEquals(TripDetailFragment.TAG, StaticDeclarations.fragmentInView);
        assertEquals(View.VISIBLE, AppHost.findView("flTripDetail").getVisibility());
        assertEquals(fare, text("tvTripDetailFareVal"));
    }

    @Test
    public void tripStatesShowTheirScreensAndTheFareShowsDuringTheTrip() {
        // A new trip without a card type asks for one; once chosen, the fare summary shows.
        send("{\"MessageType\":2001,\"tripState\":\"PICKEDUP\"," + String.format(TRIP, "") + "}", () -> activity.tripState.equals("PICKEDUP"));
        // With no cardType in the trip, the card type screen comes first.
        assertEquals(CardTypeFragment.TAG, StaticDeclarations.fragmentInView);
        // Choosing cash leads to the fare summary with the fare $25.50.
        AppHost.findView("ivCash").performClick();
        AppHost.idle(300);
        assertFareSummaryShows("$25.50");

        // This message has no fare, so the balance due still shows the earlier $25.50.
        send("{\"MessageType\":2001,\"tripState\":\"DROPPED\"}", () -> activity.tripState.equals("DROPPED"));
        assertEquals(TripPaymentFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(activity.tripPaymentFragment.isResumed());
        assertEquals("$25.50", text("tvTripDetailBalDueVal"));

        // No trip: home alone, and the trip is forgotten.
        send("{\"MessageType\":2001,\"tripState\":\"AVAILABLE\"}", () -> activity.tripState.equals("AVAILABLE"));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertEquals(View.GONE, AppHost.findView("flTripDetail").getVisibility());
        assertNull(StaticDeclarations.tripData);

        // A trip whose card type is known starts from home straight on the fare summary, with the
        // trip that the payment screen hid, and follows the meter.
        send("{\"MessageType\":2001,\"tripState\":\"PICKEDUP\"," + String.format(TRIP, ",\"cardType\":\"Cash\"") + "}", () -> activity.tripState.equals("PICKEDUP"));
        assertFareSummaryShows("$25.50");
        assertTrue(AppHost.findView("tvDropOffAddress").isShown());
        assertEquals("200 Santa Monica Pier", text("tvDropOffAddress"));
        // A message with only fare fields updates the summary in place.
        send("{\"MessageType\":2001,\"TOTAL_FARE\":27.0,\"FARE_UPDATE\":\"27.00\"}", () -> StaticDeclarations.TOTAL_FARE == 27.0);
        assertFareSummaryShows("$27.00");
    }

    @Test
    public void chosenTipGoesToTheFrontSeatAndItsNewFareShows() {
        // replace turns 25.5 into 27.0 and the FARE_UPDATE 25.50 into 27.00, so the trip ends with
        // a 27.00 fare.
        send("{\"MessageType\":2001,\"tripState\":\"DROPPED\"," + String.format(TRIP, "").replace("25.5", "27.0") + "}", () -> activity.tripState.equals("DROPPED"));
        assertEquals("15%", text("btnTip1"));
        // The presets applied to 27.00: 15% is 4.05, 20% is 5.40 and 25% is 6.75.
        assertEquals("$4.05", text("tvBtnTip1"));
        assertEquals("$5.40", text("tvBtnTip2"));
        assertEquals("$6.75", text("tvBtnTip3"));

        AppHost.findView("llBtnTip1").performClick();
        // The match is on the exact string, so both the tip value and the key order, tip then
        // MessageType, must agree.
        assertTrue(AppHost.idleUntil(() -> frontSeat.received().contains("{\"tip\":\"4.05\",\"MessageType\":3001}"), 5000));

        // 31.05 is the 27.00 fare plus the 4.05 tip, and both the total and the balance due show
        // it.
        send("{\"MessageType\":2001,\"TIP\":4.05,\"TOTAL_FARE\":31.05}", () -> StaticDeclarations.TOTAL_FARE == 31.05);
        assertEquals("$4.05", text("tvTripDetailTipVal"));
        assertEquals("$31.05", text("tvTripDetailTotalVal"));
        assertEquals("$31.05", text("tvTripDetailBalDueVal"));
    }
}
