package com.garvevel.cckit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.dvr.Logger;
import app.dvr.StorageUtil;
import app.model.SettingItem;
import http.InitializationConfig;
import http.RequestSettings;
import http.NetworkExecutor;
import http.RequestMethod;
import okhttp3.OkHttpClient;
import http.OnResponseListener;
import http.Request;
import http.Response;
import storage.StoragePaths;

/**
 * The app's camera facade and shared state: its folders and request layer (init), the request
 * queue whose callbacks arrive on the main thread, and what the screens report to it.
 */
public class CCKit {

    /** The camera's address as the code names it; the setting camera.address replaces it. */
    public static final String DEFAULT_CAMERA_ADDRESS = "192.168.1.254";

    private static final CCKit instance = new CCKit();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request> running = ConcurrentHashMap.newKeySet();
    private ExecutorService queue;
    private volatile boolean connected;

    public static CCKit getInstance() {
        return instance;
    }

    /**
     * The camera's address, host or host:port, from the system property camera.address.
     */
    public static String getCameraAddress() {
        return System.getProperty("camera.address", DEFAULT_CAMERA_ADDRESS);
    }

    /**
     * Points a camera URL at the configured camera address.
     */
    public static String cameraUrl(String url) {
        return url.replace(DEFAULT_CAMERA_ADDRESS, getCameraAddress());
    }

    /**
     * Sets up the app's folders, named after the app, and the request layer.
     */
    public static void init(Context context, String appName, String photoDirName, String videoDirName) {
        StorageUtil.initDirs(context, appName, photoDirName, videoDirName);
        StorageUtil.initNetwork(context);
    }

    /**
     * Starts the request queue. It runs one request at a time, in the order they were added: the
     * screens send requests whose replies build on each other back to back (3014 before 3031).
     */
    public synchronized void init() {
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Cancels what is queued and stops the request queue.
     */
    public synchronized void release() {
        stop();
        if (queue != null) {
            queue.shutdownNow();
            queue = null;
        }
    }

    /**
     * Turns the log output on or off.
     */
    public void setEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Records whether the camera link is up.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Whether the photo, video and bin folders all exist.
     */
    public boolean hasStorageDirs() {
        return StoragePaths.photoDir != null && new File(StoragePaths.photoDir).isDirectory()
                && StoragePaths.videoDir != null && new File(StoragePaths.videoDir).isDirectory()
                && StoragePaths.binDir != null && new File(StoragePaths.binDir).isDirectory();
    }

    public Request createRequest(String url) {
        return createRequestWithMethod(url, RequestMethod.GET);
    }

    public Request createStringRequest(String url) {
        return createRequest(url);
    }

    public Request createRequestWithMethod(String url, RequestMethod method) {
        return new Request(cameraUrl(url), method, false);
    }

    public Request createImageRequest(String url) {
        return new Request(cameraUrl(url), RequestMethod.GET, true);
    }

    /**
     * Queues the request; the listener hears onStart, then onSucceed or onFailed, then onFinish,
     * on the main thread, each with what. A canceled request reports nothing more.
     */
    public void addRequest(final int what, final Request request, final OnResponseListener listener) {
        ExecutorService executor;
        synchronized (this) {
            init();
            executor = queue;
        }
        running.add(request);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.canceled) {
                    listener.onStart(what);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InitializationConfig config = RequestSettings.getConfig();
                final Response response = request.canceled ? null
                        : (config == null ? new NetworkExecutor() : config.executor).execute(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        running.remove(request);
                        if (request.canceled) {
                            return;
                        }
                        if (response.getException() == null) {
                            listener.onSucceed(what, response);
                        } else {
                            listener.onFailed(what, response);
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    public void add(int what, Request request, OnResponseListener listener) {
        addRequest(what, request, listener);
    }

    public void request(int what, Request request, OnResponseListener listener) {
        addRequest(what, request, listener);
    }

    /**
     * Cancels every queued request tagged with sign.
     */
    public void cancelBySign(Object sign) {
        for (Request request : running) {
            if (request.sign == sign) {
                request.canceled = true;
                running.remove(request);
            }
        }
    }

    /**
     * Cancels every queued request.
     */
    public void stop() {
        for (Request request : running) {
            request.canceled = true;
        }
        running.clear();
        if (onStopListener != null) {
            onStopListener.onStop();
        }
    }

    // Setting store, camera mode, stop listener, binding to the camera's network

    /** Told when the kit stops (stop()); may be called off the main thread. */
    public interface OnStopListener {
        void onStop();
    }

    private final ArrayList<SettingItem> settingItems = new ArrayList<>();
    private volatile int mode;
    private volatile boolean initialized;
    private volatile boolean autoConnect = true;
    private volatile OnStopListener onStopListener;
    private ConnectivityManager connectivity;

    public void setOnStopListener(OnStopListener listener) {
        onStopListener = listener;
    }

    /** The setting store (settings by command number) and the camera's mode are kept here. */
    public CCKit getSettingStore() {
        return this;
    }

    public CCKit getSettingManager() {
        return this;
    }

    public CCKit getSettings() {
        return this;
    }

    public CCKit getDeviceInfo() {
        return this;
    }

    public synchronized ArrayList<SettingItem> getSettingItems() {
        return settingItems;
    }

    /** The stored setting with that command number, or null. */
    public synchronized SettingItem getSettings(int id) {
        for (SettingItem item : settingItems) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** Stores the item in place of the one with its id; options or value it lacks are kept. */
    public synchronized void updateSettingItem(SettingItem item) {
        SettingItem old = getSettings(item.getId());
        if (old == null) {
            settingItems.add(item);
        } else if (old != item) {
            if (item.getItems() == null) {
                item.setItems(old.getItems());
            }
            if (item.getValue() == -1) {
                item.setValue(old.getValue());
            }
            settingItems.set(settingItems.indexOf(old), item);
        }
    }

    /** The camera's mode as the app last switched it (1: playback). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Whether the settings screen has loaded the camera's settings. */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** Whether the kit may bind the app to the camera's Wi-Fi (off while the upgrade uses cellular). */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /** The firmware server's address as the code names it; the setting ota.url replaces it. */
    public static final String DEFAULT_OTA_URL = "http://ota.firmware.example";

    /** Points a firmware server URL at the configured ota.url. */
    public static String otaUrl(String url) {
        return url.replace(DEFAULT_OTA_URL, System.getProperty("ota.url", DEFAULT_OTA_URL));
    }

    /** -1 gives up the network requestNetwork() asked for and unbinds the process from it. */
    public synchronized void register(int transport) {
        if (transport == -1 && networkRequest != null) {
            connectivity.unregisterNetworkCallback(networkRequest);
            connectivity.bindProcessToNetwork(null);
            networkRequest = null;
        }
    }

    // P2P: the one camera connection the p2p screens share, under the names they use.
    private camera.CameraConnection p2pConnection;

    public void setCamera(camera.CameraConnection connection) {
        p2pConnection = connection;
    }

    public void setConnection(camera.CameraConnection connection) {
        p2pConnection = connection;
    }

    public camera.CameraConnection getCamera() {
        return p2pConnection;
    }

    public camera.CameraConnection getConnection() {
        return p2pConnection;
    }

    public camera.CameraConnection getDevice() {
        return p2pConnection;
    }

    public camera.CameraConnection getCameraConnection() {
        return p2pConnection;
    }

    // ---- camera link: Wi-Fi network request, OkHttp client, verify and licence reports

    private ConnectivityManager.NetworkCallback networkRequest;
    private OkHttpClient httpClient;
    /** The last reports: {code, serial, MAC}. */
    public volatile String[] verifyResult, licenseStatus;

    /**
     * Asks for a network of the transport type (1: Wi-Fi, the camera's) and binds the process to
     * it once available, so that the camera's requests go over it; the callback (may be null)
     * hears onAvailable or, when none comes within 10 s, onUnavailable, on the main thread.
     */
    public synchronized void requestNetwork(Context context, int transportType, final ConnectivityManager.NetworkCallback callback) {
        final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = cm;
        if (networkRequest != null) {
            try {
                cm.unregisterNetworkCallback(networkRequest);
            } catch (RuntimeException e) {
                Logger.error("unregisterNetworkCallback: " + e.getMessage());
            }
        }
        networkRequest = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cm.bindProcessToNetwork(network);
                if (callback != null) {
                    callback.onAvailable(network);
                }
            }

            @Override
            public void onUnavailable() {
                if (callback != null) {
                    callback.onUnavailable();
                }
            }
        };
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(transportType).build();
        if (Build.VERSION.SDK_INT >= 26) {
            cm.requestNetwork(request, networkRequest, mainHandler, 10000);
        } else {
            cm.requestNetwork(request, networkRequest);
        }
    }

    public void connect(Context context, int transportType, ConnectivityManager.NetworkCallback callback) {
        requestNetwork(context, transportType, callback);
    }

    /**
     * The client for the uploads to the camera and the firmware server.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
        }
        return httpClient;
    }

    /**
     * Records the outcome of a camera's serial/MAC check (AddDeviceActivity).
     */
    public void reportVerifyResult(String code, String sn, String mac) {
        verifyResult = new String[]{code, sn, mac};
    }

    /**
     * Records what the licence server said of a camera (LicenseChecker).
     */
    public void updateLicenseStatus(String code, String sn, String mac) {
        licenseStatus = new String[]{code, sn, mac};
    }
}
