package sdk;

/** Payload of the requests that carry only a channel (816 device info, 1844/1845): channel 0 and four reserved bytes. */
public class HeartbeatRequestFactory {
    public static byte[] create() {
        return new byte[8];
    }
}
