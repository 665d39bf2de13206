// Stand-in for the mPOS SDK: the sign-in service; it grants a session to any credentials.
package com.alnolix.mpos.sdk;

import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ResponseCallback;

public class User {
    private long sessionExpiresAt; // System.currentTimeMillis(); 0 = never signed in

    User() {
    }

    /** Grants a session lasting reader.session.minutes (default 60) and calls cb.done(0) on the main thread. */
    public void login(String username, String password, final ResponseCallback cb) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                double minutes = Double.parseDouble(System.getProperty("reader.session.minutes", "60"));
                sessionExpiresAt = System.currentTimeMillis() + (long) (minutes * 60000);
                if (cb != null) cb.done(0);
            }
        }, 300);
    }

    boolean hasSession() {
        return sessionExpiresAt != 0 && System.currentTimeMillis() < sessionExpiresAt;
    }
}
