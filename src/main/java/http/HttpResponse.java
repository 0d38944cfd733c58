package http;

import java.net.HttpURLConnection;

import r6.i_2;

/**
 * The response handed to a ResponseListener, with the accessor names its callers use.
 */
public class HttpResponse {

    private final i_2 response;

    public HttpResponse(i_2 response) {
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
        return body == null ? null : body.toString();
    }

    public i_2.Headers getHead() {
        return response.a();
    }

    public i_2.Headers getHeader() {
        return response.a();
    }

    public i_2.Headers getHeaders() {
        return response.a();
    }

    public long getDuration() {
        return response.d();
    }

    public long getElapsedMillis() {
        return response.d();
    }

    public long getCostTime() {
        return response.d();
    }

    public Throwable getException() {
        return response.e();
    }

    public Throwable getError() {
        return response.e();
    }

    public HttpURLConnection getConnection() {
        return response.connection;
    }
}
