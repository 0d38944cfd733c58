package io.vov.vitamio;

import player.SourcePlayer;

/**
 * Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (native FFmpeg player): the engine behind
 * the Vitamio VideoView stand-in, with the two listener types the app implements.
 */
public class MediaPlayer extends SourcePlayer {
    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
