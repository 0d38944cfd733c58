/*
 * Sends a blocking HTTP GET and returns the response body as text.
 */
package app.dvr;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpUtil {

    /**
     * Returns the body only on status 200; any other status or any exception returns the literal
     * string "request fail", so callers must compare against that text. The connect timeout is
     * 100000 ms (100 s), and no read timeout is set.
     */
    public static String get(String url) {
        try {
            URL uri = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                return readStream(is);
            }
        } catch (Exception e) {
            Log.e("LOGAN_LOG", "request fail");
            e.printStackTrace();
            return "request fail";
        }
        Log.e("LOGAN_LOG", "request fail");
        return "request fail";
    }

    /**
     * Reads 1024-byte chunks until read() returns -1, then decodes them with the platform default
     * charset. It closes the given stream and returns null on a read error.
     */
    public static String readStream(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.close();
            is.close();
            byte[] data = bos.toByteArray();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
