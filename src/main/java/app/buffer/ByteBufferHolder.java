package app.buffer;

import data.Resource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer as a Resource; recycle releases nothing, so the buffer stays usable after
 * recycling.
 */
public class ByteBufferHolder implements Resource {
    public final ByteBuffer buffer;

    public static class Factory implements ResourceFactory {
        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public Resource wrap(Object data) {
            return create((ByteBuffer) data);
        }

        public Resource create(ByteBuffer buffer) {
            return new ByteBufferHolder(buffer);
        }
    }

    public ByteBufferHolder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    /**
     * Resets position to 0 but leaves the limit as it is. The Buffer cast binds position() to
     * Buffer, so the call links on runtimes whose ByteBuffer lacks its own position(int).
     */
    @Override
    public ByteBuffer get() {
        // Rewind before handing the buffer out again
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
