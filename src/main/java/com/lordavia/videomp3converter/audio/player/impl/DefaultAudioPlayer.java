/*
 * Wraps one MediaPlayer at a time. load releases any previous player, builds a new one and starts
 * asynchronous preparation. The prepared flag, set only in the prepared callback, gates play,
 * seekTo, getDuration and isPlaying. While playing, a self-reposting runnable reports the
 * position; play, pause, completion and release remove it, so one chain runs at most. Each state
 * change reaches the listener as a new PlayerState.
 */
package com.lordavia.videomp3converter.audio.player.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lordavia.videomp3converter.audio.player.AudioPlayer;
import com.lordavia.videomp3converter.audio.player.state.PlayerState;

/**
 * AudioPlayer over MediaPlayer. The file is prepared asynchronously; MediaPlayer's callbacks come
 * back on the thread that created the player (the UI thread here), and the progress ticks run on
 * a Handler of the main looper while playing.
 */
public class DefaultAudioPlayer implements AudioPlayer {
    private static final String TAG = "DefaultAudioPlayer";
    /** 播放进度回调间隔，单位：毫秒 */
    private static final int PROGRESS_INTERVAL = 200;

    private MediaPlayer mediaPlayer;
    /**
     * False from load or release until onPrepared fires; calls that need a prepared player check
     * it first.
     */
    private boolean prepared;
    private PlayerStateListener stateListener;
    private PlayerProgressListener progressListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every PROGRESS_INTERVAL ms until removed, even while no progress listener is
     * set.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (progressListener != null) {
                progressListener.onProgressChanged(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    public void load(String path) {
        // Frees the old player, stops its ticks and clears prepared, so calls made during the new
        // preparation are ignored.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                notifyState(PlayerState.PREPARED);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTick);
                notifyState(PlayerState.COMPLETED);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            // Reached only if setDataSource and prepareAsync did not throw, so a failed load
            // reports no state.
            notifyState(PlayerState.PREPARING);
        } catch (Exception e) {
            // An unreadable file leaves the player idle: play() does nothing.
            Log.e(TAG, "load failed: " + path, e);
        }
    }

    @Override
    public void play() {
        if (prepared) {
            mediaPlayer.start();
            notifyState(PlayerState.PLAYING);
            // Removing first keeps a repeated play() from starting a second tick chain, which
            // would double the callback rate.
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTick);
            notifyState(PlayerState.PAUSED);
        }
    }

    @Override
    public boolean isPlaying() {
        // Checking prepared first skips the call when mediaPlayer is null after release.
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void release() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void setStateListener(PlayerStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setProgressListener(PlayerProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Builds a new PlayerState for each call; with no listener the change is dropped.
     */
    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChanged(new PlayerState(state));
        }
    }
}
