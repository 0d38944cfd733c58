package app.buffer;

import util.Preconditions;

import resource.SizedBytes;

public class ByteArrayHolder implements SizedBytes {
    public final byte[] data;

    public ByteArrayHolder(byte[] bytes) {
        // Null is rejected here, so get() and getSize() never see a null array; the size is always
        // the array length.
        this.data = (byte[]) Preconditions.checkNotNull(bytes);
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
    public Class getDataClass() {
        return byte[].class;
    }

    @Override
    public void recycle() {
    }
}
