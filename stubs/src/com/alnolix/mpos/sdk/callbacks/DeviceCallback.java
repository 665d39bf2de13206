// Stand-in for the mPOS SDK: result of connecting a card reader.
package com.alnolix.mpos.sdk.callbacks;

import com.roam.roamreaderunifiedapi.data.Device;

public interface DeviceCallback {
    void done(Integer responseCode, Device device);
}
