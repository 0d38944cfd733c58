package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;
import player.SourcePlayer;

/**
 * Stand-in for Vitamio's io.vov.vitamio.widget.VideoView (native FFmpeg). A plain surface over
 * the MediaPlayer stand-in: it opens the source, reports prepared, duration and position, pauses,
 * seeks and reports errors; it draws no video.
 */
public class VideoView extends SurfaceView {
    private final MediaPlayer player = new MediaPlayer();
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player.setListener(new SourcePlayer.Listener() {
            @Override
            public void onPrepared() {
                if (preparedListener != null) preparedListener.onPrepared(player);
            }

            @Override
            public void onError(int what, int extra) {
                // The listener's boolean result is ignored here, so returning false changes
                // nothing; Vitamio's VideoView then goes on to show its own error dialog.
                if (errorListener != null) errorListener.onError(player, what, extra);
            }
        });
    }

    public void setVideoPath(String path) {
        player.open(path);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void start() {
        player.start();
    }

    public void seekTo(long ms) {
        player.seekTo(ms);
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void stopPlayback() {
        player.stop();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }
}
