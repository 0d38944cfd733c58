package http;

/**
 * The outcome of a request: body (String or Bitmap), response code, time taken, whether the body
 * came from the cache, and the exception of a failed request.
 */
public class Response {

    /**
     * The response head; getResponseCode() is the HTTP response code (0 when no response arrived).
     */
    public static class Headers {
        public final int code;

        public Headers(int code) {
            this.code = code;
        }

        public int getResultCode() {
            return code;
        }

        public int getCode() {
            return code;
        }

        public int getResponseCode() {
            return code;
        }
    }

    public final Object body;
    public final Headers headers;
    public final long millis;
    public final boolean fromCache;
    public final Throwable exception;
    public final java.net.HttpURLConnection connection;

    public Response(Object body, int code, long millis, boolean fromCache, Throwable exception,
               java.net.HttpURLConnection connection) {
        this.body = body;
        this.headers = new Headers(code);
        this.millis = millis;
        this.fromCache = fromCache;
        this.exception = exception;
        this.connection = connection;
    }

    public Object get() {
        return body;
    }

    public Headers getHeaders() {
        return headers;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public long getNetworkMillis() {
        return millis;
    }

    public Throwable getException() {
        return exception;
    }
}
