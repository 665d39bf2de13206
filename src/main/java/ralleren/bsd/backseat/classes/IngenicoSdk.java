/*
 * Wraps the mPOS SDK singleton for the payment flow. The constructor initializes the SDK with the
 * server URL from the settings, so it must run before connectReader. A successful connect stores
 * the device, saves it to the settings and opens a session through login, and a failed login is
 * reported back to MainActivity. Results are shared through StaticDeclarations flags rather than
 * return values, and the loading and waiting dialogs are each one ProgressDialog reused across
 * calls.
 */
package ralleren.bsd.backseat.classes;

import android.app.ProgressDialog;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.DeviceCallback;
import com.alnolix.mpos.sdk.callbacks.ResponseCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * The app's side of the mPOS payment SDK: it connects the card reader, keeps the SDK session,
 * builds the SDK's requests, names its codes, and shows the loading and waiting dialogs of a
 * payment.
 */
public class IngenicoSdk {
    private final MainActivity mainActivity;
    private ProgressDialog loadingDialog, waitingDialog;
    private Device connectedDevice;

    public IngenicoSdk(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        Ingenico.getInstance().initialize(mainActivity, AppSharedPreferences.getServerUrl(mainActivity));
    }

    /** Connects the reader named in the settings, or the one the SDK finds, then opens a session. */
    public void connectReader() {
        // Raised for the length of the connect call; the callback lowers it first, whatever the
        // outcome.
        StaticDeclarations.isDeviceSetupCall = true;
        Ingenico.getInstance().device().connect(AppSharedPreferences.getSwiperBluetoothDeviceInfo(mainActivity), new DeviceCallback() {
            @Override
            public void done(Integer responseCode, Device device) {
                StaticDeclarations.isDeviceSetupCall = false;
                // Code 0 means connected, so both flags are true only then; any other code sets
                // both false, so a failed retry clears an earlier success.
                StaticDeclarations.IS_INGENICO_CONNECTED = responseCode == 0;
                StaticDeclarations.IS_SWIPER_SETUP_COMPLETED = responseCode == 0;
                if (responseCode == 0) {
                    connectedDevice = device;
                    // Saved so the next connectReader asks for this same reader.
                    AppSharedPreferences.setSwiperBluetoothDeviceInfo(mainActivity, device);
                    StaticFunctions.WriteinLogFile("Ingenico Transactions", "Card reader connected: " + device.getName() + "\n");
                    // A session is opened straight away, with nothing to run after it.
                    login(null);
                } else {
                    StaticFunctions.WriteinLogFile("Ingenico Transactions", "Card reader not connected: " + getResponseCodeString(responseCode) + "\n");
                }
            }
        });
    }

    /** Opens a new SDK session; afterLogin runs once it is open. */
    public void login(final Runnable afterLogin) {
        Ingenico.getInstance().user().login(AppSharedPreferences.getIngenicoUser(mainActivity), AppSharedPreferences.getIngenicoPassword(mainActivity), new ResponseCallback() {
            @Override
            public void done(Integer responseCode) {
                // True only for code 0; a failed login clears it.
                StaticDeclarations.isSessionRenewed = responseCode == 0;
                StaticFunctions.WriteinLogFile("Ingenico Transactions", "Login: " + getResponseCodeString(responseCode) + "\n");
                // On failure afterLogin never runs, and MainActivity handles the issue instead.
                if (responseCode != 0) {
                    mainActivity.ingenicoConnectionOrLoginIssue();
                } else if (afterLogin != null) {
                    afterLogin.run();
                }
            }
        });
    }

    public boolean isPaired(Device device) {
        // Readers are matched by name only; the result is false when either side is null,
        // including before any successful connect.
        return device != null && connectedDevice != null && connectedDevice.getName().equals(device.getName());
    }

    public CreditSaleTransactionRequest getCardSaleTransactionRequest(String currencyCode, int total, int subtotal, int tax, String discountDescription, int tip) {
        // The currency code here is the caller's, unlike the auth-complete request, which takes it
        // from StaticDeclarations.currencyFormat.
        return new CreditSaleTransactionRequest(new Amount(currencyCode, total, subtotal, tax, 0, discountDescription, tip));
    }

    public CreditAuthCompleteTransactionRequest getCreditAuthCompleteTransactionRequest(String originalTransactionId, String longitude, String latitude, int total, int subtotal, int tip, int tax) {
        // The code is the ISO 4217 code of the app's currency format, for example "USD" for a
        // US-dollar format; no discount description is passed.
        Amount amount = new Amount(StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(), total, subtotal, tax, 0, "", tip);
        return new CreditAuthCompleteTransactionRequest(originalTransactionId, amount, longitude, latitude);
    }

    public String getProgressMessage(Integer progressId) {
        // Unlisted progress ids, for example 1005, fall through to the generic "Processing".
        switch (progressId) {
            case 1000: return "Waiting for card";
            case 1001: return "Card inserted";
            case 1011: return "Please remove card";
            case 1013: return "Card removed";
            case 1102: return "Card read failed";
            default: return "Processing";
        }
    }

    /** The SDK's text for a code; a code it does not name is given as its number. */
    public String getResponseCodeString(Integer responseCode) {
        switch (responseCode) {
            case 0: return "Success";
            case 4001: return "Invalid amount";
            case 4002: return "Transaction declined";
            case 4003: return "Card expired";
            case 4004: return "Invalid card data";
            case 4946: return "Transaction cancelled";
            case 6002: return "Session expired";
            default: return String.valueOf(responseCode);
        }
    }

    public void onLoadingStart(String message, boolean isCancelable) {
        // The returned dialog is stored so the next call reuses it: a second start while it is
        // showing only changes its text and cancelability.
        loadingDialog = showDialog(loadingDialog, message, isCancelable);
    }

    public void onLoadingFinish() {
        // The dialog is only dismissed, not dropped, so the same one comes back on the next start.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /** The dialog shown while the reader or the session is being set up. */
    public void onWaitingStart(String message) {
        waitingDialog = showDialog(waitingDialog, message, false);
    }

    public void ingenicoWaitingDialogFinish() {
        if (waitingDialog != null && waitingDialog.isShowing()) waitingDialog.dismiss();
    }

    private ProgressDialog showDialog(ProgressDialog dialog, String message, boolean isCancelable) {
        try {
            // Created on first use only; later calls update the existing one.
            if (dialog == null) {
                dialog = new ProgressDialog(mainActivity);
            }
            dialog.setMessage(message);
            dialog.setCancelable(isCancelable);
            // Shown only if hidden, so repeated calls reuse the dialog already on screen.
            if (!dialog.isShowing()) dialog.show();
        } catch (Exception e) {
            // Any failure is logged, and the dialog, possibly unshown, is still returned to the
            // caller.
            StaticFunctions.WriteinLogFile("IngenicoSdk", "[Exception in IngenicoSdk:showDialog] \n[" + e.getLocalizedMessage() + "]\n");
        }
        return dialog;
    }
}
