package com.lordavia.videomp3converter.audio.util.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into a ByteBuffer, replacing it with a larger copy whenever it is full.
 */
public class ByteBufferOutputStream extends OutputStream {
    private ByteBuffer buffer;

    /**
     * Writes go into this buffer until it is full. After that getBuffer() returns a new one.
     */
    public ByteBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The buffer holding the data, positioned just past the last byte written.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void write(int b) {
        ensureRemaining(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureRemaining(len);
        buffer.put(b, off, len);
    }

    private void ensureRemaining(int needed) {
        if (buffer.remaining() >= needed) {
            return;
        }
        // The capacity doubles, or grows to what this write needs if that is more.
        int newCapacity = Math.max(buffer.capacity() * 2, buffer.position() + needed);
        ByteBuffer grown = ByteBuffer.allocate(newCapacity);
        // Keeps the byte order the caller set.
        grown.order(buffer.order());
        // After flip only the bytes written so far are copied, and grown is left positioned just
        // past them.
        buffer.flip();
        grown.put(buffer);
        buffer = grown;
    }
}
