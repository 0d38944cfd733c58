package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's init check, which unpacks and loads the native libraries. The stand-in
 * player has none, so it is always ready.
 */
public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
