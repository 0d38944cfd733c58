package l6;

import android.content.Context;

import n6.f_2;

/**
 * Settings of the request layer: default timeouts, the cache store and the network executor.
 * Made with g_2.m(context)...m().
 */
public class g_2 {

    public static class Builder {
        private final g_2 config;

        Builder(Context context) {
            config = new g_2(context);
        }

        public Builder o(int connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        public Builder q(int readTimeout) {
            config.readTimeout = readTimeout;
            return this;
        }

        public Builder n(f_2 cacheStore) {
            config.cacheStore = cacheStore;
            return this;
        }

        public Builder p(m_2 executor) {
            config.executor = executor;
            return this;
        }

        public g_2 m() {
            return config;
        }
    }

    public final Context context;
    public int connectTimeout = 10 * 1000;
    public int readTimeout = 10 * 1000;
    public f_2 cacheStore;
    public m_2 executor = new m_2();

    g_2(Context context) {
        this.context = context;
    }

    public static Builder m(Context context) {
        return new Builder(context);
    }
}
