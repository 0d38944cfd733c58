package http;

/**
 * Holds the settings the request layer runs with; initialize(config) installs them.
 */
public abstract class RequestSettings {

    private static InitializationConfig config;

    public static void initialize(InitializationConfig initConfig) {
        config = initConfig;
    }

    /**
     * The installed settings, or null before initialize has run.
     */
    public static InitializationConfig getConfig() {
        return config;
    }
}
