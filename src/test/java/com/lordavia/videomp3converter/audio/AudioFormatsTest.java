/*
 * Checks AudioFormats.convert against synthetic videos built by ConvertKit. A PCM track of known
 * bytes is wrapped as a video, converted over a millisecond range to WAV, M4A or MP3, and the
 * output is parsed back and compared byte for byte or through its decoded properties. The
 * TimedExtractor shadow serves the sample times. Its static startUs shifts them far into a long
 * video and is shared by every test, so it is reset afterwards. The box helper finds MP4 boxes by
 * path, so the M4A tables can be read at fixed offsets.
 */
package com.lordavia.videomp3converter.audio;

import com.lordavia.videomp3converter.ConvertKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConvertKit.TimedExtractor.class)
public class AudioFormatsTest {
    private File dir;

    @Before
    public void setUp() {
        // Input videos and output files live in the app's external files directory under
        // Robolectric.
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @Test
    public void wavHoldsHeaderAndPcmOfTheCutRange() throws Exception {
        byte[] pcm = ConvertKit.pcm(2000);
        String video = ConvertKit.video(dir, "clip.mp4", pcm);
        File wav = new File(dir, "clip.wav");

        // 510 ms lies in the sample from 500 ms (the seek lands on it), 1490 ms in the last one taken.
        new AudioFormats().convert(video, wav.getAbsolutePath(), AudioFormats.AudioFormat.WAV,
                AudioFormats.Bitrate.CBR_128, 510, 1490);

        byte[] out = Files.readAllBytes(wav.toPath());
        // Expected cut: from BYTES_PER_SECOND / 2 to 3 * BYTES_PER_SECOND / 2, one second of PCM.
        // 510 ms is widened back to the sample that starts at 500 ms, and the sample holding 1490
        // ms ends at 1500 ms.
        byte[] cut = Arrays.copyOfRange(pcm, ConvertKit.BYTES_PER_SECOND / 2, ConvertKit.BYTES_PER_SECOND * 3 / 2);
        ByteBuffer header = ByteBuffer.wrap(out, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        assertEquals(36 + cut.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(out, 8, 8, "US-ASCII"));
        // The fmt chunk: 16 bytes long, format 1 (PCM), 2 channels, the rate, bytes per second, a
        // block of 4 bytes (2 channels × 2 bytes) and 16 bits per sample.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(ConvertKit.RATE, header.getInt(24));
        assertEquals(ConvertKit.BYTES_PER_SECOND, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(out, 36, 4, "US-ASCII"));
        assertEquals(cut.length, header.getInt(40));
        // Everything after the 44-byte header is exactly the cut PCM.
        assertArrayEquals(cut, Arrays.copyOfRange(out, 44, out.length));
    }

    @Test
    public void cutLateInALongVideoHoldsItsSamples() throws Exception {
        byte[] pcm = ConvertKit.pcm(2000);
        String video = ConvertKit.video(dir, "long.mp4", pcm);
        File wav = new File(dir, "long.wav");
        // The track's two seconds lie at 35:59 to 36:01 of the video; its times in µs pass 2^31.
        ConvertKit.TimedExtractor.startUs = 2159000000L;
        try {
            // 2160000 to 2161000 ms is 36:00 to 36:01. The track starts at 2159 s, so this is its
            // second second.
            new AudioFormats().convert(video, wav.getAbsolutePath(), AudioFormats.AudioFormat.WAV,
                    AudioFormats.Bitrate.CBR_128, 2160000, 2161000);
        } finally {
            // Restored in finally, so later tests see times from zero even if convert throws.
            ConvertKit.TimedExtractor.startUs = 0;
        }

        byte[] out = Files.readAllBytes(wav.toPath());
        // The second half of the 2000 ms of PCM, from BYTES_PER_SECOND to the end.
        assertArrayEquals(Arrays.copyOfRange(pcm, ConvertKit.BYTES_PER_SECOND, pcm.length),
                Arrays.copyOfRange(out, 44, out.length));
    }

    /**
     * The whole video: the extractor's advance() returns false right after the last sample, and
     * the decoder refuses an input buffer it does not own.
     */
    @Test
    public void m4aIsMp4WithEveryFrameInItsTable() throws Exception {
        convertToM4aAndCheckFrames(0);
    }

    /**
     * An encoder with no free input buffer on every other try gets each chunk once, and its codec
     * config (made of chunk 0) is no frame of the file.
     */
    @Test
    @Config(shadows = ConvertKit.BusyCodec.class)
    public void m4aFromABusyEncoderHoldsEachChunkOnceAndNoCodecConfig() throws Exception {
        // Chunk 0 becomes the codec config, so the file's frames start at frame 1.
        convertToM4aAndCheckFrames(1);
    }

    /**
     * firstFrame is the number of the first chunk expected as a frame in the file: 0 normally, 1
     * when chunk 0 is the codec config.
     */
    private void convertToM4aAndCheckFrames(int firstFrame) throws Exception {
        String video = ConvertKit.video(dir, "song.mp4", ConvertKit.pcm(1000));
        File m4a = new File(dir, "song.m4a");

        new AudioFormats().convert(video, m4a.getAbsolutePath(), AudioFormats.AudioFormat.M4A,
                AudioFormats.Bitrate.CBR_128, 0, 1000);

        byte[] out = Files.readAllBytes(m4a.toPath());
        ByteBuffer file = ByteBuffer.wrap(out);
        // 1 s of stereo PCM is 31.25 reads of 1024 samples: 32 frames, 0 to 31.
        int frames = 32 - firstFrame;
        int mdat = box(out, "mdat");
        // ftyp comes first, with the major brand "M4A " right after its 8-byte header.
        assertEquals(0, box(out, "ftyp"));
        assertEquals("M4A ", new String(out, 8, 4, "US-ASCII"));
        assertTrue(box(out, "moov") < mdat);
        // mdat comes after moov and runs to the end of the file.
        assertEquals(out.length, mdat + file.getInt(mdat));
        int mdhd = box(out, "moov", "trak", "mdia", "mdhd");
        // In a version-0 mdhd, the timescale lies at offset 20 and the duration at 24 (8-byte
        // header, 4 bytes of version and flags, 8 bytes of times). The duration is frames × 1024
        // samples, e.g. 32768 for 32 frames.
        assertEquals(ConvertKit.RATE, file.getInt(mdhd + 20));
        assertEquals(frames * 1024, file.getInt(mdhd + 24));
        int stts = box(out, "moov", "trak", "mdia", "minf", "stbl", "stts");
        // stts holds one run: frames samples of 1024 each.
        assertEquals(1, file.getInt(stts + 12));
        assertEquals(frames, file.getInt(stts + 16));
        assertEquals(1024, file.getInt(stts + 20));
        int stsz = box(out, "moov", "trak", "mdia", "minf", "stbl", "stsz");
        // The stsz sample count lies at offset 16, and its per-frame sizes start at 20.
        assertEquals(frames, file.getInt(stsz + 16));
        int stco = box(out, "moov", "trak", "mdia", "minf", "stbl", "stco");
        int at = file.getInt(stco + 16);
        // The first stco entry points just past mdat's 8-byte header, so the frames follow one
        // another from there.
        assertEquals(mdat + 8, at);
        for (int k = firstFrame; k < 32; k++) {
            int size = file.getInt(stsz + 20 + 4 * (k - firstFrame));
            // Frame k is expected to have 8 + k % 5 bytes, each equal to k; frame 7, for example,
            // is 10 bytes of 7.
            assertEquals(8 + k % 5, size);
            for (int i = 0; i < size; i++) {
                assertEquals(k, out[at++]);
            }
        }
        // The frames fill the file exactly, with nothing after the last one.
        assertEquals(out.length, at);
    }

    @Test
    public void mp3IsMpegAudioAtTheChosenBitrate() throws Exception {
        String video = ConvertKit.video(dir, "song.mp4", ConvertKit.pcm(1000));
        File mp3 = new File(dir, "song.mp3");

        new AudioFormats().convert(video, mp3.getAbsolutePath(), AudioFormats.AudioFormat.MP3,
                AudioFormats.Bitrate.CBR_320, 0, 1000);

        int[] decoded = ConvertKit.decodeMp3(mp3);
        // decoded holds the bitrate in kbps, the sample rate, the channel count and the number of
        // decoded samples.
        assertEquals(320, decoded[0]);
        assertEquals(ConvertKit.RATE, decoded[1]);
        assertEquals(2, decoded[2]);
        // All of the second, plus at most the encoder's delay and the last frame's padding.
        assertTrue("samples " + decoded[3], decoded[3] >= ConvertKit.RATE && decoded[3] <= ConvertKit.RATE + 3 * 1152);
    }

    @Test
    public void monoMp3KeepsEverySample() throws Exception {
        // The stereo second read as mono: two seconds of one channel.
        String video = ConvertKit.video(dir, "mono.mp4", ConvertKit.pcm(1000), 1);
        File mp3 = new File(dir, "mono.mp3");

        new AudioFormats().convert(video, mp3.getAbsolutePath(), AudioFormats.AudioFormat.MP3,
                AudioFormats.Bitrate.CBR_128, 0, 2000);

        int[] decoded = ConvertKit.decodeMp3(mp3);
        assertEquals(1, decoded[2]);
        // Two seconds of one channel, plus at most three MP3 frames of 1152 samples.
        assertTrue("samples " + decoded[3], decoded[3] >= 2 * ConvertKit.RATE && decoded[3] <= 2 * ConvertKit.RATE + 3 * 1152);
    }

    /** Offset of the box at the path (each step a box inside the one before), -1 if missing. */
    private static int box(byte[] file, String... path) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(file);
        int start = 0;
        int end = file.length;
        int found = -1;
        for (String type : path) {
            found = -1;
            // Each box starts with a 4-byte big-endian size and a 4-byte type. Adding the size
            // moves to the next sibling. The scan stops at the first match, or when fewer than 8
            // bytes remain before end.
            for (int at = start; at + 8 <= end && found < 0; at += buffer.getInt(at)) {
                if (type.equals(new String(file, at + 4, 4, "US-ASCII"))) {
                    found = at;
                }
            }
            if (found < 0) {
                return -1;
            }
            // The next step searches only the found box's body, past its 8-byte header.
            start = found + 8;
            end = found + buffer.getInt(found);
        }
        // With an empty path nothing is searched, and -1 is returned.
        return found;
    }
}
