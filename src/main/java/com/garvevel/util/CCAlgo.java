package com.garvevel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The keyed transform of the SSID suffix that the key check (camera cmd 8099) sends: the
 * SHA-256 digest of the key followed by the text, in upper-case hex.
 */
public class CCAlgo {

    private String key = "";

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    public String encrypt(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
