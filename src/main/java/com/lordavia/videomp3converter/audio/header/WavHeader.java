package com.lordavia.videomp3converter.audio.header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte header of a RIFF/WAVE file holding 16-bit PCM.
 */
public class WavHeader {

    /**
     * @param numSamplesPerChannel number of sample frames in the data chunk that follows
     */
    public static byte[] build(int sampleRate, int channels, int numSamplesPerChannel) {
        // 16-bit samples take 2 bytes per channel.
        int blockAlign = channels * 2;
        // For example, 44100 frames of stereo give 176400 bytes.
        int dataSize = numSamplesPerChannel * blockAlign;
        ByteBuffer header = ByteBuffer.allocate(44);
        // RIFF numbers are little-endian. The tag bytes are unaffected.
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        // File length minus 8: "WAVE" (4), the fmt chunk (24) and the data header (8), plus the
        // data.
        header.putInt(36 + dataSize);
        header.put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '});
        header.putInt(16);                       // fmt chunk size
        header.putShort((short) 1);              // PCM
        header.putShort((short) channels);
        header.putInt(sampleRate);
        header.putInt(sampleRate * blockAlign);  // bytes per second
        header.putShort((short) blockAlign);
        header.putShort((short) 16);             // bits per sample
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt(dataSize);
        return header.array();
    }
}
