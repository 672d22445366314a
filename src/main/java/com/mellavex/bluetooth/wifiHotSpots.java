/*
 * Wraps the system WifiManager, fetched once in the constructor, so callers can switch Wi-Fi on or
 * off; any exception from that call is silently ignored.
 */
package com.mellavex.bluetooth;

import android.content.Context;
import android.net.wifi.WifiManager;

public class wifiHotSpots {
    Context mContext;
    WifiManager mWifiManager;

    public wifiHotSpots(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public void turnWiFi(boolean enable) {
        try {
            mWifiManager.setWifiEnabled(enable);
        } catch (Exception e) {

        }
    }
}
