package protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1848 (lock or unlock an event): channel int, flag (1 unlock, 0 lock), three reserved bytes, the event's 8-byte time. */
public class CommandFactory {
    public static byte[] create(int channel, byte flag, byte[] eventTime) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(flag).put(new byte[3]).put(eventTime, 0, 8).array();
    }

    public static byte[] build(int channel, byte flag, byte[] eventTime) {
        return create(channel, flag, eventTime);
    }
}
