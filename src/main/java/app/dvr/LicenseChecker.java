/*
 * Checks whether this install's serial number and MAC address are licensed by querying a license
 * server and interpreting its JSON reply. checkLicenseInBackground reads the pair from the myPref
 * preferences, fetches over the default network on a new thread, and stores legal/preLegal flags
 * based on parseLicenseResult. requestLicenseNetwork instead asks Android for a cellular
 * connection. Its LicenseNetworkCallback then starts a LicenseFetchTask, which passes the reply to
 * parseAndReportStatus so a status code is sent through CCKit. The static networkCallback is the
 * shared state linking the two halves: it holds the pending cellular request so it can later be
 * unregistered.
 */
package app.dvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Base64;

import com.garvevel.cckit.CCKit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import res.AppResources;

public abstract class LicenseChecker {
    /**
     * Holds the currently registered cellular callback, or null. requestLicenseNetwork sets it and
     * LicenseFetchTask clears it after unregistering.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Thin alias for parseLicenseResult, used by the background check.
     */
    public static boolean isLicensed(String body){
        return LicenseChecker.parseLicenseResult(body);
    }

    /**
     * Thin alias for parseAndReportStatus, used by LicenseFetchTask.
     */
    public static void reportLicenseStatus(String result, String SN, String mac) {
        LicenseChecker.parseAndReportStatus(result, SN, mac);
    }

    public static ConnectivityManager.NetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    /**
     * Returns the value just stored, so a caller can assign and use it in one expression.
     */
    public static ConnectivityManager.NetworkCallback setNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        networkCallback = callback;
        return networkCallback;
    }

    /**
     * Runs the whole check on a new thread because Android forbids network I/O on the main thread.
     * The method returns at once, and results appear only in the preferences.
     */
    public static void checkLicenseInBackground(final Context context) {
        Thread httpThread = new Thread(new Runnable() {
            public void run() {
                // Mode 0 is Context.MODE_PRIVATE. Missing keys fall back to empty strings and
                // false.
                SharedPreferences prefs = context.getSharedPreferences("myPref", 0);

                String sn = prefs.getString("sn", "");
                String macAddr = prefs.getString("macAddr", "");
                boolean add = prefs.getBoolean("add", false);

                // Basic auth credentials are the serial number and MAC address
                byte[] data = (sn + ":" + macAddr).getBytes();
                // NO_WRAP keeps the encoded value on one line; a trailing newline would make the
                // header value invalid.
                String authHeader = new String(Base64.encode(data, Base64.NO_WRAP));

                String appSuffix = context.getString(AppResources.app_suffix);

                // If the package lookup fails, versionName stays null and the concatenation below
                // appends the text null to the URL.
                String versionName = null;
                PackageManager manager = context.getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(context.getPackageName(), 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The license.url system property overrides the default base. The URL is base +
                // app suffix + version name, with no separator added between them.
                String path = System.getProperty("license.url", "https://registry.example/lav/") + appSuffix + versionName;

                Logger.verbose("SNUtil path:" + path);
                StringBuilder result = new StringBuilder();
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Basic "+ authHeader);
                    // getInputStream throws an IOException for HTTP error statuses such as 404 or
                    // 500. Only a successful response therefore reaches the parser; failures go to
                    // the catch and leave the stored flags unchanged.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so a multi-line body is joined without
                        // them, which JSON parsing tolerates.
                        result.append(line);
                    }
                    reader.close();
                    connection.disconnect();

                    boolean isLegal = LicenseChecker.isLicensed(result.toString());
                    if (!isLegal) {
                        // It isn't legal
                        prefs.edit().putBoolean("legal", false).putBoolean("preLegal", false).apply();
                        // A rejected license is reported upstream as code -1 only when the stored
                        // add flag is true.
                        if (add) {
                            CCKit.getInstance().updateLicenseStatus("-1",sn, macAddr);
                        }
                    } else {
                        prefs.edit().putBoolean("legal", true ).putBoolean("preLegal", true).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            return;
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        httpThread.start();
    }

    /**
     * Requests a cellular network with internet capability so the license query goes out over
     * mobile data. It returns quietly when NetworkUtil reports no connectivity or the system
     * service is unavailable.
     */
    public static void requestLicenseNetwork(Context context, String SN, String mac) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        // Releases any earlier pending request first, so only the new callback stays registered.
        // If unregistering throws, the exception is caught and logged.
        if (LicenseChecker.getNetworkCallback() != null) {
            try {
                connectivityManager.unregisterNetworkCallback(LicenseChecker.getNetworkCallback());
                LicenseChecker.setNetworkCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        // The callback carries sn, mac, context and manager so the fetch task can build
        // credentials and later unregister.
        LicenseNetworkCallback callback = new LicenseNetworkCallback(SN, mac, context, connectivityManager);
        // The field is set before requestNetwork so it is already in place if onAvailable fires
        // quickly. On API 26 and above the request expires after 60 s and the system then calls
        // onUnavailable. Older releases have no timeout overload, so there the request stays
        // pending until unregistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LicenseChecker.setNetworkCallback(callback);
            connectivityManager.requestNetwork(request, callback, 60 * 1000);
        } else {
            LicenseChecker.setNetworkCallback(callback);
            connectivityManager.requestNetwork(request, callback);
        }
    }

    /**
     * Returns true only when all four fields parse, permissionStatus is true, validationStatus is
     * neither 0 nor 2, and the deadline is not earlier than now. A missing field or a field of the
     * wrong type throws JSONException and yields false, as does a body that is not JSON.
     */
    public static boolean parseLicenseResult(String body){
        String licenseType = "";
        int validationStatus = 0;
        String deadline = "";
        boolean permissionStatus = false;

        try {
            JSONObject result =  new JSONObject(body);

            licenseType = result.getString("licenseType");
            validationStatus = result.getInt("validationStatus");
            deadline = result.getString("deadline");
            permissionStatus = result.getBoolean("permissionStatus");

            Logger.info("SNUtil parseResult" + " licenseType:" + licenseType + ", validationStatus:" + validationStatus + ", deadline:" + deadline + ", permission:" + permissionStatus);

            if (!permissionStatus) {
                return false;
            }

            // Any other value, for example 1 or 3, goes on to the deadline check.
            if(validationStatus == 0 || validationStatus == 2){
                return false;
            }

            // The deadline is read as yyyy/MM/dd HH:mm:ss in the device's default time zone. Text
            // that does not fit this pattern throws ParseException and counts as unlicensed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Date d1 = sdf.parse(deadline);
            Date date = new Date();

            // compareTo is negative only when the deadline is already past, so a deadline equal to
            // now still passes.
            if (d1.compareTo(date) < 0) {
                return false;
            }

            licenseType.equalsIgnoreCase("in_dash");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }catch (ParseException pe) {
            pe.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps the reply to a single status code sent through CCKit.updateLicenseStatus, checked in
     * order. validationStatus "0" sends 0. validationStatus "2" with realStatus "2" or "4" sends
     * that realStatus. Otherwise, permissionStatus false sends 5, and a past deadline sends 6. If
     * none of these apply, or parsing fails, nothing is reported.
     */
    public static void parseAndReportStatus(String body, String sn, String macAddr) {
        String licenseType;
        boolean permissionStatus;
        String validationStatus = "";
        String realStatus = "";
        String deadline;

        try {
            JSONObject result =  new JSONObject(body);

            licenseType = result.getString("licenseType");
            // Unlike parseLicenseResult, validationStatus is read as text and realStatus is also
            // required, so a reply without realStatus reports nothing.
            validationStatus = result.getString("validationStatus");
            realStatus = result.getString("realStatus");
            deadline = result.getString("deadline");
            permissionStatus = result.getBoolean("permissionStatus");

            Logger.info("SNUtil parseResult" + " licenseType:" + licenseType + ", validationStatus:" + validationStatus + ", realStatus:" + realStatus + ", deadline:" + deadline + ", permission:" + permissionStatus);

            if ("0".equals(validationStatus)) {
                CCKit.getInstance().updateLicenseStatus("0",sn, macAddr);
                return;
            } else if ("2".equals(validationStatus) && "2".equals(realStatus)) {
                CCKit.getInstance().updateLicenseStatus("2",sn, macAddr);
                return;
            } else if ("2".equals(validationStatus) && "4".equals(realStatus)) {
                CCKit.getInstance().updateLicenseStatus("4",sn, macAddr);
                return;
            }

            if (!permissionStatus) {
                CCKit.getInstance().updateLicenseStatus("5",sn, macAddr);
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Date d1 = sdf.parse(deadline);
            Date date = new Date();
            // A deadline equal to now counts as valid, matching parseLicenseResult.
            if (d1.compareTo(date) < 0) {
                CCKit.getInstance().updateLicenseStatus("6",sn, macAddr);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (ParseException pe) {
            pe.printStackTrace();
        }
    }
}
