package com.garvevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the network broadcasts it is registered for (with their "networkInfo" and "wifiInfo"
 * extras) to its listener.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnectionChanged(Context context, Intent intent);
    }

    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConnectionChanged(context, intent);
        }
    }
}
