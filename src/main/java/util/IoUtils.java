package util;

import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
