package com.ringdroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.videomp3converter.audioedit.AudioRegion;

import java.nio.ShortBuffer;

/**
 * Plays the 16-bit PCM of an AudioRegion through a streaming AudioTrack. A thread writes the
 * samples from the play position to the end; the position while playing is the start frame plus
 * the track's playback head. The completion listener is called on the main thread.
 */
public class SamplePlayer {

    public interface OnCompletionListener {
        void onCompletion();
    }

    private ShortBuffer samples;
    private int sampleRate;
    private int channels;
    /**
     * Number of frames (samples per channel).
     */
    private int numFrames;
    private AudioTrack audioTrack;
    /**
     * Frames written per AudioTrack.write call, half of the track's buffer.
     */
    private int chunkFrames;
    /**
     * Frame the next playback starts at; while playing, the frame it started at.
     */
    private int playbackStart;
    /**
     * Written by the caller's thread and read by the writing thread.
     */
    private volatile boolean playing;
    private boolean paused;
    private Thread playThread;
    /**
     * Only the side that clears playing under this lock stops the track, so a stop and the natural
     * end never both stop it or both report completion.
     */
    private final Object lock = new Object();
    private Handler handler;
    private OnCompletionListener listener;

    public SamplePlayer(AudioRegion region) {
        samples = region.getBuffer();
        sampleRate = region.getSampleRate();
        channels = region.getChannels();
        numFrames = region.getSampleCount();
        handler = new Handler(Looper.getMainLooper());

        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // At least half a second of audio, so the writing thread is not woken too often.
        if (bufferSize < sampleRate * channels) {
            bufferSize = sampleRate * channels;
        }
        // Bytes become frames (2 bytes per channel), then halved. For example, 44100 Hz stereo
        // with an 88200-byte buffer gives 11025 frames.
        chunkFrames = bufferSize / (2 * channels) / 2;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        if (playing) {
            return;
        }
        playing = true;
        paused = false;
        // Captured now, because pause and seekTo change playbackStart while the thread runs.
        final int startFrame = playbackStart;
        audioTrack.play();
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(startFrame);
            }
        });
        playThread.start();
    }

    private void play(int startFrame) {
        // Gives this thread its own position while sharing the samples.
        ShortBuffer data = samples.duplicate();
        short[] shorts = new short[chunkFrames * channels];
        byte[] bytes = new byte[shorts.length * 2];
        int frame = startFrame;
        int written = 0;
        while (playing && frame < numFrames) {
            int n = Math.min(chunkFrames, numFrames - frame);
            // Samples are interleaved, so frame f starts at short f * channels.
            data.position(frame * channels);
            data.get(shorts, 0, n * channels);
            // Little-endian 16-bit, the byte order AudioTrack takes.
            for (int i = 0; i < n * channels; i++) {
                bytes[2 * i] = (byte) shorts[i];
                bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
            }
            // In stream mode the write blocks while the track's buffer is full, which paces this
            // loop.
            audioTrack.write(bytes, 0, n * channels * 2);
            frame += n;
            // Counts frames since this start, the same origin as the playback head.
            written += n;
        }

        // Waits until the written audio has been played, or for as long as it should take.
        long deadline = System.currentTimeMillis()
                + (written - audioTrack.getPlaybackHeadPosition()) * 1000L / sampleRate + 200;
        // The deadline is the unplayed time plus 200 ms. For example, 22050 unplayed frames at
        // 44100 Hz give 700 ms.
        while (playing && audioTrack.getPlaybackHeadPosition() < written
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and still counts as completion.
                break;
            }
        }

        synchronized (lock) {
            // stopThread got here first and owns the stop, so no completion is posted.
            if (!playing) {
                return;
            }
            playing = false;
            audioTrack.stop();
            audioTrack.flush();
            // After completion, start() ends at once unless seekTo moves the position first.
            playbackStart = numFrames;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    /**
     * Ends the writing thread and drops the queued audio, which also resets the playback head.
     */
    private void stopThread() {
        synchronized (lock) {
            playing = false;
            // flush() only drops data on a paused or stopped track, so the track is paused first.
            audioTrack.pause();
            audioTrack.flush();
        }
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt flag set.
                Thread.currentThread().interrupt();
            }
            playThread = null;
        }
        // A write that was under way when the queue was dropped may have added audio again.
        audioTrack.flush();
    }

    public void pause() {
        if (playing) {
            // Read before stopThread, whose flush sets the head back to 0.
            int frame = currentFrame();
            stopThread();
            playbackStart = frame;
            paused = true;
        }
    }

    public void stop() {
        if (playing || paused) {
            stopThread();
            audioTrack.stop();
            paused = false;
            playbackStart = 0;
        }
    }

    public void release() {
        if (playing) {
            stopThread();
        }
        audioTrack.release();
    }

    /**
     * While playing, playback goes on from the new position.
     */
    public void seekTo(int msec) {
        // Uses long because msec * sampleRate overflows an int past about 48.7 s at 44100 Hz. For
        // example, 1500 ms gives 66150 frames.
        int frame = (int) ((long) msec * sampleRate / 1000);
        if (frame < 0) {
            frame = 0;
        } else if (frame > numFrames) {
            frame = numFrames;
        }
        if (playing) {
            stopThread();
            playbackStart = frame;
            start();
        } else {
            playbackStart = frame;
        }
    }

    private int currentFrame() {
        if (!playing) {
            return playbackStart;
        }
        // The clamp keeps the position inside the audio.
        return Math.min(playbackStart + audioTrack.getPlaybackHeadPosition(), numFrames);
    }

    public int getCurrentPosition() {
        // Uses long because frame * 1000 overflows an int past about 2.1 million frames.
        return (int) ((long) currentFrame() * 1000 / sampleRate);
    }
}
