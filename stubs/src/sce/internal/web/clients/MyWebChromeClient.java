// Stand-in for the mPOS SDK: the secure card entry WebView's chrome client; logs console messages.
package sce.internal.web.clients;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.alnolix.mpos.sdk.SCEFragment;

public class MyWebChromeClient extends WebChromeClient {
    private final SCEFragment fragment;

    public MyWebChromeClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d(SCEFragment.TAG, message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        return true;
    }
}
