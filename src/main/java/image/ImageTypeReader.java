/*
 * Gives one view over two kinds of image source, a ParcelFileDescriptor or an InputStream, so the
 * same source can be read several times: for its type, for its orientation and to decode a Bitmap.
 * Each read first rewinds the source through the matching Glide rewinder, so these calls may come
 * in any order. Type and orientation come from Glide's ImageHeaderParserUtils with the given
 * parser list and byte-array pool. Decoding goes to BitmapFactory with options supplied by the
 * caller. Only the stream reader does any work in release().
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ImageTypeReader {

    Bitmap decode(BitmapFactory.Options options) throws IOException;

    ImageHeaderParser.ImageType getType() throws IOException;

    int getOrientation() throws IOException;

    void release();

    /**
     * Reads from a file descriptor, and the rewinder moves the descriptor back to its start before
     * each use.
     */
    final class FileDescriptorReader implements ImageTypeReader {
        public final ArrayPool arrayPool;
        public final List parsers;
        public final ParcelFileDescriptorRewinder rewinder;

        /**
         * The pool and the parser list are checked for null through Preconditions before the
         * rewinder is built.
         */
        public FileDescriptorReader(ParcelFileDescriptor parcelFileDescriptor, List list, ArrayPool pool) {
            this.arrayPool = Preconditions.checkNotNull(pool);
            this.parsers = Preconditions.checkNotNull(list);
            this.rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
        }

        @Override // image.ImageTypeReader
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            return BitmapFactory.decodeFileDescriptor(this.rewinder.rewindAndGet().getFileDescriptor(), null, options);
        }

        @Override // image.ImageTypeReader
        public void release() {
        }

        @Override // image.ImageTypeReader
        public int getOrientation() throws IOException {
            // The rewinder itself is handed over rather than a stream, so Glide can rewind it for
            // each parser it tries.
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(this.parsers, this.rewinder, this.arrayPool);
        }

        @Override // image.ImageTypeReader
        public ImageHeaderParser.ImageType getType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, this.rewinder, this.arrayPool);
        }
    }

    /**
     * Reader over an InputStream. The stream is wrapped together with the pool, and every read
     * goes through streamRewinder.rewindAndGet().
     */
    final class StreamReader implements ImageTypeReader {
        /**
         * Also given to the InputStreamRewinder, which buffers the stream with arrays from this
         * pool so it can be reset.
         */
        public final ArrayPool arrayPool;
        public final List parsers;
        public final InputStreamRewinder streamRewinder;

        public StreamReader(InputStream inputStream, List list, ArrayPool pool) {
            this.arrayPool = Preconditions.checkNotNull(pool);
            this.parsers = Preconditions.checkNotNull(list);
            this.streamRewinder = new InputStreamRewinder(inputStream, pool);
        }

        @Override // image.ImageTypeReader
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            // Rewinds before decoding, so a decode after getType or getOrientation still starts at
            // the first byte.
            return BitmapFactory.decodeStream(this.streamRewinder.rewindAndGet(), null, options);
        }

        @Override // image.ImageTypeReader
        public void release() {
            // Calls fixMarkLimits on the rewinder; the file-descriptor reader has nothing to
            // release.
            this.streamRewinder.fixMarkLimits();
        }

        @Override // image.ImageTypeReader
        public int getOrientation() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(this.parsers, this.streamRewinder.rewindAndGet(), this.arrayPool);
        }

        @Override // image.ImageTypeReader
        public ImageHeaderParser.ImageType getType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, this.streamRewinder.rewindAndGet(), this.arrayPool);
        }
    }
}
