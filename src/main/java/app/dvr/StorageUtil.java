/*
 * Sets up and checks the app's local storage. initDirs chooses a base folder: the external storage
 * root up to Android 9, or the app's external files folder on later versions. It creates the app,
 * photo, video and bin folders and stores their absolute paths in static StoragePaths fields.
 * ensureDirs recreates any of those folders that are gone, so it depends on initDirs having set
 * the paths. initNetwork sets up the HTTP layer with 15 s timeouts.
 */
package app.dvr;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.garvevel.cckit.CCKit;

import java.io.File;

import storage.StoragePaths;

/**
 * helper for storage issues
 */
public abstract class StorageUtil {

    /**
     * check if there is an external storage exists
     */
    public static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; storage mounted read-only counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * get remaining free storage space in MB, or -1 if no external storage is mounted
     */
    public static long getAvailableSpaceMb() {
        long availableSpace = -1L;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Multiplied as longs, e.g. 4096 × 262144 = 1073741824 bytes, / 1024 / 1024 = 1024 MB.
            // Integer division drops any partial megabyte.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableSpace = blockSize * availableBlocks / 1024 / 1024;
        }
        return availableSpace;
    }

    /**
     * ensure all the directories to store files exist
     */
    public static void ensureDirs() {
        // A null path means initDirs has not set it yet, and that folder is skipped.
        if (StoragePaths.photoDir != null) {
            File dir = new File(StoragePaths.photoDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (StoragePaths.videoDir != null) {
            File dir = new File(StoragePaths.videoDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        if (StoragePaths.binDir != null) {
            File dir = new File(StoragePaths.binDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        // Called even when some paths were null and skipped.
        CCKit.getInstance().hasStorageDirs();
    }

    /**
     * init the directories to store the files
     * up to Android 9 the app directory is created in the external storage root,
     * on newer versions in the app's external files directory
     */
    public static void initDirs(
            Context context,
            String appDir,
            String photoDir,
            String videoDir
    ) {
        String storage = null;
        File f;
        // API 28 and below use the external storage root; on 29 and up storage stays null and the
        // app files folder is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if (storage != null) {
            String pStr = storage + File.separator + appDir;
            f = new File(pStr);
        } else {
            f = context.getExternalFilesDir(appDir);
        }

        if (!f.exists()) {
            // mkdir() creates only the last level, so the parent must already exist.
            f.mkdir();
        }

        // Each subfolder sits directly under the base folder, e.g. <base>/<photoDir>.
        File photoFile = new File(f.getAbsolutePath() + "/" + photoDir);
        if (!photoFile.exists()) {
            photoFile.mkdir();
        }
        StoragePaths.photoDir = photoFile.getAbsolutePath();
        Logger.info("CCKit localPhotoDir:" + StoragePaths.photoDir);

        File videoFile = new File(f.getAbsolutePath() + "/" + videoDir);
        if (!videoFile.exists()) {
            videoFile.mkdir();
        }
        StoragePaths.videoDir = videoFile.getAbsolutePath();
        Logger.info("CCKit localVideoDir:" + StoragePaths.videoDir);

        // The bin subfolder name is fixed, not a parameter.
        File binFile = new File(f.getAbsolutePath() + "/bin");
        if (!binFile.exists()) {
            binFile.mkdir();
        }
        StoragePaths.binDir = binFile.getAbsolutePath();
        Logger.info("CCKit localBinDir:" + StoragePaths.binDir);
        // LIVE_URL is built by cameraUrl() from a fixed URL.
        StoragePaths.LIVE_URL = CCKit.cameraUrl("http://192.168.1.254/live");
    }

    public static void initNetwork(Context context) {
        http.CacheStore httpStack = new http.CacheStore(context);
        // 15 * 1000 = 15000 ms for both the connect and the read timeout.
        http.InitializationConfig config = http.InitializationConfig
                .newBuilder(context)
                .connectionTimeout(15 * 1000)
                .readTimeout(15 * 1000)
                .cacheStore(httpStack)
                .networkExecutor(new http.NetworkExecutor())
                .build();
        http.RequestSettings.initialize(config);
    }

}
