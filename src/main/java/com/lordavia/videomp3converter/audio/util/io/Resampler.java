package com.lordavia.videomp3converter.audio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Converts little-endian PCM (8-bit unsigned or 16-bit signed, interleaved channels) from one
 * sample rate to another by linear interpolation between neighbouring frames. All the work is done
 * in the constructor: it reads the input to its end (or length bytes) and writes the result.
 */
public class Resampler {
    private final InputStream in;
    private final int srcBytesPerSample;
    private final int channels;
    private final byte[] inChunk;
    private int inPos;
    private int inEnd;
    private long inLeft;

    /**
     * @param srcBytesPerSample bytes per input sample, 1 or 2
     * @param dstBytesPerSample bytes per output sample, 1 or 2
     * @param channels          interleaved channels per frame
     * @param length            at most this many input bytes are read
     * @param gain              gain in dB; 0.0 leaves the level unchanged
     * @param dither            0 for none, otherwise triangular dither of one output step
     * @param twoPass           accepted for compatibility; samples that would clip are clamped instead
     */
    public Resampler(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytesPerSample,
                     int dstBytesPerSample, int channels, int length, double gain, int dither,
                     boolean twoPass) throws IOException {
        this.in = in;
        this.srcBytesPerSample = srcBytesPerSample;
        this.channels = channels;
        // Room for 4096 input frames.
        this.inChunk = new byte[4096 * srcBytesPerSample * channels];
        this.inLeft = length;

        // Converts dB to an amplitude factor: -20 dB gives 0.1, and +6 dB gives about 2.
        double factor = Math.pow(10.0, gain / 20.0);
        // Full scale is ±128 for 8-bit and ±32768 for 16-bit. The positive maximum is one less.
        double outScale = dstBytesPerSample == 1 ? 128.0 : 32768.0;
        double outMax = outScale - 1;
        // The difference of two uniform values is triangular over -1..1, one output step.
        Random random = dither != 0 ? new Random() : null;

        int outFrameSize = dstBytesPerSample * channels;
        byte[] outChunk = new byte[4096 * outFrameSize];
        int outPos = 0;

        double[] cur = new double[channels];
        double[] next = new double[channels];
        // Empty input writes nothing and only flushes.
        boolean hasCur = readFrame(cur);
        boolean hasNext = hasCur && readFrame(next);
        long curIndex = 0;

        // Output frame j sits at input position j * srcRate / dstRate; it lies between frame
        // curIndex and the next one.
        for (long j = 0; hasCur; j++) {
            // The product is a long so long inputs do not overflow. For example, 44100 to 48000 at
            // j = 1 gives index 0 and frac 0.91875.
            long position = j * srcRate;
            long index = position / dstRate;
            // When downsampling, this may skip several input frames.
            while (curIndex < index) {
                // Input is exhausted, so output ends here.
                if (!hasNext) {
                    hasCur = false;
                    break;
                }
                // Swaps the arrays instead of copying them.
                double[] tmp = cur;
                cur = next;
                next = tmp;
                curIndex++;
                hasNext = readFrame(next);
            }
            if (!hasCur) {
                break;
            }
            double frac = (double) (position % dstRate) / dstRate;
            for (int c = 0; c < channels; c++) {
                // The last input frame has no neighbour, so it is held.
                double value = hasNext ? cur[c] + (next[c] - cur[c]) * frac : cur[c];
                value = value * factor * outScale;
                if (random != null) {
                    value += random.nextDouble() - random.nextDouble();
                }
                long sample = Math.round(value);
                if (sample > outMax) {
                    sample = (long) outMax;
                } else if (sample < -outScale) {
                    sample = (long) -outScale;
                }
                if (dstBytesPerSample == 1) {
                    // 8-bit output is unsigned, with silence at 128.
                    outChunk[outPos++] = (byte) (sample + 128);
                } else {
                    // Little-endian: low byte first.
                    outChunk[outPos++] = (byte) sample;
                    outChunk[outPos++] = (byte) (sample >> 8);
                }
            }
            // The chunk is a whole number of frames, so a write never splits one.
            if (outPos == outChunk.length) {
                out.write(outChunk, 0, outPos);
                outPos = 0;
            }
        }
        if (outPos > 0) {
            out.write(outChunk, 0, outPos);
        }
        out.flush();
    }

    /**
     * Reads one frame into frame as values from -1.0 to 1.0. Returns false when no whole frame is
     * left.
     */
    private boolean readFrame(double[] frame) throws IOException {
        int frameSize = srcBytesPerSample * channels;
        if (inEnd - inPos < frameSize) {
            // Keep the partial frame, then refill the rest of the chunk.
            int kept = inEnd - inPos;
            System.arraycopy(inChunk, inPos, inChunk, 0, kept);
            inPos = 0;
            inEnd = kept;
            // read may return fewer bytes, so this loops until a whole frame is there. inLeft caps
            // the total at length.
            while (inEnd < frameSize && inLeft > 0) {
                int n = in.read(inChunk, inEnd, (int) Math.min(inChunk.length - inEnd, inLeft));
                if (n < 0) {
                    break;
                }
                inEnd += n;
                inLeft -= n;
            }
            // A trailing partial frame is dropped.
            if (inEnd < frameSize) {
                return false;
            }
        }
        for (int c = 0; c < channels; c++) {
            if (srcBytesPerSample == 1) {
                // Unsigned 8-bit: 128 maps to 0.0.
                frame[c] = ((inChunk[inPos] & 0xFF) - 128) / 128.0;
            } else {
                // Signed 16-bit little-endian, scaled to -1.0..1.0.
                frame[c] = (short) ((inChunk[inPos + 1] << 8) | (inChunk[inPos] & 0xFF)) / 32768.0;
            }
            inPos += srcBytesPerSample;
        }
        return true;
    }
}
