/*
 * execute reads the installed config, answers NONE_CACHE_REQUEST_NETWORK requests from the cache
 * when it can, and otherwise opens a connection with the request's or config's timeouts, reads the
 * body and stores it back. It never throws for I/O or runtime failures: these come back as a
 * Response with null body, code 0 and the exception.
 */
package http;

import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network executor over HttpURLConnection: runs one request on the calling thread and gives its
 * response, from the cache store when the request's cache mode allows it.
 */
public class NetworkExecutor {

    public Response execute(Request request) {
        InitializationConfig config = RequestSettings.getConfig();
        CacheStore cache = config == null ? null : config.cacheStore;
        String url = request.fullUrl();
        long start = SystemClock.elapsedRealtime();
        // The cache key is the full url, parameters included.
        if (cache != null && request.cacheMode == CacheMode.NONE_CACHE_REQUEST_NETWORK) {
            byte[] cached = cache.get(url);
            if (cached != null) {
                // A cache hit reports code 200 and no connection.
                return new Response(body(request, cached), 200, SystemClock.elapsedRealtime() - start, true, null, null);
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.method.name());
            // A negative request timeout falls back to the config, or 10 s without one; request -1
            // with config 5000 gives 5000, and 0 means no timeout.
            connection.setConnectTimeout(request.connectTimeout >= 0 ? request.connectTimeout
                    : config == null ? 10 * 1000 : config.connectTimeout);
            connection.setReadTimeout(request.readTimeout >= 0 ? request.readTimeout
                    : config == null ? 10 * 1000 : config.readTimeout);
            int code = connection.getResponseCode();
            // Codes of 400 and up turn into the exception below, so the Response carries code 0,
            // not the HTTP code.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            byte[] bytes = read(connection.getInputStream());
            if (cache != null && request.cacheMode == CacheMode.NONE_CACHE_REQUEST_NETWORK) {
                // Only successful bodies reach the cache.
                cache.put(url, bytes);
            }
            return new Response(body(request, bytes), code, SystemClock.elapsedRealtime() - start, false, null, connection);
        } catch (IOException | RuntimeException e) {
            // The connection is handed to the Response as it is, without disconnect.
            return new Response(null, 0, SystemClock.elapsedRealtime() - start, false, e, connection);
        }
    }

    private static Object body(Request request, byte[] bytes) {
        // decodeByteArray gives null when the bytes are not an image; text uses the platform's
        // default charset.
        return request.image ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : new String(bytes);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
