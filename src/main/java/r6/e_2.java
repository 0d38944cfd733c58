package r6;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import l6.q_2;

/**
 * One HTTP request: url, method, query parameters in the order they are added, timeouts, cache
 * mode and the sign that cancels it. The body is read as a String, or as a Bitmap for an image
 * request.
 */
public class e_2 {

    public final String url;
    public final q_2 method;
    public final boolean image;
    public final Map<String, String> params = new LinkedHashMap<>();
    public int connectTimeout = -1;
    public int readTimeout = -1;
    public a_2 cacheMode = a_2.ONLY_REQUEST_NETWORK;
    public Object sign;
    public volatile boolean canceled;

    public e_2(String url, q_2 method, boolean image) {
        this.url = url;
        this.method = method;
        this.image = image;
    }

    public e_2 a(String key, int value) {
        return b(key, String.valueOf(value));
    }

    public e_2 b(String key, String value) {
        params.put(key, value);
        return this;
    }

    public e_2 D(int millis) {
        connectTimeout = millis;
        return this;
    }

    public e_2 H(int millis) {
        readTimeout = millis;
        return this;
    }

    public e_2 T(a_2 mode) {
        cacheMode = mode;
        return this;
    }

    public e_2 B(Object sign) {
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
