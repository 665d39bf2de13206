package com.alnolix.mpos.sdk;

import sce.internal.web.clients.MyWebChromeClient;
import sce.internal.web.clients.MyWebViewClient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.jni.GetSecureCardEntryPageCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SCEFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SCEFragment extends Fragment {
    public static final String TAG = "SecureCardEntry";

    private static final String ARGKEY_SCE_TRANSACTION_REQUEST = "ARGKEY_SCE_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_TRANSACTION_REQUEST = "SAVEKEY_SCE_TRANSACTION_REQUEST";

    private static final String ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST";

    private static final String ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST";

    private static final String ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";
    private static final String SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST = "SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST";

    private static final String SAVEKEY_SCE_KEY_REF_ID = "SAVEKEY_SCE_KEY_REF_ID";

    private static final String SAVEKEY_IS_PAGE_LOADED = "SAVEKEY_IS_PAGE_LOADED";
    private static final String SAVEKEY_IS_PROGRESS_SHOWN = "SAVEKEY_IS_PROGRESS_SHOWN";
    private static final String SAVEKEY_PROGRESS_MESSAGE = "SAVEKEY_PROGRESS_MESSAGE";

    private static final String SAVEKEY_TRANSACTION_CAN_BE_ABORTED = "SAVEKEY_TRANSACTION_CAN_BE_ABORTED";

    private static final String SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE = "SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE";

    // Amount
    public Amount amount;
    // Transaction Type
    public TransactionType transactionType;
    // Locale
    public Locale locale;

    public View progressView;
    public WebView webView;

    public TextView progressMsg;

    public TransactionCallback callback;

    public SCETransactionRequest transactionRequest;

    /**
     * transaction request to initiate credit sale
     */
    public SCECreditSaleTransactionRequest creditSaleRequest;

    /**
     * transaction request to initiate credit auth
     */
    public SCECreditAuthTransactionRequest creditAuthRequest;

    /**
     * transaction request to initiate credit refund
     */
    public SCECreditRefundTransactionRequest creditRefundRequest;

    public String keyRefId;

    public boolean mPageLoaded;
    public boolean mProgressShown;
    public String mProgressMessage;

    public boolean mTransactionCanBeAborted;

    // onDetach is also called when the fragment is destroyed because of a configuration change
    // (e.g. screen orientation); these flags keep DONE from being sent in that case
    public boolean mRecreatedOnOrientationChange;
    /**
     * Set in onSaveInstanceState and read in onDetach of this same instance.
     */
    public boolean mDestroyedOnOrientationChange;

    /**
     * Static helpers used from outside the fragment; the setters return the value they store.
     */
    public static boolean setTransactionCanBeAborted(SCEFragment fragment, boolean canBeAborted) {
        fragment.mTransactionCanBeAborted = canBeAborted;
        return canBeAborted;
    }

    public static boolean setPageLoaded(SCEFragment fragment, boolean pageLoaded) {
        fragment.mPageLoaded = pageLoaded;
        return pageLoaded;
    }

    public static void showProgress(SCEFragment fragment, String message) {
        fragment.showProgress(message);
    }

    public static void hideProgress(SCEFragment fragment) {
        fragment.hideProgress();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * Use this method when the fragment is needed to perform
     * a credit sale transaction with Secure Card Entry.
     *
     * @param request The transaction request containing amount and transaction type information
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditSaleTransactionRequest request) {
        // Each overload stores its request under its own argument key; onCreateView uses that key
        // to tell the request types apart.
        SCEFragment fragment = new SCEFragment();
        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * Use this method when the fragment is needed to perform
     * a credit auth transaction with Secure Card Entry.
     *
     * @param request The transaction request containing amount and transaction type information
     * @return A new instance of fragment SCEFragment.
     */
    public static SCEFragment newInstance(SCECreditAuthTransactionRequest request) {
        SCEFragment fragment = new SCEFragment();
        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    public static SCEFragment newInstance(SCECreditRefundTransactionRequest request) {
        SCEFragment fragment = new SCEFragment();
        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    public static SCEFragment newInstance(SCETransactionRequest request) {
        SCEFragment fragment = new SCEFragment();
        if (request == null) {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        Bundle args = new Bundle();
        args.putParcelable(ARGKEY_SCE_TRANSACTION_REQUEST, request);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bridge exposed to the secure card entry page. Each instance holds exactly one request type,
     * chosen by its constructor.
     */
    public class WebAppInterface {
        /**
         * transaction request to initiate sale or tokenizeable sale
         */
        public SCETransactionRequest transactionRequest;

        /**
         * transaction request to initiate credit sale
         */
        public SCECreditSaleTransactionRequest creditSaleRequest;

        /**
         * transaction request to initiate credit auth
         */
        public SCECreditAuthTransactionRequest creditAuthRequest;

        /**
         * transaction request to initiate credit refund
         */
        public SCECreditRefundTransactionRequest creditRefundRequest;

        public boolean isCreditSale = false;

        public boolean isCreditRefund = false;
        public boolean isCreditAuth = false;

        public WebAppInterface(SCETransactionRequest request) {
            transactionRequest = request;
        }

        public WebAppInterface(SCECreditSaleTransactionRequest request) {
            creditSaleRequest = request;
            this.isCreditSale = true;
        }

        public WebAppInterface(SCECreditAuthTransactionRequest request) {
            creditAuthRequest = request;
            isCreditAuth = true;
        }

        public WebAppInterface(SCECreditRefundTransactionRequest request) {
            creditRefundRequest = request;
            isCreditRefund = true;
        }

        /**
         * Called from the web page; does nothing.
         */
        @JavascriptInterface
        public void showToast(String toast) {
        }

        /**
         * This function is called from the WebPage to start the payment transaction.
         * It is assumed that at this point, the Secure Card Data has been stored on the device using Javascript interface.
         * Inside this function, the Payment API is called with a reference ID which holds the secured card data.
         */
        @JavascriptInterface
        public void chargeNow(
                String cvv,
                String postalCode,
                String newCardsOption,
                String keyRefId) {

            Log.d(TAG, "Enter ChargeNow");

            // From here on, detaching aborts the transaction instead of reporting 4945.
            mTransactionCanBeAborted = true;

            // Kept on the fragment so that onStart and onSaveInstanceState can register again
            // after a recreation.
            SCEFragment.this.keyRefId = keyRefId;
            showProgress(SCEFragment.this,getString(R.string.progress_processing_secure_card_payment));

            // Setup the Callback to perform SCE Transaction
            Ingenico.getInstance().payment().setSecureCardEntryCallback(SCEFragment.this.keyRefId, callback);

            Log.d(TAG, "Registered for SCE response");

            // The flags are set only by the constructor, so exactly one branch applies. Plain
            // SCETransactionRequest uses the final else branch.
            if (isCreditSale) {

                Log.d(TAG, "Entered credit sale");

                Log.d(TAG, "Amount Total in request::" + creditSaleRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryTransaction(creditSaleRequest, cvv, postalCode, newCardsOption);
            }
            else if (isCreditAuth) {

                Log.d(TAG, "Entered credit auth");

                Log.d(TAG, "Amount Total in request::" + creditAuthRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryTransaction(creditAuthRequest, cvv, postalCode, newCardsOption);
            }

            else if (isCreditRefund) {

                Log.d(TAG, "Entered credit refund");

                Log.d(TAG, "Amount Total in request::" + creditRefundRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryTransaction(creditRefundRequest, cvv, postalCode, newCardsOption);
            } else {

                Log.d(TAG, "Entered sale");

                Log.d(TAG, "Amount Total in request::" + transactionRequest.getAmount().getTotal());
                Ingenico.getInstance().payment().processSecureCardEntryTransaction(transactionRequest, cvv, postalCode, newCardsOption);
            }
        }

        /**
         * Tells the page whether this fragment was recreated after an orientation change, so it
         * can restore its own state rather than start over.
         */
        @JavascriptInterface
        public boolean shouldRestoreState(){
            Log.d(TAG,"shouldRestoreState::"+mRecreatedOnOrientationChange);
            return mRecreatedOnOrientationChange;
        }
    }

    public SCEFragment() {
        // Required empty public constructor
    }

    /**
     * The hosting context must implement TransactionCallback; any other host fails here at attach
     * time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransactionCallback) {
            callback = (TransactionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(savedInstanceState != null){
            mRecreatedOnOrientationChange = savedInstanceState.getBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sce, container, false);

        progressView = view.findViewById(R.id.sce_progress_view);
        progressMsg = view.findViewById(R.id.tv_progress_msg);
        webView = view.findViewById(R.id.wv_secure_card_entry);

        // Parse the request object from the argument bundle
        if (savedInstanceState == null) {
            // Exactly one argument key is set by the newInstance overloads; the generic request
            // key is checked first.
            if (getArguments().containsKey(ARGKEY_SCE_TRANSACTION_REQUEST)) {
                transactionRequest = getArguments().getParcelable(ARGKEY_SCE_TRANSACTION_REQUEST);
                applyRequest(transactionRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST)) {
                creditSaleRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
                applyRequest(creditSaleRequest);
            } else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST)) {
                creditAuthRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
                applyRequest(creditAuthRequest);
            }
            else if (getArguments().containsKey(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST)) {
                creditRefundRequest = getArguments().getParcelable(ARGKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
                applyRequest(creditRefundRequest);
            }
        } else {

            webView.restoreState(savedInstanceState);

            transactionRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST);
            applyRequest(transactionRequest);
            creditSaleRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST);
            applyRequest(creditSaleRequest);
            creditAuthRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST);
            applyRequest(creditAuthRequest);
            creditRefundRequest = savedInstanceState.getParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST);
            applyRequest(creditRefundRequest);

            keyRefId = savedInstanceState.getString(SAVEKEY_SCE_KEY_REF_ID);

            mPageLoaded = savedInstanceState.getBoolean(SAVEKEY_IS_PAGE_LOADED);
            mProgressShown = savedInstanceState.getBoolean(SAVEKEY_IS_PROGRESS_SHOWN);
            mProgressMessage = savedInstanceState.getString(SAVEKEY_PROGRESS_MESSAGE);
            mTransactionCanBeAborted = savedInstanceState.getBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Use cached resources when available, otherwise load from the network
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Ensure our WebView consumes the calls to open links / javascript
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromeClient(this));

        // The page sees this bridge as "Android". The first non-null request decides which kind of
        // transaction chargeNow starts.
        if (transactionRequest != null)
            webView.addJavascriptInterface(new WebAppInterface(transactionRequest), "Android");
        else if (creditSaleRequest != null)
            webView.addJavascriptInterface(new WebAppInterface(creditSaleRequest), "Android");
        else if (creditAuthRequest != null)
            webView.addJavascriptInterface(new WebAppInterface(creditAuthRequest), "Android");
        else if (creditRefundRequest != null)
            webView.addJavascriptInterface(new WebAppInterface(creditRefundRequest), "Android");



        // When the page was already loaded before a recreation, the WebView content comes from
        // restoreState and is not fetched again; only the progress overlay is put back as it was.
        if (!mPageLoaded) {
            // Validate the amount parameter and throw out amount required exception
            if (amount == null) {
                throw new IllegalArgumentException("Amount cannot be null");
            }

            // Show the progress view
            showProgress(SCEFragment.this, getString(R.string.progress_fetching_secure_web_page));
            callback.updateProgress(1405, null);

            // Call the actual API to load the content
            String referrerString = "Android";
            String transactionTypeSubject = "SecureCardEntry";
            TransactionType transactionTypeToUse = transactionType;
            Integer amountTotalInCents = amount.getTotal();
            String notesSubject = "Note";
            // With no locale, an empty string is passed. Only credit sale and credit auth requests
            // carry a locale into this fragment.
            String localeString = "";
            if (locale != null) {
                localeString = locale.toString();
            }

            NativeHelper.getSecureCardEntryPage(referrerString,
                    transactionTypeToUse,
                    transactionTypeSubject,
                    amountTotalInCents,
                    notesSubject,
                    localeString,
                    new GetSecureCardEntryPageCallback() {
                        /**
                         * Callback after the content has been fetched from the server
                         *
                         * @param htmlContent Raw HTML content fetched from the server
                         * @param code error code, if any
                         */
                        @Override
                        public void done(String htmlContent, Integer code) {
                            // A nonzero code means the page could not be fetched; the page is then
                            // not loaded and the error code goes straight to the host through
                            // done(code, null). The callback may already be cleared by onDetach,
                            // so it is read into a local and checked for null.
                            if (code.intValue() == 0) {
                                // Create a fake baseURL which enables <script></script> blocks which use relative paths
                                // It's important to add a baseURL that basically returns all the JS Assets from the Cloud
                                String baseUrl = Ingenico.getInstance().getBaseUrl();

                                // Append the page path for relative SCE static content
                                // Note: Hardcoded value here
                                baseUrl = baseUrl + "/wsapi/Assets/";

                                // Load the content
                                webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "utf-8", "");
                            } else {
                                TransactionCallback transactionCallback = callback;
                                if(transactionCallback!=null) {
                                    transactionCallback.done(code, null);
                                }
                            }
                        }
                    });

        } else {
            if (mProgressShown) {
                showProgress(SCEFragment.this, mProgressMessage);
            } else {
                hideProgress(SCEFragment.this);
            }

        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.wtf(TAG,"onDetach::mDestroyedOnOrientationChange::"+mDestroyedOnOrientationChange);
        // When the fragment goes away for any other reason, an abortable transaction (one that
        // chargeNow has started) is aborted; otherwise the host is told the flow ended with code
        // 4945.
        if(!mDestroyedOnOrientationChange){
            // Not destroyed because of an orientation change: abort the transaction or report termination

            if(mTransactionCanBeAborted){
                Ingenico.getInstance().payment().abortTransaction();
            }
            else {
                callback.done(4945, null);
            }


        }

        // Cleared after the DONE/abort decision above, because that decision still needs the
        // callback; later web or native callbacks must not reach a detached host.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Computed here because onDetach cannot query the configuration change itself. The same
        // value is written under the "recreated" key, so the next instance reads it in
        // onCreateView and the page can ask shouldRestoreState() to pick up where it left off.
        mDestroyedOnOrientationChange = ActivityInfo.CONFIG_ORIENTATION == (ActivityInfo.CONFIG_ORIENTATION & getActivity().getChangingConfigurations());
        outState.putBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE, mDestroyedOnOrientationChange);

        outState.putParcelable(SAVEKEY_SCE_TRANSACTION_REQUEST, transactionRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_SALE_TRANSACTION_REQUEST, creditSaleRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_AUTH_TRANSACTION_REQUEST, creditAuthRequest);
        outState.putParcelable(SAVEKEY_SCE_CREDIT_REFUND_TRANSACTION_REQUEST, creditRefundRequest);
        outState.putString(SAVEKEY_SCE_KEY_REF_ID, keyRefId);

        outState.putBoolean(SAVEKEY_IS_PAGE_LOADED, mPageLoaded);
        outState.putBoolean(SAVEKEY_IS_PROGRESS_SHOWN, mProgressShown);
        outState.putString(SAVEKEY_PROGRESS_MESSAGE, mProgressMessage);
        outState.putBoolean(SAVEKEY_TRANSACTION_CAN_BE_ABORTED, mTransactionCanBeAborted);

        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // If chargeNow(..) has already been called, the keyRefId is populated;
        // register the SCE response callback again.
        if (keyRefId != null) {
            // The registration made in chargeNow points at the callback of the host that was
            // attached then. After a recreation the new host is the callback, so the registration
            // is renewed whenever keyRefId survived through saved state.
            Ingenico.getInstance().payment().setSecureCardEntryCallback(keyRefId, callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The flag and message are stored even without an activity, so saved state still matches what
     * should be visible. The view change is posted to the UI thread because callers such as the
     * JavaScript bridge do not run there.
     */
    public final void showProgress(final String message) {
        mProgressShown = true;
        mProgressMessage = message;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null message falls back to a default text.
                    progressMsg.setText(message == null ? "Please Wait..." : message);

                    // Show the progress view
                    progressView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Also safe to call when detached; then only the flag changes.
     */
    public final void hideProgress() {
        mProgressShown = false;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Copies amount, type and locale from whichever request is given; null is ignored.
     * SCETransactionRequest and refund requests do not set locale, so it keeps any earlier value.
     */
    public final void applyRequest(Object requestObject) {
        // Take amount, transaction type and locale from the request, if any
        if (requestObject != null) {
            if (requestObject instanceof SCETransactionRequest) {
                SCETransactionRequest transactionRequest = (SCETransactionRequest) requestObject;
                amount = transactionRequest.getAmount();
                transactionType = transactionRequest.getType();
            }
            if (requestObject instanceof SCECreditSaleTransactionRequest) {
                SCECreditSaleTransactionRequest request = (SCECreditSaleTransactionRequest) requestObject;
                amount = request.getAmount();
                transactionType = request.getType();
                locale = request.getLocale();
            }
            if (requestObject instanceof SCECreditAuthTransactionRequest) {
                SCECreditAuthTransactionRequest request = (SCECreditAuthTransactionRequest) requestObject;
                amount = request.getAmount();
                transactionType = request.getType();
                locale = request.getLocale();
            }

            if (requestObject instanceof SCECreditRefundTransactionRequest) {
                SCECreditRefundTransactionRequest refundRequest = (SCECreditRefundTransactionRequest) requestObject;
                amount = refundRequest.getAmount();
                transactionType = refundRequest.getType();
            }
        }
    }
}
