package com.lordavia.videomp3converter.audio.header;

import java.nio.ByteBuffer;

/**
 * The header of an M4A (MP4) file whose mdat box holds raw AAC-LC frames, written right after the
 * header in order: ftyp, moov (one audio track, all frames in one chunk) and the mdat box header.
 * Box layouts follow ISO/IEC 14496-12 (file format) and 14496-14 (MP4, esds).
 */
public class AacHeader {
    /**
     * Every AAC-LC frame decodes to 1024 samples per channel, and all the timing tables below rely
     * on that.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * The position in this table is the samplingFrequencyIndex written to AudioSpecificConfig, so
     * the order must not change. A rate that is not listed uses the escape value 15.
     */
    private static final int[] SAMPLING_FREQUENCIES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * 0x00010000 is 1.0 in 16.16 fixed point, and 0x40000000 is 1.0 in 2.30 for the last column.
     */
    private static final int[] UNITY_MATRIX = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

    /**
     * @param frameSizes size in bytes of every AAC frame, in the order they follow the header
     * @param bitrate    bits per second, for the decoder configuration
     */
    public static byte[] build(int sampleRate, int channels, int[] frameSizes, int bitrate) {
        // Summed as a long so that many frames cannot overflow an int partway through.
        long dataSize = 0;
        int maxFrameSize = 0;
        for (int size : frameSizes) {
            dataSize += size;
            maxFrameSize = Math.max(maxFrameSize, size);
        }
        byte[] ftyp = ftyp();
        // The mdat size counts its own 8-byte header. For example, 3 frames of 300 bytes give 908.
        byte[] mdatHeader = ByteBuffer.allocate(8).putInt((int) (8 + dataSize)).put(ascii("mdat")).array();
        // The chunk offset is the header's own length, which the offset's value does not change.
        int headerSize = ftyp.length + moov(sampleRate, channels, frameSizes, bitrate, maxFrameSize, 0).length
                + mdatHeader.length;
        // Same length as the dry run above, because stco stores the offset in a fixed 4-byte
        // field.
        byte[] moov = moov(sampleRate, channels, frameSizes, bitrate, maxFrameSize, headerSize);

        // The result ends exactly where the first frame must start, so the frames have to be
        // written right after it, in frameSizes order.
        return ByteBuffer.allocate(headerSize).put(ftyp).put(moov).put(mdatHeader).array();
    }

    /**
     * Body of 16 bytes plus a third compatible brand "M4A ", for a 28-byte box.
     */
    private static byte[] ftyp() {
        return box("ftyp", ByteBuffer.allocate(16)
                .put(ascii("M4A ")).putInt(0)              // major brand, minor version
                .put(ascii("isom")).put(ascii("mp42"))     // compatible brands
                .array(), ascii("M4A "));
    }

    private static byte[] moov(int sampleRate, int channels, int[] frameSizes, int bitrate, int maxFrameSize,
                               int chunkOffset) {
        // For example, 430 frames give 440320 samples, and at 44100 Hz that is 9984 ms
        // (truncated). sampleRate must not be 0.
        long duration = (long) frameSizes.length * SAMPLES_PER_FRAME;          // in 1/sampleRate s
        int durationMs = (int) (duration * 1000 / sampleRate);

        // 96 bytes is exactly the fields below. Adding a field without growing this allocation
        // throws BufferOverflowException.
        ByteBuffer mvhd = ByteBuffer.allocate(96);
        mvhd.putInt(0).putInt(0);                  // creation, modification time
        mvhd.putInt(1000).putInt(durationMs);      // timescale (ms), duration
        mvhd.putInt(0x00010000);                   // rate 1.0
        mvhd.putShort((short) 0x0100);             // volume 1.0
        mvhd.put(new byte[10]);                    // reserved
        putMatrix(mvhd);
        mvhd.put(new byte[24]);                    // pre_defined
        mvhd.putInt(2);                            // next track ID

        // 80 bytes: the times, the IDs, 36 for the matrix and 8 for the size.
        ByteBuffer tkhd = ByteBuffer.allocate(80);
        tkhd.putInt(0).putInt(0);                  // creation, modification time
        tkhd.putInt(1);                            // track ID
        tkhd.putInt(0);                            // reserved
        tkhd.putInt(durationMs);                   // in the movie timescale
        tkhd.put(new byte[8]);                     // reserved
        tkhd.putShort((short) 0);                  // layer
        tkhd.putShort((short) 0);                  // alternate group
        tkhd.putShort((short) 0x0100);             // volume 1.0
        tkhd.putShort((short) 0);                  // reserved
        putMatrix(tkhd);
        tkhd.putInt(0).putInt(0);                  // width, height

        ByteBuffer mdhd = ByteBuffer.allocate(20);
        mdhd.putInt(0).putInt(0);                  // creation, modification time
        // The media timescale is the sample rate, so the duration is exact in samples.
        mdhd.putInt(sampleRate).putInt((int) duration);
        // The three letters are packed as 5 bits each, minus 0x60: (21<<10)|(14<<5)|4 = 0x55C4.
        mdhd.putShort((short) 0x55C4);             // language "und"
        mdhd.putShort((short) 0);                  // pre_defined

        // 33 bytes, including the null that ends the name.
        ByteBuffer hdlr = ByteBuffer.allocate(33);
        hdlr.putInt(0);                            // pre_defined
        hdlr.put(ascii("soun"));                   // handler type
        hdlr.put(new byte[12]);                    // reserved
        hdlr.put(ascii("SoundHandler")).put((byte) 0);

        byte[] smhd = fullBox("smhd", 0, new byte[4]);   // balance, reserved
        // The dref holds one entry. With flag 1 set, the url box carries no location string.
        byte[] dinf = box("dinf", fullBox("dref", 0, ByteBuffer.allocate(4).putInt(1).array(),
                fullBox("url ", 1)));              // flag 1: the data is in this file

        // Boxes nest as moov > trak > mdia > minf > stbl. Inside stbl the order is stsd, stts,
        // stsc, stsz, stco.
        return box("moov",
                fullBox("mvhd", 0, mvhd.array()),
                box("trak",
                        fullBox("tkhd", 0x000007, tkhd.array()),   // enabled, in movie, in preview
                        box("mdia",
                                fullBox("mdhd", 0, mdhd.array()),
                                fullBox("hdlr", 0, hdlr.array()),
                                box("minf", smhd, dinf,
                                        box("stbl",
                                                stsd(sampleRate, channels, bitrate, maxFrameSize),
                                                stts(frameSizes.length),
                                                stsc(frameSizes.length),
                                                stsz(frameSizes),
                                                stco(frameSizes.length, chunkOffset))))));
    }

    private static byte[] stsd(int sampleRate, int channels, int bitrate, int maxFrameSize) {
        // 28 bytes of audio sample entry fields before the esds child.
        ByteBuffer mp4a = ByteBuffer.allocate(28);
        mp4a.put(new byte[6]);                     // reserved
        mp4a.putShort((short) 1);                  // data reference index
        mp4a.put(new byte[8]);                     // reserved
        mp4a.putShort((short) channels);
        mp4a.putShort((short) 16);                 // sample size
        mp4a.putShort((short) 0);                  // pre_defined
        mp4a.putShort((short) 0);                  // reserved
        // For example, 44100 becomes 0xAC440000.
        mp4a.putInt(sampleRate << 16);             // 16.16 fixed point

        byte[] audioSpecificConfig = audioSpecificConfig(sampleRate, channels);
        // 13 bytes: object type 1, stream type 1, buffer size 3, then two 4-byte bitrates.
        ByteBuffer decoderConfig = ByteBuffer.allocate(13);
        decoderConfig.put((byte) 0x40);            // object type: Audio ISO/IEC 14496-3
        // 0x15: stream type 5 in the top 6 bits, upstream 0, reserved 1.
        decoderConfig.put((byte) (0x05 << 2 | 1)); // stream type audio, reserved bit 1
        // A 24-bit bufferSizeDB, written high byte first.
        decoderConfig.put((byte) (maxFrameSize >> 16)).put((byte) (maxFrameSize >> 8)).put((byte) maxFrameSize);
        decoderConfig.putInt(bitrate).putInt(bitrate);   // max, average bitrate
        // ES_Descriptor (0x03) holds DecoderConfig (0x04), which in turn holds DecoderSpecificInfo
        // (0x05). The SLConfig (0x06) follows it.
        byte[] esDescriptor = descriptor(0x03,
                new byte[]{0, 1, 0},               // ES ID 1, no dependence, URL or OCR stream
                descriptor(0x04, decoderConfig.array(), descriptor(0x05, audioSpecificConfig)),
                descriptor(0x06, new byte[]{2}));  // SL config: predefined MP4
        byte[] esds = fullBox("esds", 0, esDescriptor);

        // The entry count is 1: one mp4a sample description.
        return fullBox("stsd", 0, ByteBuffer.allocate(4).putInt(1).array(),
                box("mp4a", mp4a.array(), esds));
    }

    /**
     * AudioSpecificConfig (ISO/IEC 14496-3) for AAC-LC: object type 2, the frequency index (or the
     * escape 15 and the rate itself), the channel configuration and an empty GASpecificConfig.
     */
    private static byte[] audioSpecificConfig(int sampleRate, int channels) {
        // The loop does not break, but the rates are distinct, so at most one index matches.
        int index = 15;
        for (int i = 0; i < SAMPLING_FREQUENCIES.length; i++) {
            if (SAMPLING_FREQUENCIES[i] == sampleRate) {
                index = i;
            }
        }
        // 5-bit audio object type 2 (AAC-LC). For example, 44100 Hz stereo gives 00010 0100 0010
        // 000, which is 0x12 0x10.
        long bits = 2;
        int bitCount = 5;
        bits = bits << 4 | index;
        bitCount += 4;
        if (index == 15) {
            // The explicit rate takes 24 bits, right after the escape index.
            bits = bits << 24 | sampleRate;
            bitCount += 24;
        }
        // channels must fit in 4 bits, or it spills into the frequency field.
        bits = bits << 4 | channels;
        bitCount += 4;
        bits = bits << 3;                          // frame length 1024, no core coder, no extension
        bitCount += 3;

        // 16 bits gives 2 bytes. With the escape, 40 bits gives 5 bytes.
        int byteCount = (bitCount + 7) / 8;
        // Shifts the value left so that any padding zeros fall at the end.
        bits = bits << (byteCount * 8 - bitCount);
        byte[] config = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            // Most significant byte first.
            config[i] = (byte) (bits >> (8 * (byteCount - 1 - i)));
        }
        return config;
    }

    private static byte[] stts(int frameCount) {
        // Every frame lasts 1024 samples.
        ByteBuffer stts = ByteBuffer.allocate(frameCount > 0 ? 12 : 4);
        stts.putInt(frameCount > 0 ? 1 : 0);
        if (frameCount > 0) {
            stts.putInt(frameCount).putInt(SAMPLES_PER_FRAME);
        }
        return fullBox("stts", 0, stts.array());
    }

    private static byte[] stsc(int frameCount) {
        // All frames sit in chunk 1.
        ByteBuffer stsc = ByteBuffer.allocate(frameCount > 0 ? 16 : 4);
        // An empty track gets an entry count of 0 and no entry, so the body is only 4 bytes.
        stsc.putInt(frameCount > 0 ? 1 : 0);
        if (frameCount > 0) {
            // First chunk 1, frameCount samples in it, sample description 1.
            stsc.putInt(1).putInt(frameCount).putInt(1);
        }
        return fullBox("stsc", 0, stsc.array());
    }

    private static byte[] stsz(int[] frameSizes) {
        // A sample size of 0 and the count, then one 4-byte size per frame.
        ByteBuffer stsz = ByteBuffer.allocate(8 + 4 * frameSizes.length);
        stsz.putInt(0);                            // sizes differ: one entry per frame
        stsz.putInt(frameSizes.length);
        for (int size : frameSizes) {
            stsz.putInt(size);
        }
        return fullBox("stsz", 0, stsz.array());
    }

    private static byte[] stco(int frameCount, int chunkOffset) {
        ByteBuffer stco = ByteBuffer.allocate(frameCount > 0 ? 8 : 4);
        stco.putInt(frameCount > 0 ? 1 : 0);
        if (frameCount > 0) {
            // The absolute file offset of the first frame, which is the header length.
            stco.putInt(chunkOffset);
        }
        return fullBox("stco", 0, stco.array());
    }

    private static void putMatrix(ByteBuffer buffer) {
        for (int value : UNITY_MATRIX) {
            buffer.putInt(value);
        }
    }

    /**
     * The 32-bit size includes the 8-byte size and type header.
     */
    private static byte[] box(String type, byte[]... contents) {
        int size = 8;
        for (byte[] content : contents) {
            size += content.length;
        }
        ByteBuffer box = ByteBuffer.allocate(size);
        box.putInt(size).put(ascii(type));
        for (byte[] content : contents) {
            box.put(content);
        }
        return box.array();
    }

    private static byte[] fullBox(String type, int flags, byte[]... contents) {
        byte[][] withVersion = new byte[contents.length + 1][];
        // The int's top byte is the version, so flags must stay below 2^24.
        withVersion[0] = ByteBuffer.allocate(4).putInt(flags).array();   // version 0, 24-bit flags
        System.arraycopy(contents, 0, withVersion, 1, contents.length);
        return box(type, withVersion);
    }

    /**
     * An MPEG-4 descriptor: tag, size (7 bits per byte, high bit set on all but the last) and body.
     */
    private static byte[] descriptor(int tag, byte[]... contents) {
        int size = 0;
        for (byte[] content : contents) {
            size += content.length;
        }
        int sizeBytes = 1;
        // Counts the 7-bit groups the size needs.
        while (size >> (7 * sizeBytes) != 0) {
            sizeBytes++;
        }
        ByteBuffer descriptor = ByteBuffer.allocate(1 + sizeBytes + size);
        descriptor.put((byte) tag);
        for (int i = sizeBytes - 1; i >= 0; i--) {
            descriptor.put((byte) ((size >> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0)));
        }
        for (byte[] content : contents) {
            descriptor.put(content);
        }
        return descriptor.array();
    }

    /**
     * Keeps only the low byte of each char, so it is only for ASCII box codes.
     */
    private static byte[] ascii(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }
}
