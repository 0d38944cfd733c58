package streaming;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 794 (event playback control): channel int, command int (16 start, 0 pause/resume, 1 stop), param int, the event's 8-byte time, four reserved bytes. */
public class AvPacket {
    public static byte[] build(int channel, int command, int param, byte[] eventTime) {
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).putInt(command).putInt(param)
                .put(eventTime, 0, 8).array();
    }
}
