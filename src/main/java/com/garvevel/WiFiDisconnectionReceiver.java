/*
 * Marks CCKit's camera link as down whenever a broadcast it receives finds Wi-Fi absent or
 * disconnected. It never sets the link back up.
 */
package com.garvevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevel.cckit.CCKit;

/**
 * Tells CCKit that the camera link is gone when the Wi-Fi connection drops.
 */
public class WiFiDisconnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing connectivity service or missing Wi-Fi info also counts as disconnected.
        if (info == null || !info.isConnected()) {
            CCKit.getInstance().setConnected(false);
        }
    }
}
