// Stand-in for the mPOS SDK: transaction kinds.
package com.alnolix.mpos.sdk.constants;

public enum TransactionType { CreditSale, CreditAuth, CreditRefund, CreditAuthComplete }
