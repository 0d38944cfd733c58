/*
 * Downloads a list of media items one after another into local photo or video folders and reports
 * to a Handler through message codes. Code 0 carries progress, 5 means low space, 6 means one item
 * finished and 4 means an I/O error. Code 2 or 1 is sent when the batch ends without cancellation,
 * and 7 if at least one item finished. The cancelled flag can be set by cancel() from another
 * thread or by run() itself, and it is checked between items and before each read. After a video
 * finishes, a JPG thumbnail with the same base name is written to the video folder, taken from the
 * item or requested through CCKit. Every target path is checked with isWithinDir before writing.
 */
package app.dvr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvevel.cckit.CCKit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import model.MediaItem;
import http.CacheMode;
import http.OnResponseListener;
import http.Request;
import http.Response;
import storage.StoragePaths;
import util.IoUtils;

public class ThumbnailDownloadThread extends Thread {

    /**
     * Volatile, so a cancel() from another thread is seen by the read loop. run() also sets it
     * after low space or an error, which suppresses completion message 1 or 2.
     */
    public volatile boolean cancelled = false;
    public ArrayList items;
    /**
     * Held weakly, so this thread alone does not keep the handler reachable.
     */
    public WeakReference handler;

    public ThumbnailDownloadThread(Handler handler, ArrayList items) {
        this.handler = new WeakReference(handler);
        this.items = items;
    }

    /**
     * Cuts the decimal string to at most two digits after the point, without rounding. For
     * example, 1.2389 gives "1.23" and 2.5 gives "2.5". A string without a point is returned
     * whole.
     */
    public static String formatDecimal(Double v) {

        StringBuilder fileSize = new StringBuilder();
        String f = String.valueOf(v);
        int index = f.indexOf(".");
        fileSize.delete(0, fileSize.length());
        if (index != -1) {
            if (f.length() >= index + 3) {
                fileSize.append(f.substring(0, index)).append(f.substring(index, index + 3));
            } else {
                fileSize.append(f.substring(0, index)).append(f.substring(index, index + 2));
            }
        } else {
            fileSize.append(f);
        }

        return fileSize.toString();
    }

    public final void requestVideoThumbnail(MediaItem item) {

        // The thumbnail is requested from the item URL with a fixed query appended. Only a
        // non-null result passed to onSucceed is saved.
        Request request = CCKit.getInstance().createImageRequest(item.url + "/?custom=1&cmd=4001");
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);

        // The callback runs later. A failed request or a null image saves nothing and is not
        // retried.
        CCKit.getInstance().add(0, request, new OnResponseListener() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onFailed(int what, Response response) {

            }

            @Override
            public void onSucceed(int what, Response response) {
                Logger.info("requestVideoThumbnail response");
                if (response.get() != null) {
                    saveThumbnail((Bitmap) response.get(), item);
                }
            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    public final void saveThumbnail(Bitmap bitmap, MediaItem item) {


        OutputStream fout = null;
        try {

            String filePath = StoragePaths.videoDir + File.separator;
            String fileName = null;

            // Extensions are tried in this order, and String.replace swaps every occurrence, so
            // "clip.mp4" becomes videoDir/clip.JPG. Any other name loses everything after its last
            // dot.
            if (item.name.contains(".MOV")) {
                fileName = item.name.replace(".MOV", ".JPG");
                fileName = filePath + fileName;
            } else if (item.name.contains(".mov")) {
                fileName = item.name.replace(".mov", ".JPG");
                fileName = filePath + fileName;
            } else if (item.name.contains(".mp4")) {
                fileName = item.name.replace(".mp4", ".JPG");
                fileName = filePath + fileName;
            } else if (item.name.contains(".MP4")) {
                fileName = item.name.replace(".MP4", ".JPG");
                fileName = filePath + fileName;
            } else {
                int index = item.name.lastIndexOf(".");
                fileName = filePath + item.name.substring(0, index) + ".JPG";
            }

            // A name such as "../x.MOV" resolves outside the video folder, so nothing is written.
            if (!isWithinDir(filePath, fileName)) {
                Logger.error("thumbnail path outside of video dir:" + fileName);
                return;
            }

            fout = new FileOutputStream(fileName);
            // Quality 100 is the highest JPEG quality. An existing file with that name is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(fout);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private static boolean isWithinDir(String baseDir, String path) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links before comparing. The separator is
        // appended before the prefix test, so a base of /data/video does not accept
        // /data/videos/a.MOV.
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    public void run() {
        super.run();
        Handler handler = (android.os.Handler) this.handler.get();
        Bundle data = new Bundle();
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        byte buffer[] = new byte[1024];
        boolean downloaded = false;
        File f = null;
        boolean isPhoto = false;

        long freeSpace = 0;
        boolean spaceSufficient = false;
        try {

            for (int i = 0; i < items.size() && !cancelled; i++) {

                MediaItem item = (MediaItem) items.get(i);

                // Once a check shows at least 3000 free, it is not repeated for the remaining
                // items of this run.
                if (!spaceSufficient) {
                    freeSpace = StorageUtil.getAvailableSpaceMb();
                    Logger.info("freeSpace:" + freeSpace);
                    if (freeSpace >= 3000) {
                        spaceSufficient = true;
                    }
                }

                // Stops when this item would leave less than 200; item.size is taken in the same
                // unit.
                if (!spaceSufficient && freeSpace - item.sizeMb < 200) {
                    handler.obtainMessage(5).sendToTarget();
                    cancelled = true;
                    break;
                }


                String baseDir = StoragePaths.videoDir + File.separator;
                String path = baseDir + item.name;
                String url;
                // Any URL containing JPG or JPEG counts as a photo and is saved under photoDir by
                // item.name. Videos are saved under videoDir by name too, and a LO.MOV URL is
                // fetched as HI.MOV.
                if (item.url.contains("JPG") || item.url.contains("JPEG")) {
                    isPhoto = true;
                    baseDir = StoragePaths.photoDir + File.separator;
                    path = baseDir + item.name;
                    url = item.url;
                } else {
                    isPhoto = false;
                    // download the HI stream instead of the LO one
                    if (item.url.contains("LO.MOV")) {
                        url = item.url.replace("LO.MOV", "HI.MOV");
                    } else {
                        url = item.url;
                        Logger.error("Attention 不是双码流视频");
                    }

                }
                // An unsafe name skips only this item, and no message is sent for it.
                if (!isWithinDir(baseDir, path)) {
                    Logger.error("download path outside of target dir:" + path);
                    continue;
                }
                f = new File(path);
                if (!f.exists()) {
                    f.createNewFile();
                }
                Logger.info("download localPath:" + path);

                URL u = new URL(url);
                Logger.info("***Download path:" + item.url + ", size:" + item.size);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");

                // An existing file is overwritten.
                fos = new FileOutputStream(f);

                conn.connect();
                int len = 0;
                int downloadedBytes = 0;
                int readCount = 0;
                float flen = 0;
                String fileLength;
                // For videos the total comes from item.sizeMb. For photos it comes from
                // Content-Length in MB, so 3145728 bytes gives 3.0 and a total of "3.0".
                if (isPhoto != true) {
                    flen = item.sizeMb;
                    fileLength = formatDecimal((double) flen);
                } else {
                    flen = conn.getContentLength() * 1.0f / 1024 / 1024;
                    fileLength = formatDecimal((double) flen);
                }

                bis = new BufferedInputStream(conn.getInputStream(), 8192);

                while (true) {

                    // once cancelled, stop reading and finish the current file
                    len = cancelled ? -1 : bis.read(buffer);
                    if (len != -1) {
                        fos.write(buffer, 0, len);
                        downloadedBytes += len;
                        readCount++;
                        // videos report progress only every fifth read
                        if (isPhoto != true && readCount < 5) {
                            continue;
                        }
                        // Percent is downloaded MB over total MB: 1572864 bytes of a 3.0 total
                        // gives 1.5 and percent 50. The index field is 1-based, and all is the
                        // list size.
                        double dam = downloadedBytes * 1.0f / 1024 / 1024;
                        data.putString("hasCompleted", formatDecimal(dam));
                        data.putString("total", fileLength);
                        int percent = (int) (dam * 100 / flen);
                        data.putInt("percent", percent);
                        data.putInt("index", i + 1);
                        data.putInt("all", items.size());
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        // a copy, as the handler may still read it while this loop writes the next
                        msg.setData(new Bundle(data));
                        msg.sendToTarget();
                        // Reset, so a video waits another five reads before its next report.
                        readCount = 0;
                    } else {
                        // End of stream or cancellation closes everything and sets it to null, so
                        // the finally block only handles what an exception left open.
                        fos.flush();
                        fos.close();
                        fos = null;
                        bis.close();
                        bis = null;
                        conn.disconnect();
                        conn = null;

                        // A cancelled item is partial, so its file is removed. A complete item
                        // sends message 6 with arg1 1 for a photo or 0 for a video, and arg2 set
                        // to the item position. Only videos get a thumbnail.
                        if (cancelled) {
                            f.delete();
                        } else {
                            handler.obtainMessage(6, isPhoto ? 1 : 0, item.position).sendToTarget();
                            if (!isPhoto) {
                                Bitmap bitmap = item.thumbnail;
                                if (bitmap == null) {
                                    Logger.info("***Download video bitmap == null");
                                    requestVideoThumbnail(item);
                                } else {
                                    saveThumbnail(bitmap, item);
                                }
                            }
                            // Marks that at least one item completed. This triggers message 7 even
                            // if a later item fails or is cancelled.
                            downloaded = true;
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole batch, including one from a path check, the
            // connection or a read. The file last assigned to f is deleted, and message 4 carries
            // the exception text under "msg".
            e.printStackTrace();
            cancelled = true;
            if (f != null && f.exists()) {
                f.delete();
            }
            Logger.info("-->download error:" + e.getMessage());
            data.putString("msg", e.getMessage());
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.setData(data);
            msg.sendToTarget();
        } finally {
            // Completion is reported only when the loop ended without a cancel, low space or an
            // error: 2 for a single-item list, otherwise 1.
            if (!cancelled) {
                if (items.size() == 1) {
                    handler.obtainMessage(2).sendToTarget();
                } else {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
            if (downloaded) {
                handler.obtainMessage(7).sendToTarget();
            }
            // Releases whatever stayed open when an exception left the loop.
            try {
                IoUtils.close(fos);
                IoUtils.close(bis);
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
