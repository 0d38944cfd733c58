/*
 * Runs a camera firmware upgrade from an Android screen. Tapping the upgrade row requests a
 * cellular network and binds the process to it, then fetches an OTA description chosen by device
 * type and version prefix, and asks the user to confirm. On confirm, a worker thread downloads the
 * firmware and an optional loader to local storage, reconnects to the camera, asks for the upgrade
 * status, and uploads the files by multipart POST. A final command's reply then drives a timed
 * progress animation to success or failure. The shared int upgradeState selects dialog text and
 * reconnect branches, and camera replies return through responseListener, keyed by request code.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.model.OTAItem;
import com.garvevel.receiver.ConnectionReceiver;
import com.garvevel.util.CCAlgo;

import network.NetworkCallback;
import http.ResponseListener;

import storage.StoragePaths;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import model.ParsedResponse;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import http.HttpResponse;

import app.dvr.CameraCommands;
import app.dvr.Logger;
import app.dvr.NetworkUtil;
import app.dvr.OtaInfoParser;
import app.dvr.PermissionUtil;
import app.dvr.ResponseParser;

import util.IoUtils;

public class UpgradeActivity extends AppCompatActivity implements View.OnClickListener, ConnectionReceiver.ConnectionListener {
    private static final String TAG = "UpgradeActivity";
    /**
     * Message codes for UpgradeHandler. PROGRESS_UPGRADE and PROGRESS_UPLOAD carry a percent in
     * arg1 and only refresh the dialog, while the DONE and FAILED codes change upgradeState or end
     * the flow.
     */
    private static final int PROGRESS_UPGRADE = 21;
    private static final int PROGRESS_DOWNLOAD_DONE = 22;
    private static final int PROGRESS_UPLOAD = 23;
    private static final int PROGRESS_UPLOAD_DONE = 24;
    private static final int PROGRESS_UPLOAD_FAILED = 25;

    /**
     * Request codes passed as the "what" of camera commands and switched on in responseListener; a
     * what of 0 is handled there as well.
     */
    private static final int REQ_HTTP_GET_OTA_URL = 20;
    private static final int REQ_HTTP_SYSTEM_VERSION = 3012;
    private static final int REQ_HTTP_SYSTEM_ENABLE_UPGRADE = 3035;
    private static final int REQ_HTTP_SYSTEM_UPGRADE_STATUS = 3026;

    /**
     * Codes used with the commands that carry a value encrypted from the last four SSID characters
     * after the phone rejoins the camera Wi-Fi.
     */
    private static final int REQ_CCKIT_GET_TOKEN = 9999;
    private static final int REQ_CCKIT_PASSWORD = 8099;

    /**
     * Starts as the "version" intent extra and is replaced by the camera's reply to
     * REQ_HTTP_SYSTEM_VERSION; handleUpgradeInfo compares it case-insensitively with the OTA
     * firmware version.
     */
    private String currentVersion;
    private int buildNumber;

    /**
     * Upload target override; null makes uploadFirmware post to the default camera address. Only
     * the status reply for the 1041 and 1043 variants fills it, and downloadFirmware clears it
     * before that reply can arrive.
     */
    private String firmwareBaseUrl;

    /**
     * Parsed in handleUpgradeInfo. The code uses extraB as the firmware file name and extraC as
     * the loader file name (both inside StoragePaths.binDir), and extraA as the loader download
     * URL.
     */
    private OTAItem otaItem;


    private TextView versionText;
    private ConfirmDialog alertDialog;
    private ProgressDialog progressDialog;
    private LoadingDialog loadingDialog;
    private ConnectionReceiver connectionReceiver;
    private NetworkBindCallback networkCallback;
    private UpgradeHandler handler;

    /**
     * Variant flags set from the version prefix in onCreate; fetchUpgradeUrl uses them to pick the
     * OTA endpoint, and the status reply uses them to decide whether an upload URL is taken from
     * the camera.
     */
    private boolean is672Model = false;
    private boolean is1043Model = false;
    private boolean is1041Model = false;

    /**
     * Read from "myPref"; the stored SSID may or may not be wrapped in double quotes, so every
     * comparison below accepts both forms.
     */
    private String deviceSsid;
    /**
     * Either "general" or "svw" selects an OTA endpoint in fetchUpgradeUrl; any other value, or
     * null, ends in the "no update" alert.
     */
    private String deviceType = null;

    /**
     * Cleared when the user taps the upgrade row and set once a cellular network appears; the
     * 15-second timeout in startUpgrade only alerts while it is still false.
     */
    private boolean networkAvailable = false;
    private boolean infoFetched = false;//防止重复弹出升级对话框
    /**
     * Set true when the user confirms the download; the reply with what 0 then requests the
     * upgrade status instead of merely closing the loading dialog.
     */
    private boolean upgrading = false;
    /**
     * When true, onResume reconnects to the camera.
     */
    private boolean retryOnResume = false;
    /**
     * Set by onRequestPermissionsResult for the storage permission and consumed once by onResume,
     * which restarts startUpgrade if the permission is now held.
     */
    private boolean storagePermissionGranted = false;

    /**
     * 升级状态: -1 未检测，0升级失败，1正在获取4G网络, 2正在重连设备，3正在下载固件，4正在上传固件, 5上传完成等待命令响应, 6命令成功开始升级 7命令失败
     */
    private int upgradeState = -1;
    /**
     * Format strings loaded lazily by updateProgress, one per phase; each is formatted with the
     * integer percent.
     */
    private String downloadingText = null;
    private String uploadingText = null;
    private String upgradingText = null;

    /**
     * 从网络得到升级响应的回调
     */
    private ResponseListener responseListener = new ResponseListener() {
        // Dispatches camera replies by the request's what. Successful key or token replies lead to
        // command 2001, the reply with what 0 leads to the status request while upgrading, and the
        // status reply starts the upload.
        @Override
        public void onSucceed(int what, HttpResponse response) {
            int responseCode = response.getHeaders().getResponseCode();
            // The reply body is used as a string and handed to ResponseParser or handleUpgradeInfo
            // depending on the request.
            String result = (String) response.get();
            Logger.infoTag(TAG, "onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" +
                    String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getElapsedMillis()) +
                    ", result:\n" + result);
            switch (what) {
                // Version query: shows the value reported by the camera and closes the loading
                // dialog.
                case REQ_HTTP_SYSTEM_VERSION:
                    ParsedResponse parsedResponse = ResponseParser.parse(result);
                    currentVersion = parsedResponse.getValue();
                    versionText.setText(currentVersion);
                    dismissLoadingDialog();
                    break;

                // Same handling as the OTA reply fetched over OkHttp, so infoFetched keeps the
                // confirm dialog from appearing twice.
                case REQ_HTTP_GET_OTA_URL:
                    handleUpgradeInfo(result);
                    break;

                // Once upgrade mode is enabled, auto-connect is switched back on and command 2001
                // is sent.
                case REQ_HTTP_SYSTEM_ENABLE_UPGRADE:
                    CCKit.getInstance().setAutoConnect(true);
                    CameraCommands.sendIntParamCommand(0, 2001, 0, responseListener);
                    break;

                // Clears the state to "not checking". Outside an upgrade this only closes the
                // loading dialog; during an upgrade it asks for the status, whose reply starts the
                // upload.
                case 0: {
                    setUpgradeStateUnchecked();
                    if (!upgrading) {
                        dismissLoadingDialog();
                    } else {
                        /*
                         * 正在升级，获取升级状态信息
                         */
                        CameraCommands.sendCommand(REQ_HTTP_SYSTEM_UPGRADE_STATUS, REQ_HTTP_SYSTEM_UPGRADE_STATUS, responseListener);
                    }
                }
                break;

                // Sets the uploading state so updateProgress shows upload text, then starts
                // uploadFirmware.
                case REQ_HTTP_SYSTEM_UPGRADE_STATUS: {
                    /* 收到升级状态,开始上传固件 */
                    upgradeState = 4;
                    dismissLoadingDialog();
                    if (is1043Model || is1041Model){
                        ParsedResponse statusResponse = ResponseParser.parse(result);
                        firmwareBaseUrl = statusResponse.getValue();
                        // Keeps everything before the last slash of the returned value, so a value
                        // such as "a/b/fw.bin" yields "a/b" as the upload URL.
                        firmwareBaseUrl = firmwareBaseUrl.substring(0, firmwareBaseUrl.lastIndexOf("/"));
                    }
                    uploadFirmware();
                }
                break;

                // A status of "0" proceeds as after a token success, and "-256" falls back to
                // enabling upgrade mode with a timeout of 20. Any other status retries with the
                // key taken from the "model_svw" preference instead of "model".
                case REQ_CCKIT_PASSWORD: {
                    String errorCode = ResponseParser.parse(result).getStatus();
                    if ("0".equals(errorCode)) {
                        CCKit.getInstance().setAutoConnect(true);
                        CameraCommands.sendIntParamCommand(0, 2001, 0, responseListener);
                    } else if ("-256".equals(errorCode)){
                        CameraCommands.sendCommandWithTimeout(REQ_HTTP_SYSTEM_ENABLE_UPGRADE, REQ_HTTP_SYSTEM_ENABLE_UPGRADE, 20, responseListener);
                    } else {
                        /*
                         * 用model_svw重新计算后再次请求
                         */
                        if (deviceSsid != null) {
                            // The seed is the last four characters of the unquoted SSID; for
                            // example, "\"CAM_AB12\"" becomes "CAM_AB12" and gives the seed
                            // "AB12".
                            String ssid = deviceSsid.replace("\"", "");
                            String seed = ssid.substring(ssid.length() - 4);
                            SharedPreferences sp = UpgradeActivity.this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                            String model = sp.getString("model_svw", "");
                            CCAlgo algo = new CCAlgo();
                            algo.setKey(model);
                            CameraCommands.sendStringCommand(REQ_CCKIT_GET_TOKEN, REQ_CCKIT_PASSWORD, algo.encrypt(seed), responseListener);
                        }
                    }
                }
                break;

                // A status of "0" proceeds with command 2001; any other status enables upgrade
                // mode with a timeout of 20 instead.
                case REQ_CCKIT_GET_TOKEN: {
                    String errorCode = ResponseParser.parse(result).getStatus();
                    if ("0".equals(errorCode)) {
                        CCKit.getInstance().setAutoConnect(true);
                        CameraCommands.sendIntParamCommand(0, 2001, 0, responseListener);
                    } else {
                        CameraCommands.sendCommandWithTimeout(REQ_HTTP_SYSTEM_ENABLE_UPGRADE, REQ_HTTP_SYSTEM_ENABLE_UPGRADE, 20, responseListener);
                    }
                }
                break;

                default:
                    break;
            }
        }

        // Every failure closes the loading dialog first. A version failure shows an alert, a key
        // or enable-upgrade failure reconnects to the camera, and all other codes are ignored.
        @Override
        public void onFailed(int what, HttpResponse response) {
            dismissLoadingDialog();
            switch (what) {
                case REQ_HTTP_SYSTEM_VERSION:
                    String failMessage = getString(R.string.response_fail);
                    showAlert(failMessage, null);
                    break;

                case REQ_CCKIT_PASSWORD:
                case REQ_HTTP_SYSTEM_ENABLE_UPGRADE:
                    reconnect();
                    break;

                case REQ_HTTP_GET_OTA_URL:
                default:
                    break;
            }
        }
    };

    /**
     * Percent shared by the download loop, the upload request body and progressRunnable;
     * PROGRESS_UPLOAD_DONE resets it to 0 before the final phase starts.
     */
    private int progress = 0;
    /**
     * Per-tick increment for the final phase; -1 means it is not yet computed and is fixed on the
     * first tick after state 6 is seen.
     */
    private int progressStep = -1;

    /**
     * Number of stepped ticks left once the camera has accepted the upgrade command.
     */
    private int remainingTime = 5;

    /**
     * Advances the final-phase progress every second. Before the camera's reply it creeps 1% per
     * tick up to 99, waits 20 seconds there, and reports failure at 100. State 7 fails at once.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progress++;
            // Example in state 6 when progress is 30: the first tick gives 31, the step is
            // (100-31)/5 = 13, and progress becomes 44. Later ticks give 58, 72, 86 and 100. At
            // 100 the tick is rescheduled after 100 ms, and the next tick, with no time left,
            // shows success.
            if (upgradeState == 6) {
                //升级过程，按剩余时间计算进度
                if (remainingTime > 0) {
                    remainingTime--;
                    if (progressStep == -1) {
                        progressStep = (100 - progress) / 5;
                    }
                    Logger.info("progressRunnable progress:" + progress);
                    progress += progressStep;
                    Logger.info("progressRunnable progress:" + progress + ", leftTime:" + remainingTime);
                    if (progress >= 100) {
                        updateProgress(100);
                        handler.postDelayed(this, 100);
                    } else {
                        updateProgress(progress);
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    showUpgradeSuccess();
                }
            } else if (upgradeState == 7){
                showUpgradeFailed();
            } else {
                // Waiting for the final command's reply: 1% per second up to 99, then one
                // 20-second wait; if the state is still unresolved, the next tick reaches 100 and
                // reports failure.
                if (progress < 99) {
                    updateProgress(progress);
                    handler.postDelayed(this, 1000);
                } else if (progress == 99) {
                    updateProgress(progress);
                    handler.postDelayed(this, 20000);
                } else if (progress == 100){
                    showUpgradeFailed();
                }
            }
        }
    };
    /**
     * Receives progress and phase messages from worker threads and OkHttp callbacks and runs them
     * on the looper of the thread that created it, which is the UI thread in startUpgrade and in
     * the confirm handler.
     */
    private static class UpgradeHandler extends Handler {
        /**
         * Holds the activity weakly; get() returns null once the activity has been collected.
         */
        private WeakReference activityRef;

        private UpgradeHandler(UpgradeActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Download and upload percentages share one dialog; updateProgress chooses the
                // text from upgradeState.
                case PROGRESS_UPGRADE:
                case PROGRESS_UPLOAD:
                    ((UpgradeActivity) activityRef.get()).updateProgress(msg.arg1);
                    break;
                // Reconnects to the camera; connectDevice resets upgradeState to -1 as part of
                // that.
                case PROGRESS_DOWNLOAD_DONE:
                    ((UpgradeActivity) activityRef.get()).upgradeState = 4;
                    ((UpgradeActivity) activityRef.get()).reconnect();
                    break;
                // After the upload, the dialog restarts at 0% in the "upgrading" text,
                // progressRunnable begins creeping, and the final command is sent through OkHttp.
                // Its callback sets state 6 or 7 and posts the runnable again.
                case PROGRESS_UPLOAD_DONE:
                    ((UpgradeActivity) activityRef.get()).upgradeState = 5;
                    ((UpgradeActivity) activityRef.get()).progress = 0;
                    ((UpgradeActivity) activityRef.get()).updateProgress(0);
                    postDelayed(((UpgradeActivity) activityRef.get()).progressRunnable, 1000);
                    // Auto-connect is off while the camera processes the final command, matching
                    // what startUpgrade does before leaving the camera network.
                    CCKit.getInstance().setAutoConnect(false);
                    Request request = new Request.Builder().url(CCKit.cameraUrl("http://192.168.1.254/?custom=1&cmd=3013")).build();
                    Call call = CCKit.getInstance().getHttpClient().newCall(request);
                    Logger.infoTag(TAG, "OkHttp enqueue request(http://192.168.1.254/?custom=1&cmd=3013)");
                    // Runs on an OkHttp thread, so it only writes upgradeState and posts
                    // progressRunnable to the handler; all UI work stays on the handler's thread.
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            Logger.infoTag(TAG, "OkHttp onFailure");
                            ((UpgradeActivity) activityRef.get()).upgradeState = 7;
                            postDelayed(((UpgradeActivity) activityRef.get()).progressRunnable, 1000);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            Logger.infoTag(TAG, "OkHttp onResponse:\n" + result);
                            ((UpgradeActivity) activityRef.get()).upgradeState = result.contains("<Status>0</Status>") ? 6 : 7;
                            postDelayed(((UpgradeActivity) activityRef.get()).progressRunnable, 1000);
                        }
                    });
                    break;
                // Raised by uploadFirmware when either upload throws IOException.
                case PROGRESS_UPLOAD_FAILED:
                    ((UpgradeActivity) activityRef.get()).showUpgradeFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered by requestNetwork for the cellular transport. When a matching network appears, it
     * binds the whole process to that network so the following OTA request leaves over it, then
     * starts fetchUpgradeUrl; connectDevice unregisters it.
     */
    private static class NetworkBindCallback extends ConnectivityManager.NetworkCallback {

        private final WeakReference activityRef;
        /**
         * Transport the offered network must have before the process is bound; startUpgrade passes
         * TRANSPORT_CELLULAR.
         */
        private final int transportType;

        public NetworkBindCallback(UpgradeActivity activity, int transportType) {
            activityRef = new WeakReference(activity);
            this.transportType = transportType;
        }

        public UpgradeActivity getActivity() {
            return (UpgradeActivity) activityRef.get();
        }

        /**
         * Applications should process all networks received here to discover suitable networks.  Apps
         * can maintain an ordered list of networks for each transport by prioritizing based on
         * {@code signalStrength} or metered status via {@code getNetworkCapabilities}.
         * This is simply the first indication of a network, which should be checked by other callbacks,
         * such as {@code onCapabilitiesChanged} before use.
         * <p>
         * The order of receiving indications for various networks is undefined.
         * <p>
         * {@code onAvailable} will not be called for networks that become available after
         * {@code onLost} is called for them.
         *
         * @param network The {@link Network} of the satisfying network.
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.debugTag(TAG, "onAvailable");

            if (getActivity() == null) {
                return;
            }
            // The activity may already be gone, hence the null check above; the system service is
            // taken from the application context.
            ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkCapabilities cap = cm.getNetworkCapabilities(network);
                if (cap == null) return;
                // Networks without the requested transport are ignored, and a later callback may
                // still bind one that has it.
                if (cap.hasTransport(transportType)) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        cm.bindProcessToNetwork(network);
                    } else {
                        // 23后这个方法舍弃
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // Marks the network as found so the 15-second timeout in startUpgrade does not
                    // show the "no network" alert.
                    getActivity().networkAvailable = true;
                    getActivity().handler.removeCallbacks(null);
                    Logger.infoTag(TAG, "4G网络可用");
                    getActivity().fetchUpgradeUrl();
                }
            }
        }
    }

    /**
     * Wires up the toolbar and the upgrade row, loads the camera SSID and device type saved
     * earlier, and derives the variant flags from the version passed in the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.firmware_upgrade));
        versionText = (TextView) findViewById(R.id.txt_version);
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_upgrade)).setOnClickListener(this);

        SharedPreferences sp = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        deviceSsid = sp.getString("ssid", null);
        deviceType = sp.getString("device_type", null);
        currentVersion = getIntent().getStringExtra("version");
        versionText.setText(currentVersion);

        if (currentVersion != null) {
            int index = currentVersion.lastIndexOf(".");
            buildNumber = Integer.parseInt(currentVersion.substring(index + 1));
            if ("1.0.41".equals(currentVersion.substring(0, index))) {
                is1041Model = true;
            } else if ("1.0.43".equals(currentVersion.substring(0, index))) {
                is1043Model = true;
            }
        }
    }

    /**
     * Also resumes an upgrade that was paused for the storage permission request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (retryOnResume) {
            reconnect();
        }
        // The flag is cleared before startUpgrade so that later resumes do not start the flow a
        // second time.
        if (storagePermissionGranted && PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            storagePermissionGranted = false;
            startUpgrade();
        }
    }

    /**
     * Detaches the connectivity receiver and closes all three dialogs before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (connectionReceiver != null) {
            connectionReceiver.setListener(null);
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        dismissProgressDialog();
        dismissLoadingDialog();
        dismissAlertDialog();
        super.onDestroy();
    }

    /**
     * The flag is set whenever the first permission is the storage one, granted or not; onResume
     * checks whether it is actually held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])){
            storagePermissionGranted = true;
        }
    }

    /**
     * Connectivity broadcasts from ConnectionReceiver. In state 1 a mobile network starts the OTA
     * fetch. In states 0 and 4 the phone is sent back to the camera Wi-Fi, and in state 2 a
     * confirmed camera connection starts the key exchange.
     */
    @Override
    public void onConnectionChanged(Context context, Intent intent) {
        if (upgradeState == 1) {
            //如果升级状态为1，说明需要创建4G网络
            CCKit.getInstance().register(-1);
            // Below state 1 only a TYPE_MOBILE network counts; once found, the receiver is
            // detached so later broadcasts cannot start a second fetch.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkAvailable = true;

                handler.removeCallbacks(null);
                Logger.infoTag(TAG, "4G网络可用");
                if (connectionReceiver != null) {
                    connectionReceiver.setListener(null);
                    unregisterReceiver(connectionReceiver);
                    connectionReceiver = null;
                }
                fetchUpgradeUrl();
            }
        } else {
            // Nothing is done while Wi-Fi is off or the service is unavailable.
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null || !manager.isWifiEnabled()) {
                /**
                 * 如果Wifi被关闭了，就不需要重连了，减少不必要的逻辑
                 */
                return;
            }
            // States 0 and 4 move to "reconnecting" (2), and reconnectWifi enables the saved
            // camera network; the resulting broadcast comes back here in state 2.
            if (upgradeState == 0 || upgradeState == 4) {
                upgradeState = 2;
                reconnectWifi();
                return;
            }
            if (upgradeState == 2) {
                // From Android O the connection is checked with NetworkUtil.isCameraWifi; older
                // versions read the NetworkInfo and WifiInfo extras from the broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (NetworkUtil.isCameraWifi(this)) {
                        Logger.info("连接成功");
                        if (connectionReceiver != null) {
                            connectionReceiver.setListener(null);
                            unregisterReceiver(connectionReceiver);
                            connectionReceiver = null;
                        }
                        // The key exchange runs on a new thread because it sleeps 2 seconds after
                        // CCKit.connect before sending the encrypted seed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    /**
                                     * 连接设备后延迟2秒再发送请求
                                     */
                                    CCKit.getInstance().connect(UpgradeActivity.this, 1, null);
                                    Thread.sleep(2000);
                                    if (deviceSsid != null) {
                                        String ssid = deviceSsid.replace("\"", "");
                                        String seed = ssid.substring(ssid.length() - 4);
                                        SharedPreferences sp = UpgradeActivity.this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                                        // The first attempt uses the "model" preference as the
                                        // key; the REQ_CCKIT_PASSWORD reply handler retries with
                                        // "model_svw".
                                        String model = sp.getString("model", "");
                                        CCAlgo algo = new CCAlgo();
                                        algo.setKey(model);
                                        CameraCommands.sendStringCommand(REQ_CCKIT_PASSWORD, REQ_CCKIT_PASSWORD, algo.encrypt(seed), responseListener);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        Logger.info("############################Reconnect############################");
                        reconnectWifi();
                    }
                } else {
                    NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                    WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
                    NetworkInfo.State state = networkInfo.getState();
                    Logger.info("onReceive state:" + state + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
                    if (state == NetworkInfo.State.CONNECTED) {
                        Logger.info("onReceive ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
                        // Reconnects unless the current SSID equals deviceSsid either raw or
                        // wrapped in quotes; for deviceSsid CAM_AB12, both CAM_AB12 and
                        // "\"CAM_AB12\"" count as the camera.
                        if (wifiInfo == null || wifiInfo.getSSID() == null || !wifiInfo.getSSID().equals(deviceSsid) && !wifiInfo.getSSID().equals("\"" + deviceSsid + "\"")) {
                            Logger.info("############################Reconnect############################");
                            reconnectWifi();
                        } else {
                            Logger.info("连接成功");
                            if (connectionReceiver != null) {
                                connectionReceiver.setListener(null);
                                unregisterReceiver(connectionReceiver);
                                connectionReceiver = null;
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CCKit.getInstance().connect(UpgradeActivity.this, 1, null);
                                        Thread.sleep(2000);
                                        if (deviceSsid != null) {
                                            String ssid = deviceSsid.replace("\"", "");
                                            String seed = ssid.substring(ssid.length() - 4);
                                            SharedPreferences sp = UpgradeActivity.this.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                                            String model = sp.getString("model", "");
                                            CCAlgo algo = new CCAlgo();
                                            algo.setKey(model);
                                            CameraCommands.sendStringCommand(REQ_CCKIT_PASSWORD, REQ_CCKIT_PASSWORD, algo.encrypt(seed), responseListener);
                                        }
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
    }

    /**
     * -1 is the "not checking" state that handleExit uses to decide between finishing and
     * reconnecting.
     */
    private void setUpgradeStateUnchecked() {
        upgradeState = -1;
    }

    /**
     * 退出升级页面
     */
    private void handleExit() {
        // Detaches the receiver first. Any state other than -1 means the flow left the camera
        // network, so the state is set to failed and the phone reconnects instead of closing the
        // screen; only state -1 finishes the activity.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(null);
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        if (upgradeState != -1) {
            upgrading = false;
            upgradeState = 0;
            reconnect();
        } else {
            finish();
        }
    }

    /**
     * 升级返回主页或退出的时候，取消提示对话框
     */
    private void dismissAlertDialog() {
        // The dialog is left alone while the activity is finishing.
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * 类似于dismissAlertDialog
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Wraps a file in a request body that reports upload progress. contentLength returns the file
     * size, so the multipart part carries a fixed length.
     */
    public RequestBody createProgressRequestBody(final MediaType contentType, final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long length = contentLength();
                    long sent = 0;
                    int pv = 0;
                    // Copies the file in chunks of up to 2048 bytes and recomputes the shared
                    // percent after each chunk.
                    for (long len = 0; (len = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, len);
                        sent += len;
                        progress = (int) (sent * 100 / length);
                        Logger.infoTag(TAG, "1. 上传固件:" + progress);
                        // Throttles UI messages: each 1% step is sent while below 5%, afterwards
                        // only gains above 5. From 4% the next report is 10%, then 16%. A final
                        // step from 95 to 100 is a gain of exactly 5 and is not sent.
                        if ((progress - pv >= 1 && progress < 5) || progress - pv > 5) {
                            pv = progress;
                            Logger.infoTag(TAG, "2. 上传进度:" + progress);
                            Message msg = handler.obtainMessage();
                            msg.what = PROGRESS_UPLOAD;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * 删除本地已下载的固件文件
     */
    public final void deleteFirmwareFiles() {
        // Removes the downloaded firmware and, when a loader name is set, the loader from
        // StoragePaths.binDir; both the success and failure endings call it.
        File file = new File(StoragePaths.binDir, otaItem.getExtraB());
        if (file.exists()) {
            file.delete();
        }

        if (otaItem.getExtraC() != null) {
            file = new File(StoragePaths.binDir, otaItem.getExtraC());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows 0% in the download text (state 3 is set by the caller) and fetches the files on a
     * worker thread. On success it reconnects to the camera and asks for the upgrade status, whose
     * reply starts uploadFirmware.
     */
    private void downloadFirmware() {
        updateProgress(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                FileOutputStream output = null;
                InputStream input = null;
                try {
                    Logger.infoTag(TAG, "下载固件:" + otaItem.getExtraB());
                    // Any earlier copy is deleted, so the append-mode stream below starts from an
                    // empty file.
                    file = new File(StoragePaths.binDir, otaItem.getExtraB());
                    if (file.exists()) {
                        file.delete();
                    }
                    // The first connection only supplies the content length; the bytes are read
                    // from a second stream opened by url.openStream.
                    URL url = new URL(otaItem.getFwUrl());
                    URLConnection connect = url.openConnection();
                    connect.connect();
                    int contentLength = connect.getContentLength();
                    // Reads through an 8192-byte buffered stream into a 1024-byte array; the
                    // percent is sum*100/contentLength, for example 512000 of 1024000 bytes gives
                    // 50.
                    input = new BufferedInputStream(url.openStream(), 8192);
                    output = new FileOutputStream(file, true);

                    byte data[] = new byte[1024];
                    long sum = 0;
                    int count, pv = 0;
                    while ((count = input.read(data)) != -1) {
                        sum += count;
                        output.write(data, 0, count);
                        progress = (int) (sum * 100 / contentLength);
                        Logger.infoTag(TAG, "1. 下载进度:" + progress);
                        if ((progress - pv >= 1 && progress < 5) || progress - pv > 5) {
                            pv = progress;
                            Logger.infoTag(TAG, "2. 更新进度:" + progress);
                            Message msg = handler.obtainMessage();
                            msg.what = PROGRESS_UPGRADE;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                    output.flush();
                    IoUtils.close(output);
                    IoUtils.close(input);
                    // The loader is fetched only when extraA is non-empty; its file name becomes
                    // extraC, which uploadFirmware later uses to send it after the firmware. Its
                    // progress is only logged.
                    if (otaItem.getExtraA() != null && !"".equals(otaItem.getExtraA())) {
                        //extraA是loader文件的下载地址
                        otaItem.setExtraC(extractFileName(otaItem.getExtraA()));
                        Logger.infoTag(TAG, "下载固件(loader):" + otaItem.getExtraC());
                        file = new File(StoragePaths.binDir, otaItem.getExtraC());
                        if (file.exists()) {
                            file.delete();
                        }
                        url = new URL(otaItem.getExtraA());
                        connect = url.openConnection();
                        connect.connect();
                        contentLength = connect.getContentLength();
                        input = new BufferedInputStream(url.openStream(), 8192);
                        output = new FileOutputStream(file, true);
                        sum = 0;
                        pv = 0;
                        while ((count = input.read(data)) != -1) {
                            sum += count;
                            output.write(data, 0, count);
                            progress = (int) (sum * 100 / contentLength);
                            Logger.infoTag(TAG, "1. 下载进度(loader):" + progress);
                            if ((progress - pv >= 1 && progress < 5) || progress - pv > 5) {
                                pv = progress;
                                Logger.infoTag(TAG, "2. 更新进度(loader):" + progress);
                            }
                        }
                        output.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed download is not uploaded: back to the camera, then the failure.
                    reconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpgradeFailed();
                        }
                    });
                    return;
                } finally {
                    IoUtils.close(output);
                    IoUtils.close(input);
                }
                // The callback runs when CCKit reports the camera network available and sends the
                // status request; its reply is handled in responseListener.
                Logger.infoTag(TAG, "下载完成");
                //连接设备，获取状态
                connectDevice(new NetworkCallback(){

                    @Override
                    public void onAvailable(Network network) {
                        Logger.infoTag(TAG, "重连成功");
                        CameraCommands.sendCommand(REQ_HTTP_SYSTEM_UPGRADE_STATUS, REQ_HTTP_SYSTEM_UPGRADE_STATUS, responseListener);
                    }

                    @Override
                    public void onUnavailable() {

                    }
                });
                // Cleared so the upload falls back to the default camera address unless the status
                // reply for the 1041 or 1043 variant supplies one.
                firmwareBaseUrl = null;
            }
        }).start();
    }

    /**
     * Returns the text after the last slash, for example "fw_v2.bin" from "dl/files/fw_v2.bin"; a
     * string without a slash is returned whole, and null gives "".
     */
    private String extractFileName(String fwUrl) {
        return fwUrl != null ? fwUrl.substring(fwUrl.lastIndexOf("/") + 1) : "";
    }

    /**
     * 获取升级信息
     */
    private void requestOtaUrl(String url) {
        /**
         * okhttp
         */
        Logger.error("url : " + url);
        // The URL is passed through CCKit.otaUrl and fetched asynchronously over the process-bound
        // cellular network.
        Request request = new Request.Builder().url(CCKit.otaUrl(url)).build();
        Call call = CCKit.getInstance().getHttpClient().newCall(request);
        Logger.infoTag(TAG, "OkHttp enqueue getOTAUrl");
        // A transport failure shows the "no update" alert; dismissing it resets the state to
        // failed and reconnects to the camera.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.info("OkHttp getOTAUrl onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        String failMessage = getString(R.string.firmware_no_updated);
                        showAlert(failMessage, new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                upgrading = false;
                                upgradeState = 0;
                                reconnect();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread, and the parsing and dialogs run on the UI
                // thread.
                final String result = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUpgradeInfo(result);
                        Logger.info("OkHttp getOTAUrl onResponse:" + result);
                    }
                });
            }
        });
    }

    /**
     * Closes any open dialogs, then opens MainActivity and finishes this screen.
     */
    private void returnToMain() {
        dismissAlertDialog();
        dismissLoadingDialog();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Returns true when Wi-Fi reports a non-empty SSID that is not Android's unknown-SSID
     * placeholder. Otherwise it posts a non-cancelable alert to the UI thread and returns false,
     * so it may be called from any thread.
     */
    public final boolean checkWifiConnected() {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = null;

        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            ssid = wifiInfo.getSSID();
        }

        if (!TextUtils.isEmpty(ssid) && !ssid.contains("unknown ssid")) {
            return true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UpgradeActivity.this.isFinishing()) {
                    return;
                }

                dismissAlertDialog();

                alertDialog = new ConfirmDialog(UpgradeActivity.this, null, UpgradeActivity.this.getString(R.string.connection_3), getString(R.string.ok));
                alertDialog.setCancelable(false);
                alertDialog.setDismissListener(null);
                alertDialog.show();
            }
        });

        return false;
    }

    /**
     * Looks through the saved Wi-Fi configurations and enables the first one whose SSID matches
     * deviceSsid, quoted or not; a null list does nothing.
     */
    public final void reconnectWifi() {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                Logger.info("reconnect ssid:" + config.SSID + ", devWifi:" + deviceSsid);
                if (config.SSID != null && (config.SSID.equals(deviceSsid) || config.SSID.equals("\"" + deviceSsid + "\""))) {
                    Logger.info("enable reconnect ssid:" + config.SSID);
                    // The second argument disables the other saved networks, steering the phone to
                    // the camera.
                    mWifiManager.enableNetwork(config.networkId, true);
                    break;
                }
            }
        }
    }

    /**
     * Rejoins the camera without a completion callback.
     */
    private void reconnect() {
        connectDevice(null);
    }

    /**
     * Leaves the cellular path and rejoins the camera. It closes the progress dialog, drops the
     * cellular network callback, turns auto-connect back on and resets upgradeState to -1 before
     * CCKit.connect runs the optional callback.
     */
    private void connectDevice(NetworkCallback callback){
        dismissProgressDialog();
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The cellular request is dropped only when a callback is held, and the field is cleared
        // so startUpgrade creates a fresh one next time.
        if (cm != null && networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        CCKit.getInstance().setAutoConnect(true);
        upgradeState = -1;
        CCKit.getInstance().connect(this, 1, callback);
    }

    /**
     * Asks the system for a network with internet capability and the given transport;
     * NetworkBindCallback.onAvailable fires when one is offered.
     */
    public void requestNetwork(Context context, NetworkBindCallback callback, int transportType) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(transportType);
            NetworkRequest request = builder.build();
            cm.requestNetwork(request, callback);
        }
    }


    /**
     * Chooses the OTA endpoint on a worker thread after a 500 ms pause. Only "general" with the
     * 1043, 1041 or 672 variant, or "svw" with the 672 variant, sends a request; every other
     * combination posts the "no update" alert through the handler.
     */
    private void fetchUpgradeUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Cleared so the reply to this fetch can open a confirm dialog again.
                infoFetched = false;
                if (deviceType != null && deviceType.equals("general")) {
                    if (is1043Model){
                        requestOtaUrl("http://ota.firmware.example/brand_a/hs3");
                        return;
                    } else if (is1041Model) {
                        requestOtaUrl("http://ota.firmware.example/brand_a/b0202n_hs5_2");
                        return;
                    } else if (is672Model) {
                        requestOtaUrl("http://ota.firmware.example/general_672/ota");
                        return;
                    }
                } else if (deviceType != null && deviceType.equals("svw")) {
                    if (is672Model) {
                        requestOtaUrl("http://ota.firmware.example/brand_b_672/ota");
                        return;
                    }
                }
                // The handler was created on the UI thread in startUpgrade, so the alert is built
                // on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        String failMessage = getString(R.string.firmware_no_updated);
                        showAlert(failMessage, new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                upgrading = false;
                                upgradeState = 0;
                                reconnect();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * A single non-cancelable loading dialog is reused; only its text changes between calls.
     */
    private void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setText(text);
        loadingDialog.show();
    }

    /**
     * Any alert already showing is dismissed and replaced, so at most one alert is tracked in the
     * field.
     */
    private void showAlert(String message, ConfirmDialog.DismissListener dismissListener) {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
        alertDialog = new ConfirmDialog(this, message);
        alertDialog.setCancelable(false);
        alertDialog.setDismissListener(dismissListener);
        alertDialog.show();
    }

    /**
     * Starts the cellular phase. It may first stop to ask for storage permission on API 28 and
     * below, or to warn that Wi-Fi is not connected. It then disables auto-connect, sets state 1
     * and requests a cellular network, with a 15-second timeout.
     */
    private void startUpgrade() {
        // The flow resumes in onResume once the permission result arrives and the permission is
        // held.
        if (Build.VERSION.SDK_INT <= 28 && !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
            return;
        }

        // checkWifiConnected has already shown its alert when this returns.
        if (!checkWifiConnected()) {
            return;
        }

        showLoading(getString(R.string.processing));
        CCKit.getInstance().setAutoConnect(false);

        int TRANSPORT = NetworkCapabilities.TRANSPORT_CELLULAR;
        // Created here on the UI thread, so callbacks posted from worker threads run on that
        // thread.
        if (handler == null) {
            handler = new UpgradeActivity.UpgradeHandler(this);
        }

        /**
         * 15秒后，还没找到可用的4G网络
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 15 seconds without a cellular network, the "no network" alert is shown;
                // dismissing it sets the failed state and reconnects to the camera.
                if (!networkAvailable) {
                    dismissLoadingDialog();
                    String failMessage = getString(R.string.none_network);
                    showAlert(failMessage, new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            upgrading = false;
                            upgradeState = 0;
                            reconnect();
                        }
                    });
                }
            }
        }, 15000);
        /**
         * 升级状态，去获取4G网络
         */
        upgradeState = 1;
        // An existing callback is reused; connectDevice clears the field after unregistering it.
        if (networkCallback == null) {
            networkCallback = new NetworkBindCallback(this, TRANSPORT);
        }

        requestNetwork(this, networkCallback, TRANSPORT);
    }

    /**
     * Updates the single progress dialog, creating it on first use. The text comes from
     * upgradeState: 3 download, 4 upload, and 5 or 6 upgrade. Any other state passes a null
     * message with the percent.
     */
    private void updateProgress(int percent) {
        String message = null;
        if (upgradeState == 3) {
            if (downloadingText == null) {
                downloadingText = getString(R.string.downloading_firmware);
            }
            message = String.format(downloadingText, percent);
        } else if (upgradeState == 4) {
            if (uploadingText == null) {
                uploadingText = getString(R.string.uploading_firmware);
            }
            message = String.format(uploadingText, percent);
        } else if (upgradeState == 5 || upgradeState == 6){
            if (upgradingText == null) {
                upgradingText = getString(R.string.upgrading);
            }
            message = String.format(upgradingText, percent);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomDialog);
            progressDialog.setCancelable(false);
        }
        progressDialog.setProgress(message, percent);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 解析升级信息，并向用户提示
     * @param otaUrlConfirmResult 升级信息请求的结果
     */
    private void handleUpgradeInfo(String otaUrlConfirmResult) {
        Logger.info("upgradeConfirm result:" + otaUrlConfirmResult);
        // Only the first valid reply per fetch is processed; fetchUpgradeUrl clears the flag
        // before each request.
        if (!infoFetched) {
            otaItem = OtaInfoParser.parse(otaUrlConfirmResult);
            // A missing item, firmware version or firmware URL counts as "no update"; infoFetched
            // stays false, so a later reply is still examined.
            if (otaItem == null
                    || otaItem.getFwVersion() == null || otaItem.getFwVersion().equals("")
                    || otaItem.getFwUrl() == null || otaItem.getFwUrl().equals("")) {
                dismissLoadingDialog();
                String failMessage = getString(R.string.firmware_no_updated);
                showAlert(failMessage, new ConfirmDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        upgrading = false;
                        upgradeState = 0;
                        reconnect();
                    }
                });
                return;
            }

            infoFetched = true;
            dismissLoadingDialog();
            // An equal version, ignoring case, ends with "already latest", and dismissing that
            // alert returns to the camera.
            if (otaItem.getFwVersion().equalsIgnoreCase(currentVersion)) {
                showAlert(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        upgrading = false;
                        upgradeState = 0;
                        reconnect();
                    }
                });
            } else {
                // Otherwise the user chooses: cancel resets and reconnects, and OK starts the
                // download.
                String message = String.format(getString(R.string.firmware_latest), otaItem.getFwVersion());
                String leftBtnText = getString(R.string.cancel);
                String rightBtnText = getString(R.string.ok);
                alertDialog = new ConfirmDialog(this, null, message, leftBtnText, rightBtnText);
                alertDialog.setCancelable(false);
                alertDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(DialogInterface dialog) {
                        upgrading = false;
                        upgradeState = 0;
                        reconnect();
                    }

                    @Override
                    public void onRightClick(DialogInterface dialog) {
                        // The handler must exist before downloadFirmware posts progress messages.
                        upgrading = true;
                        if (handler == null) {
                            handler = new UpgradeActivity.UpgradeHandler(UpgradeActivity.this);
                        }
                        Logger.infoTag(TAG, "正在下载固件");
                        upgradeState = 3;
                        String fwUrl = otaItem.getFwUrl();
                        // The local file name is the last path segment of the firmware URL, so the
                        // same name is used for download, upload and deletion.
                        otaItem.setExtraB(extractFileName(fwUrl));
                        downloadFirmware();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Stops the progress ticks, closes all dialogs, deletes the downloaded files, and shows the
     * failure alert, which returns to the main screen when dismissed.
     */
    private void showUpgradeFailed() {
        handler.removeCallbacks(progressRunnable);
        dismissAlertDialog();
        dismissLoadingDialog();
        dismissProgressDialog();
        deleteFirmwareFiles();
        String failMessage = getString(R.string.upgrade_fail);
        showAlert(failMessage, new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //升级失败，回主页
                returnToMain();
            }
        });
    }

    /**
     * Same cleanup as the failure path, then shows the success alert, which returns to the main
     * screen when dismissed.
     */
    private void showUpgradeSuccess() {
        handler.removeCallbacks(progressRunnable);
        dismissAlertDialog();
        dismissLoadingDialog();
        dismissProgressDialog();
        deleteFirmwareFiles();
        String successMessage = getString(R.string.upgrade_suc);
        showAlert(successMessage, new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //升级成功，回主页
                returnToMain();
            }
        });
    }

    /**
     * Shows 0% before the thread starts. The worker posts the firmware with per-chunk progress,
     * then the loader if extraC is set, to the same URL. Any completed response counts as done;
     * only an IOException leads to PROGRESS_UPLOAD_FAILED.
     */
    private void uploadFirmware() {
        Message msg = handler.obtainMessage();
        msg.what = PROGRESS_UPLOAD;
        msg.arg1 = 0;
        msg.sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.infoTag(TAG, "准备上传固件:" + otaItem.getExtraB());
                    File file = new File(StoragePaths.binDir, otaItem.getExtraB());
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    // The multipart field is named "file" and carries the local file name; this
                    // body reports progress through the handler.
                    builder.addFormDataPart("file", file.getName(), createProgressRequestBody(MediaType.parse("application/octet-stream"), file));
                    String url = CCKit.cameraUrl("http://192.168.1.254");
                    // firmwareBaseUrl is only non-null when the status reply for the 1041 or 1043
                    // variant set it.
                    if (firmwareBaseUrl != null) {
                        url = firmwareBaseUrl;
                    }
                    Request request = new Request.Builder().url(url).post(builder.build()).build();
                    // execute() blocks this worker thread until the camera answers the upload.
                    Response response = CCKit.getInstance().getHttpClient().newCall(request).execute();
                    Logger.infoTag(TAG, "mOkHttpClient response:\n" + response.body().string());
                    // The loader is sent without progress reporting, using the same URL as the
                    // firmware.
                    if (otaItem.getExtraC() != null && !"".equals(otaItem.getExtraC())) {
                        //再上传loader文件
                        Logger.infoTag(TAG, "准备上传固件(loader):" + otaItem.getExtraC());
                        file = new File(StoragePaths.binDir, otaItem.getExtraC());
                        builder = new MultipartBody.Builder();
                        builder.setType(MultipartBody.FORM);
                        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                        request = new Request.Builder().url(url).post(builder.build()).build();
                        response = CCKit.getInstance().getHttpClient().newCall(request).execute();
                        Logger.infoTag(TAG, "mOkHttpClient response(loader):\n" + response.body().string());
                    }
                    handler.sendEmptyMessage(PROGRESS_UPLOAD_DONE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Turned into the failure dialog by UpgradeHandler on its thread.
                    handler.sendEmptyMessage(PROGRESS_UPLOAD_FAILED);
                }
            }
        }).start();
    }

    /**
     * The back button leaves through handleExit. The upgrade row clears networkAvailable and asks
     * the user to confirm that a network is needed; OK calls startUpgrade, and cancel does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_btn) {
            handleExit();
        } else if (id == R.id.layout_upgrade) {
            networkAvailable = false;
            alertDialog = new ConfirmDialog(this, null, getString(R.string.upgrade_need_network), getString(R.string.cancel), getString(R.string.ok));
            alertDialog.setCancelable(false);
            alertDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onLeftClick(DialogInterface dialog) {
                }

                @Override
                public void onRightClick(DialogInterface dialog) {
                    startUpgrade();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Same path as the toolbar back button, so leaving during an upgrade reconnects to the
        // camera instead of closing.
        handleExit();
    }
}
