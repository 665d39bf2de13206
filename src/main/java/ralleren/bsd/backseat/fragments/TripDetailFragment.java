/*
 * A screen fragment that shows the current trip and fare and offers a language change and a
 * card-balance check. Every displayed value comes from static fields in StaticDeclarations, and
 * every label comes from APP_LANGUAGE_CONTEXT, so updateTripDetail must run again whenever the
 * trip, the fare or the language changes. onViewCreated looks up every view and then calls
 * updateTripDetail once. Clicks go to MainActivity, which opens the language dialog or the card
 * type screen.
 */
package ralleren.bsd.backseat.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Locale;

/**
 * The fare summary beside the home and payment screens: the trip, its fare, tip, paid amount and
 * balance due, the ride card inquiry's answer, and the change-language control.
 */
public class TripDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * The name passed to MainActivity.showFragment to select this screen.
     */
    public static String TAG = "Trip Detail";
    /**
     * These fields are public, so code outside this class can read or change the views; they are
     * null until onViewCreated has run.
     */
    public RelativeLayout rlDriverLayout, rlTripSummary;
    public Button btnCheckCardBal;
    public TextView tvTripDetailInquiryResponse, tvTripDetailAmountPaidLbl, tvTripDetailAmountPaidVal, tvTripDetailBalDueLbl, tvTripDetailBalDueVal;
    private TextView tvChangeLanguage, tvConfirmationNumber, tvDropOffAddress, tvTripDetailTitle;
    private TextView tvTripDetailFareLbl, tvTripDetailFareVal, tvTripDetailExtraLbl, tvTripDetailExtraVal, tvTripDetailDiscountLbl, tvTripDetailDiscountVal;
    private TextView tvTripDetailTipLbl, tvTripDetailTipVal, tvTripDetailTotalLbl, tvTripDetailTotalVal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_trip_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            rlDriverLayout = view.findViewById(R.id.rlDriverLayout);
            rlTripSummary = view.findViewById(R.id.rlTripSummary);
            btnCheckCardBal = view.findViewById(R.id.btnCheckCardBal);
            tvTripDetailInquiryResponse = view.findViewById(R.id.tvTripDetailInquiryResponse);
            tvTripDetailAmountPaidLbl = view.findViewById(R.id.tvTripDetailAmountPaidLbl);
            tvTripDetailAmountPaidVal = view.findViewById(R.id.tvTripDetailAmountPaidVal);
            tvTripDetailBalDueLbl = view.findViewById(R.id.tvTripDetailBalDueLbl);
            tvTripDetailBalDueVal = view.findViewById(R.id.tvTripDetailBalDueVal);
            tvChangeLanguage = view.findViewById(R.id.tvChangeLanguage);
            tvTripDetailTitle = view.findViewById(R.id.tvTripDetailTitle);
            tvConfirmationNumber = view.findViewById(R.id.tvConfirmationNumber);
            tvDropOffAddress = view.findViewById(R.id.tvDropOffAddress);
            tvTripDetailFareLbl = view.findViewById(R.id.tvTripDetailFareLbl);
            tvTripDetailFareVal = view.findViewById(R.id.tvTripDetailFareVal);
            tvTripDetailExtraLbl = view.findViewById(R.id.tvTripDetailExtraLbl);
            tvTripDetailExtraVal = view.findViewById(R.id.tvTripDetailExtraVal);
            tvTripDetailDiscountLbl = view.findViewById(R.id.tvTripDetailDiscountLbl);
            tvTripDetailDiscountVal = view.findViewById(R.id.tvTripDetailDiscountVal);
            tvTripDetailTipLbl = view.findViewById(R.id.tvTripDetailTipLbl);
            tvTripDetailTipVal = view.findViewById(R.id.tvTripDetailTipVal);
            tvTripDetailTotalLbl = view.findViewById(R.id.tvTripDetailTotalLbl);
            // This view is looked up last, and updateTripDetail tests it for null, so every lookup
            // above must stay before it.
            tvTripDetailTotalVal = view.findViewById(R.id.tvTripDetailTotalVal);
            // The whole language row is clickable, not only its text.
            view.findViewById(R.id.rlChangeLanguage).setOnClickListener(this);
            btnCheckCardBal.setOnClickListener(this);
            // Fills the screen once; any later change needs another call from outside the
            // fragment.
            updateTripDetail();
        } catch (Exception e) {
            // Any failure here, such as a view ID missing from the layout, is logged, and the
            // screen stays as inflated.
            String msg = "[Exception in TripDetailFragment:onViewCreated] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", msg + "\n");
        }
    }

    @Override
    public void onAttach(Context context) {
        try {
            // The cast below assumes the host is MainActivity; any other host throws a
            // ClassCastException, which is caught and logged. changeAppLanguage runs here, before
            // the views exist and so before the first getLabel call.
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e) {
            String msg = "[Exception in TripDetailFragment:onAttach] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", msg + "\n");
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the fragment has left its activity are ignored, since every
        // branch needs MainActivity.
        if (getActivity() != null) {
            switch (view.getId()) {
                case R.id.rlChangeLanguage:
                    ((MainActivity) getActivity()).showChangeLanguageDialog();
                    break;
                case R.id.btnCheckCardBal:
                    // The passenger picks the ride card on the card type screen, which then reads it
                    // and asks the front seat for its balance.
                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                    ((MainActivity) getActivity()).showFragment(CardTypeFragment.TAG);
                    break;
            }
        }
    }

    /** Shows the trip and its fare as they stand, with the labels in the app's language. */
    public void updateTripDetail() {
        // getActivity is null once the fragment is detached, and tvTripDetailTotalVal stays null
        // until onViewCreated; because it is found last, a non-null value means every view is
        // ready.
        if (getActivity() == null || tvTripDetailTotalVal == null) {
            return;
        }
        try {
            // Labels are set on every call, so a language switch shows here as soon as this method
            // runs again.
            tvChangeLanguage.setText(getLabel(R.string.change_language));
            tvTripDetailTitle.setText(getLabel(R.string.trip_detail_title));
            tvTripDetailFareLbl.setText(getLabel(R.string.trip_detail_fare));
            tvTripDetailExtraLbl.setText(getLabel(R.string.trip_detail_extra));
            tvTripDetailDiscountLbl.setText(getLabel(R.string.trip_detail_discount));
            tvTripDetailTipLbl.setText(getLabel(R.string.trip_detail_tip));
            tvTripDetailTotalLbl.setText(getLabel(R.string.payment_receipt_total_fare));
            tvTripDetailAmountPaidLbl.setText(getLabel(R.string.trip_detail_paid));
            tvTripDetailBalDueLbl.setText(getLabel(R.string.trip_detail_balance_due));
            btnCheckCardBal.setText(getLabel(R.string.check_card_balance));

            // Without a trip, the confirmation and address are blank and the extra shows zero,
            // while the fare fields still come from StaticDeclarations.
            boolean hasTrip = StaticDeclarations.tripData != null;
            tvConfirmationNumber.setText(hasTrip ? getLabel(R.string.trip_detail_confirmation) + StaticDeclarations.tripData.getConfirmationNumber() : "");
            tvDropOffAddress.setText(hasTrip ? StaticDeclarations.tripData.getDropOffAddress() : "");
            // FARE_UPDATE is held as text: empty reads as 0, and "12.5" shows as $12.50 with the
            // default symbol. A non-numeric value throws here, and the catch leaves this field and
            // every later one unchanged.
            tvTripDetailFareVal.setText(amount(Double.parseDouble(StaticDeclarations.FARE_UPDATE.isEmpty() ? "0" : StaticDeclarations.FARE_UPDATE)));
            tvTripDetailExtraVal.setText(amount(hasTrip ? StaticDeclarations.tripData.getCurrentExtra() : 0));
            tvTripDetailDiscountVal.setText(amount(StaticDeclarations.DISCOUNT));
            tvTripDetailTipVal.setText(amount(StaticDeclarations.TIP));
            tvTripDetailTotalVal.setText(amount(StaticDeclarations.TOTAL_FARE));
            tvTripDetailAmountPaidVal.setText(amount(StaticDeclarations.PAID_AMOUNT));
            tvTripDetailBalDueVal.setText(amount(StaticDeclarations.DUE_AMOUNT));
            // The inquiry line is made visible only for a positive card balance; otherwise its
            // visibility is left as it was.
            if (hasTrip && StaticDeclarations.tripData.getCardBalance() > 0) {
                tvTripDetailInquiryResponse.setText(StaticDeclarations.InquirySuccessCardType + " " + getLabel(R.string.trip_detail_card_balance) + amount(StaticDeclarations.tripData.getCardBalance()));
                tvTripDetailInquiryResponse.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            String msg = "[Exception in TripDetailFragment:updateTripDetail] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", msg + "\n");
        }
    }

    /**
     * Reads from APP_LANGUAGE_CONTEXT, the context for the app's chosen language, instead of from
     * this fragment's own resources.
     */
    private String getLabel(int stringId) {
        return StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(stringId);
    }

    private String amount(double value) {
        // Locale.US fixes a decimal point and two decimals after the symbol: 3.1 gives $3.10, and
        // -2 gives $-2.00.
        return String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, value);
    }
}
