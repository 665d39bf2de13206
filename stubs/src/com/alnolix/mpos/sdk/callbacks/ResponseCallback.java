// Stand-in for the mPOS SDK: result of a plain call such as login.
package com.alnolix.mpos.sdk.callbacks;

public interface ResponseCallback {
    void done(Integer responseCode);
}
