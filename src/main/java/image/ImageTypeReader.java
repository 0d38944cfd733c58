package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads an image source's header for its type and orientation, and decodes it into a Bitmap.
 * release() ends use of the source.
 */
public interface ImageTypeReader {

    Bitmap decode(BitmapFactory.Options options);

    ImageHeaderParser.ImageType getType() throws IOException;

    int getOrientation() throws IOException;

    void release();

    /**
     * Reader over a ParcelFileDescriptor. Type and orientation come from the parsers list through
     * Glide's ImageHeaderParserUtils, which tries each parser in order until one recognises the
     * header.
     */
    final class FileDescriptorReader implements ImageTypeReader {
        public final m1.b_2 arrayPool;
        public final List parsers;
        public final j1.m_2 rewinder;

        public FileDescriptorReader(ParcelFileDescriptor parcelFileDescriptor, List list, m1.b_2 pool) {
            this.arrayPool = (m1.b_2) f2.j_2.d(pool);
            this.parsers = (List) f2.j_2.d(list);
            this.rewinder = new j1.m_2(parcelFileDescriptor);
        }

        @Override // image.ImageTypeReader
        public Bitmap decode(BitmapFactory.Options options) {
            // Padding rectangle is null. The options pass through unchanged, so a caller's
            // inJustDecodeBounds or inSampleSize still applies.
            return BitmapFactory.decodeFileDescriptor(this.rewinder.a().getFileDescriptor(), null, options);
        }

        /**
         * Nothing is released here; this reader leaves the descriptor open.
         */
        @Override // image.ImageTypeReader
        public void release() {
        }

        @Override // image.ImageTypeReader
        public int getOrientation() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(this.parsers, this.rewinder, this.arrayPool);
        }

        @Override // image.ImageTypeReader
        public ImageHeaderParser.ImageType getType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, this.rewinder, this.arrayPool);
        }
    }

    /**
     * Reader over an InputStream. The stream is wrapped together with the pool, and every read
     * goes through streamRewinder.a().
     */
    final class StreamReader implements ImageTypeReader {
        public final m1.b_2 arrayPool;
        public final List parsers;
        public final j1.k_2 streamRewinder;

        public StreamReader(InputStream inputStream, List list, m1.b_2 pool) {
            this.arrayPool = (m1.b_2) f2.j_2.d(pool);
            this.parsers = (List) f2.j_2.d(list);
            this.streamRewinder = new j1.k_2(inputStream, pool);
        }

        @Override // image.ImageTypeReader
        public Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeStream(this.streamRewinder.a(), null, options);
        }

        @Override // image.ImageTypeReader
        public void release() {
            this.streamRewinder.c();
        }

        @Override // image.ImageTypeReader
        public int getOrientation() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(this.parsers, this.streamRewinder.a(), this.arrayPool);
        }

        @Override // image.ImageTypeReader
        public ImageHeaderParser.ImageType getType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(this.parsers, this.streamRewinder.a(), this.arrayPool);
        }
    }
}
