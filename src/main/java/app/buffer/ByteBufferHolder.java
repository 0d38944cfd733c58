package app.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer as a DataRewinder; cleanup releases nothing, so the buffer stays usable
 * after cleanup.
 */
public class ByteBufferHolder implements DataRewinder {
    public final ByteBuffer buffer;

    public static class Factory implements DataRewinder.Factory {
        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder build(Object data) {
            return create((ByteBuffer) data);
        }

        public DataRewinder create(ByteBuffer buffer) {
            return new ByteBufferHolder(buffer);
        }
    }

    public ByteBufferHolder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
        // Do nothing.
    }

    /**
     * Resets position to 0 but leaves the limit as it is. The Buffer cast binds position() to
     * Buffer, so the call links on runtimes whose ByteBuffer lacks its own position(int).
     */
    @Override
    public ByteBuffer rewindAndGet() {
        // Rewind before handing the buffer out again
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
