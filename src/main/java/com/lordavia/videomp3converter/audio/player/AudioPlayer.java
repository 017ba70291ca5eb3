package com.lordavia.videomp3converter.audio.player;

import com.lordavia.videomp3converter.audio.player.state.PlayerState;

/**
 * Simple player for one audio file. Listener callbacks arrive on the UI thread.
 */
public interface AudioPlayer {

    void load(String path);

    void play();

    void pause();

    boolean isPlaying();

    /**
     * @param ms position in milliseconds
     */
    void seekTo(int ms);

    /**
     * @return duration in milliseconds, 0 until the file is prepared
     */
    int getDuration();

    /**
     * After release, load() is needed again before the player is used.
     */
    void release();

    void setStateListener(PlayerStateListener listener);

    /**
     * @param listener may be null to stop the progress callbacks
     */
    void setProgressListener(PlayerProgressListener listener);

    /**
     * Read the code with PlayerState.getState().
     */
    interface PlayerStateListener {
        void onStateChanged(PlayerState state);
    }

    /**
     * In DefaultAudioPlayer this fires about every 200 ms while playing.
     */
    interface PlayerProgressListener {
        /**
         * @param positionMs current position in milliseconds
         */
        void onProgressChanged(int positionMs);
    }
}
