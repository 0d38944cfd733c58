package command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1796 (resolution): channel int, the value byte, three reserved bytes. */
public class SetResolutionRequest {
    public static byte[] create(int channel, byte value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(value).array();
    }
}
