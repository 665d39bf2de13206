/*
 * Runs the back-seat payment screen of a trip. It shows a tip choice first, then the payment
 * methods: cash, prepaid ride card, credit card or voucher. Card sales start on whichever reader
 * is connected. The amounts live in shared static fields of StaticDeclarations: DUE_AMOUNT is
 * TOTAL_FARE less PAID_AMOUNT, TIP holds the chosen tip, and a positive AMOUNT_TO_CHARGE takes the
 * place of the due amount for split and prepay sales. onResume picks the first panel, and every
 * click or long press goes through guiEvents. Card results come back through
 * handlePclSwipeResponse or the inner SDK callback into ingenicoLogResult, which updates the
 * totals and opens the signature or receipt screen. Each change the front seat needs is sent as a
 * JSON message through the activity's backseatServiceMessenger.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.CreditCardType;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TLV;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Expects MainActivity as its host: getActivity() and the context in onAttach are cast to it
 * throughout, so the fields read there must exist, such as tripdetailFragment, swipeOverlay and
 * backseatServiceMessenger. Clicks and long presses from this view and from the tip dialog all
 * land in onClick or onLongClick, which pass them to one switch in guiEvents. Most payment state
 * is read from and written to StaticDeclarations rather than kept in this fragment.
 */
public class TripPaymentFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Besides tagging log lines, this value is compared, ignoring case, with
     * StaticDeclarations.fragmentInView in onResume, handlePclSwipeResponse and ingenicoLogResult
     * to decide whether this screen is the one on show. It must therefore match the text the
     * activity stores there when it displays this fragment.
     */
    public static String TAG = "Select payment method";
    /**
     * The three panels of the screen. Each method that changes the screen sets their visibility
     * itself. rlCashLayout serves both the cash hand-over message and the credit amount
     * confirmation, with its titles rewritten for each.
     */
    public RelativeLayout rlCashLayout, rlPaymentTypesLayout, rlTipLayout;
    // payment methods related
    public LinearLayout llCashButtonLayout, llPrepaidCreditCardLayout, llCreditCardLayout;
    //Dynamic text related
    private TextView tvCashTitle, tvTotalLbl1, tvTotalVal1, tvTotalVal2;
    /**
     * btnPaymentType1 and btnDone2 both lead back to payment selection from the cash panel, and
     * btnSplitPayment opens the dialog that sets AMOUNT_TO_CHARGE.
     */
    public Button btnPaymentType1, btnDone2, btnSplitPayment;
    /**
     * Holds the pending auto-dismiss of the failed-sale dialog, so it can be cancelled when the
     * dialog is closed by hand or replaced by a newer one.
     */
    public TimerTask ingenicoResponseDialogTimerTask;
    //Tool variables
    public Dialog cardResponseDialog, tipDialog;
    private ConstraintLayout clPaymentLayout;
    private TextView tvPaymentSelectionTitle, tvTotalLbl2, tvDiscountTitle;
    /**
     * Text of the PCL result dialog, built up by handlePclSwipeResponse. It is reset at the start
     * of each response and when the dialog's OK button is pressed, so lines from one sale never
     * carry into the next.
     */
    private String responseMessage = "";
    /**
     * Result dialog for the PCL reader; a newer response dismisses the one on screen and replaces
     * it.
     */
    public Dialog pclCardResponseDialog;
    //Payment selection related
    private ImageView ivPrepaidCard;
    private TextView tvCashLbl, tvPrepaidCardLbl, tvCardLbl;
    //tip Layout initialization
    private LinearLayout llBtnTip1, llBtnTip2, llBtnTip3, llBtnTipOther;
    private Button btnTip1, btnTip2, btnTip3, btnOther, btnNoTip;
    private TextView tvBtnTip1, tvBtnTip2, tvBtnTip3, tvOtherTip, tvVoucher;
    //tip Dialog Layout initialization
    public EditText etTipDialogVal;
    /**
     * Keypad keys of the tip dialog. They stay null until showCustomTipDialog has built the
     * dialog, so their cases in guiEvents can fire only after that.
     */
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnZero, btnEnter, btnDot, btnClear;


    /**
     * Amount field of the split payment dialog. It holds digits without a currency symbol, which
     * sits in a separate label.
     */
    public EditText etAmountToCharge;
    /**
     * Rebuilt on every split tap; a dialog still open from before is dismissed first.
     */
    public Dialog postSplitPaymentDialog;

    /**
     * Created with the Looper of the thread that constructs the fragment, so the delayed card sale
     * and its retries run on that thread's message queue.
     */
    private Handler payWithCardHandler = new Handler();
    /**
     * Kept so that removeCallbacks can drop a pending sale before a new one is posted. This leaves
     * at most one queued charge from this handler.
     */
    private Runnable payWithCardRunnable;

    /**
     * Handler and runnable for postAuthRequest, used the same way as the card sale pair: the old
     * runnable is removed before a new one is posted, so repeated calls do not queue several
     * completions.
     */
    private Handler postAuthRequestHandler = new Handler();
    private Runnable postAuthRequestRunnable;
    /**
     * One Timer, and so one background thread, serves every failed-sale dialog. Its tasks are
     * cancelled and purged rather than the timer being replaced.
     */
    public Timer ingenicoResponseDialogScheduler = new Timer();

    /**
     * isAutoPostAuthRequest starts out true. While it is true, showPaymentSelection starts the
     * credit flow by itself for a trip that already has a cached transaction id.
     * isAutoPrePaidCardRequest is a one-shot switch that showPaymentSelection clears as soon as it
     * uses it.
     */
    public boolean isAutoPostAuthRequest = true, isAutoPrePaidCardRequest = false;
    /**
     * Set by the btnPaymentType1 action so the following showPaymentSelection skips its spoken
     * prompt. That call clears it again on the path that would have spoken.
     */
    private boolean isAutoClickPaymentMethodCall = false;

    /**
     * The framework recreates fragments through this public no-argument constructor, so no state
     * can be passed in here.
     */
    public TripPaymentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragmnet_trip_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any failure while finding views or wiring listeners is logged to file and shown as a
        // toast instead of ending the activity. A view missing from the layout would surface here.
        try {
            super.onViewCreated(view, savedInstanceState);
            initializeUXVariables(view);
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are refreshed first, so a language changed while the fragment was away is in
        // place before any panel is shown.
        updateAppLanguage();
        if (getActivity() != null) {
            // The rest of onResume runs only when the activity reports this screen as the one in
            // view; otherwise it does nothing more.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {

                // Trip detail is adjusted for the payment stage. The driver panel is hidden, the
                // trip summary is placed just below the language bar, and the card balance button
                // is made invisible.
                if (getActivity() != null && ((MainActivity) getActivity()).tripdetailFragment != null) {
                    if (((MainActivity) getActivity()).tripdetailFragment.rlDriverLayout != null) {
                        ((MainActivity) getActivity()).tripdetailFragment.rlDriverLayout.setVisibility(View.GONE);
                    }
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlParams.addRule(RelativeLayout.BELOW, R.id.rlChangeLanguage);
                    ((MainActivity) getActivity()).tripdetailFragment.rlTripSummary.setLayoutParams(rlParams);

                    if (((MainActivity) getActivity()).tripdetailFragment.btnCheckCardBal != null) {
                        ((MainActivity) getActivity()).tripdetailFragment.btnCheckCardBal.setVisibility(View.INVISIBLE);
                    }
                }

                //Loudspeaker stays off while a wired headset is in use, unless swiper setup is complete outside a battery check
                if (!StaticDeclarations.audioManager.isWiredHeadsetOn() || (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED && !StaticDeclarations.isBatteryCheckCall)) {
                    StaticFunctions.setLoudSpeaker(true);
                }

                try {
                    // The payment panels are set up only while neither the signature screen nor
                    // the receipt screen is recorded as open. With either one set, this block is
                    // skipped and the panels stay as they were.
                    if (CaptureSignature.captureSignatureActivity == null && ReceiptActivity.receiptActivity == null) {
                        StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                        // Cleared so that the next payWithCard on the Ingenico path first goes
                        // through maintainIngenicoSession instead of charging at once.
                        StaticDeclarations.isSessionRenewed = false;
                        // A blank TripData keeps the getters below from failing when no trip has
                        // been loaded yet.
                        if (StaticDeclarations.tripData == null) {
                            StaticDeclarations.tripData = new TripData();
                        }

                        // TIP is taken back from the trip, so a tip chosen before the screen was
                        // left is still in force on return.
                        StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();

                        ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                        ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                        rlCashLayout.setVisibility(View.GONE);
                        rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                        // The preset labels come from settings. calculateTip may still replace
                        // them with 15%, 20% and 25% when the first preset is 0%.
                        btnTip1.setText(StaticDeclarations.tip1);
                        btnTip2.setText(StaticDeclarations.tip2);
                        btnTip3.setText(StaticDeclarations.tip3);
                        // Recomputes DUE_AMOUNT from TOTAL_FARE and PAID_AMOUNT before the
                        // branches below read it. On the UI thread, runOnUiThread runs the update
                        // at once, so the new value is already in place on the next line.
                        setPaymentAmount();
                        // Without ITC_DIM_ADDRESS, a trip that needs a signature is treated as
                        // paid in full and goes straight to the signature screen. For example,
                        // TOTAL_FARE 30.00 with nothing paid gives DUE_AMOUNT 30.00. PAID_AMOUNT
                        // then becomes 30.00, and the second setPaymentAmount brings DUE_AMOUNT to
                        // 0.00.
                        if (AppConstants.ITC_DIM_ADDRESS == null && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isSignatureRequired()) {
                            rlPaymentTypesLayout.setVisibility(View.GONE);
                            StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                            setPaymentAmount();
                            showSignatureScreen();
                        } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.isTipApplicable()) {
                            showTipORPaymentSelection();
                        } else {
                            showPaymentSelection();
                        }

                        // While payment is under way, trip detail's paid amount and balance due
                        // labels are shown in place of its inquiry response text.
                        if (((MainActivity) getActivity()).tripdetailFragment != null && ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailInquiryResponse != null) {
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailInquiryResponse.setVisibility(View.INVISIBLE);
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailAmountPaidLbl.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailAmountPaidVal.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailBalDueLbl.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailBalDueVal.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    String msg = "[Exception in TripPaymentFragment:onResume] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                    StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                }
            }
        } else {
            // A fragment without an activity only writes a log line and shows a toast. The same
            // else branch closes most methods here.
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Completes the card transaction cached on the trip for the full due amount plus tip, through
     * the Ingenico SDK. Nothing is sent unless the reader is connected and set up. While a battery
     * check is running, the call reschedules itself every two seconds until the flag is cleared,
     * with no limit on attempts.
     */
    public void postAuthRequest() {
        if (getActivity() != null) {
            // The work moves to the UI thread because it touches views and SDK dialogs, so the
            // method can be called from any thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null) {

                            // With the reader disconnected or not set up, the activity is told of
                            // the issue and no completion request is built.
                            if (!StaticDeclarations.IS_INGENICO_CONNECTED || !StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                                ((MainActivity) getActivity()).ingenicoConnectionOrLoginIssue();
                                return;
                            }

                            if (!StaticDeclarations.isBatteryCheckCall) {
                                Log.v(TAG, "AUTH COMPLETE");
                                // Any loading or waiting dialog left from an earlier step is
                                // closed before the processing message is shown.
                                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                                StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                                StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.processing_auth_complete), true);

                                // The pending runnable is dropped first. A second call within 100
                                // ms therefore replaces the first completion instead of sending
                                // two.
                                postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                postAuthRequestRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);

                                        // With a wired headset plugged in, the loudspeaker is
                                        // turned off just before the request goes out.
                                        if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                            StaticFunctions.setLoudSpeaker(false);
                                        }

                                        // The completion always uses the whole due amount, so any
                                        // split amount left in AMOUNT_TO_CHARGE is replaced here.
                                        StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;
                                        // Amounts go to the SDK in cents. Math.round guards
                                        // against binary fractions: 19.99 * 100.0 is
                                        // 1998.9999999999998, which a plain cast would cut to
                                        // 1998, while rounding gives 1999.
                                        int amount = (int) Math.round(StaticDeclarations.AMOUNT_TO_CHARGE * 100.0);
                                        int tipAmount = (int) Math.round(StaticDeclarations.TIP * 100.0);


                                        // The cents value fills both amount arguments, followed by
                                        // the tip in cents and a zero. Longitude is passed before
                                        // latitude, both as strings. The result comes back through
                                        // the activity's creditSaleTransactionCallback, not
                                        // through this fragment's callback class.
                                        Ingenico.getInstance().payment().processCreditAuthCompleteTransaction(StaticDeclarations.ingenicoSdk.getCreditAuthCompleteTransactionRequest(StaticDeclarations.tripData.getCachedTransactionId(), (String.valueOf(((MainActivity) getActivity()).currentLongitude)), String.valueOf(((MainActivity) getActivity()).currentLatitude), amount, amount, tipAmount, 0), ((MainActivity) getActivity()).creditSaleTransactionCallback);
                                        // amount / 100.f divides by a float, so 2340 is logged as
                                        // 23.4.
                                        StaticFunctions.WriteinLogFile("Ingenico Transactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Post-Auth request: " + amount / 100.f + "\n");
                                        Log.v(TAG, "auth complete request sent");
                                    }
                                };
                                postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 100);

                            } else {
                                // During a battery check the call is deferred. A runnable that
                                // calls postAuthRequest again is posted two seconds later, under a
                                // please-wait message.
                                postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                postAuthRequestRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        postAuthRequest();
                                    }
                                };

                                StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);
                                postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 2000);
                            }
                        }

                    } catch (Exception e) {
                        String msg = "[Exception in TripPaymentFragment:postAuthRequest] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                        StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }

    }


    /**
     * Shows the tip panel while nothing has been paid on the trip, and payment selection once any
     * amount has been. In both cases the preset tip amounts are recalculated.
     */
    private void showTipORPaymentSelection() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rlCashLayout.setVisibility(View.GONE);
                        // PAID_AMOUNT is compared with exact zero, so even a partial earlier
                        // payment such as 0.01 skips the tip choice.
                        if (StaticDeclarations.PAID_AMOUNT == 0f) {
                            rlPaymentTypesLayout.setVisibility(View.GONE);
                            rlTipLayout.setVisibility(View.VISIBLE);
                            btnNoTip.setVisibility(View.GONE);
                            BackSeatStatus.statusMsg = "Tip Selection Screen";
                            if (StaticDeclarations.tripData != null) {
                                // The button matching the stored tip state is drawn green and the
                                // others yellow; an empty or unknown state leaves all four yellow.
                                // The state holds either a preset label, such as the value of
                                // tip1, or Other.
                                if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip1)) {
                                    tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                                } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip2)) {
                                    tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                                } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip3)) {
                                    tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                                } else if (StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                                    tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                                } else {
                                    tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                                }
                            }
                            //Speaking tip layout only when receipt or signature screen is not open
                            if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null) {
                                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_tip_amount));
                            }
                        } else {
                            showPaymentSelection();
                        }
                        // Runs after either branch, so the amounts under the preset buttons follow
                        // the current fare even while payment selection is on show.
                        calculateTip();

                    } catch (Exception e) {
                        String msg = "[Exception in TripPaymentFragment:showTipORPaymentSelection] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                        StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Decides what the payment area shows: the voucher notice, a return to home, an automatic
     * start of a card flow, or the list of payment methods. It is the common next step after a tip
     * is chosen, a panel is closed or a partial payment succeeds.
     */
    public void showPaymentSelection() {
        if (getActivity() != null) {
            try {
                // A payment method counts as a voucher if it contains Voucher, or ends in -V but
                // not in R-V. So X-V qualifies and XR-V does not. The front seat is told, and both
                // payment panels are hidden.
                if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher") || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {
                    tvVoucher.setVisibility(View.VISIBLE);
                    sendPaymentMethodToFrontSeat("Voucher");
                    rlPaymentTypesLayout.setVisibility(View.GONE);
                    rlCashLayout.setVisibility(View.GONE);
                } else {
                    tvVoucher.setVisibility(View.GONE);
                }
                if (tvVoucher.getVisibility() == View.VISIBLE) {
                    // With the voucher shown, any swipe still running is cancelled. The method
                    // then returns early, leaving only the voucher notice on screen.
                    if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        ((MainActivity) getActivity()).cancelCreditCardInprogressTransaction();
                    }
                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                    rlTipLayout.setVisibility(View.GONE);
                    btnNoTip.setVisibility(View.GONE);
                    return;
                }
                // Pay status 2, which ingenicoLogResult sets after a successful prepay sale, sends
                // the user back to the home screen.
                if (tvVoucher.getVisibility() != View.VISIBLE && StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("2")) {
                    ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);

                } else {
                    // A prepay sale charges the prepay amount plus the current tip, for example
                    // 25.00 + 3.00 = 28.00. It starts the credit flow by itself unless a credit
                    // request is already under way.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.TIP;
                        }
                        setPaymentAmount();
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST)
                            guiEvents(llCreditCardLayout, true);
                    }
                    //PrepaidCard Option
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("1") && !StaticDeclarations.tripData.getCachedTransactionId().isEmpty()) {
                        llPrepaidCreditCardLayout.setVisibility(View.GONE);
                        if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST && isAutoPostAuthRequest)
                            guiEvents(llCreditCardLayout, true);
                    } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() > 0 && StaticDeclarations.PAID_AMOUNT == 0f) {
                        if (StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK.isEmpty()) {
                            ivPrepaidCard.setImageResource(R.drawable.prepaid);
                        } else {
                            Glide.with(this).load(StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivPrepaidCard);
                        }
                        llPrepaidCreditCardLayout.setVisibility(View.VISIBLE);
                        // The automatic prepaid sale fires once, when the trip has no final sale
                        // response yet, and the flag is cleared before the call. Any other pass,
                        // including one with the flag off, shows the auto_perform_failed toast
                        // instead.
                        if (StaticDeclarations.tripData.getFinalSaleResponse().isEmpty() && isAutoPrePaidCardRequest) {
                            isAutoPrePaidCardRequest = false;
                            guiEvents(llPrepaidCreditCardLayout, true);
                        } else {
                            StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.auto_perform_failed), Toast.LENGTH_LONG);
                        }

                    } else {
                        // Only a balance of exactly zero hides the prepaid option here; any other
                        // value leaves it as it was.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() == 0d) {
                            llPrepaidCreditCardLayout.setVisibility(View.GONE);
                        }

                        rlCashLayout.setVisibility(View.GONE);
                        BackSeatStatus.statusMsg = "Payment Selection";
                        // The spoken prompt is skipped once after btnPaymentType1 and the flag is
                        // reset, so the next call speaks again.
                        if (!isAutoClickPaymentMethodCall) {
                            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_select_payment_method));
                        } else {
                            isAutoClickPaymentMethodCall = false;
                        }
                    }
                    // Every path that reaches this point ends with the tip panel hidden and the
                    // payment methods visible.
                    rlTipLayout.setVisibility(View.GONE);
                    btnNoTip.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:showPaymentSelection] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Fills the labels under the three preset buttons with the tip each percentage gives, and sets
     * the Other label. The button labels hold percentages such as 20%. The labels under them hold
     * a currency symbol and an amount, which guiEvents later parses back into TIP.
     */
    void calculateTip() {
        try {
            // A first preset of 0% turns the presets off. The buttons show 15%, 20% and 25% only
            // as text and are disabled, while their amounts below are still computed from those
            // labels.
            if (StaticDeclarations.tip1.equalsIgnoreCase("0%")) {
                btnTip1.setText("15%");
                btnTip2.setText("20%");
                btnTip3.setText("25%");
                llBtnTip1.setEnabled(false);
                llBtnTip1.setClickable(false);
                llBtnTip2.setEnabled(false);
                llBtnTip2.setClickable(false);
                llBtnTip3.setEnabled(false);
                llBtnTip3.setClickable(false);


            } else {
                llBtnTip1.setEnabled(true);
                llBtnTip2.setEnabled(true);
                llBtnTip3.setEnabled(true);
            }

            // Before the view exists the label fields are null, and the method stops here after
            // the button setup above.
            if (tvBtnTip1 == null || tvBtnTip2 == null || tvBtnTip3 == null || tvOtherTip == null) {
                return;
            }
            // Base for a tip on the fare only. For a prepay sale it is the prepay amount plus the
            // trip's extra. Otherwise it is FARE_UPDATE parsed as a number (0.0 when unreadable)
            // less DISCOUNT. Formatting to two decimals with Locale.US and parsing back rounds it
            // to cents.
            double fareBase = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0 ? (StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra()) : (Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - StaticDeclarations.DISCOUNT)));
            // Base for a tip on the whole total. For a prepay sale it is the same prepay sum;
            // otherwise TOTAL_FARE less the tip already in it, so the percentage does not grow
            // with an earlier tip. For example, TOTAL_FARE 46.00 with TIP 6.00 gives 40.00.
            double totalBase = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0 ? (StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra()) : (StaticDeclarations.TOTAL_FARE - StaticDeclarations.TIP)));
            // CalculateTipByFareOnly chooses between the two bases. The percentage is the label
            // text before the % sign, so 20% gives 20 and a 40.00 base yields 8.00. That value
            // passes through Utils.roundDownDecimalFormatter and is shown as the symbol followed
            // by two decimals, such as $8.00.
            tvBtnTip1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.CalculateTipByFareOnly ? (fareBase * Float.parseFloat(btnTip1.getText().toString().split("%")[0]) / 100) : (totalBase * Float.parseFloat(btnTip1.getText().toString().split("%")[0]) / 100))));
            tvBtnTip2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.CalculateTipByFareOnly ? (fareBase * Float.parseFloat(btnTip2.getText().toString().split("%")[0]) / 100) : (totalBase * Float.parseFloat(btnTip2.getText().toString().split("%")[0]) / 100))));
            tvBtnTip3.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.CalculateTipByFareOnly ? (fareBase * Float.parseFloat(btnTip3.getText().toString().split("%")[0]) / 100) : (totalBase * Float.parseFloat(btnTip3.getText().toString().split("%")[0]) / 100))));
            // The Other label shows the chosen amount only when the tip state is Other. Otherwise
            // it shows $$$ for dollars, or the bare symbol for other currencies.
            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                tvOtherTip.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.TIP)));
            } else if (StaticDeclarations.CURRENCY_SYMBOL.equals("$")) {
                tvOtherTip.setText("$$$");
            } else {
                tvOtherTip.setText(StaticDeclarations.CURRENCY_SYMBOL);
            }
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:calculateTip] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets the four tip button backgrounds in the order tip1, tip2, tip3, Other. setBackground
     * exists from API 16, and older devices use the deprecated setBackgroundDrawable.
     */
    private void tipButtonDrawable(int tip1Background, int tip2Background, int tip3Background, int otherTipBackground) {
        if (getActivity() != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    llBtnTip1.setBackground(ContextCompat.getDrawable(getActivity(), tip1Background));
                    llBtnTip2.setBackground(ContextCompat.getDrawable(getActivity(), tip2Background));
                    llBtnTip3.setBackground(ContextCompat.getDrawable(getActivity(), tip3Background));
                    llBtnTipOther.setBackground(ContextCompat.getDrawable(getActivity(), otherTipBackground));
                } else {
                    llBtnTip1.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tip1Background));
                    llBtnTip2.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tip2Background));
                    llBtnTip3.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), tip3Background));
                    llBtnTipOther.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), otherTipBackground));
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:tipButtonDrawable] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * The activity's language is switched as soon as the fragment attaches, before any view is
     * created. A host that is not MainActivity makes the cast fail, and the error is only logged,
     * with no toast.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:onAttach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:onDetach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Rewrites every fixed label from the resources of APP_LANGUAGE_CONTEXT rather than the
     * fragment's own. A set btnPaymentType1 is the sign that initializeUXVariables has run; before
     * that, the method does nothing.
     */
    void updateAppLanguage() {
        try {
            if (btnPaymentType1 != null) {
                tvPaymentSelectionTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.select_payment_method));
                tvCashLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_cash));
                tvPrepaidCardLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_prepaid_card));
                tvCardLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_credit_card));
                tvTotalLbl2.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                tvDiscountTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_tip_amount));
                btnOther.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.other));
                btnNoTip.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.no_tip));
                btnPaymentType1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.change_payment_method));
                tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_please_provide_cash_payment_to_your_driver));
                tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                btnDone2.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done));
                tvVoucher.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_handover_voucher_to_driver));
                btnSplitPayment.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.split_credit_card_payment_with_friend));
                if (getActivity() != null && ((MainActivity) getActivity()).btnSwipeCancel != null) {
                    ((MainActivity) getActivity()).btnSwipeCancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));
                }
            }
        } catch (Exception e) {
            // This catch records only the method name, not the exception text.
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "TripPaymentFragment:updateAppLanguage" + "\n");
            StaticFunctions.showToast("TripPaymentFragment updateAppLanguage", Toast.LENGTH_LONG);
        }
    }

    //**************************************************************************************************
    //*************** This block is related to Initialization, Click and Long Click ********************
    //**************************************************************************************************
    private void initializeUXVariables(View view) {
        try {
            // Each id must exist in fragmnet_trip_payment. A missing one leaves its field null,
            // and later calls on it fail inside their own try blocks.
            clPaymentLayout = view.findViewById(R.id.clPaymentLayout);
            rlPaymentTypesLayout = view.findViewById(R.id.rlPaymentTypesLayout);
            rlCashLayout = view.findViewById(R.id.rlCashLayout);
            rlTipLayout = view.findViewById(R.id.rlTipLayout);
            tvPaymentSelectionTitle = view.findViewById(R.id.tvPaymentSelectionTitle);
            tvCashLbl = view.findViewById(R.id.tvCashLbl);
            tvPrepaidCardLbl = view.findViewById(R.id.tvPrepaidCardLbl);
            tvCardLbl = view.findViewById(R.id.tvCardLbl);
            tvTotalLbl2 = view.findViewById(R.id.tvTotalLbl2);
            tvDiscountTitle = view.findViewById(R.id.tvDiscountTitle);
            btnOther = view.findViewById(R.id.btnOther);
            btnNoTip = view.findViewById(R.id.btnNoTip);
            // Payment methods layout
            llCashButtonLayout = view.findViewById(R.id.llCashButtonLayout);
            llCreditCardLayout = view.findViewById(R.id.llCreditCardLayout);
            llPrepaidCreditCardLayout = view.findViewById(R.id.llPrepaidCreditCardLayout);
            ivPrepaidCard = view.findViewById(R.id.ivPrepaidCard);
            // Cash Layout UI
            btnPaymentType1 = view.findViewById(R.id.btnPaymentType1);
            btnDone2 = view.findViewById(R.id.btnDone2);
            btnSplitPayment = view.findViewById(R.id.btnSplitPayment);
            tvCashTitle = view.findViewById(R.id.tvCashTitle);
            tvTotalLbl1 = view.findViewById(R.id.tvTotalLbl1);
            tvTotalVal1 = view.findViewById(R.id.tvTotalVal1);
            tvTotalVal2 = view.findViewById(R.id.tvTotalVal2);
            //tip Layout initialization
            llBtnTip1 = view.findViewById(R.id.llBtnTip1);
            // The second tip button uses the id llbtnTip2 and the Other button uses rlBtnTipOther.
            // guiEvents switches on these same ids, so they have to change together.
            llBtnTip2 = view.findViewById(R.id.llbtnTip2);
            llBtnTip3 = view.findViewById(R.id.llBtnTip3);
            llBtnTipOther = view.findViewById(R.id.rlBtnTipOther);
            btnTip1 = view.findViewById(R.id.btnTip1);
            btnTip2 = view.findViewById(R.id.btnTip2);
            btnTip3 = view.findViewById(R.id.btnTip3);
            tvBtnTip1 = view.findViewById(R.id.tvBtnTip1);
            tvBtnTip2 = view.findViewById(R.id.tvBtnTip2);
            tvBtnTip3 = view.findViewById(R.id.tvBtnTip3);
            tvOtherTip = view.findViewById(R.id.tvOtherTip);
            tvVoucher = view.findViewById(R.id.tvVoucher);
            // Listeners are wired before the labels are set. updateAppLanguage needs
            // btnPaymentType1, which is assigned above.
            clickListener();
            updateAppLanguage();
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:initializeUXVariables] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this fragment for both taps and long presses on every control and on the
     * background panels, so each input reaches guiEvents. The tip dialog's keys are registered
     * when that dialog is built.
     */
    private void clickListener() {
        try {
            // The background panels and the voucher notice are listened to only so that a tap on
            // them closes the language dialog.
            clPaymentLayout.setOnClickListener(this);
            llCashButtonLayout.setOnClickListener(this);
            llCreditCardLayout.setOnClickListener(this);
            llPrepaidCreditCardLayout.setOnClickListener(this);
            btnPaymentType1.setOnClickListener(this);
            btnDone2.setOnClickListener(this);
            btnSplitPayment.setOnClickListener(this);
            rlCashLayout.setOnClickListener(this);
            rlPaymentTypesLayout.setOnClickListener(this);
            tvVoucher.setOnClickListener(this);
            rlTipLayout.setOnClickListener(this);
            llBtnTip1.setOnClickListener(this);
            llBtnTip2.setOnClickListener(this);
            llBtnTip3.setOnClickListener(this);
            llBtnTipOther.setOnClickListener(this);
            //Long Click Events
            clPaymentLayout.setOnLongClickListener(this);
            llCashButtonLayout.setOnLongClickListener(this);
            llCreditCardLayout.setOnLongClickListener(this);
            llPrepaidCreditCardLayout.setOnLongClickListener(this);
            btnPaymentType1.setOnLongClickListener(this);
            btnDone2.setOnLongClickListener(this);
            btnSplitPayment.setOnLongClickListener(this);
            rlCashLayout.setOnLongClickListener(this);
            rlPaymentTypesLayout.setOnLongClickListener(this);
            tvVoucher.setOnLongClickListener(this);
            rlTipLayout.setOnLongClickListener(this);
            llBtnTip1.setOnLongClickListener(this);
            llBtnTip2.setOnLongClickListener(this);
            llBtnTip3.setOnLongClickListener(this);
            llBtnTipOther.setOnLongClickListener(this);
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:clickListener] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * In accessibility mode a tap only announces the control and a long press acts on it;
     * otherwise a tap acts directly.
     */
    @Override
    public void onClick(View view) {
        try {
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                guiEvents(view, false);
            } else {
                guiEvents(view, true);
            }
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:onClick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * The reverse of onClick: a long press acts in accessibility mode and only announces
     * otherwise.
     */
    @Override
    public boolean onLongClick(View view) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            guiEvents(view, true);
        } else {
            guiEvents(view, false);
        }
        // The long press is consumed, so releasing it does not fire the regular click as well.
        return true;
    }

    // pressed == true performs the action, otherwise the control is announced for accessibility
    private void guiEvents(View view, boolean pressed) {
        // Every action runs here and needs the host activity; with none, the press is only logged.
        if (getActivity() != null) {
            try {
                switch (view.getId()) {
                    // Taps on the background areas and the voucher notice only close the language
                    // dialog.
                    case R.id.rlTipLayout:
                    case R.id.clPaymentLayout:
                    case R.id.rlCashLayout:
                    case R.id.rlPaymentTypesLayout:
                    case R.id.tvVoucher:
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                    // Tip selection buttons
                    case R.id.llBtnTip1:
                        if (pressed) {
                            try {
                                tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                                // The tip is read back from the label calculateTip wrote: $8.00
                                // loses its symbol, parses to 8.0 and is rounded to cents. A label
                                // that does not start with a symbol of that length fails to parse
                                // and lands in the catch below, leaving TIP unchanged.
                                StaticDeclarations.TIP = (Math.round(Double.parseDouble(tvBtnTip1.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100)) / 100.0;
                                // TIP is set before sendTipUpdateToFrontSeat, which reads it. The
                                // trip keeps both the preset label and the amount, so
                                // showTipORPaymentSelection can highlight the same button later.
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip1);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                // Choosing a tip moves on to payment selection at once.
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:btnTip1] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            }
                        } else {
                            // A long press speaks the preset label followed by payment_tip1_value;
                            // the same string serves all three presets.
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip1 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.llbtnTip2:
                        if (pressed) {
                            try {
                                // Same steps as the first preset, with the second button
                                // highlighted and tip2 stored as the state.
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                                StaticDeclarations.TIP = (Math.round(Double.parseDouble(tvBtnTip2.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100)) / 100.0;
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip2);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:btnTip2] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip2 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.llBtnTip3:
                        if (pressed) {
                            try {
                                // Same steps again for the third preset, with tip3 stored as the
                                // state.
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                                StaticDeclarations.TIP = Math.round((Double.parseDouble(tvBtnTip3.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()))) * 100) / 100.0;
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip3);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:btnTip3] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip3 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.rlBtnTipOther:
                        if (pressed) {
                            //To keep tipAmount value selected same after dismissal of tip dialog
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_dialog));
                            // The custom amount is entered in the tip dialog. TIP changes only
                            // when the dialog's enter key accepts a value.
                            showCustomTipDialog();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.other_button_long_click_to_edit_tip));
                        }
                        break;

                    // Payment methods
                    case R.id.llCashButtonLayout:
                        if (pressed) {
                            // During a prepay sale the cash button leads home instead of starting
                            // a cash payment.
                            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            } else {
                                // cashButtonClicked must run first, because it sets
                                // selectedPaymentMethod to Cash, which is the value then sent to
                                // the front seat.
                                cashButtonClicked();
                                sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                                // With USB support and no ITC_DIM_ADDRESS, the receipt screen
                                // opens at once. Otherwise the front seat gets a payment message
                                // marked as not by card and complete, with 0.0 paid and the due
                                // amount owed.
                                if (BuildConfig.Allow_USB_Support && AppConstants.ITC_DIM_ADDRESS == null) {
                                    showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                                } else {
                                    sendPaymentProcessingToFrontSeat(false, true, 0.0, 0.0, StaticDeclarations.DUE_AMOUNT, "", StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), "Cash", "0", "", "");
                                }
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.cash_button_long_click_to_activate));
                        }
                        break;
                    case R.id.btnPaymentType1:
                        if (pressed) {
                            // Returning from the cash or credit panel clears the prepaid request
                            // and hides the swipe overlay, then shows payment selection without
                            // the spoken prompt.
                            rlCashLayout.setVisibility(View.GONE);
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                            ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                            isAutoClickPaymentMethodCall = true;
                            showPaymentSelection();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_method_button_long_click_to_activate));
                        }
                        break;

                    case R.id.btnSplitPayment:
                        if (pressed) {
                            // The split dialog sets AMOUNT_TO_CHARGE and, when accepted, starts
                            // the credit flow with that amount.
                            showPostSplitPaymentDialog();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.split_payment_button_long_click_to_activate));
                        }
                        break;
                    case R.id.llPrepaidCreditCardLayout:
                        if (pressed) {
                            // A second tap is ignored while a prepaid request is running with the
                            // swipe overlay still shown.
                            if (!StaticDeclarations.IS_PREPAID_CARD_REQUEST || ((MainActivity) getActivity()).swipeOverlay.getVisibility() == View.GONE) {
                                rlCashLayout.setVisibility(View.GONE);
                                rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                                rlTipLayout.setVisibility(View.GONE);
                                btnNoTip.setVisibility(View.GONE);
                                // The request flags are switched so that only the prepaid one is
                                // set. The prepaid sale reuses the card type from the earlier
                                // balance inquiry and asks the activity for decrypted track data
                                // of that type.
                                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                                StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                                StaticDeclarations.isSessionRenewed = false;
                                StaticDeclarations.cardType = StaticDeclarations.InquirySuccessCardType;
                                StaticDeclarations.selectedPaymentMethod = "Credit";
                                sendPaymentMethodToFrontSeat(StaticDeclarations.tripData.getPaymentMethod());
                                BackSeatStatus.statusMsg = StaticDeclarations.InquirySuccessCardType + " used for initial swipe";
                                ((MainActivity) getActivity()).decryptedTrackDataRequest(StaticDeclarations.InquirySuccessCardType);
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.prepaid_ride_card_button_long_click_to_activate));
                        }
                        break;
                    case R.id.btnDone2:
                        if (pressed) {
                            showPaymentSelection();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done_button_long_click_to_activate));
                        }
                        break;
                    case R.id.llCreditCardLayout:
                        if (pressed) {
                            try {
                                // A repeat tap is ignored while a credit request is on screen. A
                                // call from the code is ignored the same way.
                                if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST || ((MainActivity) getActivity()).swipeOverlay.getVisibility() == View.GONE) {
                                    // The cash panel doubles as the credit confirmation. Its
                                    // titles are swapped, and both amount labels show
                                    // AMOUNT_TO_CHARGE when it is above zero, or DUE_AMOUNT
                                    // otherwise.
                                    rlPaymentTypesLayout.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                                    rlCashLayout.setVisibility(View.VISIBLE);
                                    tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.amount_to_pay_with_credit_card));
                                    tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.dialog_charge_credit_amount_title));
                                    tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                                    tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                                    // Only the credit flag is left set. isSessionRenewed is
                                    // cleared so the Ingenico path renews its session before
                                    // charging.
                                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                                    StaticDeclarations.isSessionRenewed = false;
                                    StaticDeclarations.cardType = "Credit";
                                    StaticDeclarations.selectedPaymentMethod = "Credit";

                                    sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                                    BackSeatStatus.statusMsg = "Credit Card selected";
                                    // payWithCard uses the PCL reader if it is connected,
                                    // otherwise the Ingenico SDK.
                                    payWithCard();
                                }
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:guiEvents] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);

                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.credit_debit_button_long_click_to_activate));
                        }
                        break;

                    // Tip dialog keypad
                    case R.id.btn1:
                        if (pressed) {
                            // Digits are appended to the end of the text, and the TextWatcher then
                            // moves the decimal point. For example, $4.50 followed by 1 becomes
                            // $4.501, which is reformatted to $45.01.
                            etTipDialogVal.append(btn1.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val1));
                        }
                        break;
                    case R.id.btn2:
                        if (pressed) {
                            etTipDialogVal.append(btn2.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val2));
                        }
                        break;
                    case R.id.btn3:
                        if (pressed) {
                            etTipDialogVal.append(btn3.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val3));
                        }
                        break;
                    case R.id.btn4:
                        if (pressed) {
                            etTipDialogVal.append(btn4.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val4));
                        }
                        break;
                    case R.id.btn5:
                        if (pressed) {
                            etTipDialogVal.append(btn5.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val5));
                        }
                        break;
                    case R.id.btn6:
                        if (pressed) {
                            etTipDialogVal.append(btn6.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val6));
                        }
                        break;
                    case R.id.btn7:
                        if (pressed) {
                            etTipDialogVal.append(btn7.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val7));
                        }
                        break;
                    case R.id.btn8:
                        if (pressed) {
                            etTipDialogVal.append(btn8.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val8));
                        }
                        break;
                    case R.id.btn9:
                        if (pressed) {
                            etTipDialogVal.append(btn9.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val9));
                        }
                        break;
                    case R.id.btnZero:
                        if (pressed) {
                            etTipDialogVal.append(btnZero.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val0));
                        }
                        break;
                    case R.id.btnDot:
                        if (pressed) {
                            // Only one decimal point is allowed; a second one is refused with a
                            // toast.
                            if (etTipDialogVal.getText().toString().contains(".")) {
                                StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.second_decimal_not_allowed), Toast.LENGTH_LONG);
                            } else {
                                etTipDialogVal.append(btnDot.getText().toString());
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_dot));
                        }
                        break;
                    case R.id.btnClear:
                        if (pressed) {
                            String value = etTipDialogVal.getText().toString();
                            // Removes the last character when the text is longer than one
                            // character, and announces it. The TextWatcher then shifts the digits,
                            // so $45.01 becomes $45.0, which is reformatted to $4.50.
                            if (value.length() > 1) {
                                StaticFunctions.accessibilityTextToSpeech(value.substring(value.length() - 1) + ", removed,");
                                value = value.substring(0, value.length() - 1);
                                etTipDialogVal.setText(value);
                            }
                            break;
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_clear));
                            break;
                        }
                    case R.id.iv_close:
                        if (pressed) {
                            // The dialog is dropped as well as dismissed, so the next Other tap
                            // builds a fresh one. TIP itself is not changed.
                            tipDialog.dismiss();
                            tipDialog = null;
                            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_cancel));
                        }
                        break;
                    case R.id.btnEnter:
                        try {
                            if (pressed) {
                                // An empty field does nothing except close the language dialog.
                                if (!etTipDialogVal.getText().toString().isEmpty()) {
                                    // Kept so that a refused amount can be undone, and so the
                                    // percentage cap can take the earlier tip out of TOTAL_FARE.
                                    double previousTip = StaticDeclarations.TIP;
                                    // A one-character text is not parsed, and TIP keeps its
                                    // earlier value.
                                    if (etTipDialogVal.getText().toString().length() > 1) {
                                        StaticDeclarations.TIP = Math.round(Double.parseDouble(etTipDialogVal.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100) / 100.0;
                                    }
                                    // A positive amount is checked against the trip's maximum tip;
                                    // zero is taken as skipping the tip.
                                    if (StaticDeclarations.TIP > 0) {
                                        // isTipAllowed stays false unless the entry passes the
                                        // cap. When the cap is an amount rather than a percentage,
                                        // getMaxTip is compared directly, so a cap of 20.00
                                        // refuses 25.00 and accepts 20.00.
                                        boolean isTipAllowed = false;
                                        if (StaticDeclarations.tripData.isMaxTipInPercentage()) {
                                            // The percentage cap uses the same base as the preset
                                            // tips: the fare only, or the total without the tip
                                            // already in it. For example, a 10% cap on a 40.00
                                            // base limits the tip to 4.00.
                                            double tipBase = StaticDeclarations.CalculateTipByFareOnly ? Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - StaticDeclarations.DISCOUNT : StaticDeclarations.TOTAL_FARE - previousTip;
                                            // The cap is rounded to cents before the comparison,
                                            // and the toast quotes that rounded value.
                                            double maxTip = Double.parseDouble(String.format(Locale.US, "%.2f", tipBase * StaticDeclarations.tripData.getMaxTip() / 100.0));
                                            if (StaticDeclarations.TIP > maxTip) {
                                                ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.entered_tip_amount_greater_than_allowed_tip) + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", maxTip), -1, true);
                                            } else {
                                                isTipAllowed = true;
                                            }
                                        } else if (StaticDeclarations.TIP > StaticDeclarations.tripData.getMaxTip()) {
                                            ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.entered_tip_amount_greater_than_allowed_tip) + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.tripData.getMaxTip()), -1, true);
                                        } else {
                                            isTipAllowed = true;
                                        }
                                        // An accepted amount is stored as state Other, sent to the
                                        // front seat and shown in trip detail. The field is reset
                                        // to zero before the dialog is closed and dropped.
                                        if (isTipAllowed) {
                                            StaticDeclarations.tripData.setTipState("Other");
                                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                            StaticDeclarations.isUserSelectedTip = true;
                                            sendTipUpdateToFrontSeat();
                                            ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                            tipDialog.dismiss();
                                            tipDialog = null;
                                            showPaymentSelection();
                                        } else {
                                            // A refused tip leaves the tip in force as it was.
                                            StaticDeclarations.TIP = previousTip;
                                        }
                                    } else {
                                        // Zero or less clears the tip entirely: TIP becomes 0.0,
                                        // the tip state is emptied, and the front seat is told.
                                        tipDialog.dismiss();
                                        tipDialog = null;
                                        StaticDeclarations.TIP = 0.0;
                                        StaticDeclarations.tripData.setTipState("");
                                        StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                        sendTipUpdateToFrontSeat();
                                        ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                        showPaymentSelection();
                                    }
                                }
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } else {
                                StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_done));
                            }
                        } catch (Exception e) {
                            // Errors in this case are only printed to the stack trace, not written
                            // to the log file.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:guiEvents] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
//**************************************************************************************************
//***************  This block is related to Functional Methods to Perform certain actions **********
//**************************************************************************************************

    public void cashButtonClicked() {
        // Switches the screen to a cash payment of the whole due amount and clears any card
        // request.
        if (getActivity() != null) {
            try {
                // A running swipe is cancelled through the activity; otherwise the request flags
                // are cleared here directly.
                if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                    ((MainActivity) getActivity()).cancelCreditCardInprogressTransaction();
                } else {
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                }
                rlPaymentTypesLayout.setVisibility(View.GONE);
                ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                rlCashLayout.setVisibility(View.VISIBLE);
                tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_please_provide_cash_payment_to_your_driver));
                tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                // Both amount labels show the due amount, and BALANCE_DUE_FOR_ICABBI takes the
                // same value.
                tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                StaticDeclarations.BALANCE_DUE_FOR_ICABBI = StaticDeclarations.DUE_AMOUNT;

                StaticDeclarations.cardType = "Cash";
                StaticDeclarations.selectedPaymentMethod = "Cash";
                BackSeatStatus.statusMsg = "Cash selected";
                // setPaymentAmount then recomputes DUE_AMOUNT and rewrites both amount labels,
                // showing AMOUNT_TO_CHARGE instead if it is above zero.
                setPaymentAmount();
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:cashButtonClicked] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Asks how much of the due amount to charge to this card, prefilled with the full due amount.
     * OK accepts any amount up to DUE_AMOUNT, or any amount at all during a prepay sale; it stores
     * the amount in AMOUNT_TO_CHARGE and starts the credit flow. Cancel resets AMOUNT_TO_CHARGE to
     * zero.
     */
    private void showPostSplitPaymentDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View popUpView = inflater.inflate(R.layout.dialog_charge_credit_amount, null);
                        // A dialog still open from an earlier tap is closed before a new one
                        // replaces it.
                        if (postSplitPaymentDialog != null && postSplitPaymentDialog.isShowing()) {
                            postSplitPaymentDialog.dismiss();
                        }
                        postSplitPaymentDialog = new Dialog(getActivity());
                        postSplitPaymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        postSplitPaymentDialog.setContentView(popUpView);

                        etAmountToCharge = popUpView.findViewById(R.id.et_amount_to_charge);
                        TextView tvAmountLbl = popUpView.findViewById(R.id.tvAmountLbl);
                        tvAmountLbl.setText(StaticDeclarations.CURRENCY_SYMBOL);
                        etAmountToCharge.addTextChangedListener(new TextWatcher() {
                            // Alternates on each call. The setText below fires this watcher again
                            // from inside itself; that nested call finds the flag false, flips it
                            // back and returns without setting text, which ends the recursion.
                            private boolean et_amount_to_chargeTxtChange = true;

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                try {

                                    if (editable.length() > 0) {
                                        // Drop the decimal point, strip a leading zero and re-insert the point before the last two digits
                                        String temp = editable.toString();
                                        // For example, 23.40 followed by a typed 5 is 23.405.
                                        // Removing the point gives 23405, which becomes 234.05.
                                        if (temp.contains(".")) {
                                            temp = temp.substring(0, temp.lastIndexOf('.')) + temp.substring(temp.lastIndexOf('.') + 1);
                                        }
                                        // A single leading zero is dropped: 0.05 followed by 7
                                        // gives 0057, then 057, shown as 0.57.
                                        if (temp.length() > 0 && temp.charAt(0) == '0') {
                                            String substring = "";
                                            for (int i = 1; i < temp.length(); i++) {
                                                substring += temp.charAt(i);
                                            }
                                            temp = substring;
                                        }
                                        String currentStr;
                                        // One digit becomes hundredths (7 gives 0.07), and two
                                        // digits become the cents (57 gives 0.57). Anything left
                                        // empty shows 0.00.
                                        if (temp.length() == 1) {
                                            currentStr = "0" + "." + "0" + temp;
                                        } else if (temp.length() == 2) {
                                            currentStr = "0" + "." + temp;
                                        } else if (temp.length() > 2) {
                                            currentStr = temp.substring(0, temp.length() - 2) + "." + temp.substring(temp.length() - 2);
                                        } else {
                                            currentStr = "0.00";
                                        }
                                        //prevents stackoverflow errors if afterTextChanged set to another string
                                        if (et_amount_to_chargeTxtChange) {
                                            et_amount_to_chargeTxtChange = false;
                                            etAmountToCharge.setText(currentStr);
                                            etAmountToCharge.setSelection(currentStr.length());
                                        } else {
                                            et_amount_to_chargeTxtChange = true;
                                        }
                                    } else {
                                        // An emptied field gets 0.00, which runs the watcher again
                                        // on the non-empty path.
                                        editable.append("0.00");
                                    }

                                } catch (NumberFormatException e) {
                                    String msg = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                    StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                                }
                            }
                        });

                        Button btnOk = popUpView.findViewById(R.id.charge_amount_btn_ok_dialog);
                        Button btnCancel = popUpView.findViewById(R.id.charge_amount_btn_cancel_dialog);

                        // Prefilled with the due amount to two decimals, with the cursor at the
                        // end so that typed digits are appended.
                        etAmountToCharge.setText(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                        etAmountToCharge.setTransformationMethod(null);
                        etAmountToCharge.selectAll();
                        etAmountToCharge.setSelection(etAmountToCharge.getText().length());
                        // A tap moves focus into the field and out again. It then sets a selection
                        // running from the end back to the start, which covers the whole text.
                        etAmountToCharge.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                etAmountToCharge.requestFocus();
                                etAmountToCharge.clearFocus();
                                etAmountToCharge.setSelection(etAmountToCharge.getText().length(), 0);
                            }
                        });

                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    double amountToCharge;
                                    // The field normally holds digits only. A leading dollar sign
                                    // is cut off by the length of CURRENCY_SYMBOL before parsing.
                                    if (etAmountToCharge.getText().toString().startsWith("$")) {
                                        amountToCharge = Double.parseDouble(etAmountToCharge.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()));
                                    } else {
                                        amountToCharge = Double.parseDouble(etAmountToCharge.getText().toString());
                                    }

                                    // During a prepay sale any amount is accepted. Otherwise, with
                                    // DUE_AMOUNT 40.00, an entry of 25.00 is charged. After
                                    // success the due amount becomes 15.00, and ingenicoLogResult
                                    // sets AMOUNT_TO_CHARGE to it for the next card.
                                    if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0 || amountToCharge <= StaticDeclarations.DUE_AMOUNT) {
                                        StaticDeclarations.AMOUNT_TO_CHARGE = amountToCharge;
                                        ((MainActivity) getActivity()).inputMethodManager.hideSoftInputFromWindow(btnOk.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                                        guiEvents(llCreditCardLayout, true);
                                    } else {
                                        ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.you_can_not_charge_more_than_due_amount), -1, true);
                                    }
                                    // The dialog closes whether the amount was accepted, refused
                                    // or failed to parse.
                                    postSplitPaymentDialog.dismiss();
                                } catch (Exception e) {
                                    String msg = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]";
                                    StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                    StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                                    postSplitPaymentDialog.dismiss();
                                }
                            }
                        });
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clearing AMOUNT_TO_CHARGE makes later card screens fall back to
                                // DUE_AMOUNT. A prepay sale is dropped as well, and the home
                                // screen is shown unless the activity's isMeterON is 2.
                                StaticDeclarations.AMOUNT_TO_CHARGE = 0f;
                                if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                    StaticDeclarations.tripData.setPrePaySaleAmount(0f);
                                    if (((MainActivity) getActivity()).isMeterON != 2) {
                                        ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                                    }
                                }
                                ((MainActivity) getActivity()).inputMethodManager.hideSoftInputFromWindow(btnCancel.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                                postSplitPaymentDialog.dismiss();
                            }
                        });
                        postSplitPaymentDialog.show();

                    } catch (Exception e) {
                        String msg = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                        StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the custom tip keypad, building it on first use and reusing it until it is dropped. It
     * cannot be cancelled with the back key and covers 90% of the screen in each direction. Each
     * time it opens, the field is filled with the current tip.
     */
    private void showCustomTipDialog() {
        if (getActivity() != null) {
            try {
                if (tipDialog == null) {
                    tipDialog = new Dialog(getActivity());
                    tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    tipDialog.setContentView(R.layout.dialog_tip);
                    tipDialog.setCancelable(false);
                    // set dialog width & height
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // For example, a 1280 by 800 display gives a 1152 by 720 dialog.
                    int width = (int) (displaymetrics.widthPixels * 0.9);
                    int height = (int) (displaymetrics.heightPixels * 0.9);
                    if (tipDialog.getWindow() != null) {
                        tipDialog.getWindow().setLayout(width, height);
                    }

                    etTipDialogVal = tipDialog.findViewById(R.id.etTipDialogVal);
                    btn1 = tipDialog.findViewById(R.id.btn1);
                    btn2 = tipDialog.findViewById(R.id.btn2);
                    btn3 = tipDialog.findViewById(R.id.btn3);
                    btn4 = tipDialog.findViewById(R.id.btn4);
                    btn5 = tipDialog.findViewById(R.id.btn5);
                    btn6 = tipDialog.findViewById(R.id.btn6);
                    btn7 = tipDialog.findViewById(R.id.btn7);
                    btn8 = tipDialog.findViewById(R.id.btn8);
                    btn9 = tipDialog.findViewById(R.id.btn9);
                    btnZero = tipDialog.findViewById(R.id.btnZero);
                    btnDot = tipDialog.findViewById(R.id.btnDot);
                    btnClear = tipDialog.findViewById(R.id.btnClear);
                    ImageView ivClose = tipDialog.findViewById(R.id.iv_close);
                    btnEnter = tipDialog.findViewById(R.id.btnEnter);

                    btnClear.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.clear_tip));
                    // The keys route to this fragment's onClick and onLongClick, so their actions
                    // sit in guiEvents under the same ids.
                    etTipDialogVal.setOnClickListener(this);
                    btn1.setOnClickListener(this);
                    btn2.setOnClickListener(this);
                    btn3.setOnClickListener(this);
                    btn4.setOnClickListener(this);
                    btn5.setOnClickListener(this);
                    btn6.setOnClickListener(this);
                    btn7.setOnClickListener(this);
                    btn8.setOnClickListener(this);
                    btn9.setOnClickListener(this);
                    btnZero.setOnClickListener(this);
                    btnDot.setOnClickListener(this);
                    btnClear.setOnClickListener(this);
                    ivClose.setOnClickListener(this);
                    btnEnter.setOnClickListener(this);

                    etTipDialogVal.setOnLongClickListener(this);
                    btn1.setOnLongClickListener(this);
                    btn2.setOnLongClickListener(this);
                    btn3.setOnLongClickListener(this);
                    btn4.setOnLongClickListener(this);
                    btn5.setOnLongClickListener(this);
                    btn6.setOnLongClickListener(this);
                    btn7.setOnLongClickListener(this);
                    btn8.setOnLongClickListener(this);
                    btn9.setOnLongClickListener(this);
                    btnZero.setOnLongClickListener(this);
                    btnDot.setOnLongClickListener(this);
                    btnClear.setOnLongClickListener(this);
                    ivClose.setOnLongClickListener(this);
                    btnEnter.setOnLongClickListener(this);

                    etTipDialogVal.addTextChangedListener(new TextWatcher() {
                        // Same alternating guard as in the split dialog, stopping the setText
                        // below from recursing.
                        private boolean isTipTxtChange = true;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            try {
                                // The enter key reads Done for a positive amount and Skip for
                                // zero. A text that does not parse after the symbol is logged and
                                // shown as a toast.
                                double tipAmount = Double.parseDouble(charSequence.toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()));
                                if (tipAmount > 0.0f) {
                                    btnEnter.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done));
                                } else {
                                    btnEnter.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.skip));
                                }
                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:showCustomTipDialog:onTextChanged:Parsing Error] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                if (editable.length() > 0) {
                                    // Drop the currency symbol and decimal point, then re-insert the point before the last two digits
                                    String temp = editable.toString();
                                    // Here the symbol is cut off together with the point: $4.501
                                    // gives 4 and 501, so 4501, which is shown as $45.01.
                                    if (temp.contains(".")) {
                                        temp = temp.substring(StaticDeclarations.CURRENCY_SYMBOL.length(), temp.lastIndexOf('.')) + temp.substring(temp.lastIndexOf('.') + 1);
                                    }
                                    if (temp.length() > 0 && temp.charAt(0) == '0') {
                                        String substring = "";
                                        for (int i = 1; i < temp.length(); i++) {
                                            substring += temp.charAt(i);
                                        }
                                        temp = substring;
                                    }
                                    String currentStr;
                                    if (temp.length() == 1) {
                                        currentStr = "0" + "." + "0" + temp;
                                    } else if (temp.length() == 2) {
                                        currentStr = "0" + "." + temp;
                                    } else if (temp.length() > 2) {
                                        currentStr = temp.substring(0, temp.length() - 2) + "." + temp.substring(temp.length() - 2, temp.length());
                                    } else {
                                        currentStr = "0.00";
                                    }
                                    //prevents stackoverflow errors if afterTextChanged set to another string
                                    if (isTipTxtChange) {
                                        isTipTxtChange = false;
                                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + currentStr);
                                        // The cursor goes after the symbol and the amount, which
                                        // is the end of the text when the symbol is one character
                                        // long.
                                        etTipDialogVal.setSelection(currentStr.length() + 1);
                                    } else {
                                        isTipTxtChange = true;
                                    }
                                } else {
                                    // An emptied field gets the symbol and 0.0. The watcher turns
                                    // $0.0 into 00, drops the leading zero and shows $0.00.
                                    editable.append(StaticDeclarations.CURRENCY_SYMBOL + 0.0);
                                }
                            } catch (NumberFormatException e) {
                                String msg = "[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
                if (tipDialog != null && !tipDialog.isShowing()) {
                    tipDialog.show();
                }
                // Each opening shows the current tip, so TIP 3.5 appears as $3.50, which the
                // watcher leaves as it is.
                etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:showCustomTipDialog] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Derives DUE_AMOUNT as TOTAL_FARE minus PAID_AMOUNT, rounded to cents. It then refreshes trip
     * detail's paid and balance labels and this screen's amount labels, but only when trip detail
     * and its paid label exist.
     */
    public void setPaymentAmount() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rounding removes binary error: 30.10 - 20.05 is 10.049999999999999,
                        // times 100 gives 1004.9999999999999, which rounds to 1005, so 10.05.
                        StaticDeclarations.DUE_AMOUNT = (Math.round((StaticDeclarations.TOTAL_FARE - StaticDeclarations.PAID_AMOUNT) * 100)) / 100.0;
                        if (((MainActivity) getActivity()).tripdetailFragment != null && ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailAmountPaidLbl != null) {
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailAmountPaidVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.PAID_AMOUNT));
                            ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                            // The amount labels prefer a positive AMOUNT_TO_CHARGE, as set by a
                            // split or prepay sale, over the due amount.
                            tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                            tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                        }
                    } catch (Exception e) {
                        String msg = "[Exception in TripPaymentFragment:setPaymentAmount] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                        StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //**************************************************************************************************
//*************** This block is related to card payment processing *********************************
//**************************************************************************************************

    public void payWithCard() {
        // Starts a card sale on the connected reader, trying the PCL reader first. On the Ingenico
        // path a sale is sent only once isSessionRenewed is set; otherwise the activity is asked
        // to maintain the session, and a later call made with the flag set reaches the charge.
        // Without either reader, the activity handles the connection issue.
        if (getActivity() != null) {
            try {
                // The PCL path shows the swipe overlay with the amount and hands the sale to the
                // reader. No delay or session check applies here.
                if (StaticDeclarations.pclSwiper != null && StaticDeclarations.IS_PCL_SWIPER_CONNECTED) {
                    ((MainActivity) getActivity()).tvSwipeTitle.setText(Html.fromHtml(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_swipe_card_to_pay_for_trip, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.insert_tap), StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.to_Pay))));
                    ((MainActivity) getActivity()).btnSwipeCancel.setVisibility(View.INVISIBLE);
                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showSwipeCancelButton();
                    ((MainActivity) getActivity()).tvPaymentAmountLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.dialog_charge_credit_amount_title));
                    ((MainActivity) getActivity()).tvPaymentAmountVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                    ((MainActivity) getActivity()).llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
                    StaticDeclarations.pclSwiper.runDoTransactionEx("Sale");
                } else if (StaticDeclarations.IS_INGENICO_CONNECTED && StaticDeclarations.IS_SWIPER_SETUP_COMPLETED) {
                    if (!StaticDeclarations.isBatteryCheckCall) {
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                        StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();
                        // Marked as in progress before the session check. cashButtonClicked
                        // therefore cancels through the activity even while the session is being
                        // renewed, and ingenicoLogResult clears the flag when the sale ends.
                        StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;
                        if (StaticDeclarations.isSessionRenewed) {
                            StaticFunctions.setLoudSpeaker(true);
                            ((MainActivity) getActivity()).tvSwipeTitle.setText(Html.fromHtml(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_swipe_card_to_pay_for_trip, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.insert_tap), StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.to_Pay))));
                            ((MainActivity) getActivity()).btnSwipeCancel.setVisibility(View.INVISIBLE);
                            ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).showSwipeCancelButton();


                            StaticDeclarations.ingenicoSdk.ingenicoWaitingDialogFinish();

                            ((MainActivity) getActivity()).tvPaymentAmountLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.dialog_charge_credit_amount_title));
                            ((MainActivity) getActivity()).tvPaymentAmountVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT));
                            ((MainActivity) getActivity()).llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
                            BackSeatStatus.statusMsg = "Ask PAX to Insert, Swipe or Tap to Pay";
                            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swipe_insert_tap_to_pay_after_beep));
                            // The sale is queued four seconds after the spoken prompt. Removing
                            // any pending runnable first keeps repeated calls from sending two
                            // sales.
                            payWithCardHandler.removeCallbacks(payWithCardRunnable);
                            payWithCardRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    payWithCardHandler.removeCallbacks(payWithCardRunnable);
                                    if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                        StaticFunctions.setLoudSpeaker(false);
                                    }
                                    // Charges AMOUNT_TO_CHARGE when it is above zero, otherwise
                                    // DUE_AMOUNT, in cents; 28.00 gives 2800. The tip is also
                                    // passed separately in cents, and the currency code comes from
                                    // currencyFormat.
                                    double amountToCharge = StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT;
                                    int amount = (int) Math.round(amountToCharge * 100.0);
                                    int tipAmount = (int) Math.round(StaticDeclarations.TIP * 100.0);

                                    // The outcome comes back through a new
                                    // IngenicoCreditSaleTransactionCallbackImpl. Its done method
                                    // passes it to ingenicoLogResult or to the activity's
                                    // connection handler.
                                    Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(StaticDeclarations.ingenicoSdk.getCardSaleTransactionRequest(StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(), amount, amount, 0, "", tipAmount), new IngenicoCreditSaleTransactionCallbackImpl());
                                    StaticFunctions.WriteinLogFile("Ingenico Transactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Credit Payment request: " + amount / 100.f + "\n");
                                }
                            };
                            payWithCardHandler.postDelayed(payWithCardRunnable, 4000);

                        } else {
                            ((MainActivity) getActivity()).maintainIngenicoSession();
                        }
                    } else {
                        // During a battery check the whole call is retried every two seconds.
                        // isSessionRenewed is cleared first, so each retry that reaches the reader
                        // goes through maintainIngenicoSession.
                        payWithCardHandler.removeCallbacks(payWithCardRunnable);
                        payWithCardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                StaticDeclarations.isSessionRenewed = false;
                                payWithCard();
                            }
                        };
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);

                        payWithCardHandler.postDelayed(payWithCardRunnable, 2000);
                    }
                } else {
                    ((MainActivity) getActivity()).ingenicoConnectionOrLoginIssue();
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:payWithCard] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Turns a PCL reader result into trip state and a result dialog. A null object is ignored, and
     * one without DFFF02 produces nothing. A DFFF02 of 1 takes the success path, which adds the
     * authorized amount to PAID_AMOUNT, informs the front seat and the activity, and opens the
     * signature or receipt screen; any other value reports a failed sale.
     */
    public void handlePclSwipeResponse(JSONObject obj, TLV tlv) {
        if (getActivity() != null) {
            if (obj == null) {
                return;
            }

            try {
                boolean showReceipt = true;
                if (obj.has("DFFF02")) {
                    int cardSaleResponse = obj.getInt("DFFF02");
                    // A dialog left from an earlier response is closed and replaced. The new one
                    // can only be dismissed with its OK button.
                    if (pclCardResponseDialog != null && pclCardResponseDialog.isShowing()) {
                        pclCardResponseDialog.dismiss();
                        pclCardResponseDialog = null;
                    }
                    pclCardResponseDialog = new Dialog(getActivity());
                    pclCardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    pclCardResponseDialog.setContentView(R.layout.dialog_pcl_card_sale_response);
                    pclCardResponseDialog.setCancelable(false);
                    TextView tvPclResponseTitle = pclCardResponseDialog.findViewById(R.id.tvPclResponseTitle);
                    TextView tvPclResponseLbl = pclCardResponseDialog.findViewById(R.id.tvPclResponseLbl);
                    Button btnPclCardSaleOk = pclCardResponseDialog.findViewById(R.id.btnPclCardSaleOk);
                    // The message and the label are both cleared, so only this response's lines
                    // appear.
                    responseMessage = "";
                    tvPclResponseLbl.setText("");
                    tvPclResponseTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.sale_transaction_result));
                    btnPclCardSaleOk.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_ok));
                    btnPclCardSaleOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pclCardResponseDialog != null) {
                                pclCardResponseDialog.dismiss();
                                responseMessage = "";
                                tvPclResponseLbl.setText("");
                                pclCardResponseDialog = null;

                            }

                        }
                    });

                    if (cardSaleResponse == 1) {
                        String dateValue = "";
                        String timeValue = "";
                        String cardRead = "";
                        String panMasked = "";
                        String identificationNo = "";
                        String typeAuth = "";
                        String codeAuth = "";
                        String receiptNo = "";
                        String commerce = "";
                        String pCLMessage = "";
                        String terminalId = "";
                        String receipt = "";
                        String transactionID = "";

                        // The amount fields arrive in cents and are divided by 100 below.
                        double extra = 0;
                        double authorized = 0;
                        double authorizedBase = 0;
                        double tipAmount = 0;
                        //Transaction ID
                        if (obj.has("DE")) {
                            transactionID = obj.getString("DE");
                        }
                        //transaction date
                        if (obj.has("9A")) {
                            dateValue = obj.getString("9A");
                        }
                        //transaction time
                        if (obj.has("9F21")) {
                            timeValue = obj.getString("9F21");
                        }
                        //card technology
                        if (obj.has("9F39")) {
                            cardRead = obj.getString("9F39");
                        }
                        //card number
                        if (obj.has("DF5A")) {
                            panMasked = obj.getString("DF5A");
                        }
                        //identification No
                        if (obj.has("42")) {
                            identificationNo = obj.getString("42");
                        }
                        //Authorization type
                        if (obj.has("DFFF01")) {
                            typeAuth = obj.getString("DFFF01");
                        }
                        //AuthCode
                        if (obj.has("DFFF2D")) {
                            codeAuth = obj.getString("DFFF2D");
                        }
                        //Receipt Number
                        if (obj.has("DFFF29")) {
                            receiptNo = obj.getString("DFFF29");
                        }
                        //commerce
                        if (obj.has("DFFF32")) {
                            commerce = obj.getString("DFFF32");
                        }

                        //Response message
                        if (obj.has("DFFF2C")) {
                            pCLMessage = obj.getString("DFFF2C");
                        }

                        //authorized Base
                        if (obj.has("DFFF20")) {
                            authorizedBase = obj.getDouble("DFFF20") / 100.0;
                        }
                        //tip Amount
                        if (obj.has("DFFF21")) {
                            tipAmount = obj.getDouble("DFFF21") / 100.0;
                        }
                        //extra Amount
                        if (obj.has("DFFF24")) {
                            extra = obj.getDouble("DFFF24") / 100.0;
                        }
                        //authorized Amount
                        if (obj.has("9F02")) {
                            authorized = obj.getDouble("9F02") / 100.0;
                        } else {
                            // Without a total, the authorized amount is the sum of its parts: base
                            // 2000, tip 300 and extra 100 cents give 20.00 + 3.00 + 1.00 = 24.00.
                            authorized = authorizedBase + tipAmount + extra;
                        }
                        //Terminal Id
                        if (obj.has("DFFF07")) {
                            terminalId = obj.getString("DFFF07");
                        }

                        //Receipt
                        if (obj.has("DFFF03")) {
                            receipt = obj.getString("DFFF03");
                        }


                        // Card number and type are stored only when the masked number has at least
                        // four characters; otherwise the trip keeps its previous card details.
                        if (panMasked.length() >= 4) {
                            CreditCardType creditCardType = CreditCardType.determineCreditCardType(panMasked);
                            StaticDeclarations.tripData.setCardNumber(panMasked);
                            StaticDeclarations.tripData.setCardType(creditCardType.getFullName());
                        }
                        StaticDeclarations.tripData.setAuthCode(codeAuth);
                        StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                        StaticDeclarations.tripData.setPaymentMethod("Credit");
                        //Amount calculation
                        StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", authorized));

                        StaticFunctions.WriteinLogFile("Ingenico Transactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");
                        // Each approved sale adds to PAID_AMOUNT, rounded to cents: 10.00 already
                        // paid plus 24.00 gives 34.00. setPaymentAmount then lowers DUE_AMOUNT by
                        // the same amount.
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD)));
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                        StaticDeclarations.transactionID = transactionID;
                        setPaymentAmount();
                        // The payment counts as complete for the front seat once PAID_AMOUNT
                        // reaches TOTAL_FARE.
                        sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success");
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        ((MainActivity) getActivity()).performPaymentReq(StaticDeclarations.tripData.getCardType(), "CREDIT", panMasked, codeAuth, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE", "Transaction successful");
                        ((MainActivity) getActivity()).clearPendingTransactions();
                        // A trip that needs a signature, or a card of one of the listed brands,
                        // goes to the signature screen. Other cards go to the receipt only when
                        // fully paid. Opening either screen clears showReceipt, which here
                        // controls the result dialog.
                        boolean isSignatureRequired = StaticDeclarations.tripData.isSignatureRequired();
                        if (isSignatureRequired || StaticDeclarations.cardType.equals("AmericanExpress") || StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover") || StaticDeclarations.cardType.equals("MasterCard") || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") || StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {

                            showReceipt = false;
                            showSignatureScreen();
                        } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                            showReceipt = false;
                            showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                        }

                        //Response message
                        if (!transactionID.isEmpty()) {
                            // Result lines are appended in a fixed order. Optional fields appear
                            // only when present, while authorized, tip and extra are always
                            // listed.
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.transaction_reference) + transactionID;
                        }
                        responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.authorized) + String.format(Locale.US, "%.2f", authorized);
                        responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.tip) + String.format(Locale.US, "%.2f", tipAmount);
                        responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.extra) + String.format(Locale.US, "%.2f", extra);
                        if (!timeValue.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.transaction_time) + timeValue;
                        }
                        if (!dateValue.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.transaction_date) + dateValue;
                        }
                        if (!cardRead.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_technology) + cardRead;
                        }
                        if (!panMasked.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pan_masked) + panMasked;
                        }
                        if (!identificationNo.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.identification_no) + identificationNo;
                        }
                        if (!typeAuth.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.auth_type) + typeAuth;
                        }
                        if (!codeAuth.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.auth_code) + codeAuth;
                        }
                        if (!receiptNo.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_number) + receiptNo;
                        }
                        if (!commerce.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.commerce) + commerce;
                        }
                        if (!terminalId.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.terminal_id) + terminalId;
                        }
                        if (!pCLMessage.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pcl_response_message) + pCLMessage;
                        }
                        if (!receipt.isEmpty()) {
                            responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt) + receipt;
                        }
                        // logResponseSuccess
                        StaticFunctions.WriteinLogFile(PclSwiper.PclTag, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.success_response) + obj.toString() + "\n");

                    } else {
                        // On a declined sale, card details are still kept when available. The
                        // activity is told of a failure with no amount, quoting the message built
                        // so far.
                        String panMasked = "";
                        //card number
                        if (obj.has("DF5A")) {
                            panMasked = obj.getString("DF5A");
                        }
                        if (panMasked.length() >= 4) {
                            CreditCardType creditCardType = CreditCardType.determineCreditCardType(panMasked);
                            StaticDeclarations.tripData.setCardNumber(panMasked);
                            StaticDeclarations.tripData.setCardType(creditCardType.getFullName());
                        }
                        responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pcl_card_sale_failed);
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        ((MainActivity) getActivity()).performPaymentReq(StaticDeclarations.tripData.getCardType(), "CREDIT", "", "", 0, "Ingenico", "SALE", "Transaction failed: " + responseMessage);
                        // logResponseFail
                        StaticFunctions.WriteinLogFile(PclSwiper.PclTag, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.failure_response) + obj.toString() + "\n");
                    }

                    // Additional data container
                    if (obj.has("DFFF34")) {
                        // DFFF34 holds a nested JSON object as text. A value that is not valid
                        // JSON throws here, outside the inner try, so the outer catch logs it and
                        // no dialog is shown.
                        String data = obj.getString("DFFF34");
                        JSONObject valueObj = new JSONObject(data);
                        if (valueObj.length() > 0) {
                            try {
                                String merchantName, otherValue;
                                merchantName = "";
                                otherValue = "";
                                String data1 = obj.getString("DFFF34");
                                JSONObject valueObj1 = new JSONObject(data1);

                                if (valueObj1.has("DF21")) {
                                    merchantName = valueObj1.getString("DF21");
                                }
                                if (valueObj1.has("DF25")) {
                                    otherValue = valueObj1.getString("DF25");
                                }
                                String commerce = "";
                                if (obj.has("DFFF32")) {
                                    commerce = obj.getString("DFFF32");
                                }
                                String pclMessage = "";
                                if (obj.has("DFFF2C")) {
                                    pclMessage = obj.getString("DFFF2C");
                                }
                                if (!merchantName.isEmpty()) {
                                    responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.merchant_name) + merchantName;
                                }
                                if (!otherValue.isEmpty()) {
                                    responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pcl_other) + otherValue;
                                }
                                // An approved sale has these two lines already.
                                if (!commerce.isEmpty() && cardSaleResponse != 1) {
                                    responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.commerce) + commerce;
                                }
                                if (!pclMessage.isEmpty() && cardSaleResponse != 1) {
                                    responseMessage += StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pcl_response_message) + pclMessage;
                                }
                                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, "Failure Response:" + "Merchant Name: " + merchantName + "\n" + " Other Value: " + otherValue + "\n");

                            } catch (Exception e) {
                                String msg = "[Exception in TripPaymentFragment:handlePclSwipeResponse:ADDITIONAL_DATA_CONTAINER] \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, msg + "\n");
                            }

                        }
                    }

                    // The dialog text is set even when the dialog will not be shown.
                    tvPclResponseLbl.setText(responseMessage);

                    // The dialog appears only when neither the signature nor the receipt screen
                    // was opened above and this screen is in view.
                    if (pclCardResponseDialog != null && !pclCardResponseDialog.isShowing() && showReceipt && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        pclCardResponseDialog.show();
                    }
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:handlePclSwipeResponse] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile(PclSwiper.PclTag, msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }

    }

    /**
     * Handle transaction response
     *
     * @param responseCode response code reported by the SDK
     * @param response     TransactionResponse object received as callback
     */
    private void ingenicoLogResult(int responseCode, TransactionResponse response) {
        if (getActivity() != null) {
            if (response == null) {
                return;
            }

            try {
                // A fresh TripData keeps the setters below from failing when no trip is loaded.
                if (StaticDeclarations.tripData == null) {
                    StaticDeclarations.tripData = new TripData();
                }

                //set Transaction Id
                if (!TextUtils.isEmpty(response.getTransactionId())) {
                    // The SDK's transaction id is preferred, then the client id. When both are
                    // empty, transactionID keeps the value from an earlier sale, and the success
                    // test below checks this field.
                    StaticDeclarations.transactionID = response.getTransactionId();
                } else if (!TextUtils.isEmpty(response.getClientTransactionId())) {
                    //set Client Transaction Id
                    StaticDeclarations.transactionID = response.getClientTransactionId();
                }

                // For an inserted chip card, the passenger is told to remove it 700 ms later,
                // unless a battery check is running by then.
                if (response.getPosEntryMode() == POSEntryMode.ContactEMV && ((MainActivity) getActivity()).isCardInserted) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!StaticDeclarations.isBatteryCheckCall) {
                                StaticFunctions.setLoudSpeaker(true);
                                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).isCardInserted = false;
                                }
                            }
                        }
                    }, 700);
                }
                // Every result, approved or not, ends the request: the three flags are cleared and
                // the swipe overlay is hidden.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                StaticFunctions.WriteinLogFile("Ingenico Transactions", "Swipe Result: " + "responseCode: " + responseCode + "\n" + "Response Message: " + response.toString() + "\n");
                //Success response handling
                if (responseCode == 0 && !TextUtils.isEmpty(StaticDeclarations.transactionID)) {
                    // Approved sale, meaning response code 0 with a transaction id. The card
                    // details from the response are stored on the trip.
                    String maskedCardNo = response.getRedactedCardNumber();
                    String authCode = response.getAuthCode();
                    StaticDeclarations.tripData.setCardType(response.getCardType().toString());
                    StaticDeclarations.tripData.setAuthCode(authCode);
                    StaticDeclarations.tripData.setCardNumber(maskedCardNo);
                    StaticDeclarations.tripData.setCardExpiry(response.getCardExpirationDate());
                    StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                    StaticDeclarations.tripData.setPaymentMethod("Credit");
                    // The authorized amount arrives in cents, so 2340 becomes 23.40.
                    StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", response.getAuthorizedAmount().intValue() / 100.0));

                    StaticFunctions.WriteinLogFile("Ingenico Transactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");
                    StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD)));
                    StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                    setPaymentAmount();
                    // A prepay sale marks the trip with pay status 2, which showPaymentSelection
                    // turns into a return home. Success is reported to the front seat with the
                    // string form of the SDK's response code.
                    if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                        StaticDeclarations.tripData.setTripPayStatus("2");
                        ((MainActivity) getActivity()).tripdetailFragment.btnCheckCardBal.setVisibility(View.INVISIBLE);
                        ((MainActivity) getActivity()).tripdetailFragment.tvTripDetailBalDueVal.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                        sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(response.getResponseCode()), true);
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        ((MainActivity) getActivity()).performPaymentReq(response.getCardType().toString(), "CREDIT", maskedCardNo, authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE", "Transaction successful");
                    } else {
                        // For an ordinary sale, AMOUNT_TO_CHARGE becomes the new due amount, so
                        // the next card is offered the remainder. Payment data goes to icabbi when
                        // no ITC_DIM_ADDRESS is set and its connection is alive, and to the front
                        // seat otherwise.
                        StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;
                        if (AppConstants.ITC_DIM_ADDRESS == null && ((MainActivity) getActivity()).icabbi != null && ((MainActivity) getActivity()).icabbi.isConnectionAlive()) {
                            ((MainActivity) getActivity()).icabbi.sendPaymentData(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getPaymentMethod() : "", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "", StaticDeclarations.TIP, StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.emailVal);
                        } else {
                            sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success");
                        }
                        // Anything short of full payment returns to payment selection through the
                        // btnPaymentType1 action, without the spoken prompt.
                        if (StaticDeclarations.TOTAL_FARE != StaticDeclarations.PAID_AMOUNT) {
                            guiEvents(btnPaymentType1, true);
                        }
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        ((MainActivity) getActivity()).performPaymentReq(response.getCardType().toString(), "CREDIT", response.getRedactedCardNumber(), authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, "Ingenico", "SALE", "Transaction successful");
                    }

                    //handling signature or thank you receipt
                    ((MainActivity) getActivity()).clearPendingTransactions();
                    // Same rule as for the PCL reader: a trip that needs a signature, or a card of
                    // a listed brand, opens the signature screen. Otherwise the receipt opens once
                    // the trip is fully paid.
                    if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover") || StaticDeclarations.cardType.equals("MasterCard") || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") || StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {
                        showSignatureScreen();
                    } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                        showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                    }
                }
                //Failure response handling
                else if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                    // Failures are handled only while this screen is in view. An Unknown card type
                    // is replaced by one derived from the masked number when that number has at
                    // least four characters.
                    String cardType = response.getCardType().toString();
                    if (cardType.equals(CardType.Unknown.toString()) && response.getRedactedCardNumber().length() >= 4) {
                        CreditCardType type = CreditCardType.determineCreditCardType(response.getRedactedCardNumber());
                        cardType = type.getFullName();
                        StaticDeclarations.tripData.setCardNumber(response.getRedactedCardNumber());
                        StaticDeclarations.tripData.setCardType(cardType);
                    }

                    StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                    ((MainActivity) getActivity()).performPaymentReq(cardType, "CREDIT", response.getRedactedCardNumber(), "", 0, "Ingenico", "SALE", "Transaction failed: " + response.f);
                    // Response code 6002 retries the sale at once. The session is marked as not
                    // renewed and the credit request is set again, so payWithCard starts over and
                    // renews the Ingenico session before charging.
                    if (responseCode == 6002) {
                        StaticDeclarations.isSessionRenewed = false;
                        StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                        payWithCard();
                    } else {
                        Log.e("ingenicoSdk: ", "Error Response Code: " + responseCode);
                        // Any other failure is logged, spoken in accessibility mode and marked as
                        // declined. A prepay sale is dropped and the home screen shown.
                        String failure = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_sale_failed);
                        StaticFunctions.WriteinLogFile("Ingenico Transactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    " + failure + ": " + responseCode + "\n");
                        StaticFunctions.accessibilityTextToSpeech(failure);
                        BackSeatStatus.statusMsg = "Transaction Declined";
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            StaticDeclarations.tripData.setPrePaySaleAmount(0f);
                            ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                        }
                        // The failure report goes to the front seat for every such failure, prepay
                        // or not.
                        sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode), false);

                        // The failure dialog shows the SDK's message, approval code and authorized
                        // amount. The amount is passed in cents, as the SDK returns it.
                        ingenicoResponseDialog(failure, response.f, response.getAuthCode(), response.getAuthorizedAmount().toString(), "Paid Amount:");
                    }
                }

                // After a swiped card, the loudspeaker is turned back on 700 ms later unless a
                // device setup or battery check is running. The check is repeated when the delay
                // ends.
                if (response.getPosEntryMode() == POSEntryMode.MagStripe && !StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!StaticDeclarations.isDeviceSetupCall && !StaticDeclarations.isBatteryCheckCall)
                                StaticFunctions.setLoudSpeaker(true);
                        }
                    }, 700);
                }

            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:ingenicoLogResult] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");

            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Reports the outcome of a prepay sale to the front seat as message 3013, with the paid
     * amount, card details and cached transaction id. Nothing is sent when the activity has no
     * backseatServiceMessenger.
     */
    private void sendPrePaySaleResponseToFrontSeat(String responseMessage, boolean isPaymentSuccess) {
        if (getActivity() != null) {
            try {
                JSONObject messageData = new JSONObject();
                messageData.put("isSuccess", isPaymentSuccess);
                messageData.put("responseMessage", responseMessage);
                messageData.put("paidAmount", StaticDeclarations.tripData.getPaidAmount());
                messageData.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
                messageData.put("authCode", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "");
                messageData.put("cardNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardNumber() : "");
                messageData.put("cardType", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardType() : "");
                messageData.put("transactionId", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCachedTransactionId() : "");
                messageData.put("MessageType", 3013);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    // The same code goes in Message.what and in the JSON's MessageType, with the
                    // JSON as a string in msg.obj. Message.obtain takes the message from the
                    // platform's pool.
                    Message msg = Message.obtain();
                    msg.what = 3013;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:sendPrePaySaleResponseToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the failed sale with its approval code and amount. authorizeAmount is in cents, as the
     * SDK gives it, and must parse as a double, or the dialog is not shown and only a log entry is
     * written.
     */
    public void ingenicoResponseDialog(String ingenicoResponseTitle, String ingenicoResponseMesg, String approvalCode, String authorizeAmount, String ingenicoAuthAmntLbl) {
        // The dialog is built on the UI thread, so the method can be called from any thread. An
        // earlier dialog still showing is dismissed and replaced.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        try {
                            if (cardResponseDialog != null && cardResponseDialog.isShowing()) {
                                cardResponseDialog.dismiss();
                            }
                            cardResponseDialog = new Dialog(getActivity());
                            cardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            cardResponseDialog.setContentView(R.layout.dialog_ingenico_sale_response);
                            cardResponseDialog.setCancelable(false);
                            TextView tvIngenicoResponseTitle = cardResponseDialog.findViewById(R.id.tvIngenicoResponseTitle);
                            TextView tvIngenicoResponseValue = cardResponseDialog.findViewById(R.id.tvIngenicoResponseValue);
                            TextView tvApprovalCodeValue = cardResponseDialog.findViewById(R.id.ApprovalCodeValue);
                            TextView tvIngenicoAuthAmntLbl = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntLbl);
                            TextView tvIngenicoAuthAmntValue = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntValue);
                            final Button btnIngenicoOk = cardResponseDialog.findViewById(R.id.btnIngenicoOk);
                            tvIngenicoAuthAmntLbl.setText(ingenicoAuthAmntLbl);
                            tvIngenicoResponseTitle.setText(ingenicoResponseTitle);
                            tvIngenicoResponseValue.setText(ingenicoResponseMesg);
                            tvApprovalCodeValue.setText(approvalCode);
                            // For example, 2340 is shown as $23.40.
                            tvIngenicoAuthAmntValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(authorizeAmount) / 100.0));
                            // OK closes the dialog, hides the swipe overlay, presses the
                            // activity's swipe cancel button and cancels the pending auto-dismiss.
                            btnIngenicoOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (cardResponseDialog != null) {
                                        cardResponseDialog.dismiss();
                                        cardResponseDialog = null;
                                    }
                                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).btnSwipeCancel.performClick();
                                    if (ingenicoResponseDialogTimerTask != null) {
                                        ingenicoResponseDialogTimerTask.cancel();
                                        ingenicoResponseDialogScheduler.purge();
                                    }
                                }
                            });

                            // A task left from an earlier dialog is cancelled before a new one is
                            // scheduled. purge removes cancelled tasks from the timer's queue.
                            if (ingenicoResponseDialogTimerTask != null) {
                                ingenicoResponseDialogTimerTask.cancel();
                                ingenicoResponseDialogScheduler.purge();
                            }

                            // Auto-dismiss the response dialog after one minute
                            ingenicoResponseDialogTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // The TimerTask runs on the timer thread, so the click is sent
                                    // back to the UI thread, while the fragment still has one.
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnIngenicoOk.performClick();
                                            }
                                        });
                                    }

                                }
                            };

                            // When the task fires, the OK button's own handler runs. The overlay
                            // is hidden and the swipe cancelled just as with a manual press.
                            ingenicoResponseDialogScheduler.schedule(ingenicoResponseDialogTimerTask, 60000);

                            if (cardResponseDialog != null && !cardResponseDialog.isShowing()) {
                                cardResponseDialog.show();
                            }
                        } catch (Exception e) {
                            String msg = "[Exception in TripPaymentFragment:ingenicoResponseDialog] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                        }
                    } else {
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
                        StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }

    }


    //**************************************************************************************************
//*************** This block is related to messages sent to the front seat *************************
//**************************************************************************************************
    private void sendTipUpdateToFrontSeat() {
        // Tells the front seat the current tip as message 3001, with TIP formatted to two
        // decimals, for example 8.00. It reads TIP at call time, so callers set it before calling.
        if (getActivity() != null) {
            try {
                JSONObject messageData = new JSONObject();
                messageData.put("tip", String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
                messageData.put("MessageType", 3001);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3001;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:sendTipUpdateToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    private void sendPromoCodeToFrontSeat(String promoCode) {
        // Sends a promo code to the front seat as message 3003, in the same form as the other
        // front-seat messages.
        if (getActivity() != null) {
            try {
                JSONObject messageData = new JSONObject();
                messageData.put("PromoCode", promoCode);
                messageData.put("MessageType", 3003);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3003;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:sendPromoCodeToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    private void sendPaymentMethodToFrontSeat(String paymentMethod) {
        // Sends the chosen payment method as message 3002. Failures are logged without a toast,
        // unlike the tip update.
        if (getActivity() != null) {
            try {
                JSONObject messageData = new JSONObject();
                messageData.put("paymentMethod", paymentMethod);
                messageData.put("MessageType", 3002);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3002;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:sendPaymentMethodToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    public void sendPaymentProcessingToFrontSeat(boolean isCardPayment, boolean isSettled, double cardBalance, double paidAmount, double bal, String cardNumber, String cardExpiry, String paymentMethod, String cardType, String transactionID, String authCode, String resultCode) {
        // Sends the state of a payment to the front seat as message 3004: whether it was by card
        // and is complete, the amounts paid and owed, card details and the result text. An
        // accessibility announcement is spoken before the message is built.
        if (getActivity() != null) {
            try {
                StaticFunctions.accessibilityTextToSpeech("Payment request send to front seat device");
                JSONObject messageData = new JSONObject();
                messageData.put("isCardPayment", isCardPayment);
                messageData.put("isPaymentComplete", isSettled);
                messageData.put("amountPaid", paidAmount);
                messageData.put("owedAmount", bal);
                messageData.put("cardBalance", cardBalance);
                messageData.put("cardNumber", cardNumber);
                messageData.put("cardExpiry", cardExpiry);
                messageData.put("paymentMethod", paymentMethod);
                messageData.put("cardType", cardType);
                messageData.put("transactionID", transactionID);
                messageData.put("authCode", authCode);
                messageData.put("resultCode", resultCode);
                messageData.put("MessageType", 3004);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3004;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in PaymentActivity:sendPaymentProcessingToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    private void sendIngenicoPaymentRespToFrontSeat(String transID, String approvalId, String cardNo) {
        // Sends a transaction id, approval code and card number to the front seat as message 3005.
        if (getActivity() != null) {
            try {
                JSONObject messageData = new JSONObject();
                messageData.put("transactionId", transID);
                messageData.put("authCode", approvalId);
                messageData.put("cardNum", cardNo);
                messageData.put("MessageType", 3005);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3005;
                    msg.obj = messageData.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String msg = "[Exception in PaymentActivity:sendIngenicoPaymentRespToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    //**************************************************************************************************
//*************** This block is related to Processes related to activities *************************
//**************************************************************************************************
    public void showPaymentReceipt(String confirmationNumber, String cardBalance) {
        // Opens ReceiptActivity only when neither the receipt nor the signature screen is recorded
        // as open and the activity's isRatingRequiredBasedOnSettings is set. Any other case gives
        // a toast and a log line with that flag's value. The total fare goes along, formatted to
        // two decimals.
        if (getActivity() != null) {
            try {
                if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null && ((MainActivity) getActivity()).isRatingRequiredBasedOnSettings) {
                    StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_activity));
                    Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                    intent.putExtra("confirmationNumber", confirmationNumber);
                    intent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
                    intent.putExtra("cardBalance", cardBalance);
                    startActivity(intent);
                } else {
                    StaticFunctions.showToast("showPaymentReceipt has problem", Toast.LENGTH_LONG);
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", "showPaymentReceipt has problem:isRatingRequiredBasedOnSettings " + ((MainActivity) getActivity()).isRatingRequiredBasedOnSettings + "\n");
                }
                // The voucher notice is hidden whether or not the receipt opened.
                tvVoucher.setVisibility(View.GONE);
            } catch (Exception e) {
                String msg = "[Exception in TripPaymentFragment:showPaymentReceipt] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    public void showSignatureScreen() {
        // Starts CaptureSignature unless it is already recorded as open, so repeated calls open it
        // only once. The voucher notice is hidden in both cases.
        try {
            if (CaptureSignature.captureSignatureActivity == null) {
                Intent intent = new Intent(getActivity(), CaptureSignature.class);
                startActivity(intent);
            }
            tvVoucher.setVisibility(View.GONE);
        } catch (Exception e) {
            String msg = "[Exception in TripPaymentFragment:showSignatureScreen] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
        }
    }


    //************************************ FOR SWIPE CALLBACKS **********************************************
    private class IngenicoCreditSaleTransactionCallbackImpl implements TransactionCallback {
        /**
         * Callback for sales started by payWithCard. As an inner class it reads the fragment's
         * getActivity and calls its ingenicoLogResult. updateProgress turns SDK progress reports
         * into on-screen and spoken messages.
         */
        @Override
        public void updateProgress(Integer progressId, String action) {
            if (getActivity() != null) {
                try {
                    // Progress id 1000 makes the swipe cancel button visible again after
                    // payWithCard hid it. The chain below then picks one message per id.
                    if (1000 == progressId) {
                        ((MainActivity) getActivity()).btnSwipeCancel.setVisibility(View.VISIBLE);
                    }
                    // Id 1000 with action C00C asks for the card to be inserted instead of swiped.
                    if (1000 == progressId && action.equals("C00C")) {
                        BackSeatStatus.statusMsg = "Please insert CARD instead of swiping";
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_insert_card_instead_of_swiping), true);
                    } else if (1102 == progressId && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                        BackSeatStatus.statusMsg = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure);
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure));
                    } else if (1001 == progressId) {
                        ((MainActivity) getActivity()).isCardInserted = true;
                        // Id 1001 marks the card as inserted, a flag that later progress messages
                        // and ingenicoLogResult read.
                        BackSeatStatus.statusMsg = "Do not remove CARD";
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card), true);
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card));
                    } else if (1011 == progressId) {
                        BackSeatStatus.statusMsg = "Please remove CARD";
                        StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card), true);
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                    } else if (1013 == progressId) {
                        ((MainActivity) getActivity()).isCardInserted = false;
                        // Id 1013 clears the inserted mark and closes the loading message.
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                    } else if (progressId != 1000 && progressId != 1403) {
                        // Any other id, except 1000 and 1403, shows the SDK's own progress text.
                        // While a card is inserted, that text is prefixed with the do-not-remove
                        // warning.
                        if (((MainActivity) getActivity()).isCardInserted) {
                            BackSeatStatus.statusMsg = "Do not remove CARD " + "\n" + StaticDeclarations.ingenicoSdk.getProgressMessage(progressId);
                            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card) + " \n" + StaticDeclarations.ingenicoSdk.getProgressMessage(progressId), true);
                        } else {
                            BackSeatStatus.statusMsg = StaticDeclarations.ingenicoSdk.getProgressMessage(progressId);
                            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.ingenicoSdk.getProgressMessage(progressId), true);
                        }
                    }
                    // Every report, whether handled above or not, is also passed to the
                    // accessibility speech.
                    StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.ingenicoSdk.getProgressMessage(progressId));
                } catch (Exception e) {
                    String msg = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:updateProgress] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                }
            } else {
                StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        /**
         * Handles the final result on the UI thread, since it updates views and dialogs. The
         * loading message is closed first. A response code whose string form is 1024 goes to the
         * activity's connection handler, and every other code goes to ingenicoLogResult.
         */
        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StaticDeclarations.ingenicoSdk.onLoadingFinish();
                            final String mResponseCode = StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode);
                            if (mResponseCode.equals(String.valueOf(1024))) {
                                ((MainActivity) getActivity()).ingenicoConnectionOrLoginIssue();
                            } else {
                                ingenicoLogResult(responseCode, response);
                            }
                        } catch (Exception e) {
                            String msg = "[Exception in TripPaymentFragment:IngenicoCreditSaleTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", msg + "\n");
                            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                        }
                    }
                });
            } else {
                StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
            }

        }

        /**
         * No application is chosen here, and the callback passed in is never called.
         */
        @Override
        public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
        }

    }

}
