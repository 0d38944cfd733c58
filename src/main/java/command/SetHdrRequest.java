package command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1812 (HDR: 0 on, 1 off): channel int, the value byte, three reserved bytes. */
public class SetHdrRequest {
    public static byte[] create(int channel, byte value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(value).array();
    }
}
