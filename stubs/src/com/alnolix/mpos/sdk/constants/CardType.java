// Stand-in for the mPOS SDK: card brands a transaction reports.
package com.alnolix.mpos.sdk.constants;

public enum CardType { VISA, MasterCard, AMEX, Discover, JCB, Diners, Maestro, Unknown }
