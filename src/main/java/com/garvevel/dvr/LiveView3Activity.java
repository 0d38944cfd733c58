/*
 * Shows a live video stream from a connected camera device and controls that device with numbered
 * commands sent through CameraCommands; each command carries a request code, and the shared
 * responseListener branches on that code. onCreate builds the layout for the current orientation,
 * sends the start-up commands and starts the heartbeat. The heartbeat's status callback and the
 * command replies set overlayVisible and sdCardReady, which decide whether the recording icon
 * blinks and whether snapshot and playback actions are allowed. Switching to remote playback runs
 * as a chain of replies: request 0, then request 1, then openRemoteActivity. Each orientation
 * change rebuilds the whole view tree, so every view field is looked up again.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.dfsx.videoijkplayer.VideoPlayView;

import storage.StoragePaths;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.gallery.OnPathSelectedListener;

import model.ParsedResponse;

import http.OnResponseListener;
import http.Response;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import app.dvr.CameraCommands;
import app.dvr.HeartbeatClient;
import app.dvr.Logger;
import app.dvr.ResponseParser;

import java.util.Locale;

public class LiveView3Activity extends AbsVideoScreenSwitchActivity implements View.OnClickListener, VideoPlayView.PlayerController {

    public final String logTag = "LiveViewActivity";

    public FrameLayout monitorContainer;
    public ImageButton leftButton;
    public ImageButton settingButton;
    public LinearLayout localLayout;
    public ImageButton remoteButton;
    public LinearLayout remoteLayout;
    public ConfirmDialog alertDialog;
    public ImageButton snapshotButton;
    public SoundPool soundPool;
    public LoadingDialog loadingDialog;
    public int shutterSoundId;
    public RelativeLayout toolbar;
    public HeartbeatClient heartbeatTimer;
    public ImageView recordingIcon;

    //设备状态模式
    public final int modeIdle = 0;
    public final int modeRecording = 1;
    public final int modePlayback = 2;
    public final int modeStandby = 3;

    public int retryCount = 0;
    public int errorRetryCount = 0;

    /**
     * Starts true, so snapshot and playback are allowed until a 3024 reply reports a card state
     * that blocks them.
     */
    public boolean sdCardReady = true;
    /**
     * Holds the text shown in the blocking dialog when sdCardReady is false. It keeps its last
     * value when a later status leaves it untouched.
     */
    public String sdCardMessage = "";
    /**
     * Stays null until a 3012 reply arrives. It is passed to the settings and remote screens, and
     * openRemoteActivity derives the fw_version extra from it.
     */
    public String remoteVersion = null;
    /**
     * When true, refreshRecordingIcon starts the blink loop. It is set by 2001 replies and
     * heartbeat status "1", and cleared by heartbeat status "2" or a card state that blocks
     * actions.
     */
    public boolean overlayVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("LiveView onCreate");
        loadingDialog = new LoadingDialog(this);

        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        shutterSoundId = soundPool.load(this, R.raw.shutter_sound, 1);

        // The layout must be built before the player controller is set and before replies arrive,
        // because the reply handlers touch recordingIcon, snapshotButton and the dialogs.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        }

        if (videoPlayView != null) {
            videoPlayView.setPlayerController(this);
        }


        // Start-up requests use the command number as their request code, so each reply lands in
        // the matching branch of responseListener.
        CameraCommands.sendCommand(3012, 3012, responseListener);
        CameraCommands.sendIntParamCommand(2001, 2001, 1, responseListener);
        CameraCommands.sendCommand(2019, 2019, responseListener);
        CameraCommands.sendCommand(3024, 3024, responseListener);

        // The heartbeat status listener is registered right after the heartbeat starts, so status
        // changes drive the recording icon from the first beat.
        startHeartbeat();
        registerStatusCallback();
        // When CCKit reports a stop, the blink loop is cancelled on the UI thread and the icon is
        // hidden. The loop reschedules itself on toolbar, so the callbacks are removed from
        // toolbar.
        CCKit.getInstance().setOnStopListener(new CCKit.OnStopListener() {
            @Override
            public void onStop() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.removeCallbacks(recordingBlinker);
                        recordingIcon.setVisibility(View.GONE);
                    }
                });
            }
        });

    }


    @Override
    public void onDestroy() {
        // The heartbeat is stopped and the static listeners let go before the base class tears
        // down.
        stopHeartbeat();
        // HeartbeatClient and CCKit hold these listeners statically, and both listeners reference
        // this activity, so they are cleared here.
        HeartbeatClient.setStatusListener(null);
        CCKit.getInstance().setOnStopListener(null);
        super.onDestroy();
    }

    @Override
    public void attachVideoPlayer(VideoPlayView videoPlayView) {
        if (videoPlayView != null) {
            // Index 0 places the player beneath the container's other children, so overlays in the
            // same FrameLayout are drawn on top of the video.
            monitorContainer.addView(videoPlayView, 0);
        }
    }

    @Override
    public void onPlayerError(IMediaPlayer mp, int what, int extra) {
        // Resends 3016 after a player error. Its success branch restarts LIVE_URL if the player is
        // not already playing.
        CameraCommands.sendCommand(3016, 3016, responseListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayView != null) {
            // Puts the player back into live mode, since remote playback may have been shown
            // before returning here.
            videoPlayView.setPlayBack(false);
        }
        if (loadingDialog != null) {
            // The buffering dialog stays up until a 2001 or 3016 success dismisses it, or until
            // any failure does.
            loadingDialog.setMessage(getString(R.string.buffering));
            loadingDialog.show();
        }
        // Each resume gets a fresh budget of 10 retries for -22/-256 error replies.
        errorRetryCount = 0;
        CameraCommands.sendCommand(3016, 3016, responseListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        // In portrait, back asks before disconnecting. In landscape it only rotates to portrait,
        // and the resulting configuration change rebuilds the portrait layout.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ConfirmDialog alertDialog = new ConfirmDialog(this, null, this.getString(R.string.confirm_disconnect),
                    this.getString(R.string.cancel), this.getString(R.string.ok));
            alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    // On confirm, the connection is marked closed and registered as -1 before the
                    // activity finishes. Cancel does nothing.
                    CCKit.getInstance().setConnected(false);
                    CCKit.getInstance().register(-1);
                    finish();
                }
            });
            alertDialog.show();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LiveView3Activity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:  //关闭
                confirmExit();
                break;
            // Only the portrait layout wires right_btn, so this case fires from portrait only.
            case R.id.right_btn:  //旋转为全屏
                LiveView3Activity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//设置横屏
                break;
            // Remote and settings buttons are wired only in the portrait layout.
            case R.id.remote_btn:
            case R.id.remote_layout:
                // With a blocking card state, the user sees sdCardMessage instead of the
                // confirmation.
                if (sdCardReady) {
                    alertDialog = new ConfirmDialog(this, null, this.getString(R.string.playback_and_stop_record),
                            this.getString(R.string.cancel), this.getString(R.string.ok));
                    alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            if (loadingDialog != null && !isFinishing()) {
                                loadingDialog.setMessage(getString(R.string.switch_mode));
                                loadingDialog.show();
                            }
                            // Request code 0 carries command 2001 with parameter 0. Its successful
                            // reply continues the mode switch in the what == 0 branch.
                            CameraCommands.sendIntParamCommand(0, 2001, 0, responseListener);
                        }
                    });
                    alertDialog.show();
                } else {
                    new ConfirmDialog(this, null, sdCardMessage, getString(R.string.ok)).show();
                }

                break;
            case R.id.local_layout:
            case R.id.local_btn:  //本地
                Intent localIntent = new Intent(LiveView3Activity.this, LocalActivity.class);
                // Request codes passed to startActivityForResult are 2 for local, 0 for settings
                // and 1 for remote.
                startActivityForResult(localIntent, 2);
                break;
            case R.id.setting_btn:  //设备设置
                alertDialog = new ConfirmDialog(this, null, this.getString(R.string.setting_and_stop_record),
                        this.getString(R.string.cancel), this.getString(R.string.ok));
                alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // This mode command uses its own listener, so the what == 0 chain in
                        // responseListener does not run. The settings screen opens at once,
                        // without waiting for a reply.
                        CameraCommands.sendIntParamCommand(0, 2001, 0, new OnResponseListener() {
                            @Override
                            public void onSucceed(int requestCode, Response response) {

                            }

                            @Override
                            public void onFailed(int requestCode, Response response) {

                            }

                            @Override
                            public void onStart(int requestCode) {

                            }

                            @Override
                            public void onFinish(int requestCode) {

                            }
                        });
                        Intent settingIntent = new Intent(LiveView3Activity.this, EditDeviceActivity.class);
                        settingIntent.putExtra("version", LiveView3Activity.this.remoteVersion);
                        startActivityForResult(settingIntent, 0);
                    }
                });
                alertDialog.show();
                break;
            case R.id.snapshot_btn:
                if (sdCardReady) {
                    // The button stays disabled while the snapshot request is in flight. onFinish
                    // for request 3 enables it again.
                    snapshotButton.setEnabled(false);
                    CameraCommands.takePicture(3, responseListener);
                } else {
                    new ConfirmDialog(this, null, sdCardMessage, getString(R.string.ok)).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every branch keys on the request code "what".
     */
    public OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onSucceed(int what, Response response) {
            // Only the log line uses the response code and network time; the branches below rely
            // on the parsed status alone.
            int responseCode = response.getHeaders().getResponseCode();  // 响应码
            String result = (String) response.get();   // 响应结果
            long networkMillis = response.getNetworkMillis(); // 请求花费的时间
            Logger.info("LiveView onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, networkMillis) + ", result:\n" + result);

            ParsedResponse parsedResponse = ResponseParser.parse(result);
            // When parsing yields null, code is null. Every branch that checks for "0" then takes
            // its failure path; for example, a reply to request 3 shows the failure toast.
            String code = parsedResponse != null ? parsedResponse.status : null;

            // Replies with status -22 or -256, other than to the mode switch (0 and 1), skip all
            // per-request handling below. Each sends 3035 and, for a 3016 reply while the player
            // is not playing, resends the 2001/2019/3016 start sequence. At most 10 such retries
            // happen per resume, after which these replies are dropped silently.
            if (code != null && (code.equals("-22") || code.equals("-256")) && what != 0 && what != 1) {
                if (errorRetryCount < 10) {
                    errorRetryCount++;
                    CameraCommands.sendCommand(3035, 3035, responseListener);
                    if (what == 3016 && !videoPlayView.isPlaying()) {
                        CameraCommands.sendIntParamCommand(2001, 2001, 1, responseListener);
                        CameraCommands.sendCommand(2019, 2019, responseListener);
                        CameraCommands.sendCommand(3016, 3016, responseListener);
                    }
                }
                return;
            }

            // A 3035 reply needs no handling, but it must match here so it does not fall through
            // to later branches.
            if (what == 3035) {
                // nothing to do for this response
            } else if (what == 2001) {
                // A 2001 reply marks recording as active and starts the blink, then begins the
                // live stream if nothing is playing yet.
                overlayVisible = true;
                refreshRecordingIcon();
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    Logger.debug("video play(2001)");
                    videoPlayView.play(StoragePaths.LIVE_URL);
                }
            } else if (what == 3016) {
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A 3016 success also closes any open alert. The reference is cleared so that
                // later checks in onFailed see no dialog.
                if (!isFinishing() && alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }

                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    Logger.debug("video play(3016)");
                    videoPlayView.play(StoragePaths.LIVE_URL);
                }

            } else if (what == 3) {
                if (code != null && code.equals("0")) {
                    Toast.makeText(LiveView3Activity.this, getString(R.string.take_pic_suc), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LiveView3Activity.this, getString(R.string.take_pic_fail), Toast.LENGTH_SHORT).show();
                }
            } else if (what == 0) {
                // Mode switch, step one: on status "0" the device mode is stored as 1 and request
                // 1 (command 3001, parameter 2) is sent. Any other status ends the switch with a
                // failure dialog.
                if (code != null && code.equals("0")) {
                    CCKit.getInstance().getDeviceInfo().setMode(1);
                    CameraCommands.sendIntParamCommand(1, 3001, 2, responseListener);
                } else {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    alertDialog = new ConfirmDialog(LiveView3Activity.this, LiveView3Activity.this.getString(R.string.switch_mode_fail));
                    alertDialog.show();
                }
            } else if (what == 1) {
                // Mode switch, step two: the loading dialog closes whatever the outcome, and only
                // status "0" opens the remote screen.
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (code != null && code.equals("0")) {
                    openRemoteActivity();
                } else {
                    alertDialog = new ConfirmDialog(LiveView3Activity.this, LiveView3Activity.this.getString(R.string.switch_mode_fail));
                    alertDialog.show();
                }
            } else if (what == 3001) {
                Intent remoteIntent = new Intent(LiveView3Activity.this, RemoteActivity.class);//playback
                startActivityForResult(remoteIntent, 1);
            } else if (what == 3024) {
                handleSdCardStatus(result);
                // A blocking card state stops the blink, because overlayVisible is cleared before
                // the refresh.
                if (!sdCardReady) {
                    overlayVisible = false;
                    refreshRecordingIcon();
                }
            } else if (what == 3012 && parsedResponse != null) {
                // The value of the 3012 reply becomes remoteVersion, which openRemoteActivity
                // parses later.
                remoteVersion = parsedResponse.getValue();
            }
        }

        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onFailed(int what, Response response) {
            Throwable exception = response.getException();
            Logger.error("onResponseListener Error:" + exception.getMessage());
            // Every failure, whatever its request code, closes the loading dialog so the screen
            // does not stay blocked.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // For 3016 and 3035 failures whose message contains "Failed", "failed" or "not
            // available", nothing is resent; the failure is only logged.
            if (((what == 3016 || what == 3035) && exception.getMessage() != null && (exception.getMessage().contains("Failed") || exception.getMessage().contains("failed") || exception.getMessage().contains("not available")))) {
                Logger.error("onResponseListener Error dialogToWiFiSetting");
                if (alertDialog == null || !alertDialog.isShowing()) {
                    Logger.error("onResponseListener Error =============== dialog:" + alertDialog);
                }
            } else {
                if (what == 3016 || what == 3035) {
                    // Other 3016 or 3035 failures resend 3035 up to twice in a row. The third
                    // failure resets retryCount to 0 without sending, so the next failure starts a
                    // new pair of retries.
                    if (retryCount < 2) {
                        CameraCommands.sendSimpleCommand(3035, 3035, responseListener);
                        retryCount++;
                    } else {
                        retryCount = 0;
                    }
                }
            }
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
            // onFinish is where the snapshot button is enabled again, so the button comes back for
            // request 3 even when the picture fails.
            if (what == 3) {
                snapshotButton.setEnabled(true);
            }
        }
    };

    private void setLandscapeLayout() {
        if (monitorContainer != null) {
            // The player is detached from the old container before setContentView replaces the
            // views, so it can be added to the new container.
            monitorContainer.removeAllViews();
        }
        android.view.WindowManager.LayoutParams attrParams = getWindow().getAttributes();
        // Landscape is full screen and may draw past the window limits; setPortraitLayout undoes
        // both flags.
        attrParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_liveview3_land);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.liveview_title));
        ImageButton leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        recordingIcon = (ImageView) findViewById(R.id.iv_recording);
        snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);

        monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
        // In landscape, tapping the video toggles the toolbar and snapshot button through
        // toolbarToggleListener. The landscape layout has no remote, local or settings controls.
        videoPlayView.setClickable(true);
        videoPlayView.setOnClickListener(toolbarToggleListener);
        refreshRecordingIcon();
    }

    private void setPortraitLayout() {
        if (monitorContainer != null) {
            monitorContainer.removeAllViews();
        }

        android.view.WindowManager.LayoutParams attrParams = getWindow().getAttributes();
        attrParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_liveview3_portrait);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.liveview_title));
        ImageButton rightButton = (ImageButton) findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);
        rightButton.setBackgroundResource(R.drawable.bg_btn_full_screen);
        rightButton.setVisibility(View.VISIBLE);

        recordingIcon = (ImageView) findViewById(R.id.iv_recording);

        snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);

        remoteLayout = (LinearLayout) findViewById(R.id.remote_layout);
        remoteLayout.setOnClickListener(this);
        remoteButton = (ImageButton) findViewById(R.id.remote_btn);
        remoteButton.setOnClickListener(this);

        localLayout = (LinearLayout) findViewById(R.id.local_layout);
        localLayout.setOnClickListener(this);

        settingButton = (ImageButton) findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(this);
        leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
        // In portrait, the player does not take taps, so the toolbar always stays visible.
        videoPlayView.setClickable(false);
        refreshRecordingIcon();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt first so the player has the new monitorContainer before its
        // configuration and layout are reset.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {  //竖屏
            setPortraitLayout();
        } else {  //横屏
            setLandscapeLayout();
        }

        if (videoPlayView != null) {
            videoPlayView.updateConfiguration(newConfig);
            detachVideoView(videoPlayView);
            resetVideoLayout();
        }
    }


    public View.OnClickListener toolbarToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides both views with animations when the toolbar is showing; otherwise shows both.
            // Nothing happens before either view exists.
            if (toolbar != null && snapshotButton != null && toolbar.isShown()) {
                toolbar.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.topbar_translate_hide));
                toolbar.setVisibility(View.GONE);

                snapshotButton.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.view_alpha_hide));
                snapshotButton.setVisibility(View.GONE);
            } else {
                if (toolbar != null && snapshotButton != null) {
                    toolbar.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.topbar_translate_show));
                    toolbar.setVisibility(View.VISIBLE);

                    snapshotButton.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this, R.anim.view_alpha_show));
                    snapshotButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public final void refreshRecordingIcon() {
        // The blink loop is removed before posting, so repeated calls leave one loop running with
        // its first toggle after 500 ms. When the flag is off, the loop is cancelled and the icon
        // hidden.
        if (overlayVisible) {
            recordingIcon.removeCallbacks(recordingBlinker);
            recordingIcon.postDelayed(recordingBlinker, 500);
        } else {
            recordingIcon.removeCallbacks(recordingBlinker);
            if (recordingIcon != null) {
                recordingIcon.setVisibility(View.GONE);
            }
        }
    }

    public final void handleSdCardStatus(String result) {
        // Only replies containing "<Status>0</Status>" are read. The value is the text between the
        // last "<Value>" (plus its 7 characters) and the first "</Value>". For example,
        // "<Status>0</Status><Value>3029</Value>" gives 3029, which marks the card full.
        if (result.contains("<Status>0</Status>")) {
            int preIndex = result.lastIndexOf("<Value>") + 7;
            int nextIndex = result.indexOf("</Value>");
            int status = Integer.valueOf(result.substring(preIndex, nextIndex));
            Logger.info("status == " + status);
            // A status not listed here leaves sdCardReady and sdCardMessage as they were. Case 1
            // sets the flag without changing the message.
            switch (status) {
                case 0: //未检测到SD卡（请检测SD卡设备）
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_removed);
                    break;
                case 1: //SD卡初始化成功
                    sdCardReady = true;
                    break;
                case 2: //SD卡被锁定(请格式化SD卡)
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_locked);
                    break;
                case 3024:  //SD卡错误
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_err);
                    break;
                case 3025://发现SD卡,类型不支持
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_unknown_format);
                    break;
                case 3026://发现SD卡未格式化
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_unformat);
                    break;
                case 3027://SD卡未初始化
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_not_init);
                    break;
                case 3028://SD卡初始化成功
                    sdCardReady = true;
                    sdCardMessage = getString(R.string.sd_card_init_suc);
                    break;
                case 3029://SD卡已满(空间不足)
                    sdCardReady = false;
                    sdCardMessage = getString(R.string.sd_card_full);
                    break;
            }

            // Only blocking states show a long toast. Ready states, including 3028, stay silent.
            if (!sdCardReady) {
                Toast.makeText(getApplicationContext(), sdCardMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void registerStatusCallback() {
        HeartbeatClient.setStatusListener(new OnPathSelectedListener() {
            @Override
            public void onPathSelected(String status) {
                // The heartbeat reports recording as "1" (icon blinks) and stopped as "2" (icon
                // hidden). Other values and null are ignored. The change is posted to the UI
                // thread because it touches views.
                if (status != null && status.equals("1")) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlayVisible = true;
                                refreshRecordingIcon();
                            }
                        });
                    }
                } else if (status != null && status.equals("2")) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlayVisible = false;
                                refreshRecordingIcon();
                            }
                        });
                    }
                }
            }
        });
    }

    public Runnable recordingBlinker = new Runnable() {
        @Override
        public void run() {
            // Each run flips the icon between visible and gone and reschedules itself 500 ms
            // later, so one full blink takes 1 s. The loop ends once overlayVisible is false or
            // the activity is finishing.
            if (!isFinishing() && overlayVisible) {
                if (recordingIcon != null && recordingIcon.getVisibility() == View.VISIBLE) {
                    recordingIcon.setVisibility(View.GONE);
                } else {
                    if (recordingIcon != null) {
                        recordingIcon.setVisibility(View.VISIBLE);
                    }
                }
                toolbar.postDelayed(this, 500);
            }
        }
    };

    public final void startHeartbeat() {
        // Stopping first means a repeated call never leaves two heartbeat clients running.
        stopHeartbeat();
        heartbeatTimer = new HeartbeatClient();
        heartbeatTimer.start();
    }

    public final void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.stop();
            heartbeatTimer = null;
        }
    }

    public final void openRemoteActivity() {
        // If remoteVersion is null, or its number cannot be parsed, 225 is passed as fw_version.
        int suffix = 225;
        if (remoteVersion != null) {
            try {
                String[] arr = remoteVersion.split("\\.");
                // A version with one to four dotted parts uses its last part, for example
                // "2.0.230" gives 230. Five or more parts use the fourth, for example "1.2.3.4.5"
                // gives 4.
                if (arr.length > 0 && arr.length < 5) {
                    suffix = Integer.valueOf(arr[arr.length - 1]);

                } else if (arr.length >= 5) {
                    suffix = Integer.valueOf(arr[3]);
                }
                Logger.infoTag(logTag, "toRemote suffix:" + suffix);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        Intent remoteIntent = new Intent(LiveView3Activity.this, RemoteActivity.class);
        remoteIntent.putExtra("fw_version", suffix);
        remoteIntent.putExtra("version", remoteVersion);
        startActivityForResult(remoteIntent, 1);
    }
}
