/*
 * Keeps the A2DP proxy that the default Bluetooth adapter delivers asynchronously. register asks
 * for it and onServiceConnected stores it. connect and getConnectionState act on it until
 * onServiceDisconnected or unregister clears it. Any call made before the proxy arrives sees no
 * proxy.
 */
package com.mellavex.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Holds the A2DP profile proxy of the default adapter, through which a bonded device is connected.
 */
public class BluetoothProfileProxy implements BluetoothProfile.ServiceListener {
    private final Context mContext;
    private BluetoothA2dp mA2dp;
    private boolean mRegistered;

    public BluetoothProfileProxy(Context context) {
        mContext = context;
    }

    public void register() {
        // getProfileProxy only reports whether the request was accepted; the proxy comes later
        // through onServiceConnected. So isRegistered can be true while mA2dp is still null.
        mRegistered = BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, this, BluetoothProfile.A2DP);
    }

    public void unregister() {
        if (mA2dp != null)
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        mA2dp = null;
        mRegistered = false;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public int getConnectionState(BluetoothDevice device) {
        // With no proxy held, the device is reported disconnected instead of being queried.
        return mA2dp == null ? BluetoothProfile.STATE_DISCONNECTED : mA2dp.getConnectionState(device);
    }

    /**
     * BluetoothA2dp.connect(BluetoothDevice) is hidden from the SDK, so it is called by reflection.
     */
    public boolean connect(BluetoothDevice device) throws Exception {
        // The proxy must already have been delivered: with mA2dp null, invoking the instance
        // method throws, and the caller receives that through throws Exception.
        return (Boolean) BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class).invoke(mA2dp, device);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        mA2dp = (BluetoothA2dp) proxy;
    }

    @Override
    public void onServiceDisconnected(int profile) {
        mA2dp = null;
    }

    @Override
    protected void finalize() {
        unregister();
    }
}
