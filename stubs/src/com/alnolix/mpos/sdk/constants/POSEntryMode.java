// Stand-in for the mPOS SDK: how the card data entered the transaction.
package com.alnolix.mpos.sdk.constants;

public enum POSEntryMode { ContactEMV, MagStripe, Keyed }
