package http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: url, method, query parameters in the order they are added, timeouts, cache
 * mode and the sign that cancels it. The body is read as a String, or as a Bitmap for an image
 * request.
 */
public class Request {

    public final String url;
    public final RequestMethod method;
    public final boolean image;
    public final Map<String, String> params = new LinkedHashMap<>();
    public int connectTimeout = -1;
    public int readTimeout = -1;
    public CacheMode cacheMode = CacheMode.ONLY_REQUEST_NETWORK;
    public Object sign;
    public volatile boolean canceled;

    public Request(String url, RequestMethod method, boolean image) {
        this.url = url;
        this.method = method;
        this.image = image;
    }

    public Request add(String key, int value) {
        return add(key, String.valueOf(value));
    }

    public Request add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Request setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public Request setReadTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    public Request setCacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public Request setCancelSign(Object sign) {
        this.sign = sign;
        return this;
    }

    /**
     * The url with the parameters appended, each value URL-encoded.
     */
    public String fullUrl() {
        StringBuilder builder = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            char last = builder.charAt(builder.length() - 1);
            if (last != '?' && last != '&') {
                builder.append(builder.indexOf("?") < 0 ? '?' : '&');
            }
            try {
                builder.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }
}
