/*
 * Checks whether an InputStream holds a GIF. If it does, the stream is read fully into memory and
 * passed as a ByteBuffer to a wrapped decoder. handles checks the disableAnimation option first,
 * then reads the header type using the given parsers and array pool. decode reads the stream in
 * 16384-byte chunks and delegates the result. A read failure is logged and gives a null resource
 * instead of an exception. The generic decode and handles methods only cast the source and forward
 * it.
 */
package app.gif.decode;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public class StreamGifDecoder implements ResourceDecoder{

    private static final String TAG = "StreamGifDecoder";

    public final List parsers;
    public final ResourceDecoder byteBufferDecoder;
    public final ArrayPool arrayPool;

    public StreamGifDecoder(
            List parsers,
            ResourceDecoder byteBufferDecoder,
            ArrayPool arrayPool) {
        this.parsers = parsers;
        this.byteBufferDecoder = byteBufferDecoder;
        this.arrayPool = arrayPool;
    }



    @Override
    public Resource decode(
            Object source,
            int width, int height,
            Options options) throws IOException {
        return decodeStream((InputStream) source, width, height, options);
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
        return handlesStream((InputStream) source, options);
    }


    public Resource decodeStream( InputStream source, int width, int height,
           Options options) throws IOException {
        // A null here means a read error that has already been logged. Returning null tells the
        // caller that no resource was produced.
        byte[] data = readBytes(source);
        if (data == null) {
            return null;
        }

        // The buffer wraps the array directly, so the delegate sees exactly the bytes read,
        // starting at position zero.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return byteBufferDecoder.decode(byteBuffer, width, height, options);
    }


    public static byte[] readBytes( InputStream is){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);
        byte[] data = new byte[16384];
        try {
            // read returns -1 only at the end of the stream. Short reads are written with their
            // exact count, so partial chunks lose nothing.
            for (int read; (read = is.read(data)) != -1; ) {
                buffer.write(data, 0, read);
            }
            buffer.flush();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Error reading data from stream", e);
            }
            return null;
        }

        return buffer.toByteArray();
    }

    public boolean handlesStream(InputStream source, Options options) throws IOException {
        // The option is tested first. When animation is disabled, the stream header is never read.
        return !options.get(GifOptions.disableAnimation)
                && ImageHeaderParser.ImageType.GIF
                == ImageHeaderParserUtils.getType(parsers, source, arrayPool);
    }
}
