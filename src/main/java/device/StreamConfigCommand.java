package device;

/** Payload of IO-control 928 (ask for the stream configuration): channel 0 and four reserved bytes. */
public class StreamConfigCommand {
    public static byte[] create() {
        return new byte[8];
    }
}
