/*
 * Adapts a GifDecoder to Glide's ResourceDecoder contract. decode takes the next frame from the
 * decoder and wraps that bitmap in a BitmapResource tied to the pool. Width, height and options
 * are ignored, and every source is accepted.
 */
package app.gif.decode;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Decodes the next frame of a {@link GifDecoder} into a bitmap resource that uses the given
 * {@link BitmapPool}.
 */
public final class GifFrameDecoder  implements ResourceDecoder {


    public final BitmapPool bitmapPool;



    public GifFrameDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;


    }

    @Override
    public Resource decode(
            Object source,
            int width, int height,
            Options options)  {

        // The cast throws ClassCastException for any source that is not a GifDecoder.
        return decodeFrame((GifDecoder) source, width, height, options);
    }

    @Override
    public boolean handles(Object source, Options options) {
        return handlesSource((GifDecoder) source, options);
    }


    public Resource decodeFrame( GifDecoder fds,
            int width, int height, Options options){

        // Each call advances the GifDecoder, so two calls give two successive frames.
        // BitmapResource.obtain yields null when getNextFrame returns null.
        return BitmapResource.obtain(fds.getNextFrame(), bitmapPool);
    }

    public boolean handlesSource(GifDecoder fds, Options options) {
        return true;
    }

}
