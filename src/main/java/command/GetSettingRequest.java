package command;

/** Payload of the settings reads (1794, 1824, 1826, 1832): channel 0 and four reserved bytes. */
public class GetSettingRequest {
    public static byte[] create() {
        return new byte[8];
    }
}
