/*
 * Shows the end-of-trip receipt from the intent extras confirmationNumber, totalFare and
 * cardBalance, with every label read through StaticDeclarations.APP_LANGUAGE_CONTEXT so it follows
 * the app's language rather than the device's. Both buttons end in closeReceipt, and the send
 * button first stores the trimmed email. The static receiptActivity points at the open instance
 * from onCreate until closeReceipt or onDestroy clears it.
 */
package ralleren.bsd.backseat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.HomeFragment;

/**
 * The receipt at the end of a paid trip: confirmation number, total fare and card balance from the
 * intent. The email the passenger gives is kept in StaticDeclarations.emailVal for the receipt.
 */
public class ReceiptActivity extends Activity {
    // Set while the receipt is open.
    public static ReceiptActivity receiptActivity;
    private EditText etReceiptEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Set before the layout, so other code can reach this receipt even if a later setup
            // step throws.
            receiptActivity = this;
            setContentView(R.layout.activity_receipt);
            ((TextView) findViewById(R.id.tvReceiptTitle)).setText(getLabel(R.string.receipt_title));
            ((TextView) findViewById(R.id.tvReceiptConfirmationNumber)).setText(getLabel(R.string.trip_detail_confirmation) + getIntent().getStringExtra("confirmationNumber"));
            ((TextView) findViewById(R.id.tvReceiptTotalFare)).setText(getLabel(R.string.payment_receipt_total_fare) + StaticDeclarations.CURRENCY_SYMBOL + getIntent().getStringExtra("totalFare"));
            String cardBalance = getIntent().getStringExtra("cardBalance");
            TextView tvReceiptCardBalance = findViewById(R.id.tvReceiptCardBalance);
            tvReceiptCardBalance.setText(getLabel(R.string.trip_detail_card_balance) + StaticDeclarations.CURRENCY_SYMBOL + cardBalance);
            // The text is set either way, but the row only shows when the extra holds something: a
            // missing or empty cardBalance gives GONE.
            tvReceiptCardBalance.setVisibility(cardBalance == null || cardBalance.isEmpty() ? View.GONE : View.VISIBLE);
            etReceiptEmail = findViewById(R.id.etReceiptEmail);
            etReceiptEmail.setHint(getLabel(R.string.receipt_email_hint));
            Button btnSendReceipt = findViewById(R.id.btnSendReceipt);
            btnSendReceipt.setText(getLabel(R.string.receipt_send));
            btnSendReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before closing; a field holding only spaces stores an empty string,
                    // since trim removes them.
                    StaticDeclarations.emailVal = etReceiptEmail.getText().toString().trim();
                    closeReceipt();
                }
            });
            Button btnNoReceipt = findViewById(R.id.btnNoReceipt);
            btnNoReceipt.setText(getLabel(R.string.receipt_no_thanks));
            btnNoReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeReceipt();
                }
            });
        } catch (Exception e) {
            // A failure in any setup step is only logged, so the screen stays with whatever was
            // set before it.
            StaticFunctions.WriteinLogFile("ReceiptActivity", "[Exception in ReceiptActivity:onCreate] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** The trip is paid, so the back seat goes back to its home screen. */
    private void closeReceipt() {
        StaticFunctions.WriteinLogFile("ReceiptActivity", "Receipt closed, email: " + StaticDeclarations.emailVal + "\n");
        // Cleared before finishing, so nothing sees this receipt as open while it closes;
        // onDestroy clears it again only if it still needs to.
        receiptActivity = null;
        // Guarded because the main screen may not exist; the receipt still finishes either way.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showFragment(HomeFragment.TAG);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only cleared when it still points here, so destroying an older receipt does not drop the
        // reference of a newer one.
        if (receiptActivity == this) {
            receiptActivity = null;
        }
        super.onDestroy();
    }

    private String getLabel(int stringId) {
        return StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(stringId);
    }
}
