package protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1808 (download an event's file): channel int, command int (16 start, 1 stop), param int (quality 1 HD, 0 SD), the event's 8-byte time, a long. */
public class DownloadControlRequest {
    public static byte[] create(int channel, int command, int param, byte[] eventTime, long extra) {
        return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).putInt(command).putInt(param)
                .put(eventTime, 0, 8).putLong(extra).array();
    }
}
