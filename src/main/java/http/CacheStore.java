/*
 * Maps each key to a file under cache/http, reading a whole file into a byte array on get and
 * overwriting it on put.
 */
package http;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.IoUtils;

/**
 * Response cache in the app's cache directory: one file per URL.
 */
public class CacheStore {

    private final File dir;

    public CacheStore(Context context) {
        dir = new File(context.getCacheDir(), "http");
    }

    private File file(String key) {
        // The name is the key's hash in hex plus its length: "abc" has hash 96354, so the file is
        // "17862_3".
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public byte[] get(String key) {
        File file = file(key);
        // A missing file gives null, which sends NetworkExecutor to the network.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the array is full or the
            // stream ends.
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.close(in);
        }
    }

    public void put(String key, byte[] bytes) {
        // The directory is made on first put; if that fails, opening the file throws and the put
        // is skipped.
        dir.mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            out.write(bytes);
        } catch (IOException ignored) {
            // A response that can't be cached is still delivered.
        } finally {
            IoUtils.close(out);
        }
    }
}
