/*
 * Receives the cellular network requested by LicenseChecker.requestLicenseNetwork and starts the
 * license fetch on it. Its fields carry the credentials and system handles that LicenseFetchTask
 * reads.
 */
package app.dvr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class LicenseNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final String sn;
    public final String macAddr;
    public final Context context;
    public final ConnectivityManager connectivityManager;

    public LicenseNetworkCallback(String sn, String macAddr, Context context, ConnectivityManager connectivityManager) {
        this.sn = sn;
        this.macAddr = macAddr;
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Logger.debug("onAvailable");

        // onAvailable runs on the connectivity callback thread, so the blocking HTTP work is moved
        // to a new thread.
        Thread httpThread = new Thread(new LicenseFetchTask(this, network));
        httpThread.start();
    }
}
