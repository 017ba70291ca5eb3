/*
 * Stands in for com.czt.mp3recorder.util.LameUtil, the JNI wrapper of the native LAME MP3 encoder
 * (one static encoder: init, encode, flush). The native library is not available here, so the calls
 * hand on to jump3r (de.sciss:jump3r), a pure-Java port of LAME, which writes real MPEG audio frames.
 */
package com.czt.mp3recorder.util;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class LameUtil {
    private static Lame lame;
    private static LameGlobalFlags gfp;

    /**
     * Sets up the encoder like lame_init + lame_set_* + lame_init_params.
     *
     * @param inSamplerate  rate of the PCM passed to encode
     * @param inChannel     1 (mono: only the left array is read) or 2
     * @param outSamplerate rate of the MP3 frames
     * @param outBitrate    CBR bitrate in kbps
     * @param quality       LAME quality, 0 (best) to 9 (fastest)
     */
    public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        // Like the native wrapper, there is one encoder; a new init replaces the previous one.
        if (lame != null) {
            lame.lame_close(gfp);
        }
        Lame l = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        // The port's modules are wired by hand, as its own encoder front end does.
        l.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(l);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, l.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(l, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = l.lame_init();
        flags.num_channels = inChannel;
        flags.in_samplerate = inSamplerate;
        flags.out_samplerate = outSamplerate;
        flags.brate = outBitrate;
        flags.quality = quality;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (l.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("LAME cannot encode " + inSamplerate + " Hz, "
                    + inChannel + " channels to " + outSamplerate + " Hz at " + outBitrate + " kbps");
        }
        lame = l;
        gfp = flags;
    }

    /**
     * Encodes 16-bit PCM like lame_encode_buffer.
     *
     * @param bufferLeft  left channel samples (all samples when mono)
     * @param bufferRight right channel samples (ignored when mono)
     * @param samples     samples per channel
     * @param mp3buf      receives the MP3 bytes
     * @return number of bytes written to mp3buf, or a negative LAME error code (-1: mp3buf too small)
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        // The port takes 32-bit samples, so each 16-bit sample goes to the top half.
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = bufferLeft[i] << 16;
            right[i] = gfp.num_channels == 2 ? bufferRight[i] << 16 : left[i];
        }
        return lame.lame_encode_buffer_int(gfp, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes out the samples the encoder still holds, like lame_encode_flush.
     *
     * @return number of bytes written to mp3buf
     */
    public static int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(gfp, mp3buf, 0, mp3buf.length);
    }
}
