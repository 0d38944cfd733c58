package command;

/** Payload of IO-control 1840 (reset the recorder settings): channel 0 and four reserved bytes. */
public class ResetDeviceRequest {
    public static byte[] create() {
        return new byte[8];
    }
}
