package com.renverix.YoungBoy.Never.Broke.Again;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows which commands its present state takes.
 */
public class PlayerCommands extends MediaPlayer {

    public enum Command { START, PAUSE, STOP, SEEK_TO }

    private boolean prepared;
    private boolean started;
    private OnPreparedListener preparedListener;

    public PlayerCommands() {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if ( null != preparedListener ) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void start() {
        super.start();
        started = true;
    }

    @Override
    public void stop() {
        prepared = started = false;
        super.stop();
    }

    @Override
    public void reset() {
        prepared = started = false;
        super.reset();
    }

    /**
     * Once prepared, the player takes every command until it is stopped or reset; PAUSE only
     * after it was started.
     */
    public boolean supports(Command command) {
        return command == Command.PAUSE ? started : prepared;
    }
}
