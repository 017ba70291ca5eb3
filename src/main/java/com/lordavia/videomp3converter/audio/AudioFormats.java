/*
 * Extracts the first audio track of a media file, decodes the span between a start and an end time
 * into a temporary raw PCM file, then rewrites that PCM as MP3, as AAC frames behind an AacHeader
 * header, or as WAV. convert drives each run. It stores the target format and bitrate in fields
 * and reads the sample rate and channel count from the track. decodeToPcm may then overwrite those
 * values from the decoder's output format, and only after that does convert call one encoder,
 * which reads the same fields. Every encoder streams the PCM file in chunks, treats it as 16-bit
 * samples, and can pass each chunk through applyFade, whose counters carry over between chunks.
 */
package com.lordavia.videomp3converter.audio;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import com.czt.mp3recorder.util.LameUtil;
import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.audio.header.AacHeader;
import com.lordavia.videomp3converter.audio.header.WavHeader;
import com.lordavia.videomp3converter.audio.util.ByteUtils;
import com.lordavia.videomp3converter.util.FileUtils;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-conversion values live in instance fields that convert, decodeToPcm and the encoders read
 * and overwrite in turn, so two conversions running at once on one instance would share them.
 */
public class AudioFormats {
    private static final String TAG = AudioFormats.class.getSimpleName();

    /**
     * Channel count of the PCM. It comes from the track format, or 1 if absent, and is then
     * replaced by the decoder's output format when that reports one. It drives the WAV header, the
     * MP3 left/right split, the AAC encoder setup and the fade length.
     */
    private int channelCount;

    /**
     * Sample rate in Hz, found the same way as channelCount with 44100 as the default. It sizes
     * the WAV and MP3 chunks, the fade length and the encoder formats.
     */
    private int sampleRate;

    private String outputPath;

    private AudioFormat format;

    /**
     * Set by convert; encodeMp3 reads it to choose the LAME bitrate.
     */
    private Bitrate bitrate;

    /**
     * Bytes per sample derived from the format's bit-width key divided by 8; convert and
     * decodeToPcm both reset it.
     */
    private int bytesPerSample = 2;


    public AudioFormats() {
    }

    /**
     * Converts the original audio stream of the input media file into the format specified in the parameter and save to the given output file.
     *
     * @param inputPath   Path of the input media file, whose audio stream is to be converted
     * @param outputPath  Path of the output file, where the converted audio stream has to be saved
     * @param audioFormat Target format of the audio stream
     * @param bitrate     Target bitrate used for MP3 output
     * @param startMs     Start time in milliseconds from where audio stream is to be used
     * @param endMs       End time in milliseconds till where audio stream is to be used
     * @throws Exception
     */
    public void convert(String inputPath, String outputPath, AudioFormat audioFormat, Bitrate bitrate, int startMs, int endMs) throws Exception {

        // These fields must be set before any encoder runs, because encodeMp3 takes the bitrate
        // from the field rather than from a parameter.
        this.outputPath = outputPath;
        this.format = audioFormat;
        this.bitrate = bitrate;
        MediaExtractor extractor = null;
        // Holds only an exception from releasing the extractor; anything thrown inside the try
        // block propagates on its own.
        Exception exception = null;
        try{
            File outFile;
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);
            // Selects the first track whose MIME type begins with audio/; after selection the
            // extractor yields samples only from that track.
            int idx = selectAudioTrack(extractor);
            MediaFormat inputFormat = extractor.getTrackFormat(idx);
            // Defaults apply when the container omits a key: 44100 Hz and one channel.
            sampleRate = inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            channelCount = inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;

            // A bit-width of 16 gives 2; without the key the result is 0.
            bytesPerSample = (inputFormat.containsKey("bit-width") ? inputFormat.getInteger("bit-width") : 0) / 8;
            String mime = "";
            if (inputFormat.containsKey(MediaFormat.KEY_MIME)) {
                mime = inputFormat.getString(MediaFormat.KEY_MIME);
            }
            // A track without an audio MIME type ends the call quietly, with no output file
            // written and no exception.
            if (TextUtils.isEmpty(mime) || !mime.startsWith(AUDIO)) {
                Log.w("AndroidDecoder", "解码文件不是音频文件 mime:" + mime);
                return;
            }
            // An audio/ffmpeg MIME type is rewritten to the standard MPEG audio type before
            // createDecoder looks up a decoder by that type.
            if (mime.equals("audio/ffmpeg")) {
                inputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
            }
            // The decoder comes back configured and started; decodeToPcm takes it over and
            // releases it.
            MediaCodec codec = createDecoder(inputFormat);

            outFile = new File(outputPath);
            // The PCM file reuses the output file's name inside the PCM temp folder, for example
            // song.mp3 there for an output named song.mp3.
            File pcmTempFile = new File(FileUtils.getPcmTempDir(MyApp.getAppContext()), outFile.getName());
            // Decoding must come first because it can update sampleRate and channelCount, which
            // the encoder chosen below then uses.
            decodeToPcm(extractor, codec, pcmTempFile, startMs, endMs);
            LogUtil.log("pcmTempFile.length():" + pcmTempFile.length());
            // Each branch passes false for useFade, so no fade is applied; each encoder also marks
            // the PCM file for deletion.
            switch (audioFormat) {
                case M4A:
                    encodeAac(outFile, pcmTempFile, false);
                    break;
                case MP3:
                    encodeMp3(outFile, pcmTempFile, false);
                    break;
                case WAV:
                    writeWav(outFile, pcmTempFile, false);
                    break;
            }

            // deleteOnExit only schedules removal for when the VM exits; the PCM file stays on
            // disk until then.
            pcmTempFile.deleteOnExit();
        } finally{
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e) {
                    Log.e(TAG, "error while releasing audioExtractor", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
            // Throwing here replaces any exception already propagating from the try block with the
            // release failure.
            if (exception != null) {
                throw exception;
            }
        }
    }

    /**
     * Decodes from the sync sample at or before startMs until the first sample past endMs or the
     * end of the track, appending every decoded byte unchanged to pcmFile. Feeding input and
     * draining output alternate inside one loop, so neither side blocks the other. Format changes
     * reported by the decoder update the shared sampleRate, channelCount and bytesPerSample fields
     * that the encoders read afterwards.
     */
    private  void decodeToPcm(MediaExtractor extractor, MediaCodec codec, File pcmFile, int startMs, int endMs) throws IOException {
        // Both arrays are fetched once up front; the output array is refetched when the codec
        // reports a change, and the input array never is.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        // sawEOS marks that end of stream was queued on input, and sawOutputEOS that the decoder
        // emitted it; the outer loop runs until the latter.
        boolean sawEOS = false;
        boolean sawOutputEOS = false;
        int bufferIndex;
        int flags;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();

        // Extractor times are in microseconds, so a startMs of 1500 becomes 1500000. Seeking to
        // the previous sync sample can start decoding slightly before startMs, and those earlier
        // samples are kept.
        extractor.seekTo(startMs * 1000L, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;
        try {
            outputStream = new FileOutputStream(pcmFile);
            outputChannel = outputStream.getChannel();

            // Each outer pass feeds as much input as the codec accepts, then handles at most one
            // output event.
            while (!sawOutputEOS) {
                // Feed input until the codec has no free buffer or the input has ended
                while (!sawEOS) {
                    // Waits up to 10000 microseconds, that is 10 ms, for a free input buffer; on a
                    // timeout feeding pauses so output can be drained.
                    bufferIndex = codec.dequeueInputBuffer(10000);
                    if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    }
                    // Fills the input buffer from offset 0 and returns the sample size, or a
                    // negative value once the selected track has no more samples.
                    int sampleSize = extractor.readSampleData(inputBuffers[bufferIndex], 0);
                    long presentationTimeUs = extractor.getSampleTime();
                    // No sample left, or the first sample past endMs, ends input with an empty
                    // end-of-stream buffer instead of its data. Feeding stops right there.
                    if(sampleSize < 0 || presentationTimeUs > endMs * 1000L){
                        codec.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawEOS = true;
                        break;
                    }
                    // The extractor's sample flags, such as the sync flag, travel with each
                    // sample.
                    codec.queueInputBuffer(bufferIndex, 0, sampleSize, presentationTimeUs, extractor.getSampleFlags());
                    // advance() may return false right after the last sample; the next pass then
                    // reads no sample and queues end of stream on a fresh input buffer.
                    extractor.advance();
                }

                // Waits up to 10 ms for decoded output or a status code.
                bufferIndex = codec.dequeueOutputBuffer(info, 10000);
                if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // A timeout just restarts the outer loop, which first tries to feed more
                    // input.
                    continue;
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indexes returned after this signal refer to the new array, so it is fetched
                    // again.
                    outputBuffers = codec.getOutputBuffers();
                    continue;
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // These values describe the PCM actually written, so they overwrite the
                    // fields. A missing rate or channel key keeps the earlier value, while
                    // bytesPerSample drops to 0 without bit-width.
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sampleRate = outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                    channelCount = outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channelCount;
                    bytesPerSample = (outputFormat.containsKey("bit-width") ? outputFormat.getInteger("bit-width") : 0) / 8;
                    continue;
                }

                flags = info.flags;
                // Codec config buffers hold no audio and are handed back without being written.
                if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(bufferIndex, false);
                    continue;
                }

                ByteBuffer outBuffer = outputBuffers[bufferIndex];
                // Position and limit restrict the write to the valid bytes; offset 0 and size 4096
                // write exactly bytes 0 through 4095.
                outBuffer.position(info.offset);
                outBuffer.limit(info.offset + info.size);

                // Bytes are appended in decoder order with no header, so pcmFile is raw
                // interleaved PCM.
                outputChannel.write(outBuffer);
                codec.releaseOutputBuffer(bufferIndex, false);
                // The end-of-stream buffer is written before the loop stops, since it may still
                // carry data.
                if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
            }
        } finally {
            // The decoder is released whether or not decoding finished.
            codec.release();
            // Each close or flush failure overwrites ioe, so the last one is thrown after every
            // close has been attempted.
            IOException ioe = null;

            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    ioe = e;
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    ioe = e;
                }

                try {
                    outputStream.close();
                } catch (IOException e) {
                    ioe = e;
                }
            }

            if (ioe != null) {
                throw ioe;
            }
        }
    }


    /**
     * Prefix shared by every audio MIME type; both convert and isAudioFormat test against it.
     */
    private static final String AUDIO = "audio/";

    private static boolean isAudioFormat(MediaFormat format) {
        return getMime(format).startsWith(AUDIO);
    }

    private static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Scans tracks in order and selects the first audio one, so a file with several audio tracks
     * converts only the first; -1 means none was found.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Configures with no surface, no crypto and flag 0, which makes the codec a decoder, then
     * starts it so decodeToPcm can fetch its buffers at once.
     */
    private MediaCodec createDecoder(MediaFormat sourceMediaFormat) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(getMime(sourceMediaFormat));
        codec.configure(sourceMediaFormat, null, null, 0);
        codec.start();
        return codec;
    }

    /**
     * Writes a WAV header sized from the PCM file length, then copies the PCM after it in
     * one-second chunks, optionally faded. One ByteBuffer serves for both reading and writing, and
     * it is cleared and flipped around each step.
     */
    private void writeWav(File outFile, File pcmTempFile, boolean useFade) throws IOException {

        FileOutputStream os = null;
        FileInputStream is = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        ByteBuffer buffer = null;
        IOException exception = null;
        try {
            os = new FileOutputStream(outFile);
            is = new FileInputStream(pcmTempFile);
            inChannel = is.getChannel();
            outChannel = os.getChannel();

            long sizeIn = inChannel.size();//返回此通道的文件的当前大小。
            // Counts sample frames at 2 bytes per value; 176400 bytes of stereo give 176400 / 4 =
            // 44100.
            int numSamples = (int) (sizeIn / (channelCount * 2));
            // One second of 16-bit audio; 44100 Hz stereo gives 44100 * 2 * 2 = 176400 bytes. The
            // header must fit in this buffer before the first flip.
            int bufferSize = (sampleRate * channelCount * 2);

            buffer = ByteBuffer.allocate(bufferSize);
            byte[] convBuffer = new byte[bufferSize];//转换用buffer

            //Write wav header
            buffer.put(WavHeader.build(sampleRate, channelCount, numSamples));
            // Flipping turns the bytes just put into readable content, so the channel writes
            // exactly the header.
            buffer.flip();
            outChannel.write(buffer);

            //Convert PCM to target format
            int fadeSize = sampleRate * 2 * 2 * channelCount;
            // fadeSize is two seconds of 16-bit audio in bytes; 44100 Hz stereo gives 44100 * 2 *
            // 2 * 2 = 352800. A file shorter than two fades uses a quarter of its size instead, so
            // 400000 bytes give 100000, and the fade-in and fade-out spans never overlap.
            if (sizeIn < fadeSize * 2) {
                fadeSize = (int) sizeIn / 4;
            }
            // Byte offset where the last fadeSize bytes of the PCM begin.
            long fadeOutStart = sizeIn - fadeSize;
            // Created once per file and shared with every applyFade call, so the ramps run across
            // chunk borders.
            int[] fadeCounters = {0, 0};
            long chunkStart = 0;

            while (true) {
                buffer.clear();
                // A read of -1 means end of file; a short final read leaves fewer bytes in the
                // buffer.
                int read = inChannel.read(buffer);
                if (read == -1) {
                    break;
                }
                buffer.flip();
                // The final chunk is usually shorter, so convBuffer becomes an exactly sized array
                // and chunkEnd advances by the real byte count.
                if (buffer.remaining() < convBuffer.length) {
                    convBuffer = new byte[buffer.remaining()];
                    buffer.get(convBuffer);
                } else {
                    buffer.get(convBuffer);
                }

                // chunkStart is the byte offset of this chunk in the PCM file and chunkEnd is the
                // offset just past it. The fade uses these to locate the chunk relative to fadeSize
                // and fadeOutStart.
                long chunkEnd = chunkStart + convBuffer.length;//当前读取的总的字节数
                if (useFade) {
                    convBuffer =  applyFade(chunkStart, chunkEnd, fadeOutStart, fadeCounters, fadeSize, convBuffer);
                }

                // applyFade may return a new array, so the buffer is refilled from convBuffer
                // rather than written as it was read.
                buffer.clear();
                buffer.put(convBuffer);
                buffer.flip();
                outChannel.write(buffer);
                chunkStart = chunkEnd;
            }

        } finally {

            // Every stream and channel is closed even if an earlier close failed; only the last
            // failure is rethrown.
            if (os != null) {
                try {
                    os.flush();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    os.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (buffer != null) {
                buffer.clear();
            }
            // As in the other encoders, the PCM file is only marked for deletion when the VM
            // exits.
            pcmTempFile.deleteOnExit();
            if (exception != null) {
                throw exception;
            }
        }
    }
    /**
     * Applies a linear gain ramp to 16-bit samples. fadeCounters[0] counts the samples already
     * faded in and fadeCounters[1] those already faded out. Both persist across calls, so the ramp
     * continues from chunk to chunk. fadeSize / 2 is the fade length in 16-bit values.
     */
    private byte[] applyFade(long chunkStart, long chunkEnd, long fadeOutStart, int[] fadeCounters, int fadeSize, byte[] convBuffer) {
        // Fade in
        if (chunkStart < fadeSize) {
            // Any chunk that starts inside the first fadeSize bytes takes the fade-in path.
            byte[] fadeBytes = convBuffer;
            if(convBuffer.length > fadeSize){
                fadeBytes = new byte[fadeSize];
                System.arraycopy(convBuffer, convBuffer.length - fadeSize, fadeBytes, 0, fadeBytes.length);
            }
            // The flag is true on big-endian devices, so the bytes are read as 16-bit values in
            // native byte order.
            Short[] shorts = ByteUtils.toShorts(fadeBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            short[] faded = new short[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                // Gain rises linearly from 0.1; with fadeSize 8, which is 4 values, counters 0, 2
                // and 4 give 0.1, 0.55 and 1.0.
                float gain = (fadeCounters[0] * (1 - 0.1F) / (fadeSize / 2)) + 0.1F;
                // Casting back to short truncates toward zero, so 1000 * 0.55 gives 550.
                faded[i] = (short) (shorts[i] * gain);
                fadeCounters[0] += 1;
            }
            fadeBytes = ByteUtils.toBytes(faded, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // When the whole chunk was faded the new array replaces it outright; otherwise the
            // faded bytes are copied over the start of the chunk.
            if (fadeBytes.length == convBuffer.length) {
                convBuffer = fadeBytes;
            } else {
                System.arraycopy(fadeBytes, 0, convBuffer, 0, fadeBytes.length);
            }
        }
        // Fade out
        else {
            byte[] fadeBytes = null;
            // The whole chunk lies past fadeOutStart, so at most fadeSize bytes from its tail are
            // ramped down.
            if (chunkStart >= fadeOutStart) {
                if(convBuffer.length > fadeSize){
                    fadeBytes = new byte[fadeSize];
                    System.arraycopy(convBuffer, convBuffer.length - fadeSize, fadeBytes, 0, fadeBytes.length);
                }else{
                    fadeBytes = convBuffer;
                }
            } else if (chunkStart < fadeOutStart && chunkEnd > fadeOutStart) {
                int pastFadeOut = (int) (chunkEnd - fadeOutStart);
                if(convBuffer.length > pastFadeOut){
                    fadeBytes = new byte[pastFadeOut];
                    System.arraycopy(convBuffer, convBuffer.length - pastFadeOut, fadeBytes, 0, fadeBytes.length);
                }else{
                    fadeBytes = convBuffer;
                }
            }
            // Chunks lying wholly before fadeOutStart leave fadeBytes null and pass through
            // unchanged.
            if (fadeBytes != null) {
                Short[] shorts = ByteUtils.toShorts(fadeBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                short[] faded = new short[shorts.length];
                for (int i = 0; i < shorts.length; i++) {
                    // Gain falls linearly from 1.0 and is floored at 0.1; with fadeSize 8,
                    // counters 0, 2 and 4 give 1.0, 0.5 and, after the floor, 0.1.
                    float gain = 1 - (float) fadeCounters[1] / (fadeSize / 2);
                    if (gain < 0.1) {
                        gain = 0.1F;
                    }
                    faded[i] = (short) (shorts[i] * gain);
                    fadeCounters[1] += 1;
                }
                fadeBytes = ByteUtils.toBytes(faded, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                // Faded tail bytes go back to the end of the chunk, where they were taken from.
                if (fadeBytes.length == convBuffer.length) {
                    convBuffer = fadeBytes;
                } else {
                    System.arraycopy(fadeBytes, 0, convBuffer, convBuffer.length - fadeBytes.length, fadeBytes.length);
                }
            }
        }
        return convBuffer;
    }

    /**
     * Encodes the PCM file to MP3 with LAME. Each chunk is optionally faded, split into left and
     * right short arrays and encoded, and the bytes produced are appended to the output. A final
     * flush writes whatever the encoder still holds. LameUtil.init must run before encode and
     * flush, with the rate and channel values decodeToPcm left in the fields.
     */
    private void encodeMp3(File outputFile, File pcmTempFile, boolean useFade) throws IOException {

        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        ByteBuffer buffer = null;
        IOException exception = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            inputStream = new FileInputStream(pcmTempFile);
            inputChannel = inputStream.getChannel();
            outputChannel = outputStream.getChannel();

            long sizeIn = inputChannel.size();

            // sampleRate is passed in two places, and the chosen Bitrate's value, for example 192
            // for CBR_192, is given as the bitrate.
            LameUtil.init(sampleRate, channelCount, sampleRate, bitrate.getValue(), 7);

            // Shared output array for every encode call and for the flush; a positive return value
            // is the number of bytes placed in it.
            byte[] encBuffer = new byte[8480];
            // The chunk size from getBufferSize is a multiple of 320 bytes, so full chunks split
            // into whole 16-bit values and, for stereo, whole left-right pairs.
            int bufferSize =getBufferSize();

            buffer = ByteBuffer.allocate(bufferSize);
            byte[] convBuffer = new byte[bufferSize];//转换用buffer

            //Convert PCM to target format
            int fadeSize = sampleRate * 2 * 2 * channelCount;
            if (sizeIn < fadeSize * 2) {
                fadeSize = (int) sizeIn / 4;
            }
            long fadeOutStart = sizeIn - fadeSize;
            int[] fadeCounters = {0, 0};
            long chunkStart = 0;

            while (true) {
                buffer.clear();
                int read = inputChannel.read(buffer);
                if (read == -1) {
                    break;
                }
                buffer.flip();
                if (buffer.remaining() < convBuffer.length) {
                    convBuffer = new byte[buffer.remaining()];
                    buffer.get(convBuffer);
                } else {
                    buffer.get(convBuffer);
                }

                long chunkEnd = chunkStart + convBuffer.length;//当前读取的总的字节数
                if (useFade) {
                    convBuffer =  applyFade(chunkStart, chunkEnd, fadeOutStart, fadeCounters, fadeSize, convBuffer);
                }

                // blockSize is the number of 16-bit values in the chunk. For stereo, even-indexed
                // values go to the left array and odd-indexed values to the right, so each array
                // holds blockSize / 2 samples. Mono keeps all blockSize values in the left array.
                int blockSize = convBuffer.length / 2;
                int samples = channelCount == 1 ? blockSize : blockSize / 2;
                short[] left = new short[samples];
                short[] right = new short[samples];
                for (int i = 0; i < blockSize; ++i) {
                    short sample = ByteUtils.toShort(convBuffer[2 * i], convBuffer[2 * i + 1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                    if (channelCount == 1) {
                        left[i] = sample;
                    } else if (i % 2 == 0) {
                        left[i / 2] = sample;
                    } else {
                        right[i / 2] = sample;
                    }
                }

                // samples is the count per channel; for mono the right array stays all zeros but
                // is still passed.
                int result = LameUtil.encode(left, right, samples, encBuffer);
                // The encoder can hold samples back and return 0; any result that is not positive
                // writes nothing.
                if (result > 0) {
                    ByteBuffer encoded = ByteBuffer.allocate(result);
                    encoded.put(encBuffer, 0, result);
                    encoded.flip();
                    outputChannel.write(encoded);
                }
                chunkStart = chunkEnd;
            }

            // After the last chunk, flush returns the bytes the encoder still holds, written the
            // same way.
            int flushResult = LameUtil.flush(encBuffer);
            if (flushResult > 0) {
                ByteBuffer flushed = ByteBuffer.allocate(flushResult);
                flushed.put(encBuffer, 0, flushResult);
                flushed.flip();
                outputChannel.write(flushed);
            }

        } finally {

            // Same close order and error handling as writeWav: every close is attempted and the
            // last failure is rethrown.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    outputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (buffer != null) {
                buffer.clear();
            }
            pcmTempFile.deleteOnExit();
            if (exception != null) {
                throw exception;
            }
        }
    }


    /**
     * Encodes the PCM to AAC with a platform MediaCodec encoder in two passes. First, raw encoded
     * frames go to a temp file while their sizes are recorded. Then the output file is rewritten
     * as an AacHeader header followed by those frames. The codec is created and started before the
     * try block, and finally releases it only if the normal stop and release did not run.
     */
    public void encodeAac(File outputFile, File pcmTempFile, boolean useFade) throws IOException {

        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;

        // Bitrate is 64000 bit/s per channel, so stereo encodes at 128000.
        int encBitrate = 64000 * channelCount;
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, encBitrate);
        // CONFIGURE_FLAG_ENCODE makes this an encoder; its rate and channel count come from the
        // fields decodeToPcm last set, so they describe the PCM being fed.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        FileInputStream inputStream = null;
        FileChannel inputChannel = null;
        IOException exception = null;
        ByteBuffer buffer = null;

        FileInputStream framesInStream = null;
        FileChannel framesInChannel = null;

        FileOutputStream framesOutStream = null;
        FileChannel framesOutChannel = null;

        try {

            outputStream = new FileOutputStream(outputFile);
            outputChannel = outputStream.getChannel();

            // Frames go to a file named after the output plus .temp in the app temp folder, for
            // example song.m4a.temp.
            String name = outputFile.getName() + ".temp";
            String childFolderPath = FileUtils.getTempDir(MyApp.getAppContext());
            String framesTempPath = childFolderPath + File.separator + name;
            File framesTempFile = new File(framesTempPath);

            framesOutStream = new FileOutputStream(framesTempFile);

            inputStream = new FileInputStream(pcmTempFile);
            inputChannel = inputStream.getChannel();
            framesOutChannel = framesOutStream.getChannel();

            long sizeIn = inputChannel.size();
            // Holds each frame's byte length in output order for the header built after encoding.
            List<Integer> frameList = new ArrayList<>();
            // 1024 frames of 16-bit samples per chunk; stereo gives 1024 * 2 * 2 = 4096 bytes. The
            // same buffer later copies the frames file.
            int bufferSize = channelCount * 1024 * 2;

            buffer = ByteBuffer.allocate(bufferSize);
            byte[] convBuffer = new byte[bufferSize];//转换用buffer

            //Convert PCM to target format
            int fadeSize = sampleRate * 2 * 2 * channelCount;
            if (sizeIn < fadeSize * 2) {
                fadeSize = (int) sizeIn / 4;
            }
            long fadeOutStart = sizeIn - fadeSize;
            int[] fadeCounters = {0, 0};
            long chunkStart = 0;

            boolean inputDone = false;
            boolean outputDone = false;
            // A chunk read but not yet fed stays pending until an input buffer takes it.
            boolean chunkPending = false;
            // Each pass reads at most one chunk, tries to feed it, and polls once for output, so
            // reading, feeding and draining interleave until the encoder signals end of stream.
            while (!outputDone) {
                if (!inputDone && !chunkPending) {
                    buffer.clear();
                    int read = inputChannel.read(buffer);
                    if (read == -1) {
                        int inputIndex = codec.dequeueInputBuffer(10000);
                        if (inputIndex >= 0) {
                            // End of stream is signalled with an empty buffer. inputDone is only
                            // set once a codec buffer was actually obtained, so a timeout here is
                            // retried on the next pass.
                            codec.queueInputBuffer(inputIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    } else {
                        buffer.flip();
                        if (buffer.remaining() < convBuffer.length) {
                            convBuffer = new byte[buffer.remaining()];
                            buffer.get(convBuffer);
                        } else {
                            buffer.get(convBuffer);
                        }

                        long chunkEnd = chunkStart + convBuffer.length;//当前读取的总的字节数
                        if (useFade) {
                            convBuffer =  applyFade(chunkStart, chunkEnd, fadeOutStart, fadeCounters, fadeSize, convBuffer);
                        }

                        // chunkStart advances as soon as a chunk is read, so fade positions count
                        // bytes read from the file, not bytes fed.
                        chunkStart = chunkEnd;
                        buffer.clear();
                        buffer.put(convBuffer);
                        buffer.flip();
                        chunkPending = true;
                    }

                }

                // A second dequeue feeds the pending chunk, timestamped 0. Nothing is fed once
                // end of stream is queued.
                int inputIndex = !chunkPending ? -1 : codec.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    chunkPending = false;
                    // Clearing first makes the input buffer's full capacity available for the
                    // chunk.
                    inputBuffers[inputIndex].clear();
                    if (convBuffer.length > inputBuffers[inputIndex].remaining()) {
                        continue;
                    }
                    inputBuffers[inputIndex].put(convBuffer);
                    codec.queueInputBuffer(inputIndex, 0, convBuffer.length, 0, 0);
                }

                // Output is polled with only a 100 microsecond wait on each pass.
                int outputIndex = codec.dequeueOutputBuffer(info, 100);

                if (outputIndex >= 0) {
                    // Only non-empty buffers with a non-negative timestamp count as frames. Each
                    // size is kept in frameList because the container header built later needs
                    // every frame's length. The codec config is no frame: the header carries its
                    // own.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                    } else if (info.size > 0 && info.presentationTimeUs >= 0) {

                        frameList.add(info.size);

                        // Each frame is copied out before its buffer is released, because the
                        // codec may reuse a buffer once it is released.
                        byte[] frame = new byte[info.size];
                        outputBuffers[outputIndex].get(frame, 0, info.size);
                        outputBuffers[outputIndex].clear();
                        codec.releaseOutputBuffer(outputIndex, false);

                        ByteBuffer frameBuffer = ByteBuffer.allocate(info.size);
                        frameBuffer.put(frame);
                        frameBuffer.flip();
                        framesOutChannel.write(frameBuffer);
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Later indexes refer to the new array after this signal, so it is fetched
                    // again.
                    outputBuffers = codec.getOutputBuffers();
                }

                // info keeps the flags of the last buffer the codec returned, and the
                // end-of-stream flag there ends the loop.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }

            // codec is set to null after release so the finally block does not release it a second
            // time.
            codec.stop();
            codec.release();
            codec = null;

            // Reopening the output truncates it. The header is written first, then the raw frames
            // are copied after it from the temporary file, which is deleted then.
            outputStream.close();
            outputStream = new FileOutputStream(outputFile);
            framesInStream = new FileInputStream(framesTempPath);

            framesInChannel = framesInStream.getChannel();
            outputChannel = outputStream.getChannel();

            // Frame sizes are unboxed into an int array for AacHeader.build, together with the
            // rate, channel count and bitrate.
            int frameCount = frameList.size();
            int[] frameArray = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameArray[i] = frameList.get(i);
            }

            byte[] headerBytes = AacHeader.build(sampleRate, channelCount,
                    frameArray,
                    encBitrate);

            ByteBuffer headerBuffer = ByteBuffer.allocate(headerBytes.length);
            headerBuffer.put(headerBytes);
            headerBuffer.flip();
            outputChannel.write(headerBuffer);

            // Frames are copied in bufferSize pieces through the buffer that earlier carried PCM.
            while (true) {
                buffer.clear();
                int read = framesInChannel.read(buffer);
                if (read == -1) {
                    break;
                }
                buffer.flip();
                outputChannel.write(buffer);
            }
            // The frames file is deleted only when every step above has succeeded.
            framesTempFile.delete();

        } finally {

            // Still non-null only when an exception left the try block before the normal stop and
            // release.
            if (codec != null) {
                codec.release();
            }

            if (framesOutStream != null) {
                try {
                    framesOutStream.flush();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    framesOutStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (framesOutChannel != null) {
                try {
                    framesOutChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (buffer != null) {
                buffer.clear();
            }

            if (framesInStream != null) {
                try {
                    framesInStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (framesInChannel != null) {
                try {
                    framesInChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            // The PCM file is marked for deletion at VM exit, as in the other encoders.
            pcmTempFile.deleteOnExit();
            if (exception != null) {
                throw exception;
            }
        }
    }

    /**
     * Returns the MP3 chunk size in bytes. It starts from the platform's minimum recording buffer
     * for mono 16-bit audio at sampleRate, raises that to at least 100 ms of such audio, and
     * rounds up to a whole multiple of 160 samples.
     */
    private int getBufferSize() {

        int dynamicBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                PcmType.PCM_16BIT.getEncoding()
        );

        // Floor of 100 ms of mono 16-bit audio; 44100 Hz gives 44100 * 2 / 10 = 8820 bytes.
        // getMinBufferSize reports errors as negative values, which this floor also replaces.
        int minimumBufferSize = sampleRate * PcmType.PCM_16BIT.getBytesPerSample() / 10;
        if (dynamicBufferSize <= minimumBufferSize) {
            dynamicBufferSize = minimumBufferSize;
        }

        int bytesPerSample = PcmType.PCM_16BIT.getBytesPerSample();
        final int samplesPerBuffer = dynamicBufferSize / bytesPerSample;
        // At 44100 Hz with the floor in effect: 8820 bytes are 4410 samples, and 4410 % 160 = 90,
        // so 4410 + 70 = 4480 samples, or 8960 bytes.
        int mod = samplesPerBuffer % 160;
        if (mod != 0) {
            final int samplesPerBufferAdjusted = 160 - mod + samplesPerBuffer;
            dynamicBufferSize = samplesPerBufferAdjusted * bytesPerSample;
        }
        return dynamicBufferSize;
    }

    /**
     * MP3 bitrates for encodeMp3; getValue gives the number passed to LameUtil.init and toString
     * the label text.
     */
    public enum Bitrate {
        CBR_128,
        CBR_160,
        CBR_192,
        CBR_256,
        CBR_320;

        public int getValue() {
            switch (this) {
                case CBR_128:
                default:
                    return 128;
                case CBR_160:
                    return 160;
                case CBR_192:
                    return 192;
                case CBR_256:
                    return 256;
                case CBR_320:
                    return 320;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case CBR_128:
                default:
                    return "128(CBR)";
                case CBR_160:
                    return "160(CBR)";
                case CBR_192:
                    return "192(CBR)";
                case CBR_256:
                    return "256(CBR)";
                case CBR_320:
                    return "320(CBR)";
            }
        }
    }

    /**
     * Target formats picked in convert: M4A selects encodeAac, MP3 encodeMp3 and WAV writeWav.
     */
    public enum AudioFormat {
        MP3,
        M4A,
        WAV;

        public String getExtension() {
            switch (this) {
                case MP3:
                default:
                    return ".mp3";
                case M4A:
                    return ".m4a";
                case WAV:
                    return ".wav";
            }
        }

        /**
         * Labels come from the app's string resources, so toString needs MyApp's context to be
         * available.
         */
        @Override
        public String toString() {
            switch (this) {
                case MP3:
                default:
                    return MyApp.getAppContext().getResources().getString(R.string.mp3);
                case M4A:
                    return MyApp.getAppContext().getResources().getString(R.string.m4a);
                case WAV:
                    return MyApp.getAppContext().getResources().getString(R.string.wav);
            }
        }
    }

    /**
     * Pairs a sample width in bytes with the matching Android encoding constant; getBufferSize
     * uses PCM_16BIT for both.
     */
    public enum PcmType {
        /**
         * The second value is Android's AudioFormat encoding, which is why getBufferSize passes it
         * to AudioRecord.
         */
        PCM_8BIT(1, android.media.AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, android.media.AudioFormat.ENCODING_PCM_16BIT);

        private int bytesPerSample;
        private int encoding;

        PcmType(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }
}
