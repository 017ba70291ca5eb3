/*
 * The byte budget is fixed at construction, and every read counts it down until -1 signals the
 * end.
 */
package com.lordavia.videomp3converter.audio.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads at most length bytes of a ByteBuffer, from its current position on. Reading advances the
 * buffer's position.
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buffer;
    private int left;

    public ByteBufferInputStream(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        // Capping at remaining() keeps get from underflowing; length 100 with 60 remaining allows
        // 60 bytes.
        this.left = Math.min(length, buffer.remaining());
    }

    @Override
    public int read() {
        if (left <= 0) {
            return -1;
        }
        left--;
        // The mask gives 0 to 255, so a 0xFF byte reads as 255 rather than the end marker -1.
        return buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (left <= 0) {
            return -1;
        }
        int n = Math.min(len, left);
        buffer.get(b, off, n);
        left -= n;
        return n;
    }

    @Override
    public int available() {
        return left;
    }
}
