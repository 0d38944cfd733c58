/*
 * Wraps android.util.Log behind one static switch. Every method logs only while enabled is true,
 * and enabled starts false, so nothing is written until setEnabled(true) is called. Untagged
 * methods use one fixed tag, and the two-argument debug, error and warn overloads delegate to the
 * matching Tag methods.
 */
package app.dvr;

import android.util.Log;

public abstract class Logger {

    /**
     * Public, so it can be written directly as well as through setEnabled.
     */
    public static boolean enabled;

    public static void debug(String message) {
        if (enabled) {
            Log.d("+++CCLog+++", message);
        }
    }

    public static void debugTag(String tag, String message) {
        if (enabled)
            Log.d(tag, message);
    }

    /**
     * Only this method catches an exception thrown by the log call; the others let it propagate.
     */
    public static void error(String message) {
        if (enabled) {
            try {
                Log.e("+++CCLog+++", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void errorTag(String tag, String message) {
        if (enabled)
            Log.e(tag, message);
    }

    public static void info(String message) {
        if (enabled) {
            Log.i("+++CCLog+++", message);
        }
    }

    public static void infoTag(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v("+++CCLog+++", message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w("+++CCLog+++", message);
        }
    }

    public static void warnTag(String tag, String message) {
        if (enabled)
            Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        debugTag(tag, message);
    }

    public static void error(String tag, String message) {
        errorTag(tag, message);
    }

    public static void warn(String tag, String message) {
        warnTag(tag, message);
    }
}
