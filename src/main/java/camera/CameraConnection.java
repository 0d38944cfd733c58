package camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import device.DeviceEventListener;
import device.MediaScanListener;
import sdk.DeviceSession;
import sdk.SessionListener;

/**
 * The app's P2P camera: one session to a UID with its login, under the method names the screens
 * use for the same calls. Shared through CCKit.
 */
public class CameraConnection extends DeviceSession {
    public final String name;
    public String uid;
    public String account;
    public String password;
    public final String uuid = UUID.randomUUID().toString();
    /** The last connection state text a screen showed. */
    public String connectionStatus;
    /** Set while the camera's recording is to be resumed (1845) by the settings screen. */
    public boolean refreshPending;
    /** Set while the events screen has paused the camera's recording (1844). */
    public boolean streamPaused;
    public boolean active;
    /** The session decodes its frames itself; monitor views take them from it. */
    public final DeviceSession surface = this, decoder = this;
    private final Set<DeviceEventListener> deviceEventListeners = new LinkedHashSet<>();

    public CameraConnection(String name, String uid, String account, String password) {
        this.name = name;
        this.uid = uid;
        this.account = account;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getDeviceId() {
        return uid;
    }

    public String getDeviceUuid() {
        return uuid;
    }

    public String getDeviceName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void initialize() {
        DeviceSession.init();
    }

    public void setUid(String uid) {
        this.uid = uid;
        connect(uid);
    }

    /** Connects to the UID given at construction, unless connected already. */
    public void connect() {
        connect(uid);
    }

    public void login(int channel, String account, String password) {
        start(channel, account, password);
    }

    public void startRecordPlay(int channel, String account, String password) {
        start(channel, account, password);
    }

    public void startChannel(int channel) {
        start(channel, account, password);
    }

    public void closeStream(int channel) {
        stop(channel);
    }

    public void clearStream(int channel) {
        clearBuffer(channel);
    }

    public void setStreamOptions(int channel, boolean clearBuffer, boolean softwareDecode, boolean mjpeg) {
        startStream(channel, clearBuffer, softwareDecode, mjpeg);
    }

    public void setAudioEnabled(int channel, boolean enabled) {
        if (enabled) startListening(channel);
        else stopListening(channel);
    }

    public void sendCommand(int channel, int type, byte[] data) {
        sendIOCtrl(channel, type, data);
    }

    public boolean isConnected() {
        return isSessionConnected();
    }

    public boolean isChannelOnline(int channel) {
        return isChannelConnected(channel);
    }

    public boolean isChannelAvailable(int channel) {
        return isChannelConnected(channel);
    }

    public boolean isChannelActive(int channel) {
        return isChannelConnected(channel);
    }

    public void addListener(SessionListener listener) {
        registerIOTCListener(listener);
    }

    public void registerListener(SessionListener listener) {
        registerIOTCListener(listener);
    }

    public void registerSessionListener(SessionListener listener) {
        registerIOTCListener(listener);
    }

    public void removeListener(SessionListener listener) {
        unregisterIOTCListener(listener);
    }

    public void unregisterListener(SessionListener listener) {
        unregisterIOTCListener(listener);
    }

    public void unregisterSessionListener(SessionListener listener) {
        unregisterIOTCListener(listener);
    }

    public void addDeviceEventListener(DeviceEventListener listener) {
        deviceEventListeners.add(listener);
    }

    /** Listeners for the gestures on the monitor views showing this camera. */
    public Set<DeviceEventListener> getDeviceEventListeners() {
        return deviceEventListeners;
    }

    /** Saves the channel's current frame as a JPEG at path, then tells the listener. */
    public void takeSnapshot(final MediaScanListener listener, int channel, final String path) {
        if (saveSnapshot(channel, path) && listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSnapshotSaved(path);
                }
            });
        }
    }

    public void saveThumbnail(Context context, int channel, String path) {
        takeSnapshot(null, channel, path);
    }
}
