package ralleren.bsd.backseat.classes;

import android.view.View;

import com.alnolix.mpos.sdk.callbacks.TrackDataCallback;

import org.json.JSONObject;

import pclterminal.PclTerminal;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * Drives the PCL payment terminal, for cars whose reader is one (setting SWIPER_TYPE "PCL"). A
 * sale is sent as TLV and the terminal's TLV reply goes to the payment screen as a JSON object
 * keyed by tag.
 */
public class PclSwiper {
    public static String PclTag = "PclSwiper";
    // The terminal's additional data container; it holds TLV data of its own.
    private static final String ADDITIONAL_DATA_CONTAINER = "DFFF34";
    private final MainActivity mainActivity;

    public PclSwiper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // The terminal is opened at construction, and the connected flag is just the result of
        // open.
        StaticDeclarations.IS_PCL_SWIPER_CONNECTED = PclTerminal.open();
        StaticFunctions.WriteinLogFile(PclTag, "PCL terminal connected: " + StaticDeclarations.IS_PCL_SWIPER_CONNECTED + "\n");
    }

    /** Runs the transaction on the terminal, away from the main thread, for the amount to charge. */
    public void runDoTransactionEx(final String transactionType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Charges AMOUNT_TO_CHARGE when positive, else DUE_AMOUNT, in hundredths. For
                    // example, 12.50 with a 2.00 tip sends DFFF20 "1050" and DFFF21 "200".
                    long amount = Math.round((StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) * 100);
                    // The tip is capped at the amount, so the base sent never goes negative.
                    long tip = Math.min(Math.round(StaticDeclarations.TIP * 100), amount);
                    // "Sale" in any case is sent as "00", and other types are sent as given.
                    TLV request = new TLV().put("9C", transactionType.equalsIgnoreCase("Sale") ? "00" : transactionType)
                            .put("DFFF20", String.valueOf(amount - tip)).put("DFFF21", String.valueOf(tip)).put("DFFF24", "0")
                            .put("5F2A", StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode());
                    StaticFunctions.WriteinLogFile(PclTag, transactionType + " request: " + request.toJSON() + "\n");
                    // This call blocks until the terminal answers, which is why it runs on its own
                    // thread.
                    final TLV response = new TLV(PclTerminal.doTransaction(request.toBytes()));
                    // The container tag is passed so its own TLV data is read into the object as
                    // well.
                    final JSONObject responseObject = response.toJSON(ADDITIONAL_DATA_CONTAINER);
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flags and overlay are reset on the UI thread, since the overlay
                            // is a view.
                            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                            mainActivity.swipeOverlay.setVisibility(View.GONE);
                            mainActivity.tripPaymentFragment.handlePclSwipeResponse(responseObject, response);
                        }
                    });
                } catch (Exception e) {
                    // On failure nothing is posted to the UI thread, so the swipe flags and
                    // overlay stay as they were.
                    StaticFunctions.WriteinLogFile(PclTag, "[Exception in PclSwiper:runDoTransactionEx] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        }).start();
    }

    /** Reads a ride card's track data on the terminal. */
    public void readTrackData(final TrackDataCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String trackData = PclTerminal.readTrackData();
                    // Keeps the digits before "=" and masks all but the last four.
                    // "4111111111111111=2512…" gives "************1111". The callback runs on this
                    // worker thread.
                    callback.done(0, trackData, trackData.replaceAll("^(\\d*)(\\d{4})=.*", "$1$2").replaceAll("\\d(?=\\d{4})", "*"));
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile(PclTag, "[Exception in PclSwiper:readTrackData] \n[" + e.getLocalizedMessage() + "]\n");
                    // Any failure, including a null read, reports code 1024 with no data.
                    callback.done(1024, null, null);
                }
            }
        }).start();
    }
}
