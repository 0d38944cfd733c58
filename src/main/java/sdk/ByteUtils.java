package sdk;

/** Reads the little-endian ints of IO-control payloads. */
public class ByteUtils {
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static int byteArrayToInt(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static int bytesToIntAt(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static int bytesToInt(byte[] data) {
        return readInt(data, 0);
    }

    /** The result of a set reply: {channel, result}. */
    public static int readResult(byte[] data) {
        return readInt(data, 4);
    }
}
