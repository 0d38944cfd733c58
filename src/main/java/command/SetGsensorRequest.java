package command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1810 (g-sensor: 0 off, 2 on): channel int, the value byte, three reserved bytes. */
public class SetGsensorRequest {
    public static byte[] create(int channel, byte value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(value).array();
    }
}
