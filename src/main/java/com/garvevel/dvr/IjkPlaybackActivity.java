/*
 * Plays one video clip from a local file or camera URL in an embedded player and keeps the seek
 * bar, time labels and buttons in step with it. onCreate reads the intent extras, builds the views
 * and starts loading the clip. In remote mode it also fetches the resolution on an I/O thread.
 * Once the player is prepared, a Runnable on the main-thread Handler polls the player every 100
 * ms. It shares position, currentPosition and seekForward with the seek bar listener, so a fresh
 * seek is not overwritten by a stale reading. Play, pause and the lifecycle callbacks start or
 * remove that polling. A lock or unlock stops the player, sends the camera command, reloads the
 * clip from the path returned at the saved position, and sets lockChanged so that leaving the
 * screen hands the new paths back to the caller.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.dfsx.videoijkplayer.VideoPlayView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dialog.ConfirmDialog;
import http.HttpResponse;
import http.ResponseListener;
import model.ParsedResponse;
import app.media.ShareHelper;
import app.dvr.CameraCommands;
import app.dvr.HttpUtil;
import app.dvr.Logger;
import app.dvr.MediaSaver;
import app.dvr.ResponseParser;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Playback screen for one clip. In remote mode (mode 0) it offers lock and unlock and fetches the
 * clip resolution over HTTP. Otherwise it offers crop, save to gallery and share. All positions
 * are milliseconds, and progressUpdater drives the seek bar and time label.
 */
public class IjkPlaybackActivity extends AppCompatActivity implements View.OnClickListener, VideoPlayView.PlayerController {
    public ImageButton backButton;
    public TextView titleText;
    public FrameLayout videoLayout;
    public VideoPlayView videoView;
    /**
     * Set after any successful lock or unlock response. Both back routes return a result only when
     * this is true.
     */
    public boolean lockChanged = false;
    /**
     * Last position read from the player by progressUpdater, in milliseconds. After a home press
     * it is the point that playback resumes from.
     */
    public int currentPosition = 0;
    /**
     * Holds the "pos" extra. It never moves the playback position and is only echoed back in the
     * result intent.
     */
    public int startPosition = 0;
    /**
     * Whether the user wants playback running, as opposed to whether the player is running. It
     * starts true so that onPrepared starts the clip. onPause leaves it unchanged so that onResume
     * can tell whether to restart.
     */
    public boolean playing = true;
    /**
     * True after progressUpdater detects the end of the clip. The next play then passes position,
     * which is 0 by then, to seekTo before start().
     */
    public boolean ended = false;
    /**
     * When true, taps on the video in landscape do not toggle the title and button bars.
     */
    public boolean isSplit = false;
    /**
     * Tracks whether the landscape bars are shown. It flips on each tap on the video.
     */
    public boolean controlsVisible = true;
    public SeekBar seekBar;
    public ImageButton playPauseButton;
    public boolean locked;
    public String path;
    public TextView currentTimeText;
    public TextView totalTimeText;
    public RelativeLayout titleBar;
    public ProgressBar progressBar;
    /**
     * Set just before the clip is loaded. The first poll that sees a nonzero position hides the
     * spinner and clears this flag, so the spinner is hidden only once per load.
     */
    public boolean videoReady = false;
    public ImageButton centerButton;
    public ImageButton invisibleButton;
    /**
     * Set in onUserLeaveHint. The next play consumes it to seek back to currentPosition before
     * starting.
     */
    public boolean isHome = false;
    public TextView shareButton;
    public TextView eventTimeText;
    public TextView resolutionText;
    public TextView sizeText;
    public LinearLayout buttonBar;
    public ImageButton syncButton;
    public ImageButton lockButton;
    public boolean remoteMode = false;
    public String titleResStr = "";
    public String resolution = "";
    public String size = "";
    public String time = "";
    public String event = "";
    public String eventTime = "";
    public RelativeLayout playLayout;
    /**
     * Cleared for good in onPause. While it is true, progressUpdater stops quietly on a zero
     * reading instead of treating it as the end of the clip.
     */
    public boolean neverPaused = true;
    /**
     * Camera-side path that the lock command receives. A successful response replaces it with the
     * file path it reports.
     */
    public String fPath;
    /**
     * Direction of the last user seek. It is chosen by comparing the thumb value with the last
     * polled position, and progressUpdater resets it to true once a backward seek has landed.
     */
    public boolean seekForward = true;
    public boolean mStart = false;

    public ImageButton cropButton;
    public List taskList = new ArrayList(1);

    /**
     * Seek target in milliseconds while the user drags or a seek is pending. Otherwise it equals
     * the last polled position.
     */
    public int position;
    /**
     * Most recent confirm dialog. It is kept so that a rotation can dismiss it.
     */
    public ConfirmDialog dialog = null;

    /**
     * Runs when the player reports prepared. playing starts true, so start() is called unless the user
     * paused before this point. The seek bar max is set to the duration, so its progress values
     * are milliseconds. Polling starts here whether or not playing is set.
     */
    public VideoPlayView.OnPreparedListener mOnPreparedListener = new VideoPlayView.OnPreparedListener() {
        @Override
        public void onPrepared() {
            totalTimeText.setText(formatTime(videoView.getDuration()));
            if (playing) {
                videoView.start();
                playing = true;
                ended = false;
                // Throughout this class, landscape uses the _cs button drawables and portrait uses
                // the others, so every icon change checks the orientation first.
                if(!isPortrait()) {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                }else{
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                }
            }
            seekBar.setMax(videoView.getDuration());
            scheduleProgressUpdate();
        }
    };

    /**
     * Only user drags change position and the time label. The poller's own setProgress calls
     * arrive with fromUser false, so they are ignored here.
     */
    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeLis = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                position = progress;
                // For example, with the last poll at 30000 and the thumb dragged to 10000,
                // seekForward becomes false and progressUpdater uses its backward tolerance.
                if (position > currentPosition) {
                    seekForward = true;
                } else {
                    seekForward = false;
                }
                Logger.info("mPosition " + position);
                currentTimeText.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.info("seekBar " + position);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.info("Stop seekBar " + position + "   " + seekBar.getProgress());
            // The thumb value in milliseconds goes to seekTo only on release. Writing position again
            // makes progressUpdater wait for this exact value.
            videoView.seekTo(seekBar.getProgress());
            position = seekBar.getProgress();
        }
    };

    // Polls the player position; after a seek it waits until the player has reached the target before updating the UI.
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            currentPosition = videoView.getCurrentPosition();
            final int duration = videoView.getDuration();
            Logger.info("mPosition " + position + " mCurrentPosition " + currentPosition + " mIsPosition " + seekForward + " mDuration " + duration);
            // After a forward seek, the thumb is held until the player reaches the target. For
            // example, with a target of 60000 and the player still reporting 58000, the poll
            // reposts without touching the seek bar, so the thumb does not jump back.
            if (seekForward) {
                if (position > currentPosition) {
                    Logger.info("" + (position > currentPosition));
                    handler.postDelayed(this, 100);
                    return;
                }
            } else {
                // A backward seek is accepted once the player is within 1200 ms past the target.
                // With a target of 10000, a reading of 30000 gives 11200 < 30000 and the poll
                // waits. A reading of 11000 is accepted and clears the backward state.
                if (position + 1200 < currentPosition) {
                    handler.postDelayed(this, 100);
                    Logger.info("" + (position + 1200 < currentPosition));
                    return;
                } else {
                    seekForward = true;
                }

            }

            // Makes the reading the new baseline. During normal playback the next reading is then
            // not below position, and the forward check passes.
            position = currentPosition;
            seekBar.setProgress(currentPosition);
            currentTimeText.setText(formatTime(currentPosition));

            if (currentPosition != 0 && videoReady) {

                progressBar.setVisibility(View.GONE);
                videoReady = false;
            }
            // Until the first onPause, a zero reading while isPlaying() is false ends polling without
            // rescheduling, so the end-of-clip handling below is not reached while still at zero.
            // neverPaused is only ever cleared, so after any pause this exit no longer
            // applies.
            if (!videoView.isPlaying() && currentPosition == 0 && neverPaused) {
                return;
            }

            // A reading within 500 ms of the duration counts as the end. For example, with a
            // duration of 20000 and a reading of 19600, 20100 >= 20000, so the display rewinds to
            // 0.
            if (currentPosition == duration || (currentPosition + 500 >= duration)) {
                currentPosition = position = 0;
                seekBar.setProgress(currentPosition);
                currentTimeText.setText(formatTime(currentPosition));
            }

            // The ended state is reached when isPlaying() is false and the position is 0, which includes
            // the rewind just above. It sets playing false and ended true, shows the play icons
            // and passes 0 to seekTo. It does not repost, so polling stops until play is pressed. Any
            // other reading reposts the poll after 100 ms.
            if (!videoView.isPlaying() && currentPosition == 0) {
                if (!isPortrait()) {
                    centerButton.setVisibility(View.VISIBLE);
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                }
                playing = false;
                ended = true;

                Logger.info("4 mCurrentPosition " + currentPosition);
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // Seeks to 0 while stopped, so that the next play starts from the beginning.
                videoView.seekTo(currentPosition);

            } else {
                Logger.info("3 mCurrentPosition " + currentPosition);
                handler.postDelayed(this, 100);
            }

        }
    };
    /**
     * Created during construction with no Looper argument, so it posts to the main thread.
     * progressUpdater can therefore touch views directly.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_ijk);

        // Must come first, because initViews reads remoteMode, path, size, resolution and
        // eventTime. loadVideoResolution then writes into resolutionText, which initViews has just
        // looked up.
        readExtras();
        initViews();
        loadVideoResolution();
    }

    /**
     * Requires the starting intent to carry extras. A mode of 0, or no mode at all since getInt
     * defaults to 0, selects remote mode. resolution is read only outside remote mode; lock and
     * fPath only in remote mode, where fPath is what the lock command receives.
     */
    public final void readExtras() {
        Bundle extras = getIntent().getExtras();
        remoteMode = extras.getInt("mode") == 0;
        // Not used as a starting point for playback. Playback always starts at currentPosition,
        // which is 0 here.
        startPosition = extras.getInt("pos");
        path = extras.getString("path");
        eventTime = extras.getString("videoTime");
        size = extras.getString("size");
        if (!remoteMode) {
            resolution = extras.getString("resolution");
        } else {
            locked = extras.getBoolean("lock");
            fPath = extras.getString("fPath");
        }
    }

    /**
     * Does nothing outside remote mode, where the resolution comes from the extras instead. The
     * HTTP request and the parsing run on an I/O scheduler, and only the setText call is observed
     * on the main thread.
     */
    public final void loadVideoResolution() {
        if (!remoteMode) return;
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String resolution = null;
                // Runs only in remote mode, with the query appended directly to path. With no
                // response, or a status other than 0, null is emitted and still passed to setText.
                String response = HttpUtil.get(path + "?custom=1&cmd=4005");
                if (response != null) {
                    Logger.debug("getRemoteVideoHeightAndWidth()==" + response);
                    if (response.contains("<Status>0</Status>")) {
                        // Cuts out the text between the String tags, then the part from the Width
                        // label up to the Height label and from Height up to Length.
                        String xml = response.substring(response.indexOf("<String>"), response.indexOf("</String>"));
                        String width = xml.substring(xml.indexOf("Width"), xml.indexOf("Height"));
                        String height = xml.substring(xml.indexOf("Height"), xml.indexOf("Length"));
                        // Fixed offsets skip the label and one separator, then take four
                        // characters and drop any comma. For a segment such as "Width=720," the
                        // result is substring(6,10) = "720," which becomes "720". "Height=1080,"
                        // gives "1080".
                        resolution = width.substring(6, 10).replace(",", "") + "x" + height.substring(7, 11).replace(",", "");
                    }
                }
                subscriber.onNext(resolution);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String resolution) {
                if (resolutionText != null) resolutionText.setText(resolution);
            }
        });
    }

    public final void initViews() {
        backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);

        titleText = (TextView) findViewById(R.id.bar_gallery);

        videoLayout = ((FrameLayout) findViewById(R.id.video_layout));
        videoLayout.setOnClickListener(this);

        // The player view is created in code and added to videoLayout only when a path exists.
        videoView = new VideoPlayView(this);
        videoView.setPlayBack(true);
        seekBar = findViewById(R.id.sbVideo);
        playPauseButton = findViewById(R.id.btn_playpause);
        currentTimeText = findViewById(R.id.txt_current);
        totalTimeText = findViewById(R.id.txt_total);
        titleBar = findViewById(R.id.title_bar);
        shareButton = findViewById(R.id.btn_share);
        progressBar = findViewById(R.id.progressBar);
        centerButton = findViewById(R.id.btnCenter);
        eventTimeText = findViewById(R.id.txtEventTime);
        eventTimeText.setText(eventTime);
        resolutionText = findViewById(R.id.txtResolution);
        sizeText = findViewById(R.id.txtSize);
        lockButton = findViewById(R.id.btn_lock);
        lockButton.setOnClickListener(this);
        syncButton = findViewById(R.id.btn_sync);

        syncButton.setOnClickListener(this);
        cropButton = (ImageButton) findViewById(R.id.btn_crop_video);
        cropButton.setOnClickListener(this);
        invisibleButton = findViewById(R.id.btn_invisible);
        shareButton.setOnClickListener(this);
        buttonBar = findViewById(R.id.layoutButtonBar);
        playLayout = findViewById(R.id.rly_play);

        // Outside remote mode the gallery, crop and share actions are shown and lock is hidden.
        // Remote mode does the reverse and shows the lock icon that matches the locked extra.
        if (!remoteMode) {
            if (resolution != null) {
                resolutionText.setText(resolution);
            }
            if (size != null) {
                sizeText.setText(size);
            }
            titleText.setText(getText(R.string.video));
            cropButton.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.GONE);
        } else {
            titleText.setText(getText(R.string.video_playback));
            if (size != null) {
                sizeText.setText(size);
            }
            cropButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.setBackgroundResource(locked ? R.drawable.bg_btn_playback_lock : R.drawable.bg_btn_playback_unlock);
        }
        if (!playing) {
            centerButton.setVisibility(View.VISIBLE);
            if (!isPortrait()) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            }
        }
        playPauseButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (isPortrait()) {
            titleBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Landscape hides the clip details and every action button and goes full screen. The
            // title bar follows controlsVisible.
            invisibleButton.setVisibility(View.GONE);
            if (controlsVisible) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.INVISIBLE);
            }
            eventTimeText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            if (!playing) {
                centerButton.setVisibility(View.VISIBLE);
            }
            if (!playing) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeLis);

        // The spinner stays until progressUpdater sees a nonzero position, or until a lock
        // callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        Logger.info("path " + path);
        // currentPosition is still 0 at this point, so a new load starts from the beginning.
        videoView.seekTo(currentPosition);
        videoView.setOnPreparedListener(mOnPreparedListener);
        videoView.setPlayerController(this);
        videoReady = true;
        if (path != null) {
            videoView.setVideoPath(path);
            // Removing the view first keeps addView from failing on a child that already has a
            // parent. Index 0 places the video under the other children of videoLayout.
            videoLayout.removeView(videoView);
            videoLayout.addView(videoView, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
        if (isPortrait()) {
            titleBar.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
            eventTimeText.setVisibility(View.VISIBLE);
            resolutionText.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            // In portrait a paused clip shows only the play icon on playPauseButton. The center
            // button is used only in landscape.
            if (!playing) {
                centerButton.setVisibility(View.GONE);
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }
            invisibleButton.setVisibility(View.INVISIBLE);

            if (remoteMode) {
                shareButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.GONE);
                syncButton.setVisibility(View.GONE);
                lockButton.setVisibility(View.VISIBLE);
                lockButton.setBackgroundResource(locked ? R.drawable.bg_btn_playback_lock : R.drawable.bg_btn_playback_unlock);
            } else {
                shareButton.setVisibility(View.VISIBLE);
                cropButton.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            invisibleButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            eventTimeText.setVisibility(View.GONE);
            resolutionText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            if (!playing) {
                centerButton.setVisibility(View.VISIBLE);
            }

            if (!playing) {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shown for every player error. Any dismissal, including the OK button, closes the screen with
     * the back transition.
     */
    public final void showDamagedDialog() {
        String text = remoteMode ? getString(R.string.video_damaged_SD) : getString(R.string.video_damaged);
        dialog = new ConfirmDialog(this, null, text, getString(R.string.ok));
        dialog.show();
        dialog.setDismissListener(new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface confirmDialog) {
                finish();
                overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
            }
        });
    }

    /**
     * Any orientation other than portrait, including undefined, is handled as landscape.
     */
    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;// 竖屏
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.bar_left_imgBtn:
                // The result is set only after a lock change in remote mode. pos is returned
                // unchanged from the starting intent, and fPath and path carry the values after
                // the last change.
                if (remoteMode && lockChanged) {
                    Logger.error("add lock");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("pos", startPosition);
                    resultIntent.putExtra("fPath", fPath);
                    resultIntent.putExtra("path", path);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
                overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
                break;

            case R.id.video_layout:
                // Taps only toggle the bars in landscape, and not while isSplit is set. The two
                // animations run with the visibility change, and controlsVisible flips afterward.
                if (isPortrait() || isSplit) break;
                if (controlsVisible) {
                    titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
                    titleBar.setVisibility(View.INVISIBLE);
                    buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
                    buttonBar.setVisibility(View.INVISIBLE);
                } else {
                    titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
                    titleBar.setVisibility(View.VISIBLE);
                    buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
                    buttonBar.setVisibility(View.VISIBLE);
                }
                controlsVisible = !controlsVisible;
                break;
            case R.id.btn_sync:
                // Save the video to gallery
                Logger.debug("Playback path:" + path);
                // This button is shown only outside remote mode, where path is a local file path.
                File file = new File(path);
                Logger.debug("Playback path:" + file.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                sendBroadcast(intent);

                MediaSaver mediaSaver = new MediaSaver(IjkPlaybackActivity.this);
                String mimeType = null;
                // The type is picked by a substring anywhere in the path, not only in the
                // extension. A path containing neither substring leaves mimeType null, and null is
                // passed on to saveToGallery.
                if(path.contains("mp4") || path.contains("MP4")) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
                } else if(path.contains("mov") || path.contains("MOV")) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mov");
                }
                // The success toast is posted with runOnUiThread, so it works whichever thread
                // MediaSaver calls back on. A failure shows nothing.
                mediaSaver.setCallback(new MediaSaver.MediaSaveCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
                    }
                });
                mediaSaver.saveToGallery(IjkPlaybackActivity.this, file.getAbsolutePath(), mimeType);

                break;

            case R.id.btnCenter:
                if (!playing) {
                    centerButton.setVisibility(View.GONE);
                    Logger.debug(" mIsEnd  " + ended + ", mPosition " + position);
                    // After the end, progressUpdater has reset position to 0, so seekTo receives 0
                    // before start(). After a home press, the last polled currentPosition is passed
                    // instead, and isHome is cleared so this happens once.
                    if (ended) {
                        videoView.seekTo(position);
                    }

                    Logger.info("a " + "mCurrentPosition " + currentPosition);
                    if (isHome) {
                        isHome = false;
                        Logger.debug(" home press position:" + currentPosition);
                        videoView.seekTo(currentPosition);
                    }

                    videoView.start();

                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    playing = true;
                    ended = false;
                    scheduleProgressUpdate();
                }
                break;
            case R.id.btn_playpause:
                // A pause removes the pending poll, so the seek bar freezes at the last reading
                // until play schedules polling again.
                if (playing) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    if (!isPortrait()) {
                        centerButton.setVisibility(View.VISIBLE);
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
                    }
                    playing = false;

                    handler.removeCallbacks(progressUpdater);
                } else {
                    Logger.debug(" mIsEnd  " + ended);
                    // Same order as the center button: seekTo with the stored value first, then start().
                    if (ended) {
                        videoView.seekTo(position);
                    }
                    Logger.info("a " + "mCurrentPosition " + currentPosition);
                    if (isHome) {
                        isHome = false;
                        Logger.debug(" " + currentPosition);
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isPortrait()) {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    if (centerButton != null) {
                        centerButton.setVisibility(View.GONE);
                    }
                    playing = true;
                    ended = false;
                    scheduleProgressUpdate();
                }
                break;


            case R.id.btn_crop_video:

                // Opens the editor with the same path. finish() takes this screen off the back
                // stack, so leaving the editor does not return here.
                Intent editIntent = new Intent(IjkPlaybackActivity.this, VideoEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                editIntent.putExtras(bundle);
                editIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(editIntent);
                finish();

                break;

            case R.id.btn_share:
                Logger.info("start shareFiles");
                File shareFile = new File(path);
                // Passes the path unchanged with a generic video type. The File object built above
                // is not passed.
                ShareHelper.shareFile(IjkPlaybackActivity.this, getString(R.string.share),
                        getString(R.string.share), "video share", path, "video/*");
                break;
            case R.id.btn_lock:
                if (!remoteMode) {
                    lockButton.setVisibility(View.GONE);
                } else if (locked) {
                    // Lock and unlock send the same command and are told apart only by the locked
                    // flag. Outside remote mode the button only hides itself.
                    dialog = new ConfirmDialog(this, null, getString(R.string.unlock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface confirm) {
                            progressBar.setVisibility(View.VISIBLE);
                            // The position is saved before stop(), so the reload in either
                            // callback resumes at the same point.
                            int pos = videoView.getCurrentPosition();
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                            // The player stays stopped while the command runs. It is reloaded only
                            // in onSucceed or onFailure, from path, which the response may have
                            // changed.
                            videoView.stop();
                            CameraCommands.lockFile(8011, fPath, 8011, new ResponseListener() {
                                public void onFinish(int what) {
                                }

                                public void onStart(int what) {
                                }

                                public void onSucceed(int what, HttpResponse response) {
                                    int responseCode = response.getHeaders().getResponseCode();
                                    String result = (String) response.get();
                                    Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getElapsedMillis()) + ", result:\n" + result);

                                    // On success the flag flips. If the response parses but has no
                                    // file path, fPath becomes null and path keeps its old value.
                                    // Otherwise the device path becomes a URL: the drive prefix
                                    // turns into the camera address and backslashes into slashes.
                                    locked = false;
                                    ParsedResponse parsedResponse = ResponseParser.parse(result);
                                    if (parsedResponse != null) {
                                        fPath = parsedResponse.getFilePath();
                                        if (fPath != null) {
                                            path = fPath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                            Logger.info("onSucceed fPath:" + fPath);
                                        }
                                    }
                                    // lockChanged makes both back routes return the new fPath and
                                    // path to the caller.
                                    lockChanged = true;
                                    if (!locked) {
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.unlock_suc), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.unlock_fail), Toast.LENGTH_SHORT).show();
                                    }

                                    // The player and views are touched only if the screen is not
                                    // closing. If the user left while the request was pending,
                                    // state is updated but nothing is reloaded.
                                    if (!isFinishing()) {
                                        lockButton.setBackgroundResource(R.drawable.bg_btn_playback_unlock);
                                        progressBar.setVisibility(View.GONE);
                                        videoView.setVideoPath(path);
                                        videoView.seekTo(pos);
                                        videoView.start();
                                        playing = true;
                                        ended = false;
                                        // Reattaching the view after setVideoPath repeats the
                                        // sequence used on first load in initViews.
                                        videoLayout.removeView(videoView);
                                        videoLayout.addView(videoView, 0);
                                    }


                                }

                                // On failure the icon returns to its state before the request, and
                                // locked is unchanged. The stopped clip reloads at the same point.
                                public void onFailure(int what, HttpResponse response) {
                                    if (!isFinishing()) {
                                        lockButton.setBackgroundResource(R.drawable.bg_btn_playback_lock);
                                        progressBar.setVisibility(View.GONE);
                                        videoView.setVideoPath(path);
                                        videoView.seekTo(pos);
                                        videoView.start();
                                        playing = true;
                                        ended = false;
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.unlock_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                } else {
                    // Mirrors the unlock branch with the flag, icons and messages reversed:
                    // success sets locked true and shows the lock icon.
                    dialog = new ConfirmDialog(this, null, getString(R.string.lock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                        public void onConfirm(DialogInterface dialog) {
                            progressBar.setVisibility(View.VISIBLE);
                            int pos = videoView.getCurrentPosition();
                            if (videoView.isPlaying()) {
                                videoView.pause();
                            }
                            videoView.stop();
                            CameraCommands.lockFile(8011, fPath, 8011, new ResponseListener() {
                                public void onFinish(int what) {
                                }

                                public void onStart(int what) {
                                }

                                public void onSucceed(int what, HttpResponse response) {
                                    int responseCode = response.getHeaders().getResponseCode();
                                    String result = (String) response.get();
                                    Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getElapsedMillis()) + ", result:\n" + result);

                                    locked = true;
                                    ParsedResponse parsedResponse = ResponseParser.parse(result);
                                    if (parsedResponse != null) {
                                        fPath = parsedResponse.getFilePath();
                                        if (fPath != null) {
                                            path = fPath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                            Logger.info("onSucceed fPath:" + fPath);
                                        }
                                    }
                                    lockChanged = true;
                                    if (locked) {
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.lock_suc), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.lock_fail), Toast.LENGTH_SHORT).show();
                                    }

                                    if (!isFinishing()) {
                                        lockButton.setBackgroundResource(R.drawable.bg_btn_playback_lock);
                                        progressBar.setVisibility(View.GONE);
                                        videoView.setVideoPath(path);
                                        videoView.seekTo(pos);
                                        videoView.start();
                                        playing = true;
                                        ended = false;
                                        videoLayout.removeView(videoView);
                                        videoLayout.addView(videoView, 0);
                                    }

                                }

                                // On failure the icon returns to unlock, locked stays false, and
                                // the clip reloads from the unchanged path at the saved position.
                                public void onFailure(int what, HttpResponse response) {
                                    if (!isFinishing()) {
                                        lockButton.setBackgroundResource(R.drawable.bg_btn_playback_unlock);
                                        progressBar.setVisibility(View.GONE);
                                        videoView.setVideoPath(path);
                                        videoView.seekTo(pos);
                                        videoView.start();
                                        playing = true;
                                        ended = false;
                                        Toast.makeText(IjkPlaybackActivity.this, IjkPlaybackActivity.this.getString(R.string.lock_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                }
                break;
        }

    }

    /**
     * The first poll comes 300 ms after the call. progressUpdater then reposts itself every 100 ms
     * until it reaches the ended state or its callbacks are removed.
     */
    public final void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 300);
    }

    /**
     * Hours are computed but not printed. For example, 3725000 ms gives 3725 seconds, hours 1,
     * mins 62 - 60 = 2 and secs 5, so the label reads "02:05". Because mins is below 60, mins %
     * 3600 has no effect.
     */
    public final String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int mins = (seconds / 60) - hours * 60;
        int secs = seconds - hours * 3600 - mins * 60;
        return String.format("%02d:%02d", mins % 3600, secs);
    }

    @Override
    public void onPause() {
        // Clears neverPaused and removes the poll but leaves playing as it was, so onResume
        // restarts playback only if the user had not paused.
        neverPaused = false;
        handler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        Logger.info("ActivityonPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("ActivityonResume");
        // Resumes only if the user had not paused. startPlaybackIfPaused calls start() and reschedules
        // polling only when isPlaying() is false, since onPause removed the poll.
        if (playing) {
            startPlaybackIfPaused();
        }
    }

    /**
     * The null check covers a call after onDestroy has released the player and cleared videoView.
     */
    public final void startPlaybackIfPaused() {
        if (videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.start();
                scheduleProgressUpdate();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Same result handling as the title-bar back button. It returns false instead of
            // calling super, because finish() has already closed the screen.
            case KeyEvent.KEYCODE_BACK:
                if (remoteMode && lockChanged) {
                    Logger.error("add lock");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("pos", startPosition);
                    resultIntent.putExtra("fPath", fPath);
                    resultIntent.putExtra("path", path);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
                overridePendingTransition(R.anim.trans_in_left, R.anim.trans_out_right);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        // The poll is removed before the player is released and videoView is cleared, because a
        // pending progressUpdater run would otherwise dereference the null field.
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        videoView.stop();
        videoView.stopPlayback();
        videoView.release();
        videoView = null;
    }

    @Override
    public void onUserLeaveHint() {
        Logger.debug("onUserLeaveHint");
        super.onUserLeaveHint();
        // Marks a home press so the next play passes currentPosition to seekTo first.
        isHome = true;
    }
    @Override
    public void onPlayerError(IMediaPlayer mp, int what, int extra) {
        showDamagedDialog();
    }

}
