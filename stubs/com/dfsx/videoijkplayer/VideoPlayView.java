package com.dfsx.videoijkplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.FrameLayout;

import player.SourcePlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for the ijkplayer wrapper view com.dfsx.videoijkplayer.VideoPlayView (native FFmpeg).
 * A plain black view over {@link SourcePlayer}: it opens the source, reports prepared, duration
 * and position, pauses, seeks and reports errors; it draws no video and shows no controller.
 */
public class VideoPlayView extends FrameLayout {
    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface PlayerController {
        void onPlayerError(IMediaPlayer mp, int what, int extra);
    }

    private static class Engine extends SourcePlayer implements IMediaPlayer {
    }

    private final Engine engine = new Engine();
    private OnPreparedListener preparedListener;
    private PlayerController playerController;

    public VideoPlayView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        engine.setListener(new SourcePlayer.Listener() {
            @Override
            public void onPrepared() {
                if (preparedListener != null) preparedListener.onPrepared();
            }

            @Override
            public void onError(int what, int extra) {
                if (playerController != null) playerController.onPlayerError(engine, what, extra);
            }
        });
    }

    /** The stand-in has no controller bar to show or hide. */
    public void setShowContoller(boolean show) {
    }

    /** Live or playback mode only changes the controller bar, which the stand-in doesn't have. */
    public void setPlayBack(boolean playBack) {
    }

    /** The controller bar's layout follows the rotation; the stand-in has none. */
    public void updateConfiguration(Configuration newConfig) {
    }

    public void setPlayerController(PlayerController controller) {
        playerController = controller;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String path) {
        engine.open(path);
    }

    public void play(String url) {
        setVideoPath(url);
        start();
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void start() {
        engine.start();
    }

    public void pause() {
        engine.pause();
    }

    public void seekTo(int ms) {
        engine.seekTo(ms);
    }

    public int getDuration() {
        return (int) engine.getDuration();
    }

    public int getCurrentPosition() {
        return (int) engine.getCurrentPosition();
    }

    public void stop() {
        engine.stop();
    }

    /** Drops the pending callbacks. */
    public void stopPlayback() {
        engine.stop();
    }

    public void release() {
        engine.release();
    }
}
