package com.garvevel.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvevel.cckit.CCKit;

/**
 * Stops CCKit's pending camera requests when the user leaves the app with the home key or turns
 * the screen off.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                || "homekey".equals(intent.getStringExtra("reason"))) {
            CCKit.getInstance().stop();
        }
    }
}
