package app.dvr;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The form the camera's Wi-Fi password is sent in (cmd 3004) and kept in on the phone: Base64 of
 * its UTF-8 bytes.
 */
public abstract class PasswordEncrypter {

    public static String encrypt(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
