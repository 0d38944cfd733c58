/*
 * Walks the user through joining a dash camera's Wi-Fi, verifies the camera over a chain of HTTP
 * commands, and then opens live view. Each onResume checks location access (plus phone state on
 * SDK 30 and up), then startVerifying either starts the command chain or, when the phone is not on
 * the camera network, re-enables the saved SSID through connectToExistWiFi for up to five
 * attempts. connectToExistWiFi registers a ConnectionChangeReceiver and an 8-second TimeoutTask;
 * whichever fires first either restarts verification or resets the button and prompts for Wi-Fi
 * settings. responseListener drives the chain by request code: 8099, 9999 or 3035, then 8015, then
 * an optional 3012 loader upload, then 3005 and 3006, where a 3006 success saves the SSID and
 * opens LiveView3Activity. The fields dialog, connectButton, prefs, retryCount and finishing are
 * shared by all these paths, and the static helpers give the nested classes access to them.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.p2p.LiveViewActivity;
import com.garvevel.util.CCAlgo;

import app.dvr.CameraCommands;
import app.dvr.LicenseChecker;
import app.dvr.Logger;
import app.dvr.NetworkUtil;
import app.dvr.PermissionUtil;
import app.dvr.ResponseParser;

import network.NetworkCallback;

import dialog.ConfirmDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.ParsedResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import http.HttpResponse;
import http.ResponseListener;

/**
 * Device addition screen.
 */
public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Turns Wi-Fi on if it is off, then tries three intents in turn: Wi-Fi settings, then the
     * pick-network action, then top-level settings. Each fallback runs only when starting the
     * previous intent throws. Every failure is logged and none is rethrown, so callers never see
     * an exception from here.
     */
    public static void showWifiSettings(Context context, boolean isAddDevice) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //Check whether WiFi is enabled in device or not
        if (!mWifiManager.isWifiEnabled()) {
            //If WiFi is disabled then enable it
            mWifiManager.setWifiEnabled(true);
            // Logs the enabled state as it reads right after the request, which is not necessarily
            // the final state.
            Logger.info("toWiFiSetting " + mWifiManager.isWifiEnabled() + ", setWifiEnabled:true");
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            // With isAddDevice true, these extras ask the settings screen for a button bar with
            // Done and Back labels and for "next" to be enabled on connect. The settings app
            // decides whether to honour them; nothing here depends on it.
            if (isAddDevice) {
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                intent.putExtra("wifi_enable_next_on_connect", true);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("ACTION_WIFI_SETTINGS Exception:" + e.getMessage());
            try {
                Intent intent = new Intent();
                // Fallback action, tried only when ACTION_WIFI_SETTINGS could not be started. It
                // carries the same optional extras.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                if (isAddDevice) {
                    intent.putExtra("extra_prefs_show_button_bar", true);
                    intent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
                    intent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
                    intent.putExtra("wifi_enable_next_on_connect", true);
                }
                context.startActivity(intent);
            } catch (Exception e1) {
                Logger.error("ACTION_PICK_WIFI_NETWORK Exception:" + e1.getMessage());
                try {
                    Intent intent = new Intent();
                    // Last resort: general settings with no extras, so the add-device labels are
                    // lost on this path.
                    intent.setAction(Settings.ACTION_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception e2) {
                    Logger.error("ACTION_SETTINGS Exception:" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Created lazily on the main looper by startTimeout. timeoutTask holds whichever task is
     * currently posted, so startTimeout and cancelTimeout can withdraw it.
     */
    public Handler timeoutHandler;
    public TimeoutTask timeoutTask;
    /**
     * Posted 8000 ms after a reconnect attempt. If it runs while not cancelled and the activity is
     * still alive, it treats the attempt as failed: it resets the button and shows the Wi-Fi
     * dialog. The activity is held through a WeakReference, so a pending post does not keep a
     * destroyed screen reachable.
     */
    public static class TimeoutTask implements Runnable {

        public WeakReference activityRef;
        /**
         * Second guard next to removeCallbacks: a task flagged here does nothing even if it still
         * reaches run.
         */
        public boolean cancelled = false;

        public TimeoutTask(AddDeviceActivity activity) {
            activityRef = new WeakReference(activity);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (!cancelled) {
                // Skips the UI work when the activity has been collected or is finishing, because
                // its views and dialogs may no longer be usable.
                if (activityRef.get() != null && !((AddDeviceActivity)activityRef.get()).isFinishing()) {
                    ((AddDeviceActivity)activityRef.get()).resetConnectButton();
                    ((AddDeviceActivity)activityRef.get()).showWifiSettingsDialog();
                }
            }
        }
    }

    /**
     * The one dialog slot shared by the permission prompt, the error prompts and the Wi-Fi prompt.
     * Most new dialogs are stored here after dismissDialog closes the previous one.
     */
    public ConfirmDialog dialog;
    public int unusedCount = 0;
    /**
     * Set to 0 on each onResume and incremented before each connectToExistWiFi call. Values 0 to 4
     * allow five attempts; when it reaches 5, the next startVerifying falls through to the
     * settings dialog.
     */
    public int retryCount = 0;
    /**
     * Read once in onCreate from the "ssid" pref that saveDeviceWifi writes. It keeps the form
     * getSSID returns, which wraps a UTF-8 name in double quotes, the same form
     * WifiConfiguration.SSID uses in connectToExistWiFi.
     */
    public String savedSsid = null;
    /**
     * Set in onAvailable with the quotes stripped. Its last four characters are the plaintext
     * encrypted for the 8099 and 9999 requests.
     */
    public String currentSsid = null;
    /**
     * showWifiSettingsDialog clears this on every call, so its first call shows nothing and later
     * calls show the dialog.
     */
    public boolean firstDialogPending = true; // Skips the first WiFi settings dialog

    public TextView connectButton;
    public ImageView image;
    public SharedPreferences prefs;

    /**
     * Keeps the next screen from being started twice. closeScreen and both openLiveView methods
     * set it, and onResume clears it.
     */
    public boolean finishing = false;

    /**
     * Loaded per device from the "loader_<serial>" pref, which defaults to true; a successful
     * loader upload sets that pref to false.
     */
    public boolean loaderNeeded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Logger.info("AddDeviceActivity onCreate");
        // Private preferences shared by every step; the serial, MAC, status, device type and SSID
        // results all land here.
        prefs = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        savedSsid = prefs.getString("ssid", null);
        // Both key prefs are rewritten on every create, overwriting what was stored.
        // startVerifying reads "model" and the 9999 retry reads "model_svw" as CCAlgo keys; commit
        // writes synchronously, so they are present before any request is sent.
        prefs.edit().putString("model", "YOUR_MODEL_KEY").commit();
        prefs.edit().putString("model_svw", "YOUR_MODEL_SVW_KEY").commit();

        image = (ImageView) findViewById(R.id.img);

        //back, close button
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.left_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back or close button only finishes the screen through closeScreen, setting
                // finishing first.
                goBack(AddDeviceActivity.this);
            }
        });

        //app configure WiFi dialog button
        connectButton = (TextView) findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings with the add-device extras. On return, onResume runs verification
                // again with a fresh retry count.
                showWifiSettings(AddDeviceActivity.this, true);
            }
        });

        // Uses request code 11, the same number onActivityResult tests before opening live view.
        requestLocationPermissions(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissDialog does nothing once isFinishing() is true, so here it closes the dialog only
        // when destruction did not follow finish().
        resetConnectButton();
        dismissDialog();
    }

    /**
     * Builds the permission list: fine location always, and phone state from SDK 30 on, matching
     * the checks in onResume and showPermissionDialog.
     */
    public void requestLocationPermissions(Activity activity) {
        List<String> perms = new ArrayList();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (android.os.Build.VERSION.SDK_INT >= 30) { // Android 11+
            perms.add(Manifest.permission.READ_PHONE_STATE);
        }
        PermissionUtil.requestPermissions(activity, perms.toArray(new String[perms.size() - 1]), 11);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil handles the grant result; the next onResume checks the grants again and
        // chooses between the prompt and verification.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Set when the permission prompt is shown and never cleared in this class. While it is true,
     * onResume leaves the current dialog open instead of dismissing it.
     */
    public boolean permissionDialogShown = false;
    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that a resumed screen can navigate to live view again after an earlier guard
        // was set.
        finishing = false;
        if (!permissionDialogShown) {
            dismissDialog();
        }
        prepareState();

        // Each resume gets a fresh budget of five reconnect attempts.
        retryCount = 0;
        // Uses the same test as showPermissionDialog's granted flag. Verification starts only when
        // every required permission is held; otherwise the prompt is shown and verification waits
        // for a later resume.
        if (!PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ((android.os.Build.VERSION.SDK_INT >= 30) && !PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.READ_PHONE_STATE))) {
            showPermissionDialog();
        } else {
            startVerifying();
        }
    }

    /**
     * finishing is set before finish() so that the openLiveView guards refuse to start another
     * screen from callbacks still in flight.
     */
    private void closeScreen() {
        finishing = true;
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // releaseState is empty. The receiver is unregistered only if it has not already
        // unregistered itself on a successful connect.
        releaseState();
        try {
            if (connectionReceiver != null) {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        } catch (Exception e) {
            // Absorbs the IllegalArgumentException that unregisterReceiver throws for a receiver
            // not registered with this context.
            e.printStackTrace();
        }
    }

    public final void prepareState() {
    }

    public final void releaseState() {
    }

    /**
     * Sends set-date as 3005 and set-time as 3006 through responseListener. Only a 3006 success
     * advances the flow; a 3005 success has no branch.
     */
    public final void syncDateTime() {
        CameraCommands.setDate(3005, 3005, responseListener);
        CameraCommands.setTime(3006, 3006, responseListener);
    }

    /**
     * Each callback branches on what. A failure at any step goes to onError, which resets the
     * button and prompts for Wi-Fi settings.
     */
    public ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, HttpResponse response) {
            int responseCode = response.getHeaders().getResponseCode();
            // Formats the response code and the elapsed milliseconds for the log line only.
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getElapsedMillis());
            String result = (String) response.get();
            Logger.info("#######AddDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            // First verification attempt, using the "model" key. Status "0" marks the device
            // "general" and asks for device info (8015). Status "-256" sends 3035 with 20 as its
            // extra argument. Any other status, including an unparsable reply, retries with the
            // "model_svw" key; the retry's first argument is 9999, so its reply lands in the next
            // branch.
            if (what == 8099) {
                ParsedResponse pr = ResponseParser.parse(result);
                String responseStatus = null;
                if (pr != null) {
                    responseStatus = pr.status;
                }
                if (responseStatus != null && responseStatus.equals("0")) {
                    getPrefs(AddDeviceActivity.this).edit().putString("device_type", "general").commit();
                    CameraCommands.sendSimpleCommand(8015, 8015, responseListener);
                } else if (responseStatus != null && responseStatus.equals("-256")) {
                    CameraCommands.sendCommandWithTimeout(3035, 3035, 20, responseListener);
                } else {
                    // Example: for currentSsid "CarDV_1A2B", length 10 minus 4 gives index 6, so
                    // the suffix is "1A2B", and that is what CCAlgo encrypts.
                    String ssidSuffix = currentSsid.substring(currentSsid.length() - 4);
                    String iotTypeValue = prefs.getString("model_svw", "");
                    CCAlgo algo = new CCAlgo();
                    algo.setKey(iotTypeValue);
                    String iotValue = algo.encrypt(ssidSuffix);
                    CameraCommands.setStringParam(9999, 8099, iotValue, responseListener);
                }
            } else if (what == 9999) {
                ParsedResponse pr = ResponseParser.parse(result);
                String responseStatus = null;
                if (pr != null) {
                    responseStatus = pr.status;
                }
                if (responseStatus != null && responseStatus.equals("0")) {
                    getPrefs(AddDeviceActivity.this).edit().putString("device_type", "svw").commit();
                    CameraCommands.sendSimpleCommand(8015, 8015, responseListener);
                } else if (responseStatus != null && responseStatus.equals("-256")) {
                    CameraCommands.sendCommandWithTimeout(3035, 3035, 20, responseListener);
                } else {
                    resetConnectButton();
                    dismissDialog();
                    dialog = new ConfirmDialog(AddDeviceActivity.this, AddDeviceActivity.this.getString(R.string.device_verify_fail), AddDeviceActivity.this.getString(R.string.ok));
                    dialog.show();
                }
            } else if (what == 3035) {
                getPrefs(AddDeviceActivity.this).edit().putString("device_type", null).commit();
                CameraCommands.sendSimpleCommand(8015, 8015, responseListener);
            } else if (what == 8015) {
                String responseStatus = null;
                ParsedResponse pr = ResponseParser.parse(result);
                if (pr != null) {
                    responseStatus = pr.status;
                }
                prefs.edit().putString("responseStatus", responseStatus)
                        .putString("responseSN", pr.getSerialNumber())
                        .putString("responseMacAddr", pr.getMacAddress()).apply();

                // Reporting codes: "-255" for a non-zero status, "-1" when the serial is not 20
                // characters, "0" when the MAC is empty, and "-2" when the MAC is not 17
                // characters, as in "AA:BB:CC:DD:EE:FF". The serial cannot be empty once its
                // length is 20, so "0" is reached only through the MAC. No reporting branch resets
                // the button, so the chain stops there.
                if (responseStatus != null && responseStatus.equals("0")) {
                    String deviceSerialNo = pr.getSerialNumber();
                    String deviceMacAddr = pr.getMacAddress();

                    if (deviceSerialNo != null && deviceSerialNo.length() == 20) {
                        if (!TextUtils.isEmpty(deviceSerialNo) && !TextUtils.isEmpty(deviceMacAddr)) {
                            if (deviceMacAddr != null && deviceMacAddr.length() == 17) {
                                // With a valid serial and MAC, a license request starts and the
                                // button shows the syncing label in the busy style.
                                LicenseChecker.requestLicenseNetwork(AddDeviceActivity.this, deviceSerialNo, deviceMacAddr);
                                connectButton.setText(getString(R.string.syncing_time));
                                connectButton.setTextColor(getResources().getColor(R.color.black));
                                connectButton.setBackground(null);

                                // The per-serial flag decides between the firmware query (3012)
                                // and going straight to the date and time sync.
                                loaderNeeded = prefs.getBoolean("loader_" + deviceSerialNo, true);
                                if (loaderNeeded) {
                                    CameraCommands.sendSimpleCommand(3012, 3012, responseListener);
                                } else {
                                    syncDateTime();
                                }

                            } else {
                                CCKit.getInstance().reportVerifyResult("-2", deviceSerialNo, deviceMacAddr);
                            }
                        } else {
                            CCKit.getInstance().reportVerifyResult("0", deviceSerialNo, deviceMacAddr);
                        }
                    } else {
                        CCKit.getInstance().reportVerifyResult("-1", deviceSerialNo, deviceMacAddr);
                    }
                } else {
                    CCKit.getInstance().reportVerifyResult("-255", null, null);
                }
            } else if (what == 3012) {
                ParsedResponse pr = ResponseParser.parse(result);
                String firmwareVersion = pr.getValue();
                if (firmwareVersion != null && firmwareVersion.contains("229")) {
                    InputStream is = null;
                    try {
                        is = getAssets().open("LD96655A.bin");

                        MultipartBody.Builder builder = new MultipartBody.Builder();
                        builder.setType(MultipartBody.FORM);
                        builder.addFormDataPart("file", "LD96655A.bin", createFileRequestBody(MediaType.parse("application/octet-stream"), is));
                        Request request = new Request.Builder()
                                .url(CCKit.cameraUrl("http://192.168.1.254"))
                                .post(builder.build())
                                .build();

                        // OkHttp runs these callbacks on its own threads. Both outcomes continue
                        // to syncDateTime, so a failed upload does not stop verification; only a
                        // response, whatever its HTTP status, clears the loader flag.
                        CCKit.getInstance().getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                Logger.infoTag("AddDeviceActivity", "upload loader onFailure");
                                syncDateTime();
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                                Logger.infoTag("AddDeviceActivity", "upload loader onResponse(Success)");
                                syncDateTime();
                                // The flag key is the serial number read in the 8015 reply, as
                                // where the flag is read.
                                String deviceSerialNo = prefs.getString("responseSN", "");
                                prefs.edit().putBoolean("loader_" + deviceSerialNo, false).commit();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    syncDateTime();
                }
            } else if (what == 3006) {
                saveDeviceWifi();
                openLiveView3();
                CCKit.getInstance().setConnected(true);
            }
        }

        @Override
        public void onError(int what, HttpResponse response) {
            // Every failing request lands here, whatever its what value.
            Logger.error("#######AddDevice onResponseListener Error:" + response.getException().getMessage());
            resetConnectButton();
            // The first call only clears firstDialogPending, so an error before any other prompt
            // resets the button silently.
            showWifiSettingsDialog();
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
        }
    };

    /**
     * 返回一个RequestBody
     */
    public RequestBody createFileRequestBody(final MediaType mediaType, final InputStream in) {

        // Wraps an open stream as an OkHttp body that is read once, as it is written.
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return mediaType;
            }

            /**
             * 返回文件的contentLength
             */
            @Override
            public long contentLength() {
                try {
                    // available() is the declared length, which for an asset stream normally
                    // equals its remaining size. A return of -1 tells OkHttp the length is
                    // unknown.
                    return in.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) {
                try {
                    // Copies the stream in 1024-byte chunks until read returns -1. Errors are
                    // printed rather than rethrown, so the request sees only the bytes already
                    // written.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        sink.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Saves the SSID as getSSID returns it, usually quoted. This is the exact string a later
     * connectToExistWiFi compares with configured networks.
     */
    public final void saveDeviceWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if(connectionInfo != null){
            String ssid = connectionInfo.getSSID();
            Logger.info("saveDevWifi SSID:" + ssid);
            prefs.edit().putString("ssid", ssid).apply();
        }
    }

    /**
     * Reached from onActivityResult with the stored uid and a null password. The finishing flag
     * ensures live view is started and this screen finished at most once.
     */
    public final void openLiveViewWithCredentials(String uid, String password) {
        dismissDialog();
        if (!finishing) {
            finishing = true;
            Intent intent = new Intent(this, LiveViewActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("password", password);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Same at-most-once guard as above, but with no extras, and it does not dismiss the dialog
     * first.
     */
    public final void openLiveView3() {
        if (!finishing) {
            finishing = true;
            Intent intent = new Intent(this, LiveView3Activity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("AddDeviceActivity", "onActivityResult requestCode:" + requestCode + "; resultCode:" + resultCode);
        // Only request code 11 with RESULT_OK opens live view; any other result is only logged.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            String uid = prefs.getString("uid", null);
            openLiveViewWithCredentials(uid, null);
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
        super.onBackPressed();
    }

    private static void goBack(AddDeviceActivity activity) {
        activity.closeScreen();
    }

    /**
     * Builds the prompt from a fixed lead text, a location clause if that grant is missing, and,
     * on SDK 30 and up, a phone-state clause. The two clauses are joined by ", " only when both
     * apply.
     */
    public final void showPermissionDialog() {
        boolean granted = (PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                (android.os.Build.VERSION.SDK_INT < 30 || PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.READ_PHONE_STATE)));
        if (!granted) {
            permissionDialogShown = true;
            String msg = getString(R.string.txt_dialog_directions_00);
            boolean locationMissing = false;
            if (!PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                msg += getString(R.string.txt_dialog_directions_01);
                locationMissing = true;
            }
            if (android.os.Build.VERSION.SDK_INT >= 30 && !PermissionUtil.hasPermission(AddDeviceActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                if (locationMissing) msg += ", ";
                msg += getString(R.string.txt_dialog_directions_02);
            }

            dialog = new ConfirmDialog(AddDeviceActivity.this, null, msg, getString(R.string.permission_don_allow), getString(R.string.agree));
            // The prompt cannot be cancelled, so the user must choose. Declining does nothing
            // until the next resume; agreeing requests the permissions again.
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onNegative(DialogInterface dialog) {
                }

                @Override
                public void onPositive(DialogInterface dialog) {
                    requestLocationPermissions(AddDeviceActivity.this);
                }
            });
            dialog.show();
        }
    }

    /**
     * Used by the timeout, the request errors and the failed reconnect paths. It always clears
     * firstDialogPending, even when the screen is finishing.
     */
    public void showWifiSettingsDialog() {
        Logger.info("dialogToWiFiSetting");
        if (!isFinishing()) {
            if (!firstDialogPending) {
                dismissDialog();
                dialog = new ConfirmDialog(AddDeviceActivity.this, null, AddDeviceActivity.this.getString(R.string.connect_dev_wifi), AddDeviceActivity.this.getString(R.string.ok));
                dialog.show();
            }
        }
        firstDialogPending = false;
    }

    private void dismissDialog() {
        // Skips dialogs that are already hidden and any dismissal while the activity is finishing.
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Restores the idle look that startVerifying and the 8015 success replace with black text and
     * no background.
     */
    public final void resetConnectButton() {
        connectButton.setText(getString(R.string.guide_text_determine));
        connectButton.setTextColor(getResources().getColor(R.color.color_white));
        connectButton.setBackgroundResource(R.drawable.bg_view_add_blue);
    }

    /**
     * Non-null only between registration in connectToExistWiFi and unregistration, either in
     * onReceive on success or in onStop.
     */
    public ConnectionChangeReceiver connectionReceiver;

    /**
     * Listens for network state changes after a reconnect attempt. On SDK 26 and up it asks
     * NetworkUtil whether the phone is now on camera Wi-Fi; below 26 it compares the broadcast's
     * SSID with targetSsid. On a match it unregisters itself, closes the dialog, cancels the
     * timeout and restarts verification.
     */
    public static class ConnectionChangeReceiver extends BroadcastReceiver {
        public String logTag = "ConnectChangeReceiver";
        public WeakReference activityRef;
        /**
         * Compared only in the pre-26 branch.
         */
        public String targetSsid = null;
        public ConnectionChangeReceiver(Context context, String ssid) {
            activityRef = new WeakReference(context);
            targetSsid = ssid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            String action = intent.getAction();
            Log.i(logTag, "onReceive action:" + action + ", " + (connectionInfo != null ? connectionInfo.getSSID() : null));

            if (android.os.Build.VERSION.SDK_INT >= 26) {
                boolean cameraWifi = NetworkUtil.isCameraWifi(context);
                if (cameraWifi) {
                    Log.i(logTag, "Connect successfully");
                    if (activityRef.get() instanceof AddDeviceActivity) {
                        AddDeviceActivity activity = (AddDeviceActivity) activityRef.get();
                        // Unregistering and clearing the field together keep onStop from
                        // unregistering the same receiver a second time.
                        if (getConnectionReceiver(activity) != null) {
                            context.unregisterReceiver(getConnectionReceiver(activity));
                            setConnectionReceiver(activity, null);
                        }
                        dismissDialogStatic(activity);
                        cancelTimeoutStatic(activity);

                        // The one-second wait runs on a separate thread so the main thread is not
                        // blocked. The call then returns to the UI thread because startVerifying
                        // updates views.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startVerifyingStatic(activity);
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            } else {
                // Old fashion
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Older broadcasts carry the NetworkInfo and WifiInfo as extras, which give the
                // connection state and SSID.
                WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                NetworkInfo.State state = ni.getState();
                Log.i(logTag, "onReceive state:" + state + ", ssid:" + (info != null ? info.getSSID() : null));
                // Example: a saved SSID of "\"CarDV_1A2B\"" already has quotes and matches the
                // first equals; a bare CarDV_1A2B matches only the quoted comparison.
                if (state == NetworkInfo.State.CONNECTED && info != null && info.getSSID() != null
                        && (info.getSSID().equals(targetSsid) || info.getSSID().equals("\"" + targetSsid + "\""))) {
                    Log.i(logTag, "Connect successfully");
                    if (activityRef.get() instanceof AddDeviceActivity) {
                        AddDeviceActivity activity = (AddDeviceActivity) activityRef.get();
                        if (getConnectionReceiver(activity) != null) {
                            context.unregisterReceiver(getConnectionReceiver(activity));
                            setConnectionReceiver(activity, null);
                        }
                        dismissDialogStatic(activity);
                        cancelTimeoutStatic(activity);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startVerifyingStatic(activity);
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one pending timeout: any earlier task is flagged and removed before a new one
     * is posted 8000 ms ahead.
     */
    public final void startTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler(getMainLooper());
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        timeoutTask = new TimeoutTask(this);
        timeoutHandler.postDelayed(timeoutTask, 8000);
    }

    /**
     * Called by the receiver on a successful connect, so the pending task cannot reset the button
     * afterwards.
     */
    public final void cancelTimeout() {
        // Clean up connect timer
        if (timeoutHandler != null && timeoutTask != null) {
            Logger.info("removeTimeout cancel");
            timeoutTask.cancel();
            timeoutHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Looks for a configured network whose SSID equals ssid exactly, in its quoted form. On the
     * first match it registers the receiver once, under a lock on the receiver class, and enables
     * that network with disableOthers set to true. The activity then starts the 8-second timeout.
     * If there is no match, or the list is null, it resets the button and prompts for settings.
     */
    public static void connectToExistWiFi(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Logger.info("connectToExistWiFi setWifiEnabled:" + wifiManager.isWifiEnabled());

        boolean result = false;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        Logger.info("configs length:" + (configs != null ? configs.size() : null));
        if (configs != null) {
            for (WifiConfiguration conf : configs) {
                if (conf.SSID != null) {
                    if (conf.SSID.equals(ssid)) {
                        Logger.info("-->enable reconnect ssid:" + conf.SSID);
                        if (context instanceof AddDeviceActivity) {
                            AddDeviceActivity activity = (AddDeviceActivity)context;
                            synchronized (ConnectionChangeReceiver.class) {
                                if (activity.connectionReceiver == null) {
                                    activity.connectionReceiver = new ConnectionChangeReceiver(context, ssid);
                                    context.registerReceiver(activity.connectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                                }
                            }
                        }
                        result = true;
                        // Both SDK branches make the same call.
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            wifiManager.enableNetwork(conf.networkId, true);
                        } else {
                            wifiManager.enableNetwork(conf.networkId, true);
                        }
                        break;
                    }
                }
            }
        }
        // The follow-up runs only when the context is this activity; any other context just gets
        // the enable attempt.
        if (context instanceof AddDeviceActivity) {
            AddDeviceActivity activity = (AddDeviceActivity)context;
            if (result) {
                activity.startTimeout();
            } else {
                activity.resetConnectButton();
                activity.showWifiSettingsDialog();
            }
        }
    }

    /**
     * Shows the busy look, then branches on whether the phone is on camera Wi-Fi. If it is, CCKit
     * requests the network and onAvailable starts the command chain; if not, the saved SSID is
     * retried up to five times before the settings prompt.
     */
    public final void startVerifying() {
        // Verifying
        connectButton.setText(getString(R.string.device_verifying));
        connectButton.setTextColor(getResources().getColor(R.color.black));
        connectButton.setBackground(null);
        boolean connected = NetworkUtil.isCameraWifi(AddDeviceActivity.this);

        if (connected) {
            CCKit.getInstance().requestNetwork(AddDeviceActivity.this, 1, new NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.info("onAvailable");

                    WifiManager wifiManager = (WifiManager) AddDeviceActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && connectionInfo.getSSID() != null) {
                        currentSsid = connectionInfo.getSSID().replace("\"", "");
                    }

                    // Android reports "<unknown ssid>" when the SSID is hidden from the app, for
                    // example without location access; that case and an empty name show the
                    // connection_3 dialog.
                    if (!TextUtils.isEmpty(currentSsid) && !currentSsid.contains("unknown ssid")) {
                        // The substring tests are case-sensitive. Only a matching camera SSID
                        // starts the 8099 request; any other network falls back to reconnecting
                        // with savedSsid.
                        if (currentSsid.contains("CAR") || currentSsid.contains("JAC") || currentSsid.contains("CarDV")) {
                            Logger.error("1, startup");
                            // The "model" key encrypts the last four SSID characters, so an SSID
                            // shorter than four characters cannot reach this request.
                            String ssidSuffix = currentSsid.substring(currentSsid.length() - 4);
                            String iotTypeValue = prefs.getString("model", "");
                            CCAlgo algo = new CCAlgo();
                            algo.setKey(iotTypeValue);
                            String iotValue = algo.encrypt(ssidSuffix);
                            CameraCommands.setStringParam(8099, 8099, iotValue, responseListener);
                        } else {
                            if (savedSsid != null) {
                                Logger.info("2,connectToExistWiFi:" + savedSsid);
                                if (retryCount < 5) {
                                    retryCount++;
                                    connectToExistWiFi(AddDeviceActivity.this, savedSsid);
                                    return;
                                }
                            }
                            resetConnectButtonStatic(AddDeviceActivity.this);
                            showWifiSettingsDialog();
                        }
                    } else {

                        // The dialog work is posted to the UI thread and runs only if the activity
                        // is not finishing.
                        AddDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    dismissDialogStatic(AddDeviceActivity.this);
                                    setDialog(AddDeviceActivity.this, new ConfirmDialog(AddDeviceActivity.this, null, AddDeviceActivity.this.getString(R.string.connection_3), AddDeviceActivity.this.getString(R.string.ok)));
                                    getDialog(AddDeviceActivity.this).setCancelable(false);
                                    getDialog(AddDeviceActivity.this).setConfirmListener(null);
                                    getDialog(AddDeviceActivity.this).show();
                                }
                            }
                        });
                        resetConnectButtonStatic(AddDeviceActivity.this);
                    }
                }

                @Override
                public void onUnavailable() {
                    // The requested network never became available; the same reset and prompt used
                    // for other failures follow.
                    Logger.info("onUnavailable");
                    resetConnectButtonStatic(AddDeviceActivity.this);
                    showWifiSettingsDialog();
                }
            });
        } else {
            // Same bounded reconnect as in onAvailable: the early return leaves the outcome to the
            // receiver or the timeout.
            if (savedSsid != null) {
                Logger.info("2,connectToExistWiFi:" + savedSsid);
                if (retryCount < 5) {
                    retryCount++;
                    connectToExistWiFi(AddDeviceActivity.this, savedSsid);
                    return;
                }
            }
            resetConnectButton();
            showWifiSettingsDialog();
        }
    }

    /**
     * Static accessors and forwarders through which the static nested receiver and the anonymous
     * callbacks reach this activity's fields and methods.
     */
    private static ConnectionChangeReceiver getConnectionReceiver(AddDeviceActivity activity) {
        return activity.connectionReceiver;
    }

    private static ConfirmDialog getDialog(AddDeviceActivity activity) {
        return activity.dialog;
    }

    private static SharedPreferences getPrefs(AddDeviceActivity activity) {
        return activity.prefs;
    }

    private static void setConnectionReceiver(AddDeviceActivity activity, ConnectionChangeReceiver receiver) {
        activity.connectionReceiver = receiver;
    }

    private static void setDialog(AddDeviceActivity activity, ConfirmDialog dialog) {
        activity.dialog = dialog;
    }

    private static void dismissDialogStatic(AddDeviceActivity activity) {
        activity.dismissDialog();
    }

    private static void resetConnectButtonStatic(AddDeviceActivity activity) {
        activity.resetConnectButton();
    }

    private static void startVerifyingStatic(AddDeviceActivity activity) {
        activity.startVerifying();
    }

    private static void cancelTimeoutStatic(AddDeviceActivity activity) {
        activity.cancelTimeout();
    }
}
