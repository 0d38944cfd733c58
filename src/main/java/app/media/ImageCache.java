/*
 * Returns a cached thumbnail bitmap at once if its soft reference still holds one. Otherwise it
 * returns null, decodes the file on a new thread, caches the result and delivers it to the
 * callback through a Handler.
 */
package app.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
    public Map cache = Collections.synchronizedMap(new HashMap());

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    public Bitmap loadBitmap(final String pathName, final BitmapCallback callback) {
        if (cache.containsKey(pathName)) {
            SoftReference<Bitmap> softRef = (SoftReference<Bitmap>)cache.get(pathName);
            // A cleared reference falls through to a reload.
            if (softRef.get() != null) {
                return softRef.get();
            }
        }

        // The no-argument Handler binds to the calling thread's Looper, so onLoaded runs on that
        // thread, and the caller must have a Looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    callback.onLoaded((Bitmap)msg.obj);
            }
        };
        //使用一个新线程去解析图片
        new Thread(){
            @Override
            public void run() {
                Bitmap bitmap = BitmapScaler.decodeScaledFile(pathName, 84.0f, 84.0f);
                cache.put(pathName, new SoftReference<Bitmap>(bitmap));
                Message msg = handler.obtainMessage(0, bitmap);
                handler.sendMessage(msg);
            }
        }.start();
        return null;
    }
}
