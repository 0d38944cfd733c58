package device;

import android.graphics.Bitmap;

/**
 * One P2P camera as the settings screens know it: identity, login and the recorder values read
 * from and sent to the camera (byte values as the IO-control payloads carry them).
 */
public class DeviceSettings {
    public long id;
    public String uuid;
    public String name;
    public String uid;
    public String account;
    public String password;
    public String status;
    public int eventNotification;
    public int channelIndex;
    public Bitmap snapshot;
    public String ip;
    public byte audio;
    public byte gsensor;
    public byte hdr;
    public byte segment;
    public byte resolution;
    public byte auxSetting;
    public byte audioFrequency;
    public byte mode10Level;
    public byte mode11Level;
    public byte mode12Level;

    public DeviceSettings(long id, String uuid, String name, String uid, String account, String password,
                          String status, int eventNotification, int channelIndex, Bitmap snapshot) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.uid = uid;
        this.account = account;
        this.password = password;
        this.status = status;
        this.eventNotification = eventNotification;
        this.channelIndex = channelIndex;
        this.snapshot = snapshot;
    }
}
