/*
 * Builds editor regions from PCM arrays through TestAudio, applies edits given in seconds (an
 * insert position is a byte offset), and compares the region's buffer with arrays built from the
 * same data by ramp, concat and stereo. Ramps make each sample's value tell its position, so an
 * edit at the wrong offset shows up as a mismatch. Recording runs on its own thread, fed by a
 * ShadowAudioRecord source. Exports are checked through their file headers, and the waveform test
 * checks a measured WaveformView's unit conversions.
 */
package com.lordavia.videomp3converter.audioedit;

import android.view.View;

import com.lordavia.videomp3converter.ConvertKit;
import com.lordavia.videomp3converter.audio.AudioFormats;
import com.ringdroid.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the editor rests on: byte ranges of cut, delete, insert and mix, the undo/redo stacks,
 * resampling, recording peaks and the export range.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRegionTest {
    /**
     * All test files go to the app's cache directory, one name per file.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** n samples counting up from start. */
    private static short[] ramp(int n, int start) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // The cast wraps values past 32767: ramp(44100, 0) holds 40000 as -25536. Values stay
            // distinct within 65536 samples.
            s[i] = (short) (start + i);
        }
        return s;
    }

    private static short[] concat(short[]... parts) {
        short[] all = new short[0];
        for (short[] p : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return all;
    }

    /** Interleaves left, right into stereo. */
    private static short[] stereo(short[] left, short[] right) {
        short[] s = new short[left.length * 2];
        for (int i = 0; i < left.length; i++) {
            s[2 * i] = left[i];
            s[2 * i + 1] = right[i];
        }
        return s;
    }

    @Test
    public void cutKeepsAndDeleteDropsTheSelection() throws Exception {
        short[] v = ramp(44100, 0);
        AudioRegion mono = TestAudio.open(dir, "mono.wav", 44100, 1, v);
        mono.cut(0.25, 0.5);
        // At 44100 Hz, 0.25 s to 0.5 s is samples 11025 to 22050; cut keeps only these.
        assertArrayEquals(Arrays.copyOfRange(v, 11025, 22050), TestAudio.samples(mono));
        // Undo brings back the full ramp, so delete works on the original.
        mono.undo();
        mono.delete(0.25, 0.5);
        assertArrayEquals(concat(Arrays.copyOfRange(v, 0, 11025), Arrays.copyOfRange(v, 22050, 44100)),
                TestAudio.samples(mono));

        // Stereo ranges stay whole frames.
        short[] s = stereo(ramp(44100, 0), ramp(44100, -30000));
        AudioRegion st = TestAudio.open(dir, "stereo.wav", 44100, 2, s);
        st.delete(0.1, 0.2);
        // For stereo, 0.1 s to 0.2 s is frames 4410 to 8820, which is interleaved indices 8820 to
        // 17640.
        assertArrayEquals(concat(Arrays.copyOfRange(s, 0, 8820), Arrays.copyOfRange(s, 17640, s.length)),
                TestAudio.samples(st));
        st.cut(0.1, 0.2);
        // After the delete, frames 4410 to 8820 of the shorter audio are original frames 8820 to
        // 13230, which is indices 17640 to 26460.
        assertArrayEquals(Arrays.copyOfRange(s, 17640, 26460), TestAudio.samples(st));
    }

    @Test
    public void insertsAtFrontAtAnOffsetAndAtTheEnd() throws Exception {
        short[] v = ramp(4410, 0);
        short[] w = ramp(4410, 10000);
        AudioRegion clip = TestAudio.open(dir, "clip.wav", 44100, 1, w);
        AudioRegion main = TestAudio.open(dir, "main.wav", 44100, 1, v);
        short[] sel = Arrays.copyOfRange(w, 441, 882);  // 0.01 s to 0.02 s

        main.insert(clip, 0.01, 0.02, 0);
        assertArrayEquals(concat(sel, v), TestAudio.samples(main));
        main.undo();
        // 2000 bytes of 16-bit mono is 1000 samples, so the selection goes in after v[999].
        main.insert(clip, 0.01, 0.02, 2 * 1000);  // byte offset
        assertArrayEquals(concat(Arrays.copyOf(v, 1000), sel, Arrays.copyOfRange(v, 1000, v.length)),
                TestAudio.samples(main));
        main.undo();
        // A position of -1 appends.
        main.insert(clip, 0.01, 0.02, -1);
        assertArrayEquals(concat(v, sel), TestAudio.samples(main));

        // A mono main audio becomes stereo when a stereo clip is appended.
        short[] s = stereo(w, ramp(4410, -20000));
        AudioRegion stereoClip = TestAudio.open(dir, "stereo.wav", 44100, 2, s);
        // Removes the mono append, so the stereo clip is appended to the plain ramp.
        main.undo();
        main.insert(stereoClip, 0.01, 0.02, -1);
        assertEquals(2, main.getChannels());
        // The mono ramp is copied to both channels. The stereo clip's 0.01 s to 0.02 s is frames
        // 441 to 882, which is indices 882 to 1764.
        assertArrayEquals(concat(stereo(v, v), Arrays.copyOfRange(s, 882, 1764)), TestAudio.samples(main));
        main.undo();  // back to mono
        assertEquals(1, main.getChannels());
        assertArrayEquals(v, TestAudio.samples(main));
    }

    @Test
    public void mixesAtAnOffsetWithChannelConversionAndGain() throws Exception {
        AudioRegion main = TestAudio.open(dir, "main.wav", 44100, 1, TestAudio.fill(4410, 1000));
        AudioRegion clip = TestAudio.open(dir, "clip.wav", 44100, 2,
                stereo(TestAudio.fill(4410, 3000), TestAudio.fill(4410, -3000)));

        // The clip's 0.1 s start 0.05 s into the 0.1 s main audio, at half volume.
        main.mix(clip, 0.0, 0.1, 0.05, 0.5f);
        short[] out = TestAudio.samples(main);
        assertEquals(2, main.getChannels());
        // The clip starts at frame 2205 (0.05 s) and lasts 4410 frames, so it runs past the main
        // audio's end: 6615 frames in all.
        assertEquals(2205 + 4410, main.getSampleCount());
        assertArrayEquals(new short[]{1000, 1000}, Arrays.copyOfRange(out, 2 * 2204, 2 * 2205));  // main alone
        // Where both play: left 1000 + 0.5 × 3000 = 2500, right 1000 + 0.5 × -3000 = -500. The
        // gain scales only the clip, and the mono main audio goes to both channels.
        assertArrayEquals(new short[]{2500, -500}, Arrays.copyOfRange(out, 2 * 2205, 2 * 2206));  // both
        assertArrayEquals(new short[]{2500, -500}, Arrays.copyOfRange(out, 2 * 4409, 2 * 4410));
        // Past the main audio's end, only the clip at half volume: 1500 and -1500.
        assertArrayEquals(new short[]{1500, -1500}, Arrays.copyOfRange(out, 2 * 4410, 2 * 4411)); // clip alone
    }

    @Test
    public void undoKeepsTwentyStatesAndANewEditClearsRedo() throws Exception {
        short[] v = ramp(4410, 0);
        AudioRegion region = TestAudio.open(dir, "a.wav", 44100, 1, v);
        assertFalse(region.hasUndo());
        for (int i = 0; i < 21; i++) {
            // 0.001 s at 44100 Hz is 44.1 samples, of which 44 are removed.
            region.delete(0, 0.001);  // 44 samples each
        }
        // 21 deletes remove 924 samples.
        assertEquals(4410 - 21 * 44, region.getSampleCount());
        for (int i = 0; i < 20; i++) {
            assertTrue(region.hasUndo());
            region.undo();
        }
        // The second oldest state was dropped; the original is kept.
        assertFalse(region.hasUndo());
        assertArrayEquals(v, TestAudio.samples(region));
        region.redo();
        // Redo from the original goes to the state after two deletes, because the state after one
        // delete was dropped.
        assertEquals(4410 - 2 * 44, region.getSampleCount());
        assertTrue(region.hasRedo());
        region.cut(0, 0.05);
        // A new edit clears the redo stack.
        assertFalse(region.hasRedo());
        region.undo();
        // Undo returns to the state just before the cut.
        assertEquals(4410 - 2 * 44, region.getSampleCount());
    }

    @Test
    public void resamplesTo44100() throws Exception {
        int n = 11025;  // 0.5 s at 22050 Hz
        short[] left = new short[n];
        short[] right = new short[n];
        for (int i = 0; i < n; i++) {
            left[i] = (short) (2 * i);
            right[i] = (short) (-2 * i);
        }
        AudioRegion region = TestAudio.open(dir, "low.wav", 22050, 2, stereo(left, right));
        assertEquals(44100, region.getSampleRate());
        // Resampling 22050 Hz to 44100 Hz doubles the frame count, from 11025 to 22050.
        assertEquals(2 * n, region.getSampleCount());
        short[] out = TestAudio.samples(region);
        // Every second output frame lies halfway between two input frames.
        for (int j = 0; j < 2 * n - 1; j++) {
            // Input frame i (left 2i) lands at output frame 2i, and odd frames lie between two
            // inputs: output 3 is between 2 and 4. The last output frame has no following input
            // and is not checked.
            assertEquals(j, out[2 * j]);
            assertEquals(-j, out[2 * j + 1]);
        }
    }

    @Test
    public void recordingKeepsOnePeakPerFrame() throws Exception {
        final AudioRegion[] loaded = new AudioRegion[1];
        final AudioRegion region = AudioRegion.createForRecording(new AudioRegion.AudioLoadListener() {
            @Override
            public void onLoaded(AudioRegion as) {
                loaded[0] = as;
            }

            @Override
            public boolean onProgress(double seconds) {
                return true;
            }
        });
        final short[] levels = {100, -2500, 900};  // one 1024-sample read each
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, levels[reads++]);
                if (reads == levels.length) {
                    // Stopping inside the third read ends recording after exactly three reads of
                    // 1024 samples.
                    region.stop();
                }
                return size;
            }
        });
        Thread recorder = new Thread(region::startRecording);
        recorder.start();
        // Waits at most 10 s for the recording thread to finish.
        recorder.join(10000);

        // onLoaded receives the recorded region itself.
        assertEquals(region, loaded[0]);
        assertEquals(3 * 1024, region.getSampleCount());
        // The expected peaks are the square roots of each read's absolute level: √100 = 10, √2500
        // = 50, √900 = 30.
        assertArrayEquals(new int[]{10, 50, 30}, region.getPeaks());
        // Index 1024 is the first sample of the second read, and its sign is kept.
        assertEquals(-2500, region.getBuffer().get(1024));
    }

    @Test
    @Config(shadows = ConvertKit.BusyCodec.class)
    public void exportRangeWritesTheFramesInEachFormat() throws Exception {
        short[] v = ramp(44100, -20000);
        AudioRegion region = TestAudio.open(dir, "a.wav", 44100, 2, stereo(v, v));
        File wav = new File(dir, "out.wav");
        // The range 10 to 20 counts frames of 1024 samples, i.e. samples 10240 to 20480.
        region.exportRange(wav, AudioFormats.AudioFormat.WAV, AudioFormats.Bitrate.values()[0], 10, 20);

        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 10240 stereo frames of 4 bytes.
        assertEquals(44 + 10240 * 4, bytes.capacity());
        assertEquals(10240 * 4, bytes.getInt(40));
        short[] data = new short[10240 * 2];
        ((ByteBuffer) bytes.position(44)).asShortBuffer().get(data);
        assertArrayEquals(stereo(Arrays.copyOfRange(v, 10240, 20480), Arrays.copyOfRange(v, 10240, 20480)), data);

        // M4A: the "AAC encoder" makes a 64-byte frame of each 1024 frames and, like the
        // platform's codecs, refuses input after the end of stream. It is busy (ConvertKit.BusyCodec):
        // each chunk still goes in once, and its first output, the codec config, is no frame.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Set when an empty input, the end-of-stream buffer, arrives. Any input after
                    // that throws.
                    boolean ended;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (ended) {
                            throw new IllegalStateException("input after end of stream");
                        }
                        ended = !in.hasRemaining();
                        if (!ended) {
                            out.put(new byte[64]);
                        }
                        // Marks the whole input as consumed.
                        in.position(in.limit());
                    }
                }));
        File m4a = new File(dir, "out.m4a");
        region.exportRange(m4a, AudioFormats.AudioFormat.M4A, AudioFormats.Bitrate.values()[0], 10, 20);
        byte[] m = Files.readAllBytes(m4a.toPath());
        assertEquals("ftyp", new String(m, 4, 4, "US-ASCII"));
        // Frames 10 to 20 give 10 chunks. The first output is the codec config, so 9 frames of 64
        // bytes (576 bytes) follow mdat's type, which therefore starts 580 bytes before the end.
        assertEquals("mdat", new String(m, m.length - 580, 4, "US-ASCII"));  // 9 frames follow
        // The mdat size field, 4 bytes before its type, counts its 8-byte header plus the 576
        // frame bytes.
        assertEquals(8 + 576, ByteBuffer.wrap(m).getInt(m.length - 584));

        // MP3: MPEG-1 layer III frames at 128 kbps, 44100 Hz, two channels.
        File mp3 = new File(dir, "out.mp3");
        region.exportRange(mp3, AudioFormats.AudioFormat.MP3, AudioFormats.Bitrate.values()[0], 10, 20);
        byte[] b = Files.readAllBytes(mp3.toPath());
        assertEquals(128, AudioFormats.Bitrate.values()[0].getValue());
        // Byte 1's protection bit is masked. The rest is the 11-bit sync, version bits 11 (MPEG-1)
        // and layer bits 01 (layer III).
        assertEquals(0xFFFA, ((b[0] & 0xFF) << 8 | (b[1] & 0xFE)));
        // Bitrate index 1001 is 128 kbps for MPEG-1 layer III, and sample-rate index 00 is 44100
        // Hz. The mask drops the padding and private bits.
        assertEquals(0x90, b[2] & 0xFC);
        // Channel mode 11 is single channel; any other value carries two channels.
        assertTrue((b[3] & 0xC0) != 0xC0);
    }

    @Test
    public void waveformConvertsPixelsSecondsAndFrames() throws Exception {
        // 22050 samples / 1024 = 21.5 frames.
        AudioRegion region = TestAudio.open(dir, "a.wav", 44100, 1, ramp(22050, 0));  // 21.5 frames
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.setSoundFile(region);
        // The most zoomed-in level that fits 22 frames in 100 px: 4 px a frame.
        assertEquals(6, view.getZoomLevel());
        // 44100 / 1024 = 43.07 frames × 4 px = 172.28, which truncates to 172.
        assertEquals(172, view.secondsToPixels(1.0));  // 1 s = 43.07 frames
        assertEquals(1.0, view.pixelsToSeconds(172), 1024 / 44100.0 / 4);  // within a pixel
        assertEquals(86, view.millisecsToPixels(500));
        // 172 px / 4 = 43 frames = 44032 samples = 998.5 ms, which truncates to 998.
        assertEquals(998, view.pixelsToMillisecs(172));  // 44032 samples
        assertEquals(43, view.secondsToFrames(1.0));
        // The waveform ends where the audio ends, not past it.
        assertEquals(86, view.maxPos());
        assertTrue(view.pixelsToSeconds(view.maxPos()) <= 0.5);
        view.zoomOut();
        // One level out halves the scale to 2 px a frame.
        assertEquals(86, view.secondsToPixels(1.0));
    }
}
