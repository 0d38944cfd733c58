/*
 * Measures, formats and clears the app's cache. It covers the internal cache directory and, only
 * while external storage reports MEDIA_MOUNTED, the external cache directory as well. The size
 * methods add up file lengths through the recursive getFolderSize walk and pass the byte total to
 * formatMegabytes or to the adaptive formatSize. clearCache removes both trees through
 * deleteRecursively and reports fixed progress values to the listener.
 */
package app.dvr;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存工具类
 */

public abstract class CacheUtil {

    /**
     * 清除缓存
     *
     * @param context  上下文
     * @param listener 进度回调
     */
    public static void clearCache(Context context, ProgressListener listener) {

        // The deletion result is ignored, so progress still advances when some files could not be
        // removed.
        deleteRecursively(context.getCacheDir());
        listener.onProgress(20);

        listener.onProgress(40);

        //只有在SD卡检测可用的情况下才清除SD卡上的缓存
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            deleteRecursively(context.getExternalCacheDir());
            // The listener receives 100 on both branches, so a caller can treat 100 as the end of
            // clearing.
            listener.onProgress(50);
            listener.onProgress(80);
            listener.onProgress(100);
        } else {
            listener.onProgress(100);
        }
    }

    /**
     * 递归删除
     *
     * @param dir 目录
     * @return boolean
     */
    public static boolean deleteRecursively(File dir) {

        // Children are deleted first because File.delete fails on a non-empty directory. A plain
        // file skips this block and is deleted directly below.
        if (null != dir && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteRecursively(new File(dir, child));
                    // The first failure ends the walk with false. Entries already deleted stay
                    // gone and the rest remain.
                    if (!success)
                        return false;
                }
            }
        }

        // A null directory, such as an absent external cache directory, counts as success.
        if (dir == null)
            return true;
        return dir.delete();
    }

    /**
     * 缓存大小
     *
     * @return Mb-单位
     */

    public static String formatMegabytes(double bytes) {

        // The input is bytes: 5242880 gives "5.00MB".
        double count = bytes / 1024 / 1024;
        // Passing through Double.toString lets BigDecimal round the printed decimal value half-up
        // to two places, so 1.005 becomes "1.01".
        String size = Double.toString(count);
        BigDecimal bg = new BigDecimal(size);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
    }

    /**
     * 获取文件大小
     */

    public static long getFolderSize(File file) {

        long size = 0;
        try {
            // listFiles yields null for a non-directory, so a plain file gives 0. Any exception,
            // including one from a null file, is printed, and the sum reached so far is returned.
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // 如果下面还有文件
                    if (fileList[i].isDirectory()) {
                        size = size + getFolderSize(fileList[i]);
                    } else {
                        size = size + fileList[i].length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String formatSize(double bytes) {

        // Each step divides by 1024 once more, and the first unit whose value is below 1 of the
        // next unit is chosen. For example, 1536 bytes gives temp 1.5 and then about 0.0015, so
        // the KB branch returns "1.50KB". Anything under 1024 bytes shows as "0.00KB".
        double temp = bytes / 1024;
        if (temp < 1) {
            return "0.00KB";
        } else {
            temp /= 1024;
            if (temp < 1) {
                String size = Double.toString(bytes / 1024);
                BigDecimal bg = new BigDecimal(size);
                return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                temp /= 1024;
                if (temp < 1) {
                    String size = Double.toString(bytes / 1024 / 1024);
                    BigDecimal bg = new BigDecimal(size);
                    return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    temp /= 1024;
                    if (temp < 1) {
                        String size = Double.toString(bytes / 1024 / 1024 / 1024);
                        BigDecimal bg = new BigDecimal(size);
                        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        // From 1024 GB upward the value is already in TB, so temp itself is
                        // formatted.
                        BigDecimal bg = new BigDecimal(temp);
                        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }
    }

    /**
     * 使用计算方式获取文件的大小，以Mb为单位：
     *
     * @param context 上下文
     * @return 单位：Mb
     */
    public static String getCacheSizeMb(Context context) {

        // The total is in bytes. Unmounted external storage adds nothing.
        long cacheSize = getFolderSize(context.getCacheDir());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }

        return formatMegabytes(cacheSize);
    }

    /**
     * 以自适应方式获取文件的大小：
     *
     * @param context 上下文
     * @return eg.10.88 KB
     */
    public static String getCacheSizeText(Context context) {

        long cacheSize = getFolderSize(context.getCacheDir());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return formatSize(cacheSize);
    }

    /**
     * clearCache calls onProgress synchronously, on the thread that called clearCache.
     */
    public interface ProgressListener {

        void onProgress(int progressValue);
    }

}
