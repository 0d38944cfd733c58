package http;

/**
 * Cache mode of a request.
 */
public enum CacheMode {
    /** Always asks the network and never reads the cache. */
    ONLY_REQUEST_NETWORK,
    /** Answers from the cache when a body is stored there, otherwise asks the network. */
    NONE_CACHE_REQUEST_NETWORK
}
