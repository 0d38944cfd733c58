/*
 * Plays one video clip in a player view: a local file, or a clip the camera serves over HTTP when
 * the "mode" extra is 0. onCreate reads the intent extras and, for local clips, builds the list of
 * files that swipes move through; onResume then builds the layout through setupViews and, for
 * remote clips, asks the camera for the clip's resolution on a background thread. While the clip
 * plays, a PlaybackTicker posted on the main handler about every 100 ms moves the seek bar and
 * time label; scheduleTicker starts it and cancelTicker stops it. The play/pause button, center
 * button and seek bar share the flags isPlaying, isEnd, seekPosition and seekForward with the
 * ticker. Remote clips can be locked or unlocked through a camera command, which stops playback
 * and reopens the clip at the same position. After a lock change, the back key and back button
 * hand the new fPath and path back to the caller. In landscape the window goes fullscreen and a
 * tap shows or hides the title and button bars.
 */
package com.garvevel.dvr;

import dialog.ConfirmDialog;

import model.ParsedResponse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpResponse;
import http.ResponseListener;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import storage.StoragePaths;
import app.dvr.Logger;
import app.dvr.HttpUtil;
import app.dvr.CameraCommands;
import app.dvr.ResponseParser;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Playback4Activity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * The player view. setupViews looks it up again after every setContentView, so a fresh view
     * and player come with each resume.
     */
    private VideoView videoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private RelativeLayout progressLayout;
    private ImageButton backButton;
    private ImageView lockButton;
    private LinearLayout buttonBar;
    private GestureDetector gestureDetector;
    private RelativeLayout titleBar;

    /**
     * Last playback position in milliseconds as read by the ticker. It is where setupViews reopens
     * the clip, where playback resumes after leaving through Home, and the point against which a
     * drag on the seek bar is judged forward or backward.
     */
    private int currentPosition = 0;
    private int threshold = 80;

    /**
     * Keeps the seek bar and the time label in step with playback and
     * resets the controls once the clip has reached its end.
     */
    private static class PlaybackTicker implements Runnable {

        /**
         * Set once by cancel and never cleared, so a cancelled ticker stays dead and
         * scheduleTicker has to build a new one.
         */
        private boolean cancelled = false;
        /**
         * Held weakly so that a post still waiting in the handler queue does not keep the activity
         * alive on its own.
         */
        private WeakReference<Playback4Activity> activityRef;

        public PlaybackTicker(Playback4Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {

            // A cancelled ticker stops here without touching the views or reposting, which ends
            // its chain of posts.
            if (cancelled) {
                return;
            }

            Playback4Activity mTopActivity = activityRef.get();
            // A finishing activity ends the chain too, so no updates run against views that are
            // being torn down.
            if (mTopActivity.isFinishing()) {
                return;
            }

            mTopActivity.currentPosition = (int) mTopActivity.videoView
                    .getCurrentPosition();
            // The duration is read on every tick and compared with the position further down to
            // detect the end of the clip.
            int duration = (int) mTopActivity.videoView.getDuration();

            // While a seek is pending, the ticker must not move the seek bar back to the player's
            // old position. It holds off its update until the player has reached the target.
            // Because the same tests also fail during a drag, the thumb is not pulled away from
            // the user's finger. Example: a drag from 10000 to 30000 ms sets seekPosition to 30000
            // with seekForward true. Ticks that read 10100 or 10200 repost without updating, until
            // a read of 30000 or more lets them through.
            if (mTopActivity.seekForward) {
                if (mTopActivity.seekPosition <= mTopActivity.currentPosition) {
                    // the player has reached the seek target

                } else {
                    // wait until the player catches up with the forward seek
                    mTopActivity.handler.postDelayed(this, 100);
                    return;
                }

            } else {
                // backward seek: wait until the player is near the target
                if (mTopActivity.seekPosition + 1200 < mTopActivity.currentPosition) {
                    // Example: a drag from 20000 back to 5000 ms keeps reposting while the player
                    // reads above 6200. Once it reads 6200 or less, the bar is updated and the
                    // flag below returns to forward. The 1200 ms margin lets this pass even if the
                    // player lands a little after the target.
                    mTopActivity.handler.postDelayed(this, 100);
                    return;
                } else {
                    mTopActivity.seekForward = true;
                }
            }
            // Tracking the position here is what keeps seekPosition no greater than the next
            // reading during plain playback. Only a user drag raises or lowers it away from the
            // player.
            mTopActivity.seekPosition = mTopActivity.currentPosition;
            mTopActivity.seekBar.setProgress(mTopActivity.currentPosition);
            mTopActivity.currentTimeView
                    .setText(mTopActivity.formatTime(mTopActivity.currentPosition));

            // The loading overlay stays up until the first tick that reads a nonzero position.
            // setupViews and onFling set loadingShown when they show the overlay.
            if (mTopActivity.currentPosition != 0 && mTopActivity.loadingShown) {
                mTopActivity.progressLayout.setVisibility(View.GONE);
                mTopActivity.loadingShown = false;
            }

            // Only an exact match of position and duration counts as the end. The controls are
            // then reset to 0, and the play button is disabled until the check below sees the
            // player stopped at 0 and enables it again.
            if (mTopActivity.currentPosition == duration) {
                mTopActivity.currentPosition = 0;
                mTopActivity.seekPosition = 0;
                mTopActivity.playPauseButton.setEnabled(false);
                mTopActivity.seekBar
                        .setProgress(mTopActivity.currentPosition);
                mTopActivity.currentTimeView
                        .setText(mTopActivity.formatTime(mTopActivity.currentPosition));
            }

            // When isPlaying() is false at position 0, the clip is treated as finished. isEnd makes the
            // next play press pass seekPosition. The ticker returns without reposting, so updates
            // stop until scheduleTicker runs again.
            if (!mTopActivity.videoView.isPlaying()
                    && mTopActivity.currentPosition == 0) {
                // Re-enables the button that the end check above may have disabled.
                mTopActivity.playPauseButton.setEnabled(true);
                // In landscape the paused state is shown by the center button and the landscape
                // play icon. In portrait it is shown only by the play icon in the button bar.
                if (!mTopActivity.isPortrait()) {
                    mTopActivity.centerButton.setVisibility(View.VISIBLE);
                    mTopActivity.playPauseButton
                            .setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    mTopActivity.playPauseButton
                            .setBackgroundResource(R.drawable.bg_btn_play);
                }
                mTopActivity.isPlaying = false;
                mTopActivity.isEnd = true;
                mTopActivity.videoView.pause();
                // Rewinds the player to the start, since currentPosition is 0 on this path.
                mTopActivity.videoView.seekTo(mTopActivity.currentPosition);
                return;
            }
            // Normal case: the next tick follows 100 ms later, so the bar and label move about ten
            // times a second.
            mTopActivity.handler.postDelayed(this, 100);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so ticker posts and the
     * delayed layout change run on the main thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Absolute paths of the plain files in the local video folder. It is filled only in local
     * mode, and onFling moves through it.
     */
    private List<String> fileList = new ArrayList<String>(1);
    /**
     * Position of the current path in fileList. indexOf gives -1 when the opening path is not
     * among the collected files.
     */
    private int listIndex;
    private int listSize;
    /**
     * Taken from the "pos" extra and sent back unchanged in the result intent after a lock change.
     * Playback itself starts from currentPosition.
     */
    private int startPosition = 0;
    /**
     * Starts true, so the first onPrepared starts playback at once. A pause sets it false, and a
     * rebuilt layout keeps that paused state.
     */
    private boolean isPlaying = true;
    /**
     * Set by the ticker when it finds the clip stopped at 0. The next play press then seeks to
     * seekPosition before starting.
     */
    private boolean isEnd = false;
    /**
     * Set by onFling and cleared by onDown, so the UP event that ends a swipe does not also toggle
     * the bars in onTouch.
     */
    private boolean isScrolling = false;
    private LinearLayout topVideoLayout;
    private LinearLayout videoLayout;
    private ImageButton playPauseButton;
    private ImageButton centerButton;
    /**
     * Whether the landscape title and button bars are shown. Both setupViews and
     * onConfigurationChanged honour it, so a hidden state survives a rotation or a resume.
     */
    private boolean controlsVisible = true;
    private boolean loadingShown = false;
    /**
     * Set in onUserLeaveHint. The next play press then seeks to currentPosition before starting
     * and clears the flag.
     */
    private boolean wasHomePressed = false;
    /**
     * Target of the last seek-bar drag, in milliseconds. The ticker compares it with the player
     * position to decide whether the seek has taken effect.
     */
    private int seekPosition;
    private boolean isActive = true;
    /**
     * Lock state of the remote clip. It starts from the "lock" extra and is changed only by a
     * successful lock or unlock reply.
     */
    private boolean locked;
    /**
     * Direction of the last drag: true when the target lies after currentPosition. The ticker
     * resets it to true once a backward seek has landed.
     */
    private boolean seekForward = true;
    /**
     * Becomes true after any successful lock or unlock. Leaving the screen then returns RESULT_OK
     * with the new paths.
     */
    private boolean lockChanged = false;
    private RelativeLayout playLayout;
    /**
     * onResume calls setupViews only while this is false and then sets it back to false.
     */
    private boolean needsLayoutRefresh = false;
    /**
     * True when the "mode" extra is 0. Any other value means a local file.
     */
    private boolean isRemote = false;
    private TextView galleryTitleView;
    private String emptyText = "";
    private String path;
    /**
     * The camera-side file path sent with the lock command. path is what the player opens, and for
     * remote clips it is built from fPath after a lock change.
     */
    private String fPath;
    private String resolution = "";
    private String size = "";
    private TextView eventTimeView;
    private TextView resolutionView;
    private TextView sizeView;
    private String videoWidth = "";
    private String videoHeight = "";
    private String videoTime = "";
    private ImageButton invisibleButton;

    /**
     * At most one ticker chain is live. scheduleTicker cancels the old instance before posting a
     * new one.
     */
    private PlaybackTicker ticker = null;

    /**
     * Toggles between pause and play. Pausing also stops the ticker, so the bar freezes at the
     * paused position. Playing restarts the ticker after 300 ms.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlaying) {
                videoView.pause();
                if (!isPortrait()) {
                    centerButton.setVisibility(View.VISIBLE);
                    playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
                } else {
                    playPauseButton
                            .setBackgroundResource(R.drawable.bg_btn_play);
                }

                isPlaying = false;
                cancelTicker();
            } else {
                Logger.debug(" mIsEnd  " + isEnd);
                if (isEnd) {
                    // At the end of a clip, passes the last seek target before start() is called.
                    videoView.seekTo(seekPosition);
                }
                Logger.info("a mCurrentPosition " + currentPosition);
                // After the user has left through Home, playback resumes from the last position
                // the ticker saw instead of from where the reopened player stands.
                if (wasHomePressed) {
                    wasHomePressed = false;
                    Logger.debug(" " + currentPosition);
                    videoView.seekTo(currentPosition);
                }
                videoView.start();
                if (!isPortrait()) {
                    playPauseButton
                            .setBackgroundResource(R.drawable.bg_btn_pause_cs);
                } else {
                    playPauseButton
                            .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                }
                if (centerButton != null) {
                    centerButton.setVisibility(View.GONE);
                }
                isPlaying = true;
                isEnd = false;
                // A new ticker takes over from any old one, with the first update 300 ms after
                // start.
                scheduleTickerDefault();
            }
        }
    };
    /**
     * Opens a store page through a market: URI and then closes this screen.
     */
    private DialogInterface.OnClickListener marketListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Uri uri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            finish();
        }
    };
    /**
     * Kept in a field so that a rotation can dismiss whichever lock or unlock confirmation is
     * open.
     */
    private ConfirmDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        System.gc();

        Vitamio.isInitialized(getApplicationContext());

        Intent intent = getIntent();
        // The activity must be started with extras. Every value below is read from this bundle
        // with no fallback for a missing bundle.
        Bundle bundle = intent.getExtras();
        startPosition = bundle.getInt("pos");
        int mode = bundle.getInt("mode");
        // Remote clips also carry the lock state and the camera file path. Local clips carry a
        // resolution label instead, and their resolution is never fetched.
        isRemote = mode == 0;

        if (isRemote) {
            locked = bundle.getBoolean("lock");
            fPath = bundle.getString("fPath");
            path = bundle.getString("path");
            videoTime = bundle.getString("videoTime");
            size = bundle.getString("size");
            Logger.debug("Playback path:" + path);
        } else {
            path = bundle.getString("path");
            resolution = bundle.getString("resolution");
            size = bundle.getString("size");
            videoTime = bundle.getString("videoTime");
        }

        // Local mode collects the plain files directly in videoDir, in the order listFiles returns
        // them. If the folder is missing or empty, the list stays empty and listIndex and listSize
        // stay 0.
        if(!isRemote){
            File mFileList[] = null;

            // listFiles gives null when the folder is missing or cannot be read. The check below
            // then leaves fileList empty.
            mFileList = new File(StoragePaths.videoDir).listFiles();

            Logger.debug("Path 2 =   " + (mFileList != null));
            if (mFileList != null && mFileList.length > 0) {

                for (File file : mFileList) {

                    if (file.isDirectory()) {
                        continue;
                    }

                    fileList.add(file.getAbsolutePath());
                }

                // When the opening path is not one of the collected absolute paths, listIndex
                // becomes -1.
                listIndex = fileList.indexOf(path);
                listSize = fileList.size();
                Logger.debug("mPosition_local " + listIndex + " mSize " + listSize);
            }
        }
        Logger.warn("file.path == " + path);
    }

    @Override
    protected void onPause() {
        // The ticker is stopped before the player pauses, so no tick reads the paused player. On
        // the next resume setupViews reopens the clip at currentPosition.
        isActive = false;
        cancelTicker();
        videoView.pause();
        Logger.info("ActivityonPause");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any post still queued, so the handler does not run a tick after the activity is
        // gone.
        cancelTicker();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Logger.info("ActivityonResume");

        // Runs on every resume while needsLayoutRefresh is false. The layout and player are
        // rebuilt, the clip reopens at currentPosition, and it plays again only if isPlaying is
        // still true.
        if (!needsLayoutRefresh)
            setupViews();
        needsLayoutRefresh = false;

        // The request runs on its own thread, so onResume does not wait for the camera. The label
        // change it posts with runOnUiThread runs when the reply comes.
        if (isRemote) {
            // Started after setupViews, so resolutionView already points at the current layout
            // when the reply arrives. A new request goes out on every resume.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchRemoteResolution();
                }

            });
            thread.start();
        }
        super.onResume();
    }

    /**
     * Asks the camera for the width and height of the remote clip and shows them.
     */
    private void fetchRemoteResolution() {
        // Blocking HTTP request for the clip's details, sent to the clip URL with a query string
        // added. A null reply changes nothing, so the label keeps the text the layout gave it.
        String returnValue = HttpUtil.get(path + "?custom=1&cmd=4005");
        if (returnValue != null) {
            Logger.debug("getRemoteVideoHeightAndWidth()==" + returnValue);
            if (returnValue.contains("<Status>0</Status>")) {
                // Keeps the text from the opening String tag to the closing one. The Width and
                // Height pieces are cut out of it by the positions of the labels "Width", "Height"
                // and "Length".
                String videoInfo = returnValue.substring(returnValue.indexOf("<String>"), returnValue.indexOf("</String>"));
                String videoWidthInfo = videoInfo.substring(videoInfo.indexOf("Width"), videoInfo.indexOf("Height"));
                String videoHeightInfo = videoInfo.substring(videoInfo.indexOf("Height"), videoInfo.indexOf("Length"));
                // The fixed offsets skip the label plus one separator character and take four
                // characters, then drop a comma. For a text such as Width:720,Height:480,Length
                // the width piece is "Width:720,", whose characters 6 to 9 are "720,", giving 720.
                // The height piece is "Height:480,", whose characters 7 to 10 are "480,", giving
                // 480. A four-digit value such as 1920 fills all four characters.
                videoWidth = videoWidthInfo.substring(6, 10).replace(",", "");
                videoHeight = videoHeightInfo.substring(7, 11).replace(",", "");
                // Views may only be changed on the main thread, so the label update is posted
                // there from this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionView.setText(videoWidth + "x" + videoHeight);
                    }
                });
            } else {
                // A reply without status 0 hides the resolution label instead of showing wrong
                // numbers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resolutionView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open lock confirmation is closed on rotation, unless the activity is already
        // finishing.
        if (confirmDialog != null && confirmDialog.isShowing() && !isFinishing())
            confirmDialog.dismiss();
        if (isPortrait()) {
            // The portrait layout is replaced 300 ms later with fresh MATCH_PARENT parameters
            // centred in the parent with no margins. This is the layout the player ends up with.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
                            .getLayoutParams();

                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    params.setMargins(0, 0, 0, 0);
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(

                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    newParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    newParams.topMargin = 0;
                    newParams.setMargins(0, 0, 0, 0);
                    videoView.setLayoutParams(newParams);
                }
            }, 300);

            // Portrait shows the bars and the event time, resolution and size labels in every
            // case, whatever controlsVisible says.
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeView.setVisibility(View.VISIBLE);
            resolutionView.setVisibility(View.VISIBLE);
            sizeView.setVisibility(View.VISIBLE);
            // In portrait a paused clip is shown by the bar's play icon, so the center button is
            // hidden.
            if (!isPlaying) {
                centerButton.setVisibility(View.GONE);
            }
            if (!isPlaying) {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_play);
            } else {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_playback_pause);
            }

            topVideoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            invisibleButton.setVisibility(View.INVISIBLE);
            // The lock control exists only for remote clips. Its icon follows the current locked
            // value.
            if (isRemote) {
                lockButton.setVisibility(View.VISIBLE);

                lockButton
                        .setBackgroundResource(locked ? R.drawable.bg_btn_playback_lock
                                : R.drawable.bg_btn_playback_unlock);
            } else {
                lockButton.setVisibility(View.GONE);
            }
            // Leaving landscape ends fullscreen, so the status bar returns.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            // Landscape hides the info panels and the lock button. The title and button bars
            // follow controlsVisible, so bars the user hid stay hidden after a rotation.
            topVideoLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            invisibleButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            if (controlsVisible) {
                buttonBar.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
            } else {
                buttonBar.setVisibility(View.INVISIBLE);
                titleBar.setVisibility(View.INVISIBLE);
            }
            eventTimeView.setVisibility(View.GONE);
            resolutionView.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);

            // In landscape a paused clip shows the center button as a large play control.
            if (!isPlaying) {
                centerButton.setVisibility(View.VISIBLE);
            }

            if (!isPlaying) {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(

                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.topMargin = 0;
            params.setMargins(0, 0, 0, 0);
            // In landscape the player fills its parent at once, with no delay.
            videoView.setLayoutParams(params);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Builds the whole screen from scratch: it inflates the layout, binds the views, wires every
     * listener and opens path at currentPosition. onResume calls it, so all view fields point at
     * the latest layout only after it has run.
     */
    private void setupViews() {
        setContentView(R.layout.activity_playback4);

        backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
        galleryTitleView = (TextView) findViewById(R.id.bar_gallery);
        videoView = (VideoView) findViewById(R.id.softMonitor);
        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        currentTimeView = (TextView) findViewById(R.id.txt_current);
        totalTimeView = (TextView) findViewById(R.id.txt_total);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        progressLayout = (RelativeLayout) findViewById(R.id.layoutProgress);
        centerButton = (ImageButton) findViewById(R.id.btnCenter);
        eventTimeView = (TextView) findViewById(R.id.txtEventTime);
        eventTimeView.setText(videoTime);
        resolutionView = (TextView) findViewById(R.id.txtResolution);
        sizeView = (TextView) findViewById(R.id.txtSize);
        topVideoLayout = (LinearLayout) findViewById(R.id.layout_video_Top);
        videoLayout = (LinearLayout) findViewById(R.id.layout_video);
        playLayout = (RelativeLayout) findViewById(R.id.rly_play);
        invisibleButton = (ImageButton) findViewById(R.id.btn_invisible);

        // Local clips show the resolution and size passed in the extras. For remote clips only the
        // size comes from the extras, and fetchRemoteResolution fills in the resolution.
        if (!isRemote) {
            if (resolution != null)
                resolutionView.setText(resolution);
            if (size != null)
                sizeView.setText(size);
            galleryTitleView.setText(getText(R.string.video));
        } else {
            galleryTitleView.setText(getText(R.string.video_playback));
            if (size != null)
                sizeView.setText(size);
        }
        // All touches on the player go to onTouch. In local mode onTouch forwards them to this
        // detector to recognise swipes.
        gestureDetector = new GestureDetector(this);
        videoView.setOnTouchListener(this);
        videoView.setLongClickable(true);
        gestureDetector.setIsLongpressEnabled(true);

        // Restores the paused look after a rebuild. A clip paused before onPause comes back
        // paused, with the icon for the current orientation.
        if (!isPlaying) {
            centerButton.setVisibility(View.VISIBLE);
            if (!isPortrait()) {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_play);
            }
        }
        playPauseButton.setOnClickListener(playPauseListener);
        // Acts only while paused. It follows the same steps as the play branch of
        // playPauseListener: seek to the last target after an end, or to currentPosition after a
        // Home exit, then start and restart the ticker.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPlaying) {
                    centerButton.setVisibility(View.GONE);
                    Logger.debug(" mIsEnd  " + isEnd + ", mPosition "
                            + seekPosition);
                    if (isEnd) {
                        videoView.seekTo(seekPosition);
                    }
                    Logger.info("a mCurrentPosition " + currentPosition);
                    if (wasHomePressed) {
                        wasHomePressed = false;
                        Logger.debug(" home press position:" + currentPosition);
                        videoView.seekTo(currentPosition);
                    }
                    videoView.start();
                    if (!isPortrait()) {
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                    isPlaying = true;
                    isEnd = false;
                    scheduleTickerDefault();
                }
            }
        });
        // Looked up in both modes: remote clips get the lock icon and handler, local clips hide
        // it.
        lockButton = (ImageView) findViewById(R.id.btn_lock);
        if (isRemote) {
            lockButton
                    .setBackgroundResource(locked ? R.drawable.bg_btn_playback_lock
                            : R.drawable.bg_btn_playback_unlock);
            lockButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both branches send the same request with fPath. The current value of locked
                    // alone decides which confirmation, icon and toast apply. The position is read
                    // before pause() and stopPlayback() so the clip can be reopened there afterwards.
                    if (locked) {
                        confirmDialog = new ConfirmDialog(Playback4Activity.this,
                                null, getString(R.string.unlock_confirm),
                                getString(R.string.cancel),
                                getString(R.string.ok));
                        confirmDialog.setCallback(new ConfirmDialog.Callback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {

                                // The overlay stays up while the camera handles the command. The
                                // player is stopped first, so the clip is not being streamed while
                                // its state changes.
                                progressLayout.setVisibility(View.VISIBLE);
                                final long pos = videoView.getCurrentPosition();
                                videoView.pause();
                                videoView.stopPlayback();
                                // The reply arrives in this listener. Only onSucceed and onFailed
                                // do any work.
                                CameraCommands.lockFile(8011, fPath, 8011, new ResponseListener() {
                                    @Override
                                    public void onStart(int what) {

                                    }

                                    @Override
                                    public void onSucceed(int what, HttpResponse response) {
                                        // The response code and the time taken are formatted into
                                        // one string that goes only to the log.
                                        int responseCode = response.getHeader().getResponseCode();
                                        String result = response.getBody();
                                        String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getDuration());
                                        Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:" + "\n" + result);
                                        // A successful reply marks the clip unlocked, and the path
                                        // in the reply body, if any, replaces fPath and path.
                                        locked = false;
                                        ParsedResponse parsedResult = ResponseParser.parse(result);
                                        if (parsedResult != null) {
                                            fPath = parsedResult.getFilePath();
                                            if (fPath != null) {
                                                // map the camera's drive path to its HTTP address
                                                path = fPath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                                Logger.info("onSucceed fPath:" + fPath);
                                            }
                                        }
                                        // Marks that the caller must be given the new paths when
                                        // this screen closes.
                                        lockChanged = true;
                                        if (!locked) {
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.unlock_suc),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.unlock_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        lockButton
                                                .setBackgroundResource(R.drawable.bg_btn_playback_unlock);
                                        progressLayout.setVisibility(View.GONE);
                                        // Reopens the clip from the possibly new path. The seek
                                        // right after asks the new player to continue at the
                                        // position read before stopPlayback. The onPrepared
                                        // listener from setupViews stays attached and starts
                                        // playback if isPlaying is true.
                                        videoView.setVideoPath(path);

                                        videoView.seekTo(pos);
                                    }

                                    @Override
                                    public void onFailed(int what, HttpResponse response) {
                                        // On failure locked keeps its value, the icon returns to
                                        // the locked image, and the stopped player is not
                                        // reopened. The toast is skipped once the activity is
                                        // finishing.
                                        lockButton
                                                .setBackgroundResource(R.drawable.bg_btn_playback_lock);
                                        progressLayout.setVisibility(View.GONE);
                                        if (!isFinishing())
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.unlock_fail),
                                                    Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFinish(int what) {

                                    }
                                });
                            }

                            @Override
                            public void onNegative(DialogInterface dialog) {

                            }
                        });
                        confirmDialog.show();
                    } else {
                        // Locking mirrors unlocking, with the same command, the same path handling
                        // and the same reopen at the saved position. Only the messages, the icons
                        // and the value stored in locked differ.
                        confirmDialog = new ConfirmDialog(Playback4Activity.this,
                                null, getString(R.string.lock_confirm),
                                getString(R.string.cancel),
                                getString(R.string.ok));
                        confirmDialog.setCallback(new ConfirmDialog.Callback() {
                            @Override
                            public void onPositive(DialogInterface dialog) {

                                progressLayout.setVisibility(View.VISIBLE);
                                final long pos = videoView.getCurrentPosition();
                                videoView.pause();
                                videoView.stopPlayback();
                                CameraCommands.lockFile(8011, fPath, 8011, new ResponseListener() {
                                    @Override
                                    public void onStart(int what) {

                                    }

                                    @Override
                                    public void onSucceed(int what, HttpResponse response) {
                                        int responseCode = response.getHeader().getResponseCode();
                                        String result = response.getBody();
                                        String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getDuration());
                                        Logger.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:" + "\n" + result);
                                        // A successful reply marks the clip locked. The path
                                        // update below matches the unlock branch.
                                        locked = true;
                                        ParsedResponse parsedResult = ResponseParser.parse(result);
                                        if (parsedResult != null) {
                                            fPath = parsedResult.getFilePath();
                                            if (fPath != null) {
                                                // map the camera's drive path to its HTTP address
                                                path = fPath.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                                                Logger.info("onSucceed fPath:" + fPath);
                                            }
                                        }
                                        lockChanged = true;
                                        if (locked) {
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.lock_suc),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.lock_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        lockButton
                                                .setBackgroundResource(R.drawable.bg_btn_playback_lock);
                                        // Same reopen as in the unlock branch: a fresh player on
                                        // path, continuing at pos.
                                        progressLayout.setVisibility(View.GONE);
                                        videoView.setVideoPath(path);

                                        videoView.seekTo(pos);
                                    }

                                    @Override
                                    public void onFailed(int what, HttpResponse response) {
                                        // On failure the icon returns to unlocked, locked stays
                                        // false, and the player remains stopped.
                                        lockButton
                                                .setBackgroundResource(R.drawable.bg_btn_playback_unlock);
                                        progressLayout.setVisibility(View.GONE);
                                        if (!isFinishing())
                                            Toast.makeText(
                                                    Playback4Activity.this,
                                                    getString(R.string.lock_fail),
                                                    Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFinish(int what) {

                                    }
                                });
                            }

                            @Override
                            public void onNegative(DialogInterface dialog) {

                            }
                        });
                        confirmDialog.show();
                    }
                }

            });
        } else {
            lockButton.setVisibility(View.GONE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a remote clip whose lock state changed sets a result. In every other case
                // the activity finishes without one, and the caller receives RESULT_CANCELED.
                if (isRemote && lockChanged) {
                    Logger.warn("add lock");
                    Intent intent = new Intent();
                    // startPosition goes back unchanged, together with the camera path and
                    // playable path current after the last lock change.
                    intent.putExtra("pos", startPosition);
                    intent.putExtra("fPath", fPath);
                    intent.putExtra("path", path);
                    setResult(RESULT_OK, intent);
                }
                finish();
                // Slide animation for leaving the screen, applied right after finish.
                overridePendingTransition(R.anim.trans_in_left,
                        R.anim.trans_out_right);
            }
        });
        // Initial layout for the current orientation. It follows the same rules as
        // onConfigurationChanged but keeps the inflated layout parameters.
        if (isPortrait()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
                    .getLayoutParams();

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(0, 0, 0, 0);
            videoView.setLayoutParams(params);
            buttonBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            eventTimeView.setVisibility(View.VISIBLE);
            resolutionView.setVisibility(View.VISIBLE);
            sizeView.setVisibility(View.VISIBLE);
            topVideoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            playLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
                    .getLayoutParams();

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(0, 0, 0, 0);
            params.topMargin = 0;
            videoView.setLayoutParams(params);
            lockButton.setVisibility(View.GONE);
            topVideoLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            invisibleButton.setVisibility(View.GONE);
            if (controlsVisible) {
                buttonBar.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
            } else {
                buttonBar.setVisibility(View.INVISIBLE);
                titleBar.setVisibility(View.INVISIBLE);
            }
            eventTimeView.setVisibility(View.GONE);
            resolutionView.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
            if (!isPlaying) {
                centerButton.setVisibility(View.VISIBLE);
            }
            if (!isPlaying) {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_playback_cs);
            } else {
                playPauseButton
                        .setBackgroundResource(R.drawable.bg_btn_pause_cs);
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A drag only records the target and direction and shows the dragged time. The seek itself
        // happens when the finger lifts. Meanwhile the ticker's wait tests hold back its updates
        // until the player reaches the target.
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Logger.info("Stop seekBar " + seekPosition + "   "
                                + seekBar.getProgress());
                        // The bar's maximum is the clip duration, so its progress is already a
                        // position in milliseconds.
                        videoView.seekTo(seekBar.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Logger.info("seekBar " + seekPosition);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            seekPosition = progress;
                            // Sets the direction that the ticker's wait test uses. A drag to
                            // exactly currentPosition counts as backward.
                            if (seekPosition > currentPosition) {
                                seekForward = true;
                            } else {
                                seekForward = false;
                            }
                            Logger.info("mPosition " + seekPosition);
                            currentTimeView.setText(formatTime(progress));

                        }

                    }

                });

        // The overlay stays until the ticker sees a nonzero position.
        progressLayout.setVisibility(View.VISIBLE);

        loadingShown = true;

        videoView.setVideoPath(path);
        Logger.info("path " + path);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.info("what " + what);
                onPlaybackError();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });

        // The seek is 0 the first time the screen opens, and the last ticked position when the
        // screen is rebuilt on resume.
        videoView.seekTo(currentPosition);

        // Runs once the clip is ready. The duration becomes the total label and the bar maximum,
        // playback starts only while isPlaying is true, and the ticker is started either way so
        // the label matches the player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                totalTimeView.setText(formatTime((int) videoView.getDuration()));
                if (isPlaying) {
                    videoView.start();
                    isPlaying = true;
                    isEnd = false;
                    if (!isPortrait()) {
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_pause_cs);
                    } else {
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                    }
                }
                seekBar.setMax((int) videoView.getDuration());
                scheduleTickerDefault();
            }
        });
    }

    /**
     * Every start of the ticker goes through here, with the first update 300 ms later.
     */
    private void scheduleTickerDefault() {
        scheduleTicker(300);
    }

    /**
     * Turns milliseconds into mm:ss. Minutes wrap at 60, so hours are dropped. Example: 65000 ms
     * gives 65 s, so 01:05. 3725000 ms gives 62 minutes and 5 seconds, and 62 mod 60 shows as
     * 02:05.
     */
    private String formatTime(int time) {
        int minutes = (time / 1000) / 60;
        int seconds = (time / 1000) % 60;
        return String.format("%02d:%02d", minutes % 60, seconds);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each gesture starts out as a tap. Only a later fling marks it as a swipe.
        isScrolling = false;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           final float velocityY) {
        // A horizontal swipe of more than 20 px moves through fileList, which is filled only in
        // local mode. A left swipe goes to the next file and wraps from the last to index 0. A
        // right swipe goes to the previous file and wraps from 0 to the last. With five files,
        // index 4 goes to 0 and index 0 goes to 4. Any other fling leaves playback alone.
        if (Math.abs(e1.getX() - e2.getX()) <= 20.0F)
            return false;
        // Before the clip changes, the ticker is stopped, the current player is released and the
        // loading overlay is shown. The ticker only starts again from the new clip's onPrepared.
        isScrolling = true;
        cancelTicker();
        videoView.stopPlayback();
        progressLayout.setVisibility(View.VISIBLE);
        loadingShown = true;
        // Any nonzero horizontal speed counts, so the 20 px distance is the real threshold.
        if (((e1.getX() - e2.getX()) > 20.0F) && Math.abs(velocityX) > 0) {
            if (listIndex == listSize - 1) {
                listIndex = 0;
                path = fileList
                        .get(listIndex);
                videoView.setVideoPath(path);
                // A new onPrepared listener replaces the one from setupViews. It starts the new
                // clip even if the previous one was paused, and sets the portrait pause icon.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeView.setText(formatTime((int) videoView
                                .getDuration()));
                        videoView.start();
                        isPlaying = true;
                        isEnd = false;
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleTickerDefault();
                    }
                });
            } else {
                listIndex++;
                path = fileList
                        .get(listIndex);
                videoView.setVideoPath(path);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeView.setText(formatTime((int) videoView
                                .getDuration()));
                        videoView.start();
                        isPlaying = true;
                        isEnd = false;
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        centerButton.setVisibility(View.GONE);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleTickerDefault();
                    }
                });
            }

        } else if (((e2.getX() - e1.getX()) > 20.0F)
                && Math.abs(velocityX) > 0) {
            // A right swipe from the first file wraps to the last index.
            if (listIndex == 0) {
                listIndex = listSize - 1;
                path = fileList
                        .get(listIndex);
                videoView.setVideoPath(path);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeView.setText(formatTime((int) videoView
                                .getDuration()));
                        videoView.start();
                        isPlaying = true;
                        isEnd = false;
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleTickerDefault();
                    }
                });
            } else {
                listIndex--;
                path = fileList
                        .get(listIndex);
                videoView.setVideoPath(path);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        totalTimeView.setText(formatTime((int) videoView
                                .getDuration()));
                        videoView.start();
                        isPlaying = true;
                        isEnd = false;
                        playPauseButton
                                .setBackgroundResource(R.drawable.bg_btn_playback_pause);
                        seekBar.setMax((int) videoView.getDuration());
                        scheduleTickerDefault();
                    }
                });
            }

        }
        // Returns false whether or not a clip change started.
        return false;
    }

    /**
     * The gesture callbacks below do nothing. Taps are handled in onTouch from the ACTION_UP
     * event.
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    /**
     * Returns true, so the player view consumes every touch event it receives.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Logger.info("event.getAction()" + event.getAction() + " "
                + (event.getAction() & MotionEvent.ACTION_MASK));
        // Swipes go to the gesture detector first, so a fling has set isScrolling before the UP
        // check below. Only local clips have a file list to swipe through.
        if (!isRemote)
            gestureDetector.onTouchEvent(event);
        // in landscape a tap toggles the title and button bars

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                && !isPortrait() && !isScrolling) {
            // Each bar runs its slide animation and is then set to its final visibility, so it
            // stays in place once the animation ends.
            if (controlsVisible) {
                Animation topAnim = AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_hide);
                titleBar.startAnimation(topAnim);
                titleBar.setVisibility(View.INVISIBLE);

                Animation btmAnim = AnimationUtils.loadAnimation(this,
                        R.anim.bottombar_translate_hide);
                buttonBar.startAnimation(btmAnim);
                buttonBar.setVisibility(View.INVISIBLE);
            } else {
                Animation topAnim = AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_show);
                titleBar.startAnimation(topAnim);
                titleBar.setVisibility(View.VISIBLE);

                Animation btmAnim = AnimationUtils.loadAnimation(this,
                        R.anim.bottombar_translate_show);
                buttonBar.startAnimation(btmAnim);
                buttonBar.setVisibility(View.VISIBLE);
            }
            // Flipped after each handled tap. setupViews and onConfigurationChanged read it to
            // restore the bars in landscape.
            controlsVisible = !controlsVisible;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // The back key follows the same rule as the on-screen back button. It sets a
                // result only for a remote clip whose lock state changed.
                if (isRemote && lockChanged) {
                    Logger.warn("add lock");
                    Intent intent = new Intent();
                    intent.putExtra("pos", startPosition);
                    intent.putExtra("fPath", fPath);
                    intent.putExtra("path", path);
                    setResult(RESULT_OK, intent);
                }
                finish();
                overridePendingTransition(R.anim.trans_in_left,
                        R.anim.trans_out_right);
                // The key is handled here and does not reach super. Every other key goes to the
                // default handling below.
                return false;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.debug("onUserLeaveHint");

        super.onUserLeaveHint();
        // Marks that the user left through Home, so the next play press seeks to the last ticked
        // position before starting.
        wasHomePressed = true;
    }

    private boolean isPortrait() {
        // Any orientation other than portrait is laid out as landscape by the rest of the code.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * removeCallbacks drops the queued post. The flag makes the old instance return at once if it
     * runs anyway. The field keeps the dead instance until scheduleTicker replaces it.
     */
    private void cancelTicker() {
        if (ticker != null) {
            ticker.cancel();
            handler.removeCallbacks(ticker);
        }
    }

    /**
     * A fresh instance is needed each time because a cancelled ticker never runs again. Cancelling
     * first keeps at most one chain of posts alive.
     */
    private void scheduleTicker(long delayMillis) {
        if (ticker != null) {
            ticker.cancel();
            handler.removeCallbacks(ticker);
        }
        ticker = new PlaybackTicker(Playback4Activity.this);
        handler.postDelayed(ticker, delayMillis);
    }

    private void onPlaybackError() {
    }
}
