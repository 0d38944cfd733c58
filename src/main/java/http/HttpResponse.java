/*
 * Wraps a Response and forwards every call to it; each group of alias names (head or headers,
 * three time names, exception or error) returns the same value.
 */
package http;

import java.net.HttpURLConnection;

/**
 * The response handed to a ResponseListener, with the accessor names its callers use.
 */
public class HttpResponse {

    private final Response response;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public Object get() {
        return response.get();
    }

    /**
     * The body as text; null when the request failed.
     */
    public String getBody() {
        Object body = response.get();
        // For an image request the body is a Bitmap, so this gives its toString, not the pixels.
        return body == null ? null : body.toString();
    }

    public Response.Headers getHead() {
        return response.getHeaders();
    }

    public Response.Headers getHeader() {
        return response.getHeaders();
    }

    public Response.Headers getHeaders() {
        return response.getHeaders();
    }

    public long getDuration() {
        // Time from the start of execute, cache lookup included.
        return response.getNetworkMillis();
    }

    public long getElapsedMillis() {
        return response.getNetworkMillis();
    }

    public long getCostTime() {
        return response.getNetworkMillis();
    }

    public Throwable getException() {
        return response.getException();
    }

    public Throwable getError() {
        return response.getException();
    }

    public HttpURLConnection getConnection() {
        // Null for a cache hit, and null after a failure that happened before the connection was
        // opened.
        return response.connection;
    }
}
