/*
 * Keeps app-wide state in StaticDeclarations (trip, fare amounts, request flags, the tag of the
 * screen in view) and changes it from front-seat messages arriving through
 * callbackResponseReceived, card reader callbacks and the passenger's taps. onCreate has to run
 * first: it sets the language context and global handles, restores a saved trip, builds the trip
 * panel, picks the card reader and binds the service whose Messenger every outgoing front-seat
 * message needs. Screen changes go through showFragment, which swaps the right-hand screens by
 * attach and detach and lets a screen's start-up redirect to another one. Outgoing traffic takes
 * two ways: JSON strings to the front seat through the Messenger, and form posts to the back
 * office through HttpVolleyRequests.
 */
package ralleren.bsd.backseat.activities;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TrackDataCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.json.JSONObject;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.ChangeLanguageHelper;
import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.icabbi.ICabbi;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;
import ralleren.bsd.backseat.receivers.PIMDeviceAdminReceiver;
import ralleren.bsd.backseat.services.BackseatService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The one activity of the back seat. It hosts the trip detail panel on the left and, on the right,
 * one of the home, card type and payment screens. It joins the front-seat link, the card readers
 * and the back office, and it follows the trip that the front seat sends:
 * PICKEDUP shows the card type screen (or home), DROPPED the payment screen, anything else home.
 */
public class MainActivity extends FragmentActivity implements CallbackResponseListener {
    /**
     * Set in onCreate and handed out by getInstance; CaptureSignature uses it to reach the
     * Messenger and the payment screen.
     */
    private static MainActivity mainActivity;

    /**
     * Each screen is created once with the activity and reused: showFragment and setAppLanguage
     * only add, attach and detach these same instances.
     */
    public HomeFragment homeFragment = new HomeFragment();
    public TripDetailFragment tripdetailFragment = new TripDetailFragment();
    public CardTypeFragment cardTypeFragment = new CardTypeFragment();
    public TripPaymentFragment tripPaymentFragment = new TripPaymentFragment();

    /**
     * Null until onServiceConnected and again after a disconnect; each sender checks it and skips
     * its message while it is null.
     */
    public Messenger backseatServiceMessenger;
    /**
     * tripState holds the last state seen, so applyTripUpdate reacts to a change of state only,
     * not to a repeated one.
     */
    public String tripState = "", currentAddress = "";
    public double currentLatitude, currentLongitude;
    public int isMeterON;
    public boolean isCardInserted, isRatingRequiredBasedOnSettings = true;
    public TextView tvInternet, tvSwipeTitle, tvPaymentAmountLbl, tvPaymentAmountVal;
    public ImageView fastenSeatBeltImg;
    public View swipeOverlay, llSwipeScreenPaymentLayout;
    public Button btnSwipeCancel;
    public InputMethodManager inputMethodManager;
    public ICabbi icabbi;
    private FrameLayout flTripDetail;
    private Dialog changeLanguageDialog;
    /**
     * One handler for the cancel button, so a new swipe prompt can drop a reveal still waiting
     * from the previous prompt.
     */
    private final Handler swipeCancelHandler = new Handler();

    private final ServiceConnection backseatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                backseatServiceMessenger = new Messenger(service);
                // MainActivity listens for the whole life of the link; the screens add themselves
                // while they are in view.
                Message msg = Message.obtain();
                msg.what = 200002;
                msg.obj = MainActivity.this;
                backseatServiceMessenger.send(msg);
                StaticFunctions.WriteinLogFile("MainActivity", "Front-seat link bound\n");
            } catch (Exception e) {
                StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onServiceConnected] \n[" + e.getLocalizedMessage() + "]\n");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backseatServiceMessenger = null;
        }
    };

    /** Completes an earlier card authorization when the front seat asks for it. */
    public TransactionCallback creditSaleTransactionCallback = new TransactionCallback() {
        @Override
        public void updateProgress(Integer progressId, String action) {
            // Each progress step of the reader shows as a loading message picked by its progress
            // id.
            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(progressId), true);
        }

        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            // The result is handled on the main thread, where the fare fields and the screens are
            // also changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postAuthCompleted(responseCode, response);
                }
            });
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
        }
    };

    /**
     * Returns null before the first onCreate; CaptureSignature checks for that before using it.
     */
    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are created here, not restored: the activity keeps its own instances.
        super.onCreate(null);
        try {
            mainActivity = this;
            setContentView(R.layout.activity_main);

            StaticDeclarations.GLOBAL_CONTEXT = this;
            StaticDeclarations.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            StaticDeclarations.devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            StaticDeclarations.componentName = new ComponentName(this, PIMDeviceAdminReceiver.class);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // APP_LANGUAGE_CONTEXT is set here, before any screen is shown and reads its labels
            // from it.
            changeAppLanguage();

            // The battery broadcast is sticky, so its last value tells whether the tablet charges.
            Intent battery = registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                // EXTRA_PLUGGED is 0 on battery and non-zero for any charger, so every plug type
                // gives "1".
                BackSeatStatus.pimBatteryCharging = battery.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "1" : "0";
            }
            // Restored before the screens are shown, so the first trip panel update already has
            // the saved trip and fare.
            restoreSavedTrip();

            flTripDetail = findViewById(R.id.flTripDetail);
            tvInternet = findViewById(R.id.tvInternet);
            fastenSeatBeltImg = findViewById(R.id.fastenSeatBeltImg);
            swipeOverlay = findViewById(R.id.swipeOverlay);
            tvSwipeTitle = findViewById(R.id.tvSwipeTitle);
            llSwipeScreenPaymentLayout = findViewById(R.id.llSwipeScreenPaymentLayout);
            tvPaymentAmountLbl = findViewById(R.id.tvPaymentAmountLbl);
            tvPaymentAmountVal = findViewById(R.id.tvPaymentAmountVal);
            btnSwipeCancel = findViewById(R.id.btnSwipeCancel);
            btnSwipeCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card panel stays in view, so the passenger may split the charge or
                    // change the payment method.
                    cancelCreditCardInprogressTransaction();
                    // Clearing this flag also keeps a session renewal still under way from
                    // restarting the sale, since maintainIngenicoSession checks it.
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                    swipeOverlay.setVisibility(View.GONE);
                }
            });

            // The trip panel lives in its own container and is added once here; showFragment only
            // changes that container's visibility and never detaches the panel.
            getSupportFragmentManager().beginTransaction().add(R.id.flTripDetail, tripdetailFragment).commitNow();
            showFragment(HomeFragment.TAG);

            // The Ingenico wrapper also owns the loading dialogs, so it exists whichever reader the
            // car has.
            StaticDeclarations.ingenicoSdk = new IngenicoSdk(this);
            // The swiper type is compared without regard to case; any value other than PCL
            // connects the Ingenico reader instead.
            if (AppSharedPreferences.getSwiperType(this).equalsIgnoreCase("PCL")) {
                StaticDeclarations.pclSwiper = new PclSwiper(this);
            } else {
                StaticDeclarations.ingenicoSdk.connectReader();
            }
            // The client is created and connected only when an address is stored; otherwise icabbi
            // stays null.
            if (!AppSharedPreferences.getICabbiAddress(this).isEmpty()) {
                icabbi = new ICabbi(AppSharedPreferences.getICabbiAddress(this));
                icabbi.connect();
            }

            // The Messenger arrives later, in onServiceConnected; until then sendToFrontSeat skips
            // its messages.
            bindService(new Intent(this, BackseatService.class), backseatServiceConnection, Context.BIND_AUTO_CREATE);
            homeFragment.refreshMediaLinks();
            // Sixty checks one second apart give the media list about a minute to arrive.
            startHomeMediaWhenLoaded(60);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onCreate] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unbindService throws when the bind never happened, for example when onCreate failed
            // before bindService; that is logged and super still runs.
            unbindService(backseatServiceConnection);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]\n");
        }
        super.onDestroy();
    }

    /**
     * The home screen starts its media rotation when it resumes, and at start the media list comes
     * after that. Once the list is there, the home screen in view is started again.
     */
    private void startHomeMediaWhenLoaded(final int triesLeft) {
        // Each check is posted on the main thread's looper and runs one second after the previous
        // one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still empty with tries left: check again with one fewer. With 60 tries and a
                // list that arrives after 3.5 s, the fourth check finds it; when the tries run
                // out, or home is not resumed, nothing more happens.
                if (homeFragment.mediaInfoList.isEmpty() && triesLeft > 1) {
                    startHomeMediaWhenLoaded(triesLeft - 1);
                } else if (!homeFragment.mediaInfoList.isEmpty() && homeFragment.isResumed()) {
                    // Detaching and attaching with commitNow rebuilds home's view and runs its
                    // resume again, now with the list present.
                    getSupportFragmentManager().beginTransaction().detach(homeFragment).commitNow();
                    getSupportFragmentManager().beginTransaction().attach(homeFragment).commitNow();
                }
            }
        }, 1000);
    }

    /** The trip saved before a power-off, with its fare. */
    private void restoreSavedTrip() {
        JSONObject savedTrip = AppSharedPreferences.getSavedTrip(this);
        // A saved object without tripData is ignored, fare included.
        if (savedTrip != null && savedTrip.has("tripData")) {
            StaticDeclarations.tripData = new TripData(savedTrip.optJSONObject("tripData"));
            applyFare(savedTrip);
            StaticFunctions.WriteinLogFile("MainActivity", "Saved trip restored: " + StaticDeclarations.tripData.getConfirmationNumber() + "\n");
        }
    }

    private void applyFare(JSONObject fare) {
        // Each field keeps its current value when its key is missing, so a partial update changes
        // only what it carries.
        StaticDeclarations.TOTAL_FARE = fare.optDouble("TOTAL_FARE", StaticDeclarations.TOTAL_FARE);
        StaticDeclarations.PAID_AMOUNT = fare.optDouble("PAID_AMOUNT", StaticDeclarations.PAID_AMOUNT);
        StaticDeclarations.TIP = fare.optDouble("TIP", StaticDeclarations.TIP);
        StaticDeclarations.DISCOUNT = fare.optDouble("DISCOUNT", StaticDeclarations.DISCOUNT);
        StaticDeclarations.FARE_UPDATE = fare.optString("FARE_UPDATE", StaticDeclarations.FARE_UPDATE);
        // Always recomputed and rounded to cents: TOTAL_FARE 23.456 and PAID_AMOUNT 10 give 13.456
        // * 100 = 1345.6, rounded to 1346, so 13.46.
        StaticDeclarations.DUE_AMOUNT = Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100) / 100.0;
    }

    /**
     * Shows one screen. The home, card type and payment screens share the right-hand container;
     * the trip detail panel shows beside home (TripDetailFragment.TAG) and beside the payment
     * screen. A screen that is shown again resumes, and so runs its own start-up.
     */
    public void showFragment(String tag) {
        try {
            // Home shown again after the fare summary starts again, so its start-up runs as it does
            // for a screen that comes into view.
            boolean isHomeShownAgain = tag.equalsIgnoreCase(HomeFragment.TAG) && !StaticDeclarations.fragmentInView.equalsIgnoreCase(tag);
            // isHomeShownAgain is taken before this overwrite; the tag is stored before the
            // transaction so the new screen's start-up can read it, or replace it by showing
            // another screen.
            StaticDeclarations.fragmentInView = tag;
            // Any tag other than the payment and card type tags, TripDetailFragment.TAG included,
            // shows home.
            Fragment fragmentToShow = tag.equalsIgnoreCase(TripPaymentFragment.TAG) ? tripPaymentFragment : tag.equalsIgnoreCase(CardTypeFragment.TAG) ? cardTypeFragment : homeFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // One transaction for all three screens: with home in view, showing the payment tag
            // detaches home and adds or attaches the payment screen.
            for (Fragment fragment : new Fragment[]{homeFragment, cardTypeFragment, tripPaymentFragment}) {
                if (fragment != fragmentToShow && fragment.isAdded()) {
                    transaction.detach(fragment);
                } else if (fragment == fragmentToShow && fragment.isDetached()) {
                    transaction.attach(fragment);
                } else if (fragment == fragmentToShow && !fragment.isAdded()) {
                    transaction.add(R.id.flFragmentContainer, fragment);
                } else if (fragment == fragmentToShow && isHomeShownAgain) {
                    getSupportFragmentManager().beginTransaction().detach(fragment).commitAllowingStateLoss();
                    transaction.attach(fragment);
                }
            }
            // commitAllowingStateLoss does not throw when the activity's state has already been
            // saved.
            transaction.commitAllowingStateLoss();
            try {
                // Runs the transaction now, so the check below sees any tag the new screen's
                // start-up has set.
                getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
                // Called from a screen's own start-up: the running transaction takes this one too.
            }
            if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(tag)) {
                // The screen's start-up showed another one (home opens the fare summary).
                return;
            }
            // The trip panel stays hidden beside the card type screen and beside home shown with
            // HomeFragment.TAG.
            boolean showTripDetail = tag.equalsIgnoreCase(TripDetailFragment.TAG) || tag.equalsIgnoreCase(TripPaymentFragment.TAG);
            flTripDetail.setVisibility(showTripDetail ? View.VISIBLE : View.GONE);
            // Skipped while the panel's views are not built yet, that is while rlDriverLayout is
            // null.
            if (tag.equalsIgnoreCase(TripDetailFragment.TAG) && tripdetailFragment.rlDriverLayout != null) {
                // Beside home the panel shows the trip again, which the payment screen hides.
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) tripdetailFragment.rlTripSummary.getLayoutParams();
                // Stacks the trip summary below the driver layout again.
                rlParams.addRule(RelativeLayout.BELOW, R.id.rlDriverLayout);
                tripdetailFragment.rlTripSummary.setLayoutParams(rlParams);
                tripdetailFragment.rlDriverLayout.setVisibility(View.VISIBLE);
            }
            if (showTripDetail) {
                tripdetailFragment.updateTripDetail();
            }
            StaticFunctions.WriteinLogFile("MainActivity", "Screen in view: " + tag + "\n");
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:showFragment] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    //region front seat
    /** Messages of the front seat (see README for the table), and the back office's answers. */
    @Override
    public void callbackResponseReceived(final int callbackResponseCode, final JSONObject responseObject, final int responseLength) {
        // Each case changes screens or shared fields, so all of them are handled on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Codes 2001 to 2004 each go to one handler; 2004 only passes the request on
                    // to the payment screen.
                    switch (callbackResponseCode) {
                        case 2001:
                            applyTripUpdate(responseObject);
                            break;
                        case 2002:
                            applySettings(responseObject);
                            break;
                        case 2003:
                            applyCardInquiryResponse(responseObject);
                            break;
                        case 2004:
                            tripPaymentFragment.postAuthRequest();
                            break;
                        // Any other code is only logged together with its object.
                        default:
                            StaticFunctions.WriteinLogFile("MainActivity", "Response " + callbackResponseCode + ": " + responseObject + "\n");
                    }
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        });
    }

    private void applyTripUpdate(JSONObject update) throws Exception {
        if (update.has("tripData")) {
            StaticDeclarations.tripData = new TripData(update.getJSONObject("tripData"));
            // TIP first comes from the new trip; a TIP key in the same update then overrides it in
            // applyFare.
            StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
        }
        applyFare(update);
        isMeterON = update.optInt("isMeterON", isMeterON);
        currentAddress = update.optString("currentAddress", currentAddress);
        currentLatitude = update.optDouble("currentLatitude", currentLatitude);
        currentLongitude = update.optDouble("currentLongitude", currentLongitude);
        // The trip panel is refreshed on every update, even when the state stays the same.
        tripdetailFragment.updateTripDetail();

        // A missing tripState keeps the current one; the comparison ignores case, so PICKEDUP and
        // pickedup count as the same state.
        String newTripState = update.optString("tripState", tripState);
        if (!newTripState.equalsIgnoreCase(tripState)) {
            tripState = newTripState;
            StaticFunctions.WriteinLogFile("MainActivity", "Trip state: " + tripState + "\n");
            if (tripState.equalsIgnoreCase("PICKEDUP")) {
                // A new trip: the media follow its drop-off, and the passenger is asked how to pay.
                StaticDeclarations.mediaStatsArrayList = null;
                homeFragment.refreshMediaLinks();
                // The card type screen is asked for only when a trip exists, it has no card type
                // yet and home has payment icons to offer.
                boolean askCardType = StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardType().isEmpty() && homeFragment.paymentIconInfoList.size() > 0;
                // performClick runs the chosen icon's own click handler, so home takes the trip
                // without being rebuilt.
                if (!askCardType && homeFragment.isResumed()) {
                    // Home in view takes the trip as its start-up would: media full screen or the
                    // fare summary.
                    homeFragment.isHomeSettingApplied = true;
                    (StaticDeclarations.PIMShowMediaFullScreen ? homeFragment.ivMaxDisplay : homeFragment.ivFareSummary).performClick();
                } else {
                    showFragment(askCardType ? CardTypeFragment.TAG : HomeFragment.TAG);
                }
            } else if (tripState.equalsIgnoreCase("DROPPED")) {
                showFragment(TripPaymentFragment.TAG);
            } else {
                // Any state other than PICKEDUP and DROPPED ends the trip: the trip, every fare
                // field and the ride card's card type are reset before home shows.
                StaticDeclarations.tripData = null;
                StaticDeclarations.TOTAL_FARE = StaticDeclarations.PAID_AMOUNT = StaticDeclarations.DUE_AMOUNT = StaticDeclarations.TIP = StaticDeclarations.DISCOUNT = 0;
                StaticDeclarations.FARE_UPDATE = "0";
                StaticDeclarations.InquirySuccessCardType = "";
                // The ride card's answer belongs to the trip that is over.
                tripdetailFragment.tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                showFragment(HomeFragment.TAG);
            }
        }
    }

    private void applySettings(JSONObject settings) {
        StaticDeclarations.tip1 = settings.optString("tip1", StaticDeclarations.tip1);
        StaticDeclarations.tip2 = settings.optString("tip2", StaticDeclarations.tip2);
        StaticDeclarations.tip3 = settings.optString("tip3", StaticDeclarations.tip3);
        StaticDeclarations.CURRENCY_SYMBOL = settings.optString("CURRENCY_SYMBOL", StaticDeclarations.CURRENCY_SYMBOL);
        StaticDeclarations.CalculateTipByFareOnly = settings.optBoolean("CalculateTipByFareOnly", StaticDeclarations.CalculateTipByFareOnly);
        StaticDeclarations.PIMShowMediaFullScreen = settings.optBoolean("PIMShowMediaFullScreen", StaticDeclarations.PIMShowMediaFullScreen);
        // The old flag is kept to tell whether this message changed it: false to true refreshes
        // the media list, true to true does not.
        boolean allowWebLinksBanner = StaticDeclarations.AllowWebLinksBanner;
        StaticDeclarations.AllowWebLinksBanner = settings.optBoolean("AllowWebLinksBanner", StaticDeclarations.AllowWebLinksBanner);
        StaticDeclarations.ALLOW_CHECK_BALANCE = settings.optBoolean("ALLOW_CHECK_BALANCE", StaticDeclarations.ALLOW_CHECK_BALANCE);
        StaticDeclarations.IS_ACCESSIBILITY_MODE = settings.optBoolean("IS_ACCESSIBILITY_MODE", StaticDeclarations.IS_ACCESSIBILITY_MODE);
        StaticDeclarations.SDPIMSleepTimer = settings.optLong("SDPIMSleepTimer", StaticDeclarations.SDPIMSleepTimer);
        isRatingRequiredBasedOnSettings = settings.optBoolean("isRatingRequired", isRatingRequiredBasedOnSettings);
        // The home screen puts the web links into the banner as the media list arrives, so the list is fetched again.
        if (StaticDeclarations.AllowWebLinksBanner != allowWebLinksBanner) {
            homeFragment.refreshMediaLinks();
        }
        StaticFunctions.WriteinLogFile("MainActivity", "Settings applied: " + settings + "\n");
    }

    /** Reports what the passenger is doing to the front seat. */
    public void homeScreenStatus() {
        try {
            // The screen sent is fragmentInView, the last tag passed to showFragment unless a
            // screen changed it since.
            sendToFrontSeat(3006, new JSONObject().put("statusMsg", BackSeatStatus.statusMsg)
                    .put("pimBatteryCharging", BackSeatStatus.pimBatteryCharging).put("screen", StaticDeclarations.fragmentInView));
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:homeScreenStatus] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void sendToFrontSeat(int messageType, JSONObject messageData) throws Exception {
        // With no link the message is dropped without notice.
        if (backseatServiceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = messageType;
            // MessageType is written into the caller's own JSONObject, and the message carries the
            // JSON as a string.
            msg.obj = messageData.put("MessageType", messageType).toString();
            backseatServiceMessenger.send(msg);
        }
    }
    //endregion

    //region prepaid ride cards
    /**
     * Reads the ride card on the reader in use and sends its track data to the front seat, which
     * makes the card inquiry; the answer comes back as message 2003.
     */
    public void decryptedTrackDataRequest(final String cardType) {
        // The loading prompt names the card type, formatted into the swipe_ride_card string.
        try {
            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swipe_ride_card, cardType), true);
            TrackDataCallback trackDataCallback = new TrackDataCallback() {
                @Override
                public void done(final Integer responseCode, final String trackData, final String maskedCardNumber) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                                // Only code 0 sends the track data, with the passenger count, the
                                // prepaid flag and the current due amount; any other code is
                                // reported as a reader problem.
                                if (responseCode == 0) {
                                    sendToFrontSeat(3007, new JSONObject().put("cardType", cardType).put("trackData", trackData)
                                            .put("maskedCardNumber", maskedCardNumber).put("passengerCount", StaticDeclarations.passengerCount)
                                            .put("isPrepaidCardRequest", StaticDeclarations.IS_PREPAID_CARD_REQUEST).put("amount", StaticDeclarations.DUE_AMOUNT));
                                } else {
                                    ingenicoConnectionOrLoginIssue();
                                }
                            } catch (Exception e) {
                                StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]\n");
                            }
                        }
                    });
                }
            };
            // A PCL swiper is used first when it exists and is connected, otherwise the Ingenico
            // reader if connected; with neither, the prompt closes and the reader problem is
            // reported at once.
            if (StaticDeclarations.pclSwiper != null && StaticDeclarations.IS_PCL_SWIPER_CONNECTED) {
                StaticDeclarations.pclSwiper.readTrackData(trackDataCallback);
            } else if (StaticDeclarations.IS_INGENICO_CONNECTED) {
                Ingenico.getInstance().device().readTrackData(trackDataCallback);
            } else {
                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                ingenicoConnectionOrLoginIssue();
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void applyCardInquiryResponse(JSONObject inquiry) {
        // The prepaid request flag is cleared whatever the answer.
        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
        String message = inquiry.optString("responseMessage");
        // A missing isSuccess counts as a failure, since optBoolean defaults to false.
        if (inquiry.optBoolean("isSuccess")) {
            StaticDeclarations.InquirySuccessCardType = inquiry.optString("cardType");
            // A trip object is created when none exists, so the balance has somewhere to be kept;
            // a missing cardBalance stores 0.
            if (StaticDeclarations.tripData == null) {
                StaticDeclarations.tripData = new TripData();
            }
            StaticDeclarations.tripData.setCardBalance(inquiry.optDouble("cardBalance", 0));
            // From the card type screen the passenger moves on to home with the trip panel beside
            // it.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG)) {
                CardTypeFragment.isCardFragmentVisible = false;
                showFragment(TripDetailFragment.TAG);
            }
        } else {
            // On failure the answer's message shows as an error toast and the screen in view
            // stays.
            showCustomToast(message, -1, true);
        }
        // The answer's message, replaced by the card's balance when the card has one.
        tripdetailFragment.tvTripDetailInquiryResponse.setText(message);
        tripdetailFragment.updateTripDetail();
        // Stays shown until a trip ends, when applyTripUpdate hides it again.
        tripdetailFragment.tvTripDetailInquiryResponse.setVisibility(View.VISIBLE);
    }
    //endregion

    //region card payments
    public void maintainIngenicoSession() {
        try {
            StaticDeclarations.ingenicoSdk.onWaitingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait));
            // The runnable is the continuation after login; if the cancel button cleared
            // IS_CREDIT_CARD_REQUEST or another screen came into view meanwhile, the sale does not
            // resume.
            StaticDeclarations.ingenicoSdk.login(new Runnable() {
                @Override
                public void run() {
                    // The sale that asked for the session goes on once it is renewed.
                    if (StaticDeclarations.IS_CREDIT_CARD_REQUEST && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        tripPaymentFragment.payWithCard();
                    }
                }
            });
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:maintainIngenicoSession] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** The reader is missing or refused the login: the passenger is told and the reader is connected again. */
    public void ingenicoConnectionOrLoginIssue() {
        try {
            // Both dialogs close and all three request flags are cleared, so no screen stays
            // waiting on the reader.
            StaticDeclarations.ingenicoSdk.onLoadingFinish();
            StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
            swipeOverlay.setVisibility(View.GONE);
            showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_reader_not_connected), -1, true);
            // Only the Ingenico reader is connected again here; a PCL swiper is left as it is.
            if (!AppSharedPreferences.getSwiperType(this).equalsIgnoreCase("PCL")) {
                StaticDeclarations.ingenicoSdk.connectReader();
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:ingenicoConnectionOrLoginIssue] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    public void cancelCreditCardInprogressTransaction() {
        try {
            // The reader is asked to abort only while a swipe call runs; the flags are cleared
            // either way. IS_CREDIT_CARD_REQUEST is left to the caller, as the cancel button does.
            if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                Ingenico.getInstance().payment().abortTransaction();
            }
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            isCardInserted = false;
            StaticDeclarations.ingenicoSdk.onLoadingFinish();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:cancelCreditCardInprogressTransaction] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** The payment is over: nothing is left waiting on the reader. */
    public void clearPendingTransactions() {
        // Clears the request flags and zeroes AMOUNT_TO_CHARGE together, after a completed sale.
        StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
        StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
        StaticDeclarations.AMOUNT_TO_CHARGE = 0;
    }

    /**
     * The cancel button appears a moment after the swipe prompt, once the reader is listening: the
     * sale starts 4 s after the prompt, and a cancel before that would not stop it.
     */
    public void showSwipeCancelButton() {
        try {
            // Drops any reveal still pending, so quick repeated prompts give one reveal 4.5 s
            // after the latest one.
            swipeCancelHandler.removeCallbacksAndMessages(null);
            // 4500 ms is half a second after the sale starts.
            swipeCancelHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the overlay was hidden within those 4.5 s, the button stays hidden.
                    if (swipeOverlay.getVisibility() == View.VISIBLE) {
                        btnSwipeCancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));
                        btnSwipeCancel.setVisibility(View.VISIBLE);
                    }
                }
            }, 4500);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:showSwipeCancelButton] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void postAuthCompleted(Integer responseCode, TransactionResponse response) {
        try {
            StaticDeclarations.ingenicoSdk.onLoadingFinish();
            TripData tripData = StaticDeclarations.tripData;
            // Success needs both code 0 and a response object; anything else takes the failure
            // path.
            if (responseCode == 0 && response != null) {
                // The SDK reports cents: an authorized 1250 is 12.50. With TOTAL_FARE 20.00 and
                // PAID_AMOUNT 7.50, PAID_AMOUNT becomes 20.00, DUE_AMOUNT 0.00, and the payment
                // counts as full.
                double amountPaid = response.getAuthorizedAmount() / 100.0;
                StaticDeclarations.transactionID = response.getTransactionId();
                // Each sum is rounded to cents so small double errors do not build up across split
                // payments.
                StaticDeclarations.PAID_AMOUNT = Math.round((StaticDeclarations.PAID_AMOUNT + amountPaid) * 100) / 100.0;
                StaticDeclarations.DUE_AMOUNT = Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100) / 100.0;
                tripData.setCardType(response.getCardType().toString());
                tripData.setCardNumber(response.getRedactedCardNumber());
                tripData.setCardExpiry(response.getCardExpirationDate());
                tripData.setAuthCode(response.getAuthCode());
                tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                tripData.setTripPayStatus("2");
                tripdetailFragment.updateTripDetail();
                // The front seat is told first, then the back office record is posted, the flags
                // are cleared and the receipt opens.
                tripPaymentFragment.sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE, tripData.getCardBalance(), amountPaid, StaticDeclarations.DUE_AMOUNT, tripData.getCardNumber(), tripData.getCardExpiry(), tripData.getPaymentMethod(), tripData.getCardType(), StaticDeclarations.transactionID, tripData.getAuthCode(), "Success");
                performPaymentReq(tripData.getCardType(), "CREDIT", tripData.getCardNumber(), tripData.getAuthCode(), amountPaid, "Ingenico", "AUTH_COMPLETE", "Transaction successful");
                clearPendingTransactions();
                tripPaymentFragment.showPaymentReceipt(tripData.getConfirmationNumber(), "");
            } else {
                // The message comes from the response when there is one, otherwise from the
                // response code.
                String message = response != null ? response.f : StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode);
                // The back office still gets a record, with no card number or auth code and an
                // amount of 0.
                performPaymentReq(tripData != null ? tripData.getCardType() : "", "CREDIT", "", "", 0, "Ingenico", "AUTH_COMPLETE", "Transaction failed: " + message);
                tripPaymentFragment.ingenicoResponseDialog(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_sale_failed), message, response != null ? response.getAuthCode() : "", "0", "Paid Amount:");
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:postAuthCompleted] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** Keeps the payment record at the back office. */
    public void performPaymentReq(String cardType, String transactionKind, String maskedCardNumber, String authCode, double amount, String provider, String operation, String message) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("DeviceIMEI", StaticFunctions.getDeviceID(this));
            map.put("confirmationNumber", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "");
            map.put("cardType", cardType);
            map.put("transactionKind", transactionKind);
            map.put("cardNumber", maskedCardNumber);
            map.put("authCode", authCode);
            // Locale.US keeps a dot as decimal separator whatever the device language: 12.5 is
            // sent as 12.50.
            map.put("amount", String.format(Locale.US, "%.2f", amount));
            // Taken from StaticDeclarations, which postAuthCompleted updates on success, rather
            // than passed in.
            map.put("transactionID", StaticDeclarations.transactionID);
            map.put("provider", provider);
            map.put("operation", operation);
            map.put("message", message);
            new HttpVolleyRequests(this, this).postHttp(42, map, false, 1);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:performPaymentReq] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
    //endregion

    /** Sends an alert to the back office; may be called from any thread. */
    public void sendBackOfficeAlert(final String alertMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("DeviceIMEI", StaticFunctions.getDeviceID(MainActivity.this));
                    map.put("alertMessage", alertMessage);
                    new HttpVolleyRequests(MainActivity.this, MainActivity.this).postHttp(41, map, false, 1);
                    StaticFunctions.WriteinLogFile("MainActivity", "Back office alert: " + alertMessage + "\n");
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:sendBackOfficeAlert] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        });
    }

    public void showCustomToast(String message, int duration, boolean isError) {
        try {
            // Inflated without a parent; the toast takes it as its whole view.
            View toastView = LayoutInflater.from(this).inflate(R.layout.custom_toast, null);
            TextView tvCustomToast = toastView.findViewById(R.id.tvCustomToast);
            tvCustomToast.setText(message);
            // The background tells the two kinds apart: error or info.
            tvCustomToast.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable.toast_info);
            Toast toast = new Toast(this);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // A negative duration asks for the longer toast.
            toast.setDuration(duration < 0 ? Toast.LENGTH_LONG : duration);
            toast.show();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:showCustomToast] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    //region language
    public void changeAppLanguage() {
        // Builds a context carrying the saved language; labels in both activities are read from
        // it.
        StaticDeclarations.APP_LANGUAGE_CONTEXT = ChangeLanguageHelper.onAttach(this, AppSharedPreferences.getLanguage(this));
    }

    /** Opened by the change-language control; a choice is saved and relabels the screen in view. */
    public void showChangeLanguageDialog() {
        try {
            // Any dialog already open is dismissed first, so only one exists at a time.
            hideChangeLanguageDialog();
            changeLanguageDialog = new Dialog(this);
            changeLanguageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            changeLanguageDialog.setContentView(R.layout.dialog_change_language);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Half the screen each way: on a 1280 x 800 display the dialog is 640 x 400.
            changeLanguageDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.5), (int) (displayMetrics.heightPixels * 0.5));
            ((TextView) changeLanguageDialog.findViewById(R.id.tvChangeLanguageTitle)).setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.change_language));
            changeLanguageDialog.findViewById(R.id.btnEnglish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAppLanguage("en");
                }
            });
            changeLanguageDialog.findViewById(R.id.btnSpanish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAppLanguage("es");
                }
            });
            changeLanguageDialog.show();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:showChangeLanguageDialog] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void setAppLanguage(String language) {
        try {
            hideChangeLanguageDialog();
            // Saved first, so changeAppLanguage reads the new choice.
            AppSharedPreferences.setLanguage(this, language);
            changeAppLanguage();
            tripdetailFragment.updateTripDetail();
            // The screen in view is built again, so it takes its texts in the new language.
            for (Fragment fragment : new Fragment[]{homeFragment, cardTypeFragment, tripPaymentFragment}) {
                // Only screens currently attached are rebuilt; a detached screen builds its view
                // again on its next attach and takes the new language then.
                if (fragment.isAdded()) {
                    // commitNow runs each step at once, so the view is destroyed and recreated
                    // before the loop moves on.
                    getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
                    getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
                }
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MainActivity", "[Exception in MainActivity:setAppLanguage] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    public void hideChangeLanguageDialog() {
        // Does nothing when no dialog was made or it is already closed.
        if (changeLanguageDialog != null && changeLanguageDialog.isShowing()) {
            changeLanguageDialog.dismiss();
        }
    }
    //endregion
}
