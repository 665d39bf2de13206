// Stand-in for the mPOS SDK: receives the secure card entry page.
package com.alnolix.mpos.sdk.jni;

public interface GetSecureCardEntryPageCallback {
    void done(String htmlContent, Integer code);
}
