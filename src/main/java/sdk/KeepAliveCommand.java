package sdk;

/** Payload of the keep-alive (810) and the leave notice (1858): channel 0 and four reserved bytes. */
public class KeepAliveCommand {
    public static byte[] create() {
        return new byte[8];
    }
}
