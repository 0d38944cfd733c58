/*
 * Runs a video player's on-screen controls: it shows the panel, hides it after a delay, and
 * refreshes the progress bar and time labels from an IjkVideoView. show makes the panel visible,
 * starts a SHOW_PROGRESS loop on the handler that repeats each second, and schedules a FADE_OUT
 * after five seconds. hide and setControlsEnabled cancel those messages. The handler also carries
 * out a delayed seek and hides the pause image and the gesture tips. The constructor looks up
 * every view, and every method depends on those lookups having been done.
 */
package app.video.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dfsx.videoijkplayer.VSeekBar;
import com.dfsx.videoijkplayer.media.IjkVideoView;

import x2.ControllerBase;

public class VideoController  implements ControllerBase {

    // Handler message codes
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int VIDEO_REPLAY_FINISH = 3;
    private static final int VIDEO_SEEK_REPLAY = 4;
    private static final int GES_HIDE_SEEK_TIP = 5;

    public Context context;

    public View mediaControllerView;
    public View rootView;

    /**
     * The progress loop reschedules itself only while this is true and the user is not seeking.
     */
    public boolean showing;
    /**
     * While this is true, updateProgress returns 0 without touching any view, and the progress
     * loop stops rescheduling.
     */
    public boolean userSeeking;
    /**
     * Only show reads this flag. When it is false, show does nothing.
     */
    public boolean enabled;

    public ImageView playButton;
    public ImageView fullscreenButton;
    public ImageView volumeButton;


    public SeekBar seekBar;

    public TextView currentTimeText;
    public TextView totalTimeText;
    public IjkVideoView videoView;

    /**
     * The last duration read by updateProgress, in the same millisecond units that formatTime
     * expects.
     */
    public long duration;

    public TextView seekText;

    public LinearLayout brightnessLayout;

    public VSeekBar brightnessSeekBar;

    public LinearLayout volumeLayout;
    public VSeekBar volumeSeekBar;

    public RelativeLayout showLayout;

    public ImageView pauseImage;


    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_PROGRESS:
                    updateProgress();
                    // Reschedules itself one second later. Once the user seeks or the panel hides,
                    // the chain ends, and only show starts it again.
                    if (!userSeeking && showing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000L);
                    }
                    break;
                case FADE_OUT:
                    showing = false;
                    mediaControllerView.setVisibility(View.GONE);
                    break;
                case VIDEO_REPLAY_FINISH:
                    pauseImage.setVisibility(View.GONE);
                    break;
                case VIDEO_SEEK_REPLAY:
                    // A negative value means no seek is queued. It is reset after use so that a
                    // repeated message does not seek twice.
                    if (pendingSeek >= 0) {
                        videoView.seekTo((int) pendingSeek);
                        pendingSeek = -1;
                    }
                    break;
                case GES_HIDE_SEEK_TIP:
                    seekText.setVisibility(View.GONE);
                    brightnessLayout.setVisibility(View.GONE);
                    volumeLayout.setVisibility(View.GONE);
                    break;
            }
        }

    };
    public int lastSeekIndex = -1;
    public float brightness = -1;
    /**
     * The target position for VIDEO_SEEK_REPLAY. The value -1 means none is pending.
     */
    public long pendingSeek = -1L;


    public VideoController(Context context, View rootView) {


        this.rootView = rootView;
        this.mediaControllerView = rootView.findViewById(R.id.media_contoller);
        this.videoView = rootView.findViewById(R.id.main_video);
        // The panel starts hidden, and only show makes it visible.
        this.mediaControllerView.setVisibility(View.GONE);
        this.showing = false;
        this.userSeeking = false;
        this.enabled = true;
        this.context = context;
        // Must run after mediaControllerView and rootView are assigned, because findViews searches
        // inside both.
        findViews();

    }



    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show() {
        if (!enabled) return;
        showing = true;
        mediaControllerView.setVisibility(View.VISIBLE);
        // The first update runs on the handler's next pass, and the loop then repeats every
        // second.
        handler.sendEmptyMessage(SHOW_PROGRESS);
        hideAfter(5000);
    }

    @Override
    public void hideAfter(int millisecond) {
        // A new fade replaces any pending one.
        handler.removeMessages(FADE_OUT);
        handler.sendEmptyMessageDelayed(FADE_OUT, millisecond);
    }



    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        //nothing todo
    }

    @Override
    public void setEnabled(boolean enabled) {
        //nothing todo
    }

    @Override
    public void setAnchorView(View view) {
        //nothing todo
    }

    @Override
    public void hide() {
        if (showing) {
            // Removes both the progress loop and any pending fade, so neither runs after the panel
            // is hidden.
            handler.removeMessages(SHOW_PROGRESS);
            showing = false;
            handler.removeMessages(FADE_OUT);
            mediaControllerView.setVisibility(View.GONE);
        }
    }


    /**
     * 工具方法 将毫秒转化为 HH:mm:ss 或 mm:ss 格式内容
     *
     * @param ms 毫秒
     * @return HH:mm:ss 或 mm:ss 格式内容
     */
    public final String formatTime(long ms) {
        // Example: 3725000 ms gives second 3725, sec 5, min 2 and hour 1, which formats as
        // "01:02:05". 65000 ms gives hour 0, so the result is "01:05". Minutes wrap at 60 because
        // hours are shown separately.
        int second = (int) (ms / 1000);
        int sec = second % 60;
        int min = second / 60 % 60;
        int hour = second / 3600;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    public void findViews(){
        seekBar = mediaControllerView.findViewById(R.id.seekbar);
        totalTimeText = mediaControllerView.findViewById(R.id.all_time);
        currentTimeText = mediaControllerView.findViewById(R.id.time);
        fullscreenButton = mediaControllerView.findViewById(R.id.full);
        volumeButton = mediaControllerView.findViewById(R.id.sound);
        playButton = mediaControllerView.findViewById(R.id.player_btn);

        pauseImage =  rootView.findViewById(R.id.pause_image);
        brightnessLayout = rootView.findViewById(R.id.brightness_layout);
        brightnessSeekBar = rootView.findViewById(R.id.brightness_seek);
        volumeLayout = rootView.findViewById(R.id.sound_layout) ;
        volumeSeekBar = rootView.findViewById(R.id.sound_seek);
        showLayout =  rootView.findViewById(R.id.show);
        seekText =  rootView.findViewById(R.id.seekTxt);
    }

    public void resetControls() {

        playButton.setImageResource(R.drawable.video_play_btn);
        // Puts the bar at its end on the same 0–100 scale that updateProgress uses. The
        // current-time label then shows the total time.
        seekBar.setProgress(100);
        currentTimeText.setText(totalTimeText.getText());
    }

    public final long updateProgress() {
        // While the user drags, the method returns 0 instead of the position and leaves the bar
        // where the user put it.
        if (userSeeking) return 0;

        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        this.duration = duration;
        // The total label is rewritten only when the formatted duration changes, not on every
        // tick.
        if (!formatTime(duration).equals(totalTimeText.getText().toString())) {
            totalTimeText.setText(formatTime(duration));
        }
        if (seekBar != null) {
            if (duration > 0) {
                // Example: position 30000 with duration 120000 gives 100 * 30000 / 120000 = 25.
                // Multiplying first stops integer division from truncating to 0, and the duration
                // check above avoids division by zero.
                long pos = 100L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            // The buffer percentage is already on the 0–100 scale, so it is set as the secondary
            // progress unchanged.
            seekBar.setSecondaryProgress(percent);
        }

        String text = formatTime(videoView.getCurrentPosition());
        // When the duration is unknown, the label shows 00:00 instead of the raw position.
        if (duration == 0)
            text = formatTime(0);
        currentTimeText.setText(text);
        return position;
    }

    public void setControlsEnabled(boolean enabled) {
        this.enabled = enabled;
        // Hides immediately and cancels any pending fade; the progress loop ends at its next pass.
        handler.removeMessages(FADE_OUT);
        showing = false;
        mediaControllerView.setVisibility(View.GONE);
    }


    public void showStopState() {
        // Only the views change here. The showing flag and the queued handler messages stay as
        // they were.
        pauseImage.setVisibility(View.GONE);
        mediaControllerView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.video_stop_btn);
    }


}
