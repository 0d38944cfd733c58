package command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Payload of IO-control 1798 (set the camera clock): channel int, seconds long, time zone hours int. */
public class TimeSyncCommand {
    public static byte[] create(int channel, long seconds, int timeZoneHours) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).putLong(seconds).putInt(timeZoneHours).array();
    }
}
