/*
 * Shows the payment-type picker: a row of icons whose images and visibility come from the home
 * screen's payment icon list, and a choice among them moves the trip on. onResume refreshes the
 * title and icons, speaks a prompt and arms a one-shot three-minute timer. If the trip data exists
 * and still has no card type when the timer fires, the timer returns to the home screen. Taps and
 * long presses both go through guiEvents, which either performs the icon's action or speaks its
 * description, depending on accessibility mode. Cash, card and close return home through
 * showHomeScreenAndCardBalanceButton, while the other four icons open a passenger-count dialog
 * whose buttons pass the chosen card type to the activity's decryptedTrackDataRequest.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click and long-click listener for every view that clickListener wires, so both
 * gestures end up in guiEvents.
 */
public class CardTypeFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Compared, ignoring case, with StaticDeclarations.fragmentInView to tell whether this screen
     * is the one currently shown; onResume and the timer act only when they match.
     */
    public static String TAG = "Select Card Type";
    private ConstraintLayout clCardTypeLayout;
    public ImageView ivClose;
    private ImageView ivCash;
    private ImageView ivCard;
    private ImageView ivTorrance;
    private ImageView ivCityRide;
    private ImageView ivWeHo;
    private ImageView ivBellCab;
    private TextView tvCardTypeTitle;

    /**
     * Static, so the pending auto-close task is shared across instances: onResume cancels any
     * earlier one before scheduling a new one, and onDestroy cancels it.
     */
    public static TimerTask cardTypeTimerTask;
    /**
     * Each instance owns its own Timer, whose background thread runs the scheduled task.
     */
    public Timer cardTypeScheduler = new Timer();

    //Dialog box
    public Dialog passengerCountDialog;

    /**
     * Static flag: set true in onResume when this screen is current, and cleared when the timer
     * fires or the close icon is tapped.
     */
    public static boolean isCardFragmentVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in the base onCreate is logged and shown as a toast instead of propagating.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            String strExceptionMsg ="[Exception in CardTypeFragment:onCreate] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
            StaticFunctions.showToast(strExceptionMsg,Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_card_type, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // View lookups and listener wiring happen here, so fields such as ivCash stay null
            // until this runs.
            initializeUXVariables(view);
        } catch (Exception ex) {
            String strExceptionMsg ="[Exception in CardTypeFragment:onViewCreated] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
            StaticFunctions.showToast(strExceptionMsg,Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A detached fragment has no activity, so every UI step is skipped and only the orphan log
        // and toast are produced.
        if(getActivity() != null) {
            updateAppLanguage();

            // When another screen is current, only the language refresh above runs: no speaker
            // change, icon reload, prompt or timer.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                isCardFragmentVisible = true;

                // Turns the loud speaker on when no wired headset is plugged in, or when swiper
                // setup has completed and no battery check call is running; a headset during
                // swiper setup leaves the speaker unchanged.
                if (StaticDeclarations.audioManager.isWiredHeadsetOn() == false ||
                        (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED == true && StaticDeclarations.isBatteryCheckCall == false)) {
                    StaticFunctions.setLoudSpeaker(true);
                }

                try {
                    // Publishes this activity as the global context used by the static helpers
                    // called below.
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();

                    //Loads the payment option icons
                    changePaymentMethodIcons();

                    if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                        // The prompt is read from APP_LANGUAGE_CONTEXT, so it is spoken in the
                        // app's chosen language rather than the system one.
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.select_payment_options));
                        //close dialog which is open
                        if (passengerCountDialog != null && passengerCountDialog.isShowing()) passengerCountDialog.dismiss();
                        //Stop on going timer
                        if (cardTypeTimerTask != null) {
                            // cancel stops the earlier task from firing, and purge removes
                            // cancelled tasks from the timer's queue, so only the newest
                            // three-minute window is live after each resume.
                            cardTypeTimerTask.cancel();
                            cardTypeScheduler.purge();
                        }
                        //Start auto close card fragment 3Mins
                        cardTypeTimerTask = new TimerTask() {
                            @Override
                            public void run() {

                                // The task runs on the Timer's background thread, so all view work
                                // is posted to the UI thread; the activity is checked again
                                // because the fragment may detach before the post runs.
                                if(getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //close dialog
                                            if(getActivity() != null) {

                                                isCardFragmentVisible = false;

                                                if (cardTypeTimerTask != null) {
                                                    cardTypeTimerTask.cancel();
                                                    cardTypeScheduler.purge();
                                                }

                                                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                                                    // Returns home only when trip data exists and its
                                                    // card type is still empty; with null trip data, or
                                                    // once a card type is set, the screen stays open.
                                                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardType().isEmpty()) {
                                                        if (passengerCountDialog != null && passengerCountDialog.isShowing())
                                                            passengerCountDialog.dismiss();

                                                        //Show Home Fragment
                                                        ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);

                                                        // The check-balance button on the trip detail screen
                                                        // is made visible when the pay status is "0", the
                                                        // card balance is zero and balance checks are
                                                        // allowed; otherwise its visibility is left
                                                        // unchanged.
                                                        if(StaticDeclarations.tripData == null ||
                                                                (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0 &&
                                                                        StaticDeclarations.ALLOW_CHECK_BALANCE)){
                                                            ((MainActivity) getActivity()).tripdetailFragment.btnCheckCardBal.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // 180000 ms is 180 s, or three minutes; this overload of schedule runs the
                        // task once and does not repeat.
                        cardTypeScheduler.schedule(cardTypeTimerTask, 180000L);
                    }

                } catch (Exception ex) {
                    String strExceptionMsg = "[Exception in CardTypeFragment:onResume] " + "\n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg +"\n");
                    StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
                }
            }

        } else {
            // Reached when the fragment has no activity; the same log-and-toast pattern guards
            // every method below.
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        try {
            // A context that is not a MainActivity makes the cast throw ClassCastException; this
            // handler only logs it and shows no toast.
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception ex) {
            String strExceptionMsg ="[Exception in CardTypeFragment:onAttach] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
    	}
    }

    /**
     * Walks the home fragment's payment icon list and maps each entry's icon ID, "1" to "6", to
     * one ImageView. An entry with a usable image link is shown and loaded through Glide, and any
     * other entry hides its view. IDs outside that range are ignored, and an empty list leaves
     * every icon as the layout defines it. When two entries share an ID, the later one decides.
     */
    private void changePaymentMethodIcons(){
        if(getActivity() != null) {

            try {
                if (((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 0) {
                    for (int i = 0; i <= ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() - 1; i++) {
                        String iconLink = ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(i).getIconLink();
                        String iconId = ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(i).getIconID();
                        boolean validIconLink = false;
                        // Only links ending in png, jpg or jpeg count, and endsWith is
                        // case-sensitive: "icon.png" is loaded, while "icon.PNG", "icon.gif" and
                        // an empty link hide the view.
                        if (!iconLink.isEmpty() && (iconLink.endsWith("png") || iconLink.endsWith("jpg") || iconLink.endsWith("jpeg"))) {
                            validIconLink = true;
                        }

                        // IDs map to ivCash (1), ivCard (2), ivCityRide (3), ivWeHo (4),
                        // ivTorrance (5) and ivBellCab (6).
                        if (iconId.equalsIgnoreCase("1")) {
                            if (validIconLink) {
                                ivCash.setVisibility(View.VISIBLE);
                                // Glide.with(this) ties the request to this fragment's lifecycle,
                                // and AUTOMATIC lets Glide choose what to keep in its disk cache
                                // based on the image source.
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivCash);
                            } else {
                                ivCash.setVisibility(View.GONE);
                            }
                        } else if (iconId.equalsIgnoreCase("2")) {
                            if (validIconLink) {
                                ivCard.setVisibility(View.VISIBLE);
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivCard);
                            } else {
                                ivCard.setVisibility(View.GONE);
                            }
                        } else if (iconId.equalsIgnoreCase("3")) {
                            if (validIconLink) {
                                ivCityRide.setVisibility(View.VISIBLE);
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivCityRide);
                            } else {
                                ivCityRide.setVisibility(View.GONE);
                            }
                        } else if (iconId.equalsIgnoreCase("4")) {
                            if (validIconLink) {
                                // A usable ID 4 entry stretches ivCityRide to fill its bounds.
                                // With no ID 4 entry in the list, ivCityRide keeps whatever scale
                                // type the layout gives it.
                                ivCityRide.setScaleType(ImageView.ScaleType.FIT_XY);
                                ivWeHo.setVisibility(View.VISIBLE);
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivWeHo);
                            } else {
                                //When WeHo icon is not found resize City Ride with WeHo icon
                                ivWeHo.setVisibility(View.GONE);
                                ivCityRide.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        } else if (iconId.equalsIgnoreCase("5")) {
                            if (validIconLink) {
                                ivTorrance.setVisibility(View.VISIBLE);
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivTorrance);
                            } else {
                                ivTorrance.setVisibility(View.GONE);
                            }
                        } else if (iconId.equalsIgnoreCase("6")) {
                            if (validIconLink) {
                                ivBellCab.setVisibility(View.VISIBLE);
                                Glide.with(this).load(iconLink).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(ivBellCab);
                            } else {
                                ivBellCab.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                String strExceptionMsg ="[Exception in CardTypeFragment:changePaymentMethodIcons] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
            }

        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling here keeps a pending auto-close from firing after the fragment is gone;
            // super.onDestroy sits outside the try so it runs even if cancelling throws.
            if (cardTypeTimerTask != null) {
                cardTypeTimerTask.cancel();
                cardTypeScheduler.purge();
            }
        } catch (Exception ex) {
            String strExceptionMsg ="[Exception in CardTypeFragment:onDestroy] " + "\n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
            StaticFunctions.showToast(strExceptionMsg,Toast.LENGTH_LONG);
        }
        super.onDestroy();
    }

    //region updateAppLanguage
    public void updateAppLanguage() {
        try {
            // Called from onResume and from initializeUXVariables; the null check covers a call
            // made before the view has been bound.
            if (tvCardTypeTitle != null)
                tvCardTypeTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.select_payment_options));
        } catch (Exception ex) {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "CardTypeFragment:updateAppLanguage\n");
            StaticFunctions.showToast("CardTypeFragment updateAppLanguage", Toast.LENGTH_LONG);
        }
    }
    //endregion

    //region initializeUXVariables
    private void initializeUXVariables(View view) {
        if(getActivity() != null) {

            try{
                // All fields are bound before clickListener runs, because it dereferences each of
                // them.
                clCardTypeLayout = view.findViewById(R.id.clCardTypeLayout);
                tvCardTypeTitle = view.findViewById(R.id.tvCardTypeTitle);
                ivClose = view.findViewById(R.id.iv_close);
                ivCash = view.findViewById(R.id.ivCash);
                ivCard = view.findViewById(R.id.ivCard);
                ivCityRide = view.findViewById(R.id.ivCityRide);
                ivWeHo = view.findViewById(R.id.ivWeHo);
                ivTorrance = view.findViewById(R.id.ivTorrance);
                ivBellCab = view.findViewById(R.id.ivBellCab);

                clickListener();

                // Sets the title text once the view exists; onResume repeats the call so that a
                // later language change is applied.
                updateAppLanguage();

            }catch (Exception ex)
            {
                String strExceptionMsg ="[Exception in CardTypeFragment:initializeUXVariables] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
            }

        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //endregion

    //region clickListener
    private void clickListener() {
        if(getActivity() != null) {

            try {
                // The background layout is registered too, so a tap outside the icons still
                // reaches guiEvents, which closes the language dialog.
                clCardTypeLayout.setOnClickListener(this);
                ivClose.setOnClickListener(this);
                ivCash.setOnClickListener(this);
                ivCard.setOnClickListener(this);
                ivCityRide.setOnClickListener(this);
                ivWeHo.setOnClickListener(this);
                ivTorrance.setOnClickListener(this);
                ivBellCab.setOnClickListener(this);

                clCardTypeLayout.setOnLongClickListener(this);
                ivClose.setOnLongClickListener(this);
                ivCash.setOnLongClickListener(this);
                ivCard.setOnLongClickListener(this);
                ivCityRide.setOnLongClickListener(this);
                ivWeHo.setOnLongClickListener(this);
                ivTorrance.setOnLongClickListener(this);
                ivBellCab.setOnLongClickListener(this);
            } catch (Exception ex) {
                String strExceptionMsg = "[Exception in CardTypeFragment:clickListener] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //endregion

    //region onClick
    @Override
    public void onClick(View view) {
        if(getActivity() != null) {

            try{
                // Accessibility mode swaps the gesture roles: a plain tap speaks the icon's
                // description, and a long press, handled below, performs the action.
                if(StaticDeclarations.IS_ACCESSIBILITY_MODE){
                    guiEvents(view, false);
                }
                else {
                    guiEvents(view, true);
                }


            }
            catch (Exception ex)
            {
                String strExceptionMsg = "[Exception in CardTypeFragment:onClick] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //endregion

    //region onLongClick
    @Override
    public boolean onLongClick(View view) {
        if(getActivity() != null) {
            // This is the mirror of onClick: in accessibility mode the long press acts; otherwise
            // it speaks. guiEvents catches its own exceptions, so no try block is needed here.
            if(StaticDeclarations.IS_ACCESSIBILITY_MODE){
                guiEvents(view, true);
            }
            else {
                guiEvents(view, false);
            }

        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
        // The long press is consumed, so releasing it does not fire the click as well.
        return true;
    }
    //endregion

    //region guiEvents
    private void guiEvents(View view, boolean isClick){
        // isClick true performs the icon's action and false speaks its description through
        // accessibilityTextToSpeech. The background layout closes the language dialog in either
        // case, and any other view ID does nothing.
        if(getActivity() != null) {

            try {
                switch (view.getId()){
                    case R.id.iv_close:
                        if(isClick) {
                            isCardFragmentVisible = false;

                            // Before going home, a click is simulated on one of the home
                            // fragment's controls: ivMaxDisplay when PIMShowMediaFullScreen is
                            // set, otherwise ivFareSummary.
                            if(StaticDeclarations.PIMShowMediaFullScreen){
                                ((MainActivity) getActivity()).homeFragment.ivMaxDisplay.performClick();
                            }
                            else {
                                ((MainActivity) getActivity()).homeFragment.ivFareSummary.performClick();
                            }

                            // Goes home and possibly shows the check-balance button; the close
                            // action does not change BackSeatStatus.statusMsg.
                            showHomeScreenAndCardBalanceButton();

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_close));
                        }
                        break;
                    case R.id.ivCash:
                        if(isClick) {
                            // Cash leaves the screen first and then records a fixed status
                            // message; it does not touch PREPAID_CARD_SALE_ICON_LINK.
                            showHomeScreenAndCardBalanceButton();

                            BackSeatStatus.statusMsg = "Cash/Credit Card Payment";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_cash));
                        }
                        break;
                    case R.id.ivCard:
                        if(isClick) {
                            showHomeScreenAndCardBalanceButton();

                            // The status text is built from the name of icon list entry 1, the
                            // card icon's, followed by " Payment". If the list is shorter, the
                            // exception is caught below and the screen stays open.
                            BackSeatStatus.statusMsg = ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(1).getIconName() + " Payment";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_credit));
                        }
                        break;
                    case R.id.ivCityRide:
                        if(isClick) {
                            // The status text, dialog title and prepaid icon link all come from
                            // icon list entry 2. When the list has two entries or fewer, a fixed
                            // label and an empty link are used instead.
                            BackSeatStatus.statusMsg = ((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 2) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(2).getIconName() : "City Ride - Ask PAX to Swipe Card");
                            // The name passed here is not displayed by showPassengerCountDialog,
                            // whose title comes from string resources; it is kept only to hand to
                            // decryptedTrackDataRequest. Unlike cash and card, this case does not
                            // leave the screen, which stays open until the dialog or the timer
                            // moves on.
                            showPassengerCountDialog((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 2) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(2).getIconName() : "City Ride");
                            StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = (((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 2) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(2).getIconLink() : "";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_city_ride));
                        }
                        break;
                    case R.id.ivWeHo:
                        if(isClick) {
                            // Same pattern as above, using icon list entry 3. The fallback applies
                            // when the list has three entries or fewer.
                            BackSeatStatus.statusMsg = ((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 3) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(3).getIconName() : "WeHo - Ask PAX to Swipe Card");
                            showPassengerCountDialog((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 3) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(3).getIconName() : "WeHo");
                            StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = (((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 3) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(3).getIconLink() : "";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_weho));
                        }
                        break;
                    case R.id.ivTorrance:
                        if(isClick) {
                            // Same pattern as above, using icon list entry 4. The fallback applies
                            // when the list has four entries or fewer.
                            BackSeatStatus.statusMsg = ((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 4) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(4).getIconName() : "TCTP dial a Taxi - Ask PAX to Swipe Card");
                            showPassengerCountDialog((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 4) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(4).getIconName() : "TCTP dial a Taxi");
                            StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = (((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 4) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(4).getIconLink() : "";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_beverly_hills));
                        }
                        break;
                    case R.id.ivBellCab:
                        if(isClick) {
                            // Same pattern as above, using icon list entry 5. The fallback applies
                            // when the list has five entries or fewer.
                            BackSeatStatus.statusMsg = ((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 5) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(5).getIconName() : "TCTP Senior Taxi - Ask PAX to Swipe Card");
                            showPassengerCountDialog((((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 5) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(5).getIconName() : "TCTP Senior Taxi");
                            StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK = (((MainActivity) getActivity()).homeFragment.paymentIconInfoList.size() > 5) ? ((MainActivity) getActivity()).homeFragment.paymentIconInfoList.get(5).getIconLink() : "";

                            if(getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_type_fragment_bell_cab));
                        }
                        break;
                    // A tap or long press on the empty background only closes the language dialog,
                    // leaving the payment screen open.
                    case R.id.clCardTypeLayout:
                        if(getActivity() != null) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                }
            } catch (Exception ex) {
                String strExceptionMsg = "[Exception in CardTypeFragment:guiEvents] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg,Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //endregion

    private void showHomeScreenAndCardBalanceButton(){
        if(getActivity() != null) {

            try {
                // Short-circuit evaluation means null trip data shows the button without calling
                // its getters. For example, null trip data shows the button; pay status "1" leaves
                // it as it was, because this method only ever shows it and never hides it.
                if(StaticDeclarations.tripData == null ||
                        (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0 &&
                                StaticDeclarations.ALLOW_CHECK_BALANCE)){
                    // Reaches the trip detail screen through the static MainActivity.getInstance()
                    // rather than this fragment's own activity, then switches to the home screen.
                    MainActivity.getInstance().tripdetailFragment.btnCheckCardBal.setVisibility(View.VISIBLE);
                }

                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
            } catch (Exception ex) {
                String strExceptionMsg ="[Exception in CardTypeFragment:showHomeScreenAndCardBalanceButton] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg,Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    //region showPassengerCountDialog
    private void showPassengerCountDialog(final String cardType) {
        if (getActivity() != null) {
            try {
                // Dismisses any earlier dialog first, so at most one passenger-count dialog is
                // showing from this fragment.
                if (passengerCountDialog != null) {
                    passengerCountDialog.dismiss();
                }

                passengerCountDialog = new Dialog(getActivity());
                passengerCountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The dialog is sized to 90% of the screen, with truncation: a 1366x768 display
                // gives 1229x691, because 1229.4 and 691.2 are cut down by the int casts.
                int width = (int) (displayMetrics.widthPixels * 0.90);
                int height = (int) (displayMetrics.heightPixels * 0.90);
                passengerCountDialog.getWindow().setLayout(width, height);

                passengerCountDialog.setContentView(R.layout.dialog_passenger_count);

                TextView tvPassengerTitle = passengerCountDialog.findViewById(R.id.tvPassengerTitle);

                Button btnPassenger1 = passengerCountDialog.findViewById(R.id.btnPassenger1);
                Button btnPassenger2 = passengerCountDialog.findViewById(R.id.btnPassenger2);
                Button btnPassenger3 = passengerCountDialog.findViewById(R.id.btnPassenger3);
                Button btnPassenger4 = passengerCountDialog.findViewById(R.id.btnPassenger4);

                Button btnPassengerCancel = passengerCountDialog.findViewById(R.id.btnPassengerDialogCancel);

                tvPassengerTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.select_passengers));
                btnPassengerCancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));

                //Show Dialog
                passengerCountDialog.show();

                // Clears the session-renewed flag each time the dialog opens, before any passenger
                // count is chosen.
                StaticDeclarations.isSessionRenewed = false;

                btnPassenger1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passengerCountDialog.dismiss();
                        // The stored count is the button's own label text, so the value comes from
                        // the dialog layout; the activity is then asked for track data under the
                        // card type chosen on this screen.
                        StaticDeclarations.passengerCount = btnPassenger1.getText().toString();
                        ((MainActivity) getActivity()).decryptedTrackDataRequest(cardType);
                    }
                });
                btnPassenger2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passengerCountDialog.dismiss();
                        StaticDeclarations.passengerCount = btnPassenger2.getText().toString();
                        ((MainActivity) getActivity()).decryptedTrackDataRequest(cardType);
                    }
                });
                btnPassenger3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passengerCountDialog.dismiss();
                        StaticDeclarations.passengerCount = btnPassenger3.getText().toString();
                        ((MainActivity) getActivity()).decryptedTrackDataRequest(cardType);
                    }
                });
                btnPassenger4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passengerCountDialog.dismiss();
                        StaticDeclarations.passengerCount = btnPassenger4.getText().toString();
                        ((MainActivity) getActivity()).decryptedTrackDataRequest(cardType);
                    }
                });
                btnPassengerCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only dismisses the dialog: no passenger count is stored, no
                        // request is made and the payment screen stays open.
                        passengerCountDialog.dismiss();
                    }
                });

            } catch (Exception ex) {
                String strExceptionMsg = "[Exception in CardTypeFragment:showPassengerCountDialog] " + "\n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("CardTypeFragment", strExceptionMsg + "\n");
                StaticFunctions.showToast(strExceptionMsg, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("CardTypeFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("CardTypeFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }
    //endregion
}
