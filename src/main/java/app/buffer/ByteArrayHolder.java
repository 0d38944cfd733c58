/*
 * Wraps a non-null byte array as a Glide resource whose size is the array length; recycle releases
 * nothing, so the array stays usable.
 */
package app.buffer;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public class ByteArrayHolder implements Resource {
    public final byte[] data;

    public ByteArrayHolder(byte[] bytes) {
        // Rejects null at construction time.
        this.data = Preconditions.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return this.data;
    }

    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }

    @Override
    public void recycle() {
    }
}
