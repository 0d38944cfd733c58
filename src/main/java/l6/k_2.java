package l6;

/**
 * Holds the settings the request layer runs with; f(config) installs them.
 */
public abstract class k_2 {

    private static g_2 config;

    public static void f(g_2 initConfig) {
        config = initConfig;
    }

    /**
     * The installed settings, or null before f has run.
     */
    public static g_2 getConfig() {
        return config;
    }
}
