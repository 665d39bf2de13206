// Stand-in for the mPOS SDK: progress and result of a transaction.
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

public interface TransactionCallback {
    void updateProgress(Integer progressId, String action);

    void done(Integer responseCode, TransactionResponse response);

    void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback);
}
