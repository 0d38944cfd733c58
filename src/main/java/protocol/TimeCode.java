package protocol;

import java.util.Calendar;
import java.util.Locale;

/**
 * An event's 8-byte time as the camera sends it: year u16 little-endian, month 1-12, day,
 * weekday 0-6, hour, minute, second (camera clock). The bytes pass unchanged into the requests
 * that name the event.
 */
public class TimeCode {
    private final byte[] data;

    public TimeCode(byte[] data) {
        this.data = data;
    }

    /** The camera time of a moment, in the phone's time zone (the clock the app sets on the camera). */
    public static byte[] fromMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public byte[] toByteArray() {
        return data;
    }

    public byte[] toBytes() {
        return data;
    }

    /** yyyyMMddHHmmss, one text per moment. */
    public String toTimeString() {
        return format("%04d%02d%02d%02d%02d%02d", year());
    }

    /** yy/MM/dd HH:mm:ss */
    public String toDisplayString() {
        return format("%02d/%02d/%02d %02d:%02d:%02d", year() % 100);
    }

    private int year() {
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    }

    private String format(String pattern, int year) {
        return String.format(Locale.US, pattern, year, data[2], data[3], data[5], data[6], data[7]);
    }
}
