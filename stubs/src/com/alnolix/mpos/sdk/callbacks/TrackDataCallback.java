// Stand-in for the mPOS SDK: track data read from the presented card.
package com.alnolix.mpos.sdk.callbacks;

public interface TrackDataCallback {
    void done(Integer responseCode, String trackData, String maskedCardNumber);
}
