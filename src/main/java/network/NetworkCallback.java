package network;

import android.net.ConnectivityManager;

/**
 * What CCKit.requestNetwork reports: onAvailable(Network) once the requested network is there,
 * onUnavailable() when it can't be had. Callers override both.
 */
public abstract class NetworkCallback extends ConnectivityManager.NetworkCallback {
}
