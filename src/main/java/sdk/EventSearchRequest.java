package sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import protocol.TimeCode;

/** Payload of IO-control 1816 (search recorded events): channel int, start time, end time, event type, status, two reserved bytes. */
public class EventSearchRequest {
    public static byte[] create(int channel, long startMillis, long endMillis, byte event, byte status) {
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).put(TimeCode.fromMillis(startMillis))
                .put(TimeCode.fromMillis(endMillis)).put(event).put(status).array();
    }
}
