package com.lordavia.videomp3converter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device for the converter tests: a video's sound track (stereo 16-bit PCM at 32 kHz) in the
 * extractor, a pass-through "decoder" and a fake "AAC encoder". MediaStore is Robolectric's own
 * provider (FakeMediaProvider, installed for every test).
 */
public class ConvertKit {
    public static final String AAC = "audio/mp4a-latm";
    public static final int RATE = 32000;
    /**
     * 4 bytes per frame (stereo, 16-bit), so 128000. TimedExtractor uses this rate for every
     * track, including mono ones.
     */
    public static final int BYTES_PER_SECOND = RATE * 4;
    /** One extractor sample (the decoder's input buffer): 50 ms. */
    public static final int SAMPLE = BYTES_PER_SECOND / 20;

    /** Stereo PCM: a 440 Hz left and a quieter 660 Hz right channel, so the two tell apart. */
    public static byte[] pcm(int ms) {
        // For example, 1000 ms gives 32000 frames and 128000 bytes. RATE * ms stays within an int
        // up to about 67 s.
        int frames = RATE * ms / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Left then right, interleaved, little-endian.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            pcm.putShort((short) (3000 * Math.sin(2 * Math.PI * 660 * i / RATE)));
        }
        return pcm.array();
    }

    /** A video file whose audio track the extractor serves; the codecs are set up too. */
    public static String video(File dir, String name, byte[] pcm) throws IOException {
        return video(dir, name, pcm, 2);
    }

    /** A video whose sound track has the given channel count (the PCM is read as such). */
    public static String video(File dir, String name, byte[] pcm, int channels) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only has to exist. The extractor serves the track registered for its path.
            out.write(new byte[16]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat(AAC, RATE, channels), pcm);
        // Input and output buffers of SAMPLE bytes, so one extractor sample fills one decoder
        // input.
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, new Codec(false)));
        // Encoder frames are at most 12 bytes, so they fit the 64-byte output.
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(8192, 64, new Codec(true)));
        return file.getAbsolutePath();
    }

    /**
     * Decodes an MP3 file with jump3r's decoder (LAME's hip).
     *
     * @return bitrate (kbps), sample rate, channels and decoded samples per channel
     */
    public static int[] decodeMp3(File file) throws IOException {
        byte[] mp3 = java.nio.file.Files.readAllBytes(file.toPath());
        MPGLib mpg = new MPGLib();
        Common common = new Common();
        Interface intf = new Interface();
        intf.setModules(new VBRTag(), common);
        mpg.setModules(intf, common);
        MPGLib.mpstr_tag decoder = mpg.hip_decode_init();
        MP3Data data = new MP3Data();
        short[] left = new short[8192];
        short[] right = new short[8192];
        int samples = 0;
        // The first call takes the whole file. Later calls with length 0 drain the frames still
        // buffered.
        int n = mpg.hip_decode1_headers(decoder, mp3, mp3.length, left, right, data);
        do {
            samples += n;
            n = mpg.hip_decode1_headers(decoder, mp3, 0, left, right, data);
        } while (n > 0);
        // A negative result means a decode error. A result of 0 ends the loop normally.
        if (n < 0) {
            throw new IOException("not MPEG audio");
        }
        // data.stereo holds the channel count.
        return new int[]{data.bitrate, data.samplerate, data.stereo, samples};
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after about 10 s without failing, and leaves the caller's assertion to report
        // it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /**
     * The "decoder" passes PCM through; the "AAC encoder" makes frame k of 8 + k % 5 bytes, each
     * byte k, so a frame tells its place and length. Like a real codec, neither takes input after
     * the end of stream.
     */
    static class Codec implements ShadowMediaCodec.CodecConfig.Codec {
        private final boolean encoder;
        private boolean ended;
        private int frames;

        Codec(boolean encoder) {
            this.encoder = encoder;
        }

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface,
                                 android.media.MediaCrypto crypto, int flags) {
            // Configuring again resets the count, so a reused codec numbers its frames from 0
            // again.
            ended = false;
            frames = 0;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Fails the test on any input after the end of stream.
            if (ended) {
                throw new IllegalStateException("input after end of stream");
            }
            // An empty input buffer marks the end of stream.
            ended = !in.hasRemaining();
            if (!encoder) {
                out.put(in);
            } else if (!ended) {
                // Frame 0 is 8 bytes of 0 and frame 6 is 9 bytes of 6. The byte value wraps after
                // frame 255.
                int k = frames++;
                // The whole input is consumed.
                in.position(in.limit());
                for (int i = 0; i < 8 + k % 5; i++) {
                    out.put((byte) k);
                }
            }
        }
    }

    /**
     * Robolectric's extractor has no sample times and no seek; this one gives them for the PCM
     * track: each sample is SAMPLE bytes (the decoder's input buffer), its time follows from its
     * place (the first at startUs), and seekTo lands on the sample holding the time (every sample
     * is a sync sample). Like the platform's (Android 9 on), advance() returns false right after
     * the last sample is read.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /** Time of the track's first sample; a test that moves it sets it back. */
        public static long startUs;
        /**
         * Byte offset of the current sample within the track.
         */
        private long position;
        private int lastRead;

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            lastRead = super.readSampleData(buffer, offset);
            return lastRead;
        }

        @Implementation
        protected boolean advance() {
            boolean more = super.advance();
            if (more) {
                // Only a readSampleData call before advance moves the time, since lastRead is the
                // size that call returned.
                position += lastRead;
            }
            // Peeks the next sample without changing lastRead, so advance is false right after the
            // last sample.
            return more && super.readSampleData(ByteBuffer.allocate(1), 0) > 0;
        }

        @Implementation
        protected long getSampleTime() {
            // For example, 12800 bytes gives startUs plus 100000 µs.
            return startUs + position * 1000000L / BYTES_PER_SECOND;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // For example, 120 ms after startUs gives 15360 bytes, rounded down to 12800, the
            // sample for 100 to 150 ms. Seeking only moves forward, and an earlier time leaves the
            // position as it is.
            long target = (timeUs - startUs) * BYTES_PER_SECOND / 1000000L / SAMPLE * SAMPLE;
            // Reads through this class so that advance adds the right size.
            while (position < target && readSampleData(ByteBuffer.allocate(SAMPLE), 0) > 0) {
                advance();
            }
        }
    }

    /**
     * A busy codec: no input buffer is free on every other try, and an encoder gives its codec
     * config (here made of the first input) as its first output, as the platform's AAC encoder does.
     */
    @Implements(MediaCodec.class)
    public static class BusyCodec extends ShadowMediaCodec {
        private boolean configPending;
        private int tries;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            // Only an encoder marks its first output as codec config.
            configPending = encoder;
        }

        @Implementation
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // Starts with a refusal on the first try, then alternates over the codec's life.
            return tries++ % 2 == 0 ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueInputBuffer(timeoutUs);
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && configPending) {
                configPending = false;
                // Only the flag is added. The data is whatever the codec made from its first
                // input.
                info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            return index;
        }
    }
}
