/*
 * Creates one Billing bound to the application and exposes it. The application itself is reachable
 * through a static reference set when the application object is constructed.
 */
package com.mellavex.bluetooth;

import android.app.Application;

import org.solovyev.android.checkout.Billing;

/**
 * The application: holds the one Billing that every screen's Checkout shares.
 */
public class MyApplication extends Application {
    private static MyApplication sInstance;

    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return "YOUR_PLAY_LICENSE_PUBLIC_KEY";
        }
    });

    public MyApplication() {
        sInstance = this;
    }

    /**
     * Returns null until the application object has been constructed.
     */
    public static MyApplication get() {
        return sInstance;
    }

    public Billing getBilling() {
        return mBilling;
    }
}
