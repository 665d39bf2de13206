package ralleren.bsd.backseat.sce;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.SCEFragment;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The short example of secure card entry: hosts the payment SDK's SCEFragment for a credit sale of
 * the intent's "amount" (cents) and prints what comes back. SceExample runs it (see README).
 */
public class SceExampleActivity extends FragmentActivity implements TransactionCallback {
    public final List<Integer> doneCodes = new ArrayList<>();
    public TransactionResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCEFragment loads the page with the SDK's base URL, set when the SDK is initialised.
        Ingenico.getInstance().initialize(this, "https://mpos.example");
        int cents = getIntent().getIntExtra("amount", 0);
        SCECreditSaleTransactionRequest sale = new SCECreditSaleTransactionRequest(new Amount("USD", cents, cents, 0, 0, "", 0), Locale.US);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, SCEFragment.newInstance(sale), SCEFragment.TAG).commit();
        }
    }

    public SCEFragment sceFragment() {
        return (SCEFragment) getSupportFragmentManager().findFragmentByTag(SCEFragment.TAG);
    }

    @Override
    public void updateProgress(Integer progressId, String action) {
        System.out.println("[sce] progress " + progressId);
    }

    @Override
    public void done(Integer responseCode, TransactionResponse response) {
        doneCodes.add(responseCode);
        this.response = response;
        System.out.println("[sce] done " + responseCode + (response == null ? "" : " " + response));
    }

    @Override
    public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
    }
}
