/*
 * Saves and reads the chosen language as an int under "language" in the private "Language"
 * preferences; getLanguage returns -1 when no language has been stored.
 */
package app.dvr;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class LanguageUtil {

    public static int getLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        return preferences.getInt("language", -1);
    }

    public static void setLanguage(Context context, int languageType) {
        SharedPreferences preferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        // commit() writes synchronously on the caller's thread.
        preferences.edit().putInt("language", languageType).commit();
    }
}
