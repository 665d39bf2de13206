// Stand-in for the mPOS SDK: entry point to the login, reader and payment APIs.
package com.alnolix.mpos.sdk;

import android.content.Context;

public class Ingenico {
    private static final Ingenico INSTANCE = new Ingenico();

    private final User user = new User();
    private final PaymentDevice device = new PaymentDevice();
    private final Payment payment = new Payment();
    private Context context;
    private String baseUrl;

    private Ingenico() {
    }

    public static Ingenico getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() { return baseUrl; }
    public User user() { return user; }
    public PaymentDevice device() { return device; }
    public Payment payment() { return payment; }
}
