/*
 * Checks that the payment screen changes language and keeps the choice across a restart, and that
 * in accessibility mode a tap only speaks a hint while a long press acts. Each test starts the
 * activity, applies its settings through a type 2002 message and ends a trip through a type 2001
 * message, so the payment fragment is resumed; a local back-office server runs for every test.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backoffice.BackOffice;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

/** The passenger's language, and accessibility mode, where a tap speaks and a long press acts. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LanguageTest {
    private BackOffice backOffice;

    @Before
    public void setUp() throws Exception {
        backOffice = BackOffice.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl());
    }

    @After
    public void tearDown() {
        backOffice.stop();
    }

    /** The trip ends, as the front seat would tell it, so the payment screen shows. */
    private MainActivity startOnThePaymentScreen(String settings) throws Exception {
        MainActivity activity = AppHost.startMainActivity().get();
        // The settings are applied before the trip ends, so the payment screen is built with them.
        activity.callbackResponseReceived(2002, new JSONObject(settings), 1);
        // A dropped trip with a fare and a fare update brings up the payment screen.
        JSONObject tripEnd = new JSONObject("{\"tripState\":\"DROPPED\",\"tripData\":{\"confirmationNumber\":\"C1001\"},\"TOTAL_FARE\":25.5,\"FARE_UPDATE\":\"25.50\"}");
        activity.callbackResponseReceived(2001, tripEnd, 1);
        AppHost.idle(300);
        assertTrue(activity.tripPaymentFragment.isResumed());
        return activity;
    }

    private String text(String idName) {
        return ((TextView) AppHost.findView(idName)).getText().toString();
    }

    @Test
    public void spanishRelabelsThePaymentScreenAndSurvivesARestart() throws Exception {
        startOnThePaymentScreen("{}");
        assertEquals("Select payment method", text("tvPaymentSelectionTitle"));
        AppHost.findView("rlChangeLanguage").performClick();
        AppHost.findView("btnSpanish").performClick();
        AppHost.idle(200);
        assertEquals("Elija la forma de pago", text("tvPaymentSelectionTitle"));
        assertEquals("Cambiar idioma", text("tvChangeLanguage"));
        assertEquals("Tarifa", text("tvTripDetailFareLbl"));

        // Finishing the activity and starting a new one shows that the language choice is kept,
        // not just held by the old screen.
        AppHost.topActivity().finish();
        startOnThePaymentScreen("{}");
        assertEquals("Elija la forma de pago", text("tvPaymentSelectionTitle"));

        AppHost.findView("rlChangeLanguage").performClick();
        AppHost.findView("btnEnglish").performClick();
        AppHost.idle(200);
        assertEquals("Select payment method", text("tvPaymentSelectionTitle"));
    }

    @Test
    public void inAccessibilityModeATapSpeaksAndALongPressActs() throws Exception {
        startOnThePaymentScreen("{\"IS_ACCESSIBILITY_MODE\":true}");
        View cash = AppHost.findView("llCashButtonLayout");
        // The hint is read from the app's resources, so the check follows whatever that string
        // resource holds.
        String cashHint = RuntimeEnvironment.getApplication().getString(R.string.cash_button_long_click_to_activate);

        cash.performClick();
        AppHost.idle(200);
        // The hint showing up in the log under the TextToSpeech tag is taken as the tap having
        // spoken it; the cash layout staying GONE and no ReceiptActivity show that the tap did
        // nothing else.
        assertTrue(ShadowLog.getLogsForTag("TextToSpeech").stream().anyMatch(log -> log.msg.equals(cashHint)));
        assertEquals(View.GONE, AppHost.findView("rlCashLayout").getVisibility());
        assertNull(ReceiptActivity.receiptActivity);

        // The log is cleared so that the next check sees only what the long press produced.
        ShadowLog.clear();
        cash.performLongClick();
        AppHost.idle(200);
        assertFalse(ShadowLog.getLogsForTag("TextToSpeech").stream().anyMatch(log -> log.msg.equals(cashHint)));
        // The long press opens the receipt activity without speaking, and the payment fragment
        // stays recorded as the one in view.
        assertTrue(AppHost.topActivity() instanceof ReceiptActivity);
        assertEquals(TripPaymentFragment.TAG, ralleren.bsd.backseat.common.StaticDeclarations.fragmentInView);
    }
}
