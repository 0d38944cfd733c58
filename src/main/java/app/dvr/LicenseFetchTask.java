/*
 * Performs the license query over one specific Network, reports the outcome, and then releases the
 * cellular request. LicenseNetworkCallback.onAvailable creates it with the callback's credentials
 * and the network the system provides, and runs it on its own thread. The request mirrors the one
 * in LicenseChecker.checkLicenseInBackground, except that the socket is bound to that network and
 * the body goes to reportLicenseStatus.
 */
package app.dvr;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Network;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import res.AppResources;

public class LicenseFetchTask implements Runnable {
    public final LicenseNetworkCallback callback;
    public final Network network;

    public LicenseFetchTask(LicenseNetworkCallback callback, Network network) {
        this.callback = callback;
        this.network = network;
    }

    public void run() {
        byte[] data = (callback.sn + ":" + callback.macAddr).getBytes();
        String authHeader = new String(Base64.encode(data, Base64.NO_WRAP));

        String appSuffix = callback.context.getString(AppResources.app_suffix);

        String versionName = null;
        PackageManager manager = callback.context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(callback.context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // As in LicenseChecker, a failed version lookup appends null to the URL.
        String path = System.getProperty("license.url", "https://registry.example/lav/") + appSuffix + versionName;

        Logger.verbose("SNUtil path:" + path);
        StringBuilder result = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(path);
            // Send the request over the requested network
            connection = (HttpURLConnection) network.openConnection(url);
            connection.setRequestProperty("Authorization", "Basic " + authHeader);
            connection.setRequestMethod("GET");
            // Each connect and each read is capped at 10 s, so a stalled server cannot hold the
            // thread indefinitely.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setUseCaches(false);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            connection.disconnect();
            // Only a fully read successful response is reported. An IOException, including one
            // from an HTTP error status, reports nothing.
            LicenseChecker.reportLicenseStatus(result.toString(), this.callback.sn, this.callback.macAddr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // These closes also run after the successful path has already closed both; closing
            // again is harmless.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unregisters whatever callback the static field holds at this moment, then clears it,
            // so the cellular request is released whether or not the fetch succeeded.
            try {
                this.callback.connectivityManager.unregisterNetworkCallback(LicenseChecker.getNetworkCallback());
                LicenseChecker.setNetworkCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
