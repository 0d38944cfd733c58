/*
 * Plays back one recorded camera event over the shared camera connection. It shows the video and
 * stream statistics and lets the user pause, restart, lock the file or leave. Requests go out as
 * command 794 packets built from the camera channel, a sub-command and the event time. Replies and
 * statistics come back through the listener callbacks, which wrap them in Messages for the
 * handler, so one switch applies the state changes. playState, sessionChannel and playEnded are
 * shared by that switch, the click handler and both layout builders: a start request sets loading,
 * the start reply supplies the stream channel, and stop or end resets the channel to -1. Each
 * rotation rebuilds the views and rebinds the monitor, and finishPlayback tears down the stream
 * and returns the event's details to the caller.
 */
package com.garvevel.p2p;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.ConfirmDialog;
import streaming.AvPacket;
import sdk.ByteUtils;
import device.DeviceEventListener;
import sdk.DeviceSession;
import protocol.TimeCode;
import sdk.SessionListener;
import device.SoftMonitorView;
import streaming.StreamListener;

import camera.CameraConnection;

import protocol.CommandFactory;

/**
 * Takes the session, stream and device callbacks directly and is its own click listener, so every
 * callback below works on this one activity's fields.
 */
public class PlaybackActivity extends AppCompatActivity
        implements View.OnClickListener, SessionListener, StreamListener, DeviceEventListener {

    /**
     * Set by adjustVideoLayout: LANDSCAPE_ROW_MAJOR means the video fills the screen height and is
     * centred horizontally, LANDSCAPE_COL_MAJOR means it fills the screen width and is centred
     * vertically.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    /**
     * Replaced by each layout builder with the soft or hard monitor from the new layout; null
     * until the first builder runs.
     */
    public SoftMonitorView monitorView = null;
    public TextView eventTypeText;
    public TextView eventTimeText;
    public TextView resolutionText;
    public TextView frameRateText;
    public TextView bitRateText;
    public TextView frameCountText;
    public TextView incompleteFrameCountText;
    public ImageButton playPauseButton;
    public ImageButton lockButton;
    public ImageButton leftBarButton;
    public LinearLayout softMonitorLayout;
    public LinearLayout hardMonitorLayout;
    public ProgressBar progressBar;

    /**
     * Shared connection taken from CCKit in onCreate; when it is null, onCreate closes the screen
     * at once.
     */
    public CameraConnection session = null;
    public String filePath = "";
    public String imagePath;

    /**
     * Values for playState. A start request moves it to loading, a start reply to playing, a pause
     * reply toggles playing and paused, and stop or end replies return it to stopped.
     */
    public final int stateStopped = 0;
    public final int statePlaying = 1;
    public final int statePaused = 2;
    public final int stateLoading = 3;
    /**
     * Message id for the one-off thumbnail capture that onFrame queues.
     */
    public final int captureMessage = 37;

    /**
     * Camera channel from the intent, used in every request packet; -1 when the activity starts
     * without extras.
     */
    public int cameraChannel;
    /**
     * Stream channel that the device returns in the start reply; -1 means no stream is open, and
     * onClick tests exactly this to choose between start and pause.
     */
    public int sessionChannel = -1;
    public int eventType;
    public TimeCode eventTime;
    public String eventUuid;
    public String viewAccount;
    public String viewPassword;
    public int videoWidth;
    public int videoHeight;
    public int playState = stateStopped;
    /**
     * Measured height of the hard monitor container; zero until the portrait builder's polling
     * finds a measured layout, and adjustVideoLayout does nothing while it is zero.
     */
    public int containerHeight;
    public boolean locked = false;
    public boolean audioEnabled = true;
    public boolean useSoftMonitor = true;
    /**
     * Gates the back key. It is set by the first statistics message or by a start reply of 33, and
     * cleared by any other failed start reply.
     */
    public boolean exitAllowed = false;
    /**
     * True after an end reply; it decides whether the next play press starts at once or after the
     * delay.
     */
    public boolean playEnded = false;
    /**
     * Makes the thumbnail capture queue once per activity, on the first frame from any channel.
     */
    public boolean firstFrameShown = false;
    public Orientation screenOrientation = Orientation.PORTRAIT;//竖屏的方向

    /**
     * Built with no explicit Looper, so it uses the looper of the thread that constructs the
     * activity, the main thread. msg.what is either an id chosen here (99, captureMessage) or a
     * device command or event number passed straight through.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Only command replies from onSessionData carry "data", so cmdData is null for
            // statistics, event and capture messages.
            Bundle b = msg.getData();
            byte cmdData[] = b.getByteArray("data");
            b.getInt("sessionChannel");

            // Events from onSessionEvent land in this same switch, keyed by the raw event number.
            switch (msg.what) {
                // Statistics from onVideoInfo. The first one also signals that playback is
                // running, so it re-enables leaving and the play button.
                case 99: //自定义刷新提示信息界面消息
                    int frameRate = b.getInt("videoFPS");
                    long bitRate = b.getLong("videoBPS");
                    int frameCount = b.getInt("frameCount");
                    int incompleteFrameCount = b.getInt("inCompleteFrameCount");


                    if (leftBarButton != null)
                        leftBarButton.setEnabled(true);
                    exitAllowed = true;
                    if (playPauseButton != null) {
                        playPauseButton.setEnabled(true);
                    }
                    if (lockButton != null) {
                        // Shows the lock button only for a file that is not yet locked; the
                        // portrait builder keeps it hidden until this message.
                        lockButton.setVisibility(locked ? View.GONE : View.VISIBLE);
                    }
                    // videoWidth and videoHeight come from the latest frame seen in onFrame, so
                    // this reads 0x0 until a matching frame arrives.
                    if (resolutionText != null) {
                        String resoluStr = String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight);
                        resolutionText.setText(resoluStr);
                    }
                    if (frameRateText != null) {

                        frameRateText.setText(String.valueOf(frameRate));

                    }
                    if (bitRateText != null) {

                        // The bit rate is printed as received, with a "Kb" suffix and no
                        // conversion.
                        bitRateText.setText(String.valueOf(bitRate) + "Kb");
                    }
                    if (frameCountText != null) {

                        frameCountText.setText(String.valueOf(frameCount));
                    }
                    if (incompleteFrameCountText != null) {

                        incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount));
                    }
                    break;

                // Reply to the lock request that onClick sends as command 1848. Replies shorter
                // than eight bytes are dropped, and a leading int of 0 counts as success.
                case 1849: //LOCK
                    if (cmdData.length < 8)
                        return false;
                    if (ByteUtils.readInt(cmdData, 0) == 0) {
                        lockButton.setVisibility(View.GONE);
                        locked = true;
                        Toast.makeText(PlaybackActivity.this, getString(R.string.txt_success_lock), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply to a command 794 request. The first int echoes the sub-command that was
                // sent (16 start, 0 pause, 1 stop, 7 end of recording) and the second is its
                // result.
                case 795: {  //播放视频
                    int command = ByteUtils.readInt(cmdData, 0);
                    int result = ByteUtils.readInt(cmdData, 4);

                    switch (command) {
                        case 0: // AVIOCTRL_RECORD_PLAY_PAUSE
                            System.out.println("AVIOCTRL_RECORD_PLAY_PAUSE");
                            if (sessionChannel >= 0 && session != null) {
                                Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP--->" + "AVIOCTRL_RECORD_PLAY_PAUSE ");

                                // The reply toggles the state rather than setting it. In any state
                                // other than playing or paused, the state and icon stay as they
                                // are.
                                if (playState == statePaused) {
                                    playState = statePlaying;
                                    if (playPauseButton != null) {
                                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                                    }
                                } else if (playState == statePlaying) {
                                    playState = statePaused;
                                    if (playPauseButton != null) {
                                        playPauseButton.setBackgroundResource(R.drawable.btn_play);
                                    }
                                }

                                if (monitorView != null) {
                                    // Pausing unbinds the monitor from the stream; resuming binds
                                    // it again with the session's decoder before the button is
                                    // re-enabled.
                                    if (playState == statePaused) {
                                        monitorView.release();
                                    } else {
                                        monitorView.setDecoder(session.decoder);
                                        monitorView.attach(session, sessionChannel);
                                    }
                                }
                                if (playPauseButton != null) {
                                    playPauseButton.setEnabled(true);
                                }
                            }
                            break;
                        case 1: // AVIOCTRL_RECORD_PLAY_STOP
                            System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
                            if (sessionChannel >= 0 && session != null) {
                                Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP--->" + "AVIOCTRL_RECORD_PLAY_STOP ");

                                // Stop, close and clear run in this order on the same channel, and
                                // only then is sessionChannel reset to -1.
                                session.stopStream(sessionChannel);
                                session.closeStream(sessionChannel);
                                session.clearStream(sessionChannel);
                                if (monitorView != null) {
                                    monitorView.release();
                                }
                            }
                            sessionChannel = -1;
                            playState = stateStopped;
                            if (playPauseButton != null) {
                                playPauseButton.setBackgroundResource(R.drawable.btn_play);
                            }
                            if (playPauseButton != null) {
                                playPauseButton.setEnabled(true);
                            }
                            break;
                        case 16: // AVIOCTRL_RECORD_PLAY_START
                            System.out.println("AVIOCTRL_RECORD_PLAY_START");
                            // Start replies are acted on only while a start request is pending, so
                            // a reply that arrives after a stop or an end is ignored.
                            if (playState == stateLoading) {
                                // A result from 0 to 31 is the stream channel to open. For
                                // example, result 5 sets sessionChannel to 5 and starts record
                                // playback on channel 5 with the viewer credentials from the
                                // intent.
                                if (result >= 0 && result <= 31) {
                                    sessionChannel = result;
                                    playEnded = false;
                                    playState = statePlaying;
                                    if (session != null) {
                                        Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP--->" + "AVIOCTRL_RECORD_PLAY_START " + sessionChannel);

                                        session.startRecordPlay(sessionChannel, viewAccount, viewPassword);
                                        session.setStreamOptions(sessionChannel, false, useSoftMonitor, false);
                                        session.setAudioEnabled(sessionChannel, audioEnabled);

                                        // The view is bound only after the session channel is
                                        // started and configured, and the activity registers as
                                        // the monitor's callback and codec listener.
                                        monitorView.setDecoder(session.decoder);
                                        monitorView.attach(session, sessionChannel);
                                        monitorView.setMaxZoom(5f);
                                        monitorView.setCallback(PlaybackActivity.this);
                                        monitorView.setMediaCodecListener(PlaybackActivity.this);

                                    }
                                    if (playPauseButton != null) {
                                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                                    }
                                } else if (result == 33) {
                                    if (leftBarButton != null)
                                        leftBarButton.setEnabled(true);
                                    exitAllowed = true;
                                    ConfirmDialog dialog = new ConfirmDialog(PlaybackActivity.this, null, getString(R.string.txt_error_play), getString(R.string.ok));
                                    dialog.show();
                                    dialog.setDismissListener(new ConfirmDialog.DismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finishPlayback();
                                        }

                                    });
                                } else {
                                    // Any other result blocks the back key and reports the failure
                                    // by both dialog and toast; playState stays at loading, so the
                                    // next play press sends a new start request.
                                    exitAllowed = false;
                                    showDialog(getText(R.string.tips_play_record_failed).toString());
                                    Toast.makeText(PlaybackActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 7: // AVIOCTRL_RECORD_PLAY_END
                            System.out.println("AVIOCTRL_RECORD_PLAY_END");
                            // playEnded routes the next play press through the delayed restart in
                            // restartPlaybackDelayed.
                            playState = stateStopped;
                            playEnded = true;
                            if (sessionChannel >= 0 && session != null) {
                                Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP--->" + "AVIOCTRL_RECORD_PLAY_END ");

                                // Tells the device to stop this event (sub-command 1) before the
                                // local stream is torn down.
                                session.sendCommand(0, 794,
                                        AvPacket.build(cameraChannel, 1, 0, eventTime.toBytes()));
                                // The open channel is kept in a local so the field can be cleared
                                // to -1 first while the teardown still targets the right channel.
                                final int oSessionChannel = sessionChannel;
                                sessionChannel = -1;
                                session.stopStream(oSessionChannel);
                                session.closeStream(oSessionChannel);
                                session.clearStream(oSessionChannel);
                                if (monitorView != null) {
                                    monitorView.release();
                                }
                            }
                            Toast.makeText(PlaybackActivity.this,
                                    getText(R.string.tips_play_record_end),
                                    Toast.LENGTH_LONG).show();
                            // Also reached when no channel was open, so every path through this
                            // case leaves the field at -1.
                            sessionChannel = -1;
                            if (playPauseButton != null) {
                                playPauseButton.setBackgroundResource(R.drawable.btn_play);
                            }
                            break;
                    }
                }
                break;
                // Arrives as an empty message from onFrame, so cmdData above is null and unused
                // here.
                case captureMessage: {


                    // Needs an image path and an open channel (0 or above). Sent once, 100 ms after
                    // the first frame.
                    if (imagePath != null && sessionChannel >= 0) {
                        session.saveThumbnail(PlaybackActivity.this, sessionChannel, imagePath);
                    }

                    break;
                }

            }
            // Returning false lets Handler.handleMessage run as well; this Handler is not
            // subclassed, so that default does nothing.
            return false;
        }
    });


    /**
     * Maps a device event code to a localized label. Code 0 means all types when the label is for
     * a filter and full-time recording otherwise; for example 17 gives the SD fault label, and an
     * unlisted code such as 7 gives an empty string.
     */
    public String getEventTypeName(Context context, int eventType, boolean isEventTypeFilter) {
        String eventTypeName;
        switch (eventType) {
            case 0:
                eventTypeName = context.getText(isEventTypeFilter ? R.string.evttype_all : R.string.evttype_fulltime_recording).toString();
                break;

            case 1:
                eventTypeName = context.getText(R.string.evttype_motion_detection).toString();
                break;

            case 2:
                eventTypeName = context.getText(R.string.evttype_video_lost).toString();
                break;

            case 3:
                eventTypeName = context.getText(R.string.evttype_io_alarm).toString();
                break;

            case 4:
                eventTypeName = context.getText(R.string.evttype_motion_pass).toString();
                break;

            case 5:
                eventTypeName = context.getText(R.string.evttype_video_resume).toString();
                break;

            case 6:
                eventTypeName = context.getText(R.string.evttype_io_alarm_pass).toString();
                break;

            case 16:
                eventTypeName = context.getText(R.string.evttype_expt_reboot).toString();
                break;

            case 17:
                eventTypeName = context.getText(R.string.evttype_sd_fault).toString();
                break;

            default:
                eventTypeName = "";
                break;
        }

        return eventTypeName;
    }


    /**
     * Sizes the hard monitor to the video's aspect ratio within the screen and centres it by
     * padding its container. It returns at once for the soft monitor, or while the video size or
     * the container height is still zero.
     */
    public final void adjustVideoLayout() {

        if (videoHeight == 0 || videoWidth == 0 || containerHeight == 0 || useSoftMonitor) {
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();

        display.getSize(outSize);

        final int width = outSize.x;
        final int height = outSize.y;

        if (monitorView == null)
            return;

        monitorView.reset();
        final View view = monitorView;


        if (view == null || hardMonitorLayout == null) {
            return;
        }
        final int contentHeight;


        // Portrait: fill the screen width, scale the height and cap it at the container. For
        // example, a 1280x720 video on a 1080-wide screen gives 720*1080/1280 = 607.5, truncated
        // to 607; with an 800 px container the top padding is (800-607)/2 = 96.
        if (height >= width) {
            screenOrientation = Orientation.PORTRAIT;
            view.getLayoutParams().width = width;
            view.getLayoutParams().height = (int) (videoHeight * width / (float) videoWidth);
            if (containerHeight < view.getLayoutParams().height) {
                view.getLayoutParams().height = containerHeight;
            }

            contentHeight = view.getLayoutParams().height;

            // The padding is posted to the handler, so it is applied on a later pass of the
            // message loop, after the size set above.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hardMonitorLayout.setPadding(0, (containerHeight - contentHeight) / 2, 0, 0);
                }
            });

        } else {
            // The choice depends on the width already held in the layout params. If that is wider
            // than the screen, the video fits the screen width and is centred vertically;
            // otherwise it fits the screen height and the width is scaled.
            if (view.getLayoutParams().width > width) {
                screenOrientation = Orientation.LANDSCAPE_COL_MAJOR;
                view.getLayoutParams().width = width;
                view.getLayoutParams().height = (int) (videoHeight * width / (float) videoWidth);

            } else {
                screenOrientation = Orientation.LANDSCAPE_ROW_MAJOR;
                view.getLayoutParams().height = height;
                // For example, a 1280x720 video on a screen 1080 high gets width 1280*1080/720 =
                // 1920; on a 2400-wide screen the left padding is (2400-1920)/2 = 240.
                view.getLayoutParams().width = (int) (videoWidth * height / (float) videoHeight);

            }

            contentHeight = view.getLayoutParams().height;

            final int contentWidth = view.getLayoutParams().width;

            // Captured in a final local so the posted runnable uses the orientation chosen in this
            // call, even if screenOrientation changes before it runs.
            final Orientation paddingOrientation = screenOrientation;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    int statusBarHeight = 0;
                    // The status bar height is looked up by resource name and subtracted only when
                    // centring vertically; it stays 0 if the resource is not found.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    if (paddingOrientation == Orientation.LANDSCAPE_COL_MAJOR) {
                        hardMonitorLayout.setPadding(0, (height - statusBarHeight - contentHeight) / 2, 0, 0);
                    } else {
                        hardMonitorLayout.setPadding((width - contentWidth) / 2, 0, 0, 0);
                    }
                }
            });

        }

        // Setting the same params object again makes the view request a new layout, which applies
        // the width and height changed in place above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                view.setLayoutParams(view.getLayoutParams());

            }
        });

    }


    /**
     * Switches to the landscape layout. That layout has no statistics or event labels, so those
     * fields are nulled and the handler's null checks skip them. If the stream is paused or
     * stopped, a fresh start request is sent; then the soft or hard monitor is picked and bound to
     * any open channel.
     */
    public final void setLandscapeLayout(boolean dontUseHardMonitor) {
        setContentView(R.layout.activity_playback_landscape_p2p);

        eventTypeText = null;
        eventTimeText = null;
        resolutionText = null;
        frameRateText = null;
        bitRateText = null;
        frameCountText = null;
        incompleteFrameCountText = null;
        softMonitorLayout = (LinearLayout) findViewById(R.id.layoutSoftMonitor);
        hardMonitorLayout = (LinearLayout) findViewById(R.id.layoutHardMonitor);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Unlike the portrait builder, a paused stream also triggers a new start request here.
        if (session != null && (playState == statePaused || playState == stateStopped)) {
            session.sendCommand(0, 794,
                    AvPacket.build(cameraChannel, 16, 0, eventTime.toBytes()));
            playState = stateLoading;

            // This layout does not look the buttons up, so these are the ones found by an earlier
            // portrait build, if any.
            if (playPauseButton != null) {
                playPauseButton.setBackgroundResource(R.drawable.btn_play);
                playPauseButton.setEnabled(false);
            }
        }

        if (dontUseHardMonitor) {
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
            monitorView = (SoftMonitorView) findViewById(R.id.softMonitor);
        } else {
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            monitorView = (SoftMonitorView) findViewById(R.id.hardMonitor);
        }

        // With an open channel the new view is bound the same way as after a start reply, so
        // playback carries on across the rotation.
        if (sessionChannel >= 0) {
            monitorView.setDecoder(session.decoder);
            monitorView.attach(session, sessionChannel);
            monitorView.setMaxZoom(5f);
            monitorView.setCallback(this);
        }
    }

    /**
     * Switches to the portrait layout, finds every control and sends a start request if playback
     * is stopped. For the hard monitor it waits until the container is measured before sizing the
     * video.
     */
    public final void setPortraitLayout(boolean dontUseHardMonitor) {
        setContentView(R.layout.activity_playback_p2p);

        leftBarButton = (ImageButton) findViewById(R.id.bar_left_ibtn);
        leftBarButton.setOnClickListener(this);

        if (session != null && playState == stateStopped) {

            // A disconnected channel only brings up a notice; the start request is still sent.
            boolean channelConnected = session.isChannelConnected(cameraChannel);
            boolean sessionConnected = session.isSessionConnected();
            Log.i("PlayDbg"," channelConnected == " + channelConnected);
            Log.i("PlayDbg"," sessionConnected == " + sessionConnected);
            if (!channelConnected) {
                showDialog(getString(R.string.palyback_point));
                Toast.makeText(this, getString(R.string.palyback_point), Toast.LENGTH_SHORT).show();
            }
            session.sendCommand(0, 794,
                    AvPacket.build(cameraChannel, 16, 0, eventTime.toBytes()));
            playState = stateLoading;

            // playPauseButton still refers to the previous layout's button here, or is null on
            // first creation; the new button is set up further down.
            if (playPauseButton != null) {
                playPauseButton.setBackgroundResource(R.drawable.btn_play);
                playPauseButton.setEnabled(false);
            }
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        eventTypeText = (TextView) findViewById(R.id.txtEventType);
        eventTimeText = (TextView) findViewById(R.id.txtEventTime);
        resolutionText = (TextView) findViewById(R.id.txtResolution);
        frameRateText = (TextView) findViewById(R.id.txtFrameRate);
        bitRateText = (TextView) findViewById(R.id.txtBitRate);
        frameCountText = (TextView) findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

        playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        // While a start is pending the button stays disabled until the first stats message.
        playPauseButton.setEnabled(playState != stateLoading);

        eventTypeText.setText(getEventTypeName(this, eventType, false));
        // Requires eventTime, which onCreate leaves null when the intent has no extras.
        eventTimeText.setText(eventTime.toDisplayString());
        Log.d("EventDbg", "**** " + eventTime.toDisplayString());
        softMonitorLayout = (LinearLayout) findViewById(R.id.layoutSoftMonitor);
        hardMonitorLayout = (LinearLayout) findViewById(R.id.layoutHardMonitor);
        lockButton = (ImageButton) findViewById(R.id.btn_lock);
        // The icon follows the lock flag, but the button stays hidden until the first statistics
        // message decides whether to show it.
        lockButton.setBackgroundResource(locked ? R.drawable.ic_lock_wh : R.drawable.btn_file_lock_enable);
        lockButton.setVisibility(View.GONE);
        lockButton.setOnClickListener(this);

        Log.i("Lock debug", "File isLock " + locked);

        if (dontUseHardMonitor) {
            softMonitorLayout.setVisibility(View.VISIBLE);
            hardMonitorLayout.setVisibility(View.GONE);
            monitorView = (SoftMonitorView) findViewById(R.id.softMonitor);
        } else {
            softMonitorLayout.setVisibility(View.GONE);
            hardMonitorLayout.setVisibility(View.VISIBLE);
            monitorView = (SoftMonitorView) findViewById(R.id.hardMonitor);
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);

            final int width = outSize.x;
            final SurfaceView view = monitorView;
            view.getLayoutParams().width = width;

            // 等待布局测量完成后再调整视频尺寸
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checks again every 200 ms until the container has a measured height, because
                    // the first posted run can come before layout.
                    if (hardMonitorLayout.getMeasuredHeight() == 0) {
                        handler.postDelayed(this, 200);
                        return;
                    }
                    // The measured height becomes containerHeight and the initial view height;
                    // adjustVideoLayout then fits the aspect ratio, though it returns early until
                    // a frame has set the video size.
                    containerHeight = hardMonitorLayout.getMeasuredHeight();

                    view.getLayoutParams().height = hardMonitorLayout.getMeasuredHeight();
                    view.setLayoutParams(view.getLayoutParams());

                    adjustVideoLayout();
                }
            });
        }

        if (sessionChannel >= 0) {
            monitorView.setDecoder(session.decoder);
            monitorView.attach(session, sessionChannel);
            monitorView.setCallback(this);
            monitorView.setMaxZoom(5f);
        }

    }

    /**
     * Ends playback and closes the screen. It releases the view, asks the device to stop
     * (sub-command 1), tears down any open channel and unregisters from the session. It then sets
     * RESULT_OK with the event's type, lock flag, time bytes and uuid. A repeated call skips the
     * stop request because sessionChannel is already -1.
     */
    private void finishPlayback() {
        if (monitorView != null) {
            monitorView.release();
        }
        if (session != null) {
            if (sessionChannel >= 0) {
                session.sendCommand(0, 794, //结束播放机器返回视频
                        AvPacket.build(cameraChannel, 1, 0, eventTime.toBytes()));
                session.stopStream(sessionChannel);
                session.closeStream(sessionChannel);
                session.clearStream(sessionChannel);
                sessionChannel = -1;
            }
            // Undoes the addListener calls made in onCreate and onResume.
            session.removeListener(this);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("event_type", eventType);
        bundle.putBoolean("isLock", locked);
        bundle.putByteArray("event_time2", eventTime.toBytes());
        bundle.putString("event_uuid", eventUuid);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(RESULT_OK, mIntent);

        // finish runs 200 ms later, after the teardown above, with a slide transition.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                PlaybackActivity.this.finish();
                PlaybackActivity.this.overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
            }
        }, 200);
    }

    /**
     * Shows a one-button dialog, posted to the UI thread so that any thread may call this; nothing
     * is shown once the activity is finishing.
     */
    public final void showDialog(final String message) {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmDialog(PlaybackActivity.this, null, message, getString(R.string.ok)).show();
            }
        });

    }

    /**
     * Packs the statistics into message 99 so the text updates run on the handler's thread.
     * Reports from other sessions are ignored, and onlineNm is not passed on.
     */
    @Override
    public void onVideoInfo(DeviceSession session, int sessionChannel,
                            long videoBPS, int videoFPS, int onlineNm, int count, int incompleteFrameCount) {
        if (this.session == session) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putInt("videoFPS", videoFPS);
            bundle.putLong("videoBPS", videoBPS);
            bundle.putInt("frameCount", count);
            bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

            Message msg = handler.obtainMessage();
            msg.what = 99;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFrame(DeviceSession session, int sessionChannel, final Bitmap bmp, boolean isIFrame) {



        // Checked before the session and channel filter, so the first frame from any channel
        // queues the capture, to run 100 ms later.
        if (!firstFrameShown) {
            firstFrameShown = true;
            handler.sendMessageDelayed(handler.obtainMessage(captureMessage), 100);
        }

        // Only frames from the current session and open channel update the video size and the
        // spinner; the spinner is hidden on the UI thread.
        if (this.session == session && sessionChannel == this.sessionChannel) {
            if (bmp == null)
                return;
            if (progressBar.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // The size of the decoded bitmap feeds the resolution text and adjustVideoLayout.
            videoWidth = bmp.getWidth();
            videoHeight = bmp.getHeight();
        }
    }

    @Override
    public void onChannelEvent(DeviceSession session, int state) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back arrow in the bar leaves at once, without the exitAllowed check that the
            // back key uses.
            case R.id.bar_left_ibtn:
                finishPlayback();
                break;
            case R.id.btn_playpause:
                // With no open channel the button acts as play; with one it acts as pause.
                if (sessionChannel < 0) {
                    if (session != null) {
                        // After the end of a recording, the restart is delayed by
                        // restartPlaybackDelayed.
                        if (playEnded) {
                            if (playPauseButton != null) {
                                playPauseButton.setEnabled(false);
                            }
                            if (playPauseButton != null) {
                                playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                            }
                            restartPlaybackDelayed();
                        } else {
                            // First start, or a start after a stop: the request goes out now, and
                            // the button stays disabled until a reply or statistics message
                            // enables it.
                            session.sendCommand(0, 794, //机器返回视频
                                    AvPacket.build(cameraChannel, 16, 0, eventTime.toBytes()));
                            playState = stateLoading;

                            if (playPauseButton != null) {
                                playPauseButton.setEnabled(false);
                            }
                        }
                        Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_REQ--->" + "AVIOCTRL_RECORD_PLAY_START ");

                    }
                } else {
                    // Only the request is sent here; playState and the icon are updated by the
                    // handler when the pause reply arrives.
                    if (session != null) {   //暂停视频按钮的情况
                        Log.i("SmartDVR", "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_REQ--->" + "AVIOCTRL_RECORD_PLAY_PAUSE ");
                        session.sendCommand(0, 794,
                                AvPacket.build(cameraChannel, 0, 0, eventTime.toBytes()));
                    }
                    if (playPauseButton != null) {
                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                    }
                }
                break;
            case R.id.btn_lock: {
                // Locking needs a connected session and an unlocked file, and the device's answer
                // comes back as command 1849. If any condition fails, including an already locked
                // file, the offline dialog is shown.
                if (session != null && session.isSessionConnected() && !locked) {
                    lockButton.setBackgroundResource(R.drawable.ic_lock_bl);
                    session.sendCommand(0, 1848, CommandFactory.build(0, (byte) 0, eventTime.toBytes()));
                    break;
                }
                showDialog(getString(R.string.txt_device_offline));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends the start request again after 2000 ms and marks loading; the start reply then opens
     * the stream and clears playEnded.
     */
    private void restartPlaybackDelayed() {
        // 播放结束后延迟再请求播放
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                session.sendCommand(0, 794, //机器返回视频
                        AvPacket.build(cameraChannel, 16, 0, eventTime.toBytes()));
                playState = stateLoading;
            }
        }, 2000);
    }

    /**
     * Runs only for the configuration changes the activity declares it handles. It releases the
     * old monitor and rebuilds the layout for the new orientation, which rebinds any open channel.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (monitorView != null) {
            monitorView.release();
        }

        int orientiation = getResources().getConfiguration().orientation;
        if (orientiation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout(useSoftMonitor);
        } else if (orientiation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout(useSoftMonitor);
        }
    }

    /**
     * Reads the event details from the intent, using -1, empty or null defaults when there are no
     * extras. It then registers with the shared connection, connects it and builds the layout for
     * the current rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        this.cameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
        this.viewAccount = bundle != null ? bundle.getString("view_acc") : "";
        this.viewPassword = bundle != null ? bundle.getString("view_pwd") : "";
        this.eventType = bundle != null ? bundle.getInt("event_type") : -1;
        this.eventUuid = bundle != null ? bundle.getString("event_uuid") : null;
        this.eventTime = bundle != null ? new TimeCode(bundle.getByteArray("event_time2")) : null;
        this.locked = bundle != null ? bundle.getBoolean("isLock") : false;
        this.filePath = bundle != null ? bundle.getString("filepath") : null;
        this.imagePath = bundle != null ? bundle.getString("imagepath") : null;

        Log.i("PlayDbg ","Name " + filePath + " imagepath " + imagePath);

        Log.i("PlayDbg ", "mCameraChannel === " + cameraChannel);

        session = CCKit.getInstance().getCameraConnection();

        if (session != null) {
            session.addListener(this);
            session.connect();
            session.active = true;
        } else {
            // Without a connection the screen closes after finishPlayback's 200 ms delay; the
            // layout below is still built in the meantime.
            finishPlayback();
        }

        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        // Display.getOrientation returns the display rotation; 0 or 180 degrees selects the
        // portrait layout.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {   //竖屏
            setPortraitLayout(useSoftMonitor);
        } else {
            setLandscapeLayout(useSoftMonitor);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed until exitAllowed is set; after that, playback is torn down
        // before the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!exitAllowed) {
                return true;
            }

            finishPlayback();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Going to the background ends playback and closes the screen.
        super.onPause();
        finishPlayback();
    }

    @Override
    public void onResume() {
        // Registers again and reapplies the stream options and audio for the current
        // sessionChannel, which is still -1 on the first resume unless a start reply has already
        // arrived.
        super.onResume();
        if (session != null) {
            session.addListener(this);
            session.setStreamOptions(sessionChannel, true, true, false);
            session.setAudioEnabled(sessionChannel, audioEnabled);
            if (monitorView != null) {
                monitorView.attach(session, sessionChannel);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScaleChanged(float scale) {

    }

    @Override
    public void onZoomChanged(float zoom) {

    }

    @Override
    public void onReset() {

    }

    /**
     * Raw packets are ignored; this screen uses only onFrame and onVideoInfo.
     */
    @Override
    public void onStreamData(DeviceSession session, int sessionChannel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {

    }

    /**
     * Posts each device reply with the command number as msg.what and the payload under "data", so
     * the handler's switch matches command numbers such as 795 and 1849 directly.
     */
    @Override
    public void onSessionData(DeviceSession session, int channel, int cmd, byte[] data) {
        if (this.session == session) {
            Bundle b = new Bundle();
            b.putInt("sessionChannel", channel);
            b.putByteArray("data", data);
            Message msg = new Message();
            msg.what = cmd;
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Posts session events with the event number as msg.what and no payload, into the same switch
     * as the command replies.
     */
    @Override
    public void onSessionEvent(DeviceSession session, int sessionChannel, int event) {
        if (this.session == session) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            Message msg = handler.obtainMessage();
            msg.what = event;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onIdle() {

    }


}
