/*
 * Checks network state: whether the current Wi-Fi gateway is one of two fixed addresses, whether
 * any active network is connected, and it turns an int IPv4 address into dotted text.
 */
package app.dvr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public abstract class NetworkUtil {


    /**
     * check if current wifi is to connect camera's dvr interface
     */
    public static boolean isCameraWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            Logger.infoTag("NetworkUtil", "isWifiEnabled:" + wifiManager.isWifiEnabled());
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // The gateway comes as an int from DhcpInfo and is turned into text by intToIp.
            String ip = NetworkUtil.intToIp(dhcpInfo.gateway);
            // True only for an exact string match with one of the two addresses.
            return ip.equals("192.168.1.254") || ip.equals("192.168.1.10");
        } else {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ((i >> 24 ) & 0xFF);
    }
}
