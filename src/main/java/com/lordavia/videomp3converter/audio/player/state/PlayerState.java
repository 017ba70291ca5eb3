/*
 * Wraps one of the int codes below in an immutable object; the constructor accepts any int without
 * checking it against them.
 */
package com.lordavia.videomp3converter.audio.player.state;

/**
 * A player state code, passed to AudioPlayer.PlayerStateListener.
 */
public class PlayerState {
    public static final int IDLE = 0;
    public static final int PREPARING = 1;
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int COMPLETED = 5;

    private final int state;

    public PlayerState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
