package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class BitmapScaler {

    /**
     * JPEG drops alpha. Output over 1024 KB, i.e. at least 1,049,600 bytes since the division
     * truncates, is re-encoded at quality 50 before sampling.
     */
    public static Bitmap compressAndDecode(final Bitmap bitmap, final float requestWidth, final float requestHeight) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //首先进行一次大范围压缩
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,baos);
        if (baos.toByteArray().length/1024 >1024) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Bounds-only decode: it fills outWidth and outHeight, returns no pixels and consumes
        // bais, so a fresh stream is needed for the real decode.
        BitmapFactory.decodeStream(bais, null, options);
        options.inJustDecodeBounds = false;
        final int rawWidth = options.outWidth;
        final int rawHeight = options.outHeight;

        // if the picture below the request size, do not compressed.
        int inSampleSize = 1;
        // Only the longer side is compared; a square image is sampled by its height. For example,
        // 4000x3000 with requestWidth 84 gives 47; the decoder rounds this down to 32, giving
        // roughly 125x93.
        if (rawWidth > rawHeight && rawWidth > requestWidth) {
            inSampleSize = (int)(rawWidth/requestWidth);
        } else if(rawWidth <= rawHeight && rawHeight > requestHeight) {
            inSampleSize = (int)(rawHeight/requestHeight);
        }

        options.inSampleSize = inSampleSize > 0?inSampleSize:1;

        // Decode bitmap with inSampleSize  applied.
        bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, options);//把ByteArrayInputStream数据生成图片
    }

    /**
     * Same sampling as compressAndDecode, read straight from the file. The result is null if the
     * file cannot be decoded.
     */
    public static Bitmap decodeScaledFile(final String pathName, final float requestWidth, final float requestHeight){
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(pathName, options);

        // Raw height and width of image
        options.inJustDecodeBounds = false;
        final int rawWidth = options.outWidth;
        final int rawHeight = options.outHeight;

        // if the picture below the request size, do not compressed.
        int inSampleSize = 1;
        if (rawWidth > rawHeight && rawWidth > requestWidth) {
            inSampleSize = (int)(rawWidth/requestWidth);
        } else if(rawWidth <= rawHeight && rawHeight > requestHeight) {
            inSampleSize = (int)(rawHeight/requestHeight);
        }

        options.inSampleSize = inSampleSize > 0?inSampleSize:1;

        // Decode bitmap with inSampleSize  applied.
        return BitmapFactory.decodeFile(pathName, options);
    }
}
