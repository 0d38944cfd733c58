package storage;

/**
 * Where the app keeps its files; set by StorageUtil.initDirs, null before.
 */
public abstract class StoragePaths {

    public static String photoDir;

    public static String videoDir;

    public static String binDir;

    /** The camera's live stream on the configured camera address. */
    public static String LIVE_URL;
}
