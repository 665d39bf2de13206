// Stand-in for the mPOS SDK: the secure card entry WebView's client; marks the page loaded.
package sce.internal.web.clients;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolix.mpos.sdk.SCEFragment;

public class MyWebViewClient extends WebViewClient {
    private final SCEFragment fragment;

    public MyWebViewClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        SCEFragment.setPageLoaded(fragment, true);
        SCEFragment.hideProgress(fragment);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.w(SCEFragment.TAG, "Secure card entry page error: " + (error == null ? "" : error.getDescription())
                + " at " + (request == null ? "" : request.getUrl()));
    }
}
