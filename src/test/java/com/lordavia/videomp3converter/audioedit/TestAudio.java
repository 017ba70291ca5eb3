/*
 * Writes 16-bit little-endian PCM to a file and registers the same bytes with Robolectric's shadow
 * extractor under that file's path. A raw decoder registered for "audio/raw" copies each input
 * buffer to its output, so AudioRegion.open reads the samples back unchanged. Helpers fill arrays
 * and read a region's buffer back as one interleaved array.
 */
package com.lordavia.videomp3converter.audioedit;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Audio files for the editor: the file holds the 16-bit PCM, the shadow extractor serves it as
 * its one audio track and a pass-through decoder hands it on unchanged.
 */
public final class TestAudio {

    public static File file(File dir, String name, int rate, int channels, short[] samples) throws Exception {
        // The file and the extractor's track hold the same little-endian bytes.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm.array());
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        // Duration in µs from the frame count: 44100 mono samples at 44100 Hz give 1,000,000.
        // Integer division drops any part-frame.
        format.setLong(MediaFormat.KEY_DURATION, samples.length / channels * 1000000L / rate);
        // Registered under the file's path, so opening that path finds this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        // Input and output buffers are 4096 bytes; the codec copies its input straight to its
        // output.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        return file;
    }

    public static AudioRegion open(File dir, String name, int rate, int channels, short[] samples) throws Exception {
        // Opens with a null load listener.
        return AudioRegion.open(file(dir, name, rate, channels, samples).getPath(), null);
    }

    /** n samples of value v. */
    public static short[] fill(int n, int v) {
        short[] s = new short[n];
        java.util.Arrays.fill(s, (short) v);
        return s;
    }

    public static short[] samples(AudioRegion region) {
        ShortBuffer buffer = region.getBuffer();
        // Sample count times channels: one short per channel in each interleaved frame.
        short[] s = new short[region.getSampleCount() * region.getChannels()];
        buffer.get(s);
        return s;
    }
}
