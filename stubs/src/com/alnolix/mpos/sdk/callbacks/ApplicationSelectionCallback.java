// Stand-in for the mPOS SDK: the EMV application chosen by the app.
package com.alnolix.mpos.sdk.callbacks;

import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

public interface ApplicationSelectionCallback {
    void done(ApplicationIdentifier selected);
}
