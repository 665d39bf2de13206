// Stand-in for the mPOS SDK: the card reader, with the card named by reader.card presented to it.
package com.alnolix.mpos.sdk;

import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.DeviceCallback;
import com.alnolix.mpos.sdk.callbacks.TrackDataCallback;
import com.roam.roamreaderunifiedapi.data.Device;

import cardreader.PresentedCard;

public class PaymentDevice {
    private boolean connected;

    PaymentDevice() {
    }

    /** Connects the reader named by reader.name (default "RP457c-usb"); a null device means that reader. */
    public void connect(final Device device, final DeviceCallback cb) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String readerName = System.getProperty("reader.name", "RP457c-usb");
                connected = device == null || readerName.equals(device.getName());
                if (connected) cb.done(0, new Device(readerName));
                else cb.done(1024, null);
            }
        }, 300);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Waits for the presented card and answers its decrypted track 2 and masked number. */
    public void readTrackData(final TrackDataCallback cb) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    cb.done(1024, null, null);
                    return;
                }
                PresentedCard card = PresentedCard.current();
                cb.done(0, card.track2(), card.masked());
            }
        }, 500);
    }
}
