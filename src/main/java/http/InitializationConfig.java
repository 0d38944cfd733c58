/*
 * The Builder writes into the one config it creates and build returns that same instance. Unset
 * fields keep their defaults: 10-second timeouts, no cache store and a new NetworkExecutor.
 * NetworkExecutor reads the config through RequestSettings.getConfig once initialize has installed
 * it.
 */
package http;

import android.content.Context;

/**
 * Settings of the request layer: default timeouts, the cache store and the network executor.
 * Made with InitializationConfig.newBuilder(context)...build().
 */
public class InitializationConfig {

    public static class Builder {
        private final InitializationConfig config;

        /**
         * Reached only through newBuilder.
         */
        Builder(Context context) {
            config = new InitializationConfig(context);
        }

        public Builder connectionTimeout(int connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            config.readTimeout = readTimeout;
            return this;
        }

        public Builder cacheStore(CacheStore cacheStore) {
            config.cacheStore = cacheStore;
            return this;
        }

        public Builder networkExecutor(NetworkExecutor executor) {
            config.executor = executor;
            return this;
        }

        public InitializationConfig build() {
            return config;
        }
    }

    public final Context context;
    /**
     * Milliseconds; used only when a request's own timeout is negative.
     */
    public int connectTimeout = 10 * 1000;
    public int readTimeout = 10 * 1000;
    /**
     * While null, nothing is cached, even for NONE_CACHE_REQUEST_NETWORK.
     */
    public CacheStore cacheStore;
    public NetworkExecutor executor = new NetworkExecutor();

    InitializationConfig(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }
}
