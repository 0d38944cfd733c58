package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's init check (io.vov.vitamio.Vitamio, scrambled to c_2), which unpacks
 * and loads the native libraries. The stand-in player has none, so it is always ready.
 */
public class c_2 {
    public static boolean a(Context context) {
        return true;
    }
}
