package com.lordavia.videomp3converter.audio.util;

/**
 * Helpers for 16-bit PCM samples stored as byte pairs. The boolean argument says whether the bytes
 * are big-endian; Android's PCM is little-endian (ByteOrder.nativeOrder()).
 */
public class ByteUtils {

    /**
     * Returns the two bytes of a 16-bit sample in stream order.
     */
    public static byte[] toBytes(short value, boolean bigEndian) {
        // The cast keeps the low 8 bits.
        byte lo = (byte) value;
        byte hi = (byte) (value >> 8);
        return bigEndian ? new byte[]{hi, lo} : new byte[]{lo, hi};
    }

    /**
     * Joins two bytes, taken in stream order, into a 16-bit sample.
     */
    public static short toShort(byte b0, byte b1, boolean bigEndian) {
        if (bigEndian) {
            // The high byte keeps the sign, and the low byte is masked to stop sign extension. For
            // example, little-endian 0xFF, 0x80 gives 0x80FF, which is -32513.
            return (short) ((b0 << 8) | (b1 & 0xFF));
        }
        return (short) ((b1 << 8) | (b0 & 0xFF));
    }

    /**
     * Mixes sample a (bytes a0, a1) and sample b (bytes b0, b1), each scaled by its gain. The sum is
     * clamped to the 16-bit range.
     */
    public static short mixSamples(byte a0, byte a1, byte b0, byte b1, float gainA, float gainB, boolean bigEndian) {
        // For example, 30000 + 10000 at gain 1.0 gives 40000, which clamps to 32767.
        float mixed = toShort(a0, a1, bigEndian) * gainA + toShort(b0, b1, bigEndian) * gainB;
        if (mixed > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (mixed < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        // The cast truncates toward zero.
        return (short) mixed;
    }

    /**
     * Reads every byte pair as a 16-bit sample. An odd last byte is ignored.
     */
    public static Short[] toShorts(byte[] bytes, boolean bigEndian) {
        Short[] shorts = new Short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = toShort(bytes[2 * i], bytes[2 * i + 1], bigEndian);
        }
        return shorts;
    }

    /**
     * The inverse of toShorts. The output is twice the input length.
     */
    public static byte[] toBytes(short[] shorts, boolean bigEndian) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            byte[] pair = toBytes(shorts[i], bigEndian);
            bytes[2 * i] = pair[0];
            bytes[2 * i + 1] = pair[1];
        }
        return bytes;
    }
}
