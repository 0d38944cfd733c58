/*
 * Runs a live-view screen for one networked camera, identified by the uid and password in the
 * launching intent. With a password it builds a CameraConnection, logs in and starts channel 0 at
 * once; otherwise it opens PasswordActivity and takes the camera from CCKit when that returns OK.
 * Session callbacks arrive through onEventReceived and onDataReceived, which turn the event or
 * data type into a handler message number; the handler updates the shared connectionStatus text,
 * offers retry or a password prompt, and sends setup commands once connected. Each orientation
 * rebuilds the content view and re-attaches the SoftMonitorView. onPause stops the stream, and
 * onResume restarts it 100 ms later.
 */
package com.garvevel.p2p;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.PasswordDialog;

import device.DeviceEventListener;
import sdk.DeviceSession;
import sdk.KeepAliveCommand;
import device.MediaScanListener;
import sdk.SessionListener;
import device.SoftMonitorView;
import device.StreamConfigCommand;

import java.io.File;
import java.util.Calendar;

import camera.CameraConnection;

import command.ChannelMuteCommand;
import command.TimeSyncCommand;

import app.dvr.Logger;
import app.dvr.PermissionUtil;

public class LiveViewActivity extends AppCompatActivity
        implements View.OnClickListener, SessionListener, MediaScanListener, DeviceEventListener {
    public final int stateConnecting = 1;
    public final int stateNone = 0;
    public final int stateActive = 1;
    public final int stateConnected = 2;
    public final int stateDisconnected = 3;
    /**
     * Track the size of the last decoded frame; both start at 0 and are rewritten by onFrameBitmap
     * only when a non-null frame differs in width or height.
     */
    public int videoWidth;
    public int videoHeight;
    /**
     * Stays null when onCreate had no password, until onActivityResult takes the camera from CCKit
     * after PasswordActivity returns OK; most methods check for null before using it.
     */
    public CameraConnection camera = null;
    public LoadingDialog loadingDialog;
    /**
     * Localized text of the last known connection state. The handler copies it into
     * camera.connectionStatus after every message, the playback dialog passes that copy on as
     * conn_status, and setPortraitLayout reads it to restore the status badge after a rotation.
     */
    public String connectionStatus = "";
    public ConfirmDialog confirmDialog;
    public RelativeLayout toolbar;
    /**
     * Built on the first snapshot tap and reused for the rest of the activity's life, so the
     * directories are created at most once per instance.
     */
    public String snapshotDirectory = null;
    public String lastSnapshotPath = null;
    public ImageButton snapshotButton;
    public int shutterSoundId;
    public SoundPool shutterSound;
    /**
     * Set in onCreate from getThumbnailPath; the first-frame capture writes here, and
     * onSnapshotSaved skips scanning and the toast for this path.
     */
    public String thumbnailPath = null;
    /**
     * Starts true and is reset on refresh and whenever onResume restarts the stream, so one
     * thumbnail capture follows each stream start.
     */
    public boolean firstFrame = true;
    public SoftMonitorView monitorView = null;
    public AnimationDrawable animationDrawable = null;
    public ImageView animationView;
    public ImageView refreshView;
    public TextView connectionStatusView;
    /**
     * The handler is built during construction, on the thread creating the activity, so it posts
     * to that thread's looper. Every message, including 14 and 1827, ends by writing
     * camera.connectionStatus, so camera must be set before any message arrives here.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.what carries the raw event or data type passed to onEventReceived or
            // onDataReceived, so each case number is a session event number, and arg1 holds the
            // channel.
            switch (msg.what) {
                // Shows the spinner, but writes the connecting text only if the camera is not
                // already connected with channel 0 online, so a late event does not turn a live
                // badge offline.
                case 1:
                    startLoadingIndicator();
                    if (!camera.isConnected() || !camera.isChannelOnline(0)) {
                        connectionStatus = getText(R.string.connstus_connecting).toString();
                        if (connectionStatusView != null) {
                            connectionStatusView.setText(connectionStatus);
                            connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                        }
                    }
                    break;
                case 2:
                    // The badge goes online and the setup commands go out only when both checks
                    // pass; an event 2 that arrives early changes nothing.
                    if (camera.isConnected() && camera.isChannelOnline(0)) {
                        connectionStatus = getText(R.string.connstus_connected).toString();
                        if (connectionStatusView != null) {
                            connectionStatusView.setText(connectionStatus);
                            connectionStatusView.setBackgroundResource(R.drawable.bg_online);
                        }

                        //將avChannel 0靜音
                        camera.sendCommand(0, 1856, ChannelMuteCommand.create(0, (byte) 0));
                        //設定相機時間
                        camera.sendCommand(0, 1798, TimeSyncCommand.create(0, getLocalTimeMillis() / 1000, getTimeZoneHours()));
                        //啟動 keep-alive機制
                        camera.sendCommand(0, 810, KeepAliveCommand.create());
                    }
                    break;
                // Cases 3, 6, 8 and 4 share one shape: stop the spinner, reveal the refresh image
                // so the user can reconnect through img_refresh, and show a distinct offline text.
                case 3:
                    stopLoadingIndicator();
                    if (refreshView != null) {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    connectionStatus = getText(R.string.connstus_disconnect).toString();
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                    }
                    break;
                case 6:
                    stopLoadingIndicator();
                    if (refreshView != null) {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    connectionStatus = getText(R.string.connection_timeout).toString();
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                    }
                    break;
                case 8:
                    stopLoadingIndicator();
                    if (refreshView != null) {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    connectionStatus = getText(R.string.connstus_connection_failed).toString();
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                    }
                    break;
                case 4:
                    stopLoadingIndicator();
                    if (refreshView != null) {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                    connectionStatus = getText(R.string.connstus_unknown_device).toString();
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                    }
                    break;
                case 5:
                    // Unlike the failure cases above, this one leaves the spinner running and does
                    // not reveal the refresh image; recovery goes through the password dialog
                    // instead.
                    connectionStatus = getText(R.string.connstus_wrong_password).toString();
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PasswordDialog dialog = new PasswordDialog(LiveViewActivity.this, getString(R.string.txt_error_device_password), getString(R.string.password));
                            // Not cancelable, so back presses and outside taps do not dismiss it;
                            // the user must confirm or use the dialog's own cancel path, whose
                            // handler does nothing.
                            dialog.setCancelable(false);
                            dialog.setListener(new PasswordDialog.PasswordDialogListener() {
                                @Override
                                public void onConfirm(DialogInterface dialog, final String password) {
                                    // The new password is stored on the camera before
                                    // disconnecting, so the delayed login below reads it back
                                    // through getPassword().
                                    camera.setPassword(password);
                                    camera.disconnect();
                                    // Reconnects 100 ms later on this handler's thread, after
                                    // disconnect has returned, reusing the same uid and restarting
                                    // channel 0.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLoadingIndicator();
                                            camera.setUid(camera.getUid());
                                            camera.login(0, "admin", camera.getPassword());
                                            camera.startStream(0, true, true, false);
                                            // 將重新輸入的密碼，儲存到設定檔內，便於與設備再次配對
                                            SharedPreferences sp = getSharedPreferences("myPref", MODE_PRIVATE);
                                            sp.edit().putString("password", password).apply();
                                        }
                                    }, 100);//0.1秒後執行Runnable中的run

                                }

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                            dialog.show();
                        }
                    });
                    break;
                case 14:
                    // Message 14 is posted by the media-scan callback in onSnapshotSaved once a
                    // .jpg snapshot has been indexed.
                    Toast.makeText(LiveViewActivity.this, getString(R.string.take_pic_suc), Toast.LENGTH_SHORT).show();
                    break;
                case 1827: {
                    Bundle bData = msg.getData();
                    int avChannel = bData.getInt("avChannel");
                    byte[] data = bData.getByteArray("data");
                }
                break;
            }
            camera.connectionStatus = connectionStatus;
            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        }
    });

    public static String createSnapshotFileName() {
        // Builds IMG_ plus yyyyMMdd_HHmmss plus .jpg from the device's local calendar; month 3,
        // day 7 at 2:05:09 yields the parts 0307 and 020509. Two snapshots within the same second
        // get the same name.
        Calendar c = Calendar.getInstance();

        int iYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January reads 0 and must become 1.
        int iMonth = c.get(Calendar.MONTH) + 1;
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        int iHour = c.get(Calendar.HOUR_OF_DAY);
        int iMinute = c.get(Calendar.MINUTE);
        int iSecond = c.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder();
        sb.append("IMG_");
        sb.append(iYear);
        if (iMonth < 10) sb.append('0');
        sb.append(iMonth);
        if (iDay < 10) sb.append('0');
        sb.append(iDay);
        sb.append('_');
        if (iHour < 10) sb.append('0');
        sb.append(iHour);
        if (iMinute < 10) sb.append('0');
        sb.append(iMinute);
        if (iSecond < 10) sb.append('0');
        sb.append(iSecond);

        return sb.append(".jpg").toString();
    }

    public static String getThumbnailPath(Context context) {
        // mkdir creates only the last level, relying on the external cache directory already
        // existing; the fixed name thumb.jpg means each capture replaces the previous thumbnail.
        File dir = new File(context.getExternalCacheDir() + "/thumb/");
        if (!dir.exists()) dir.mkdir();
        return new File(dir, "thumb.jpg").getAbsolutePath();
    }

    /**
     * 回傳當前時間毫秒，並去除時區之時差
     */
    public static long getLocalTimeMillis() {
        // Subtracts only the raw zone offset, not DST_OFFSET, from the current epoch time; at
        // UTC+8 the offset is 28,800,000 ms, so the result is 8 hours earlier than
        // System.currentTimeMillis().
        Calendar localTime = Calendar.getInstance();
        localTime.add(Calendar.MILLISECOND, -localTime.get(Calendar.ZONE_OFFSET));
        return localTime.getTimeInMillis();
    }

    public static int getTimeZoneHours() {
        Calendar calendar = Calendar.getInstance();
        // Integer division truncates toward zero and ignores daylight saving; UTC+5:30 (19,800,000
        // ms) gives 5 and UTC-3:30 gives -3.
        return calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        // Releases the device session before removing this activity from the camera's two listener
        // lists; shutterSound is created unconditionally in onCreate, so it is non-null here.
        DeviceSession.release();
        if (camera != null) {
            camera.removeListener(this);
            camera.getDeviceEventListeners().remove(this);
        }
        shutterSound.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than portrait, including undefined, falls through to the landscape
        // layout, and each branch replaces the whole content view.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait
            setPortraitLayout();
        } else {
            // landscape
            setLandscapeLayout();
        }
    }

    @Override
    public void onSnapshotSaved(final String path) {
        // The first-frame thumbnail is private, so it is neither indexed nor announced; every
        // other saved path is handed to the media scanner.
        if (path.equals(thumbnailPath)) return;
        MediaScannerConnection.scanFile(LiveViewActivity.this,
                new String[]{path}, new String[]{"image/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("OnSnapshotComplete", "path:" + path + ", uri:" + uri);
                        // The toast is not shown here but requested through message 14, so it
                        // appears on the handler's thread; only paths containing .jpg produce it.
                        if (path.contains(".jpg")) {
                            handler.obtainMessage(14).sendToTarget();
                        }
                    }
                });
    }

    @Override
    public void onStateChanged(DeviceSession session, int state) {
    }

    @Override
    public void onFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {

    }

    @Override
    public void onVideoData(DeviceSession session, int avChannel, byte[] data, int dataSize, int timestamp, byte[] reserved1, boolean isIFrame, int codecId) {

    }

    @Override
    public void onFrameBitmap(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {
        // A null frame leaves the stored size unchanged but still reaches the spinner and
        // first-frame checks below.
        if (frame != null && (frame.getWidth() != videoWidth || frame.getHeight() != videoHeight)) {
            videoWidth = frame.getWidth();
            videoHeight = frame.getHeight();
        }

        // Only while the spinner is visible and the activity is not finishing: the first frame
        // that arrives hides it and enables the snapshot button, with both UI changes going
        // through runOnUiThread.
        if (animationView != null && animationView.isShown()) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingIndicator();
                        if (snapshotButton != null) {
                            snapshotButton.setEnabled(true);
                        }
                    }
                });
            }
        }
        // Clearing the flag before the call makes later frames skip this capture even if
        // takeSnapshot has not finished.
        if (firstFrame) {
            firstFrame = false;
            if (camera != null) camera.takeSnapshot(this, 0, thumbnailPath);
        }
    }

    @Override
    public void onDataReceived(DeviceSession session, int channel, int type, byte[] data) {
        // Only the activity's own camera is forwarded; the type becomes msg.what, so data type
        // 1827 lands in the handler's case 1827 with channel and payload in the bundle.
        if (camera == session) {
            Bundle bData = new Bundle();
            bData.putInt("avChannel", channel);
            bData.putByteArray("data", data);

            Message msg = handler.obtainMessage();
            msg.what = type;
            msg.arg1 = channel;
            msg.setData(bData);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onEventReceived(DeviceSession session, int channel, int type) {
        // Same forwarding without a payload; connection events 1 to 8 and 14 map onto the
        // handler's cases by their raw number.
        if (camera == session) {
            Message msg = handler.obtainMessage();
            msg.what = type;
            msg.arg1 = channel;
            handler.sendMessage(msg);
        }
    }

    public final void setPortraitLayout() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears fullscreen and layout-no-limits, undoing what setLandscapeLayout set, before
        // inflating the portrait layout.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_liveview_p2p_portrait);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        TextView textview = (TextView) findViewById(R.id.toolbar_title);
        textview.setText(getString(R.string.liveview_title));

        ImageButton leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);
        leftButton.setVisibility(View.VISIBLE);

        ImageButton rightButton = (ImageButton) findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);
        rightButton.setBackgroundResource(R.mipmap.btn_full_screen);
        rightButton.setVisibility(View.VISIBLE);

        connectionStatusView = (TextView) findViewById(R.id.txtConnectionStatus);

        // The badge colour is derived from the saved text: only a case-insensitive match with the
        // connected string shows online, so after a locale change the badge falls back to offline.
        if (connectionStatus.equalsIgnoreCase(getText(R.string.connstus_connected).toString())) {
            connectionStatusView.setText(connectionStatus);
            connectionStatusView.setBackgroundResource(R.drawable.bg_online);
        } else {
            connectionStatusView.setText(connectionStatus);
            connectionStatusView.setBackgroundResource(R.drawable.conn_offline);
        }

        animationView = (ImageView) findViewById(R.id.animationIV);
        animationDrawable = (AnimationDrawable) animationView.getBackground();

        refreshView = (ImageView) findViewById(R.id.img_refresh);
        refreshView.setOnClickListener(this);

        snapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
        snapshotButton.setOnClickListener(this);


        ((TextView) findViewById(R.id.txt_video)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_playback)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_local)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_setting)).setOnClickListener(this);

        // The previous monitor is released before the field is replaced, since findViewById
        // returns the new layout's instance.
        if (monitorView != null) {
            monitorView.release();
            monitorView = null;
        }
        monitorView = (SoftMonitorView) findViewById(R.id.softMonitor);
        monitorView.setMaxZoom(5.0f);
        monitorView.setMonitorBackgroundColor(Color.BLACK);
        // Only the portrait layout calls start() here; both layouts attach the camera's surface on
        // channel 0 when a camera exists.
        monitorView.start();
        if (camera != null) {
            monitorView.setSurface(camera.surface);
            monitorView.attach(camera, 0);
        }

    }

    public final void setLandscapeLayout() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The landscape layout wires only the toolbar, back button, snapshot button and monitor;
        // connectionStatusView, refreshView and animationView are not reassigned here, so they
        // keep what the previous layout set, or stay null when the activity starts in landscape.
        setContentView(R.layout.activity_liveview_p2p_landscape);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        ImageButton leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        snapshotButton = (ImageButton) findViewById(R.id.btn_snapshot);
        snapshotButton.setOnClickListener(this);

        if (monitorView != null) {
            monitorView.release();
            monitorView = null;
        }
        monitorView = (SoftMonitorView) findViewById(R.id.softMonitor);
        // Registers this activity as the monitor's listener; only the landscape layout does this.
        monitorView.setListener(this);
        monitorView.setMaxZoom(5.0f);
        monitorView.setMonitorBackgroundColor(Color.BLACK);
        if (camera != null) {
            monitorView.setSurface(camera.surface);
            monitorView.attach(camera, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape the first back press only rotates to portrait; the exit confirmation
        // appears in portrait.
        showExitDialog();
    }

    public final void openPasswordActivity(String uid) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.setClass(this, PasswordActivity.class);
        // Request code 1 is the one onActivityResult treats as the PasswordActivity result.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Arrives before onResume, so the camera fetched here is attached to the monitor by
            // onResume's delayed runnable, since the layout was built while camera was null.
            case 1:
                if (resultCode == RESULT_OK) {
                    camera = CCKit.getInstance().getCamera();
                    camera.addListener(this);
                    camera.addDeviceEventListener(this);

                    camera.sendCommand(0, 1798, TimeSyncCommand.create(0, getLocalTimeMillis() / 1000, getTimeZoneHours()));

                    // Marks the badge online immediately, without waiting for event 2 from the
                    // session.
                    connectionStatus = getString(R.string.connstus_connected);
                    camera.connectionStatus = connectionStatus;
                    if (connectionStatusView != null) {
                        connectionStatusView.setText(connectionStatus);
                        connectionStatusView.setBackgroundResource(R.drawable.bg_online);
                    }
                } else {
                    // Leaving PasswordActivity without RESULT_OK closes this screen, since there
                    // is no camera to show.
                    finish();
                }
                break;
        }

        switch (requestCode) {
            // Request code 0 comes from EditDeviceActivity; result 18 closes this screen, any
            // other result keeps it open.
            case 0:
                switch (resultCode) {
                    case 18:
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void toggleToolbar() {
        // The toolbar stays fixed in portrait, and nothing happens before a layout has set both
        // views.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        if (toolbar == null || snapshotButton == null) {
            return;
        }

        // Flips the top bar and snapshot button together, starting each animation before the
        // visibility change so the transition is visible.
        if (toolbar.isShown()) {
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
            toolbar.setVisibility(View.GONE);
            snapshotButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
            snapshotButton.setVisibility(View.GONE);
        } else {
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
            toolbar.setVisibility(View.VISIBLE);
            snapshotButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_show));
            snapshotButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.right_btn:
                // Forcing landscape triggers onConfigurationChanged, which rebuilds the screen
                // through setLandscapeLayout.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case R.id.left_btn:
                showExitDialog();
                break;
            case R.id.img_refresh:
                if (camera != null) {
                    // Reconnects with the same uid and stored password after 100 ms, and resets
                    // firstFrame so the new stream captures a fresh thumbnail.
                    camera.disconnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            camera.setUid(camera.getUid());
                            camera.login(0, "admin", camera.getPassword());
                            firstFrame = true;
                            camera.startStream(0, true, true, false);
                        }
                    }, 100);//0.1秒後執行Runnable中的run
                }

                break;
            case R.id.txt_playback:
                if (camera != null && camera.isChannelOnline(0)) {
                    // Only offered while channel 0 is online; on confirm the playback list
                    // receives the status text, account, password and channel 0 as extras.
                    confirmDialog = new ConfirmDialog(this, null, getString(R.string.playback_and_stop_record), getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            Bundle b = new Bundle();
                            b.putString("conn_status", camera.connectionStatus);
                            b.putString("view_acc", "admin");
                            b.putString("view_pwd", camera.getPassword());
                            b.putInt("camera_channel", 0);

                            Intent intent = new Intent();
                            intent.putExtras(b);
                            intent.setClass(LiveViewActivity.this, EventListActivity.class);
                            LiveViewActivity.this.startActivity(intent);
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    confirmDialog.show();
                }
                break;
            case R.id.txt_setting:
                // Online, the user confirms first; offline, settings open directly. Both use
                // request code 0, so result 18 from settings closes this screen.
                if (camera != null && camera.isChannelOnline(0)) {
                    confirmDialog = new ConfirmDialog(this, null, getString(R.string.setting_and_stop_record), getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            Intent intent = new Intent();
                            intent.setClass(LiveViewActivity.this, EditDeviceActivity.class);
                            LiveViewActivity.this.startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    confirmDialog.show();
                } else {
                    intent = new Intent();
                    intent.setClass(this, EditDeviceActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.btn_snapshot:
                //判斷 Android 系統版本
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
                        return;
                    }
                }

                if (camera != null && camera.isChannelOnline(0)) {
                    // Builds Snapshot/<uid>/CH1 under external storage one level at a time,
                    // because mkdir creates only the last missing level; a SecurityException is
                    // swallowed and the path is cached even if creation failed.
                    if (null == snapshotDirectory) {
                        File mainDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/");
                        File subDir = new File(mainDir.getAbsolutePath() + "/" + camera.uid);
                        File avDir = new File(subDir.getAbsolutePath() + "/CH1/");
                        if (!mainDir.exists()) {
                            try {
                                mainDir.mkdir();
                            } catch (SecurityException se) {
                            }
                        }
                        if (!subDir.exists()) {
                            try {
                                subDir.mkdir();
                            } catch (SecurityException se) {
                            }
                        }
                        if (!avDir.exists()) {
                            try {
                                avDir.mkdir();
                            } catch (SecurityException se) {
                            }
                        }

                        snapshotDirectory = avDir.getAbsolutePath();
                    }

                    // Each snapshot gets a timestamped name in the cached directory, and the path
                    // is kept in lastSnapshotPath before the capture starts.
                    String path = snapshotDirectory + "/" + createSnapshotFileName();
                    lastSnapshotPath = path;
                    camera.takeSnapshot(this, 0, path);
                }

                break;
            case R.id.txt_local:
                //判斷 Android 系統版本
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
                        return;
                    }
                }

                // Gallery paths follow the snapshot layout one level up, Snapshot/<uid>, plus a
                // parallel Record/<uid> folder for videos; the uid also goes along as the snap
                // extra.
                File imagesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/" + camera.getUid());
                File videosDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/" + camera.getUid());

                intent = new Intent(this, GridViewGalleryActivity.class);
                intent.putExtra("snap", camera.getUid());
                intent.putExtra("images_path", imagesDir.getAbsolutePath());
                intent.putExtra("videos_path", videosDir.getAbsolutePath());
                startActivity(intent);
                break;
        }
    }

    private void showExitDialog() {
        // Any orientation other than landscape asks for confirmation; landscape instead asks for
        // sensor portrait, which leads to setPortraitLayout.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.confirm_disconnect), getString(R.string.cancel), getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    if (camera != null) {
                        //Prevent kill Activity not disconnect
                        if (monitorView != null) {
                            // Releases the monitor, stops channel 0 and disconnects before
                            // finishing, so the session is torn down even if the process later
                            // kills the activity.
                            monitorView.release();
                        }
                        camera.stopStream(0);
                        camera.disconnect();
                    }
                    finish();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results, including request code 11 from the storage checks, are passed on to
        // PermissionUtil.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("LiveView onCreate");
        //以程式方式, 點亮螢幕, 防止休眠
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        String password = intent.getStringExtra("password");
        // A null or empty password defers everything to PasswordActivity and leaves camera null
        // for the rest of onCreate.
        if (TextUtils.isEmpty(password)) {
            openPasswordActivity(uid);
        } else {
            connectionStatus = getString(R.string.connstus_connecting);
            // Listeners are registered before login and startStream, so connection events raised
            // by those calls reach this activity; the camera is then shared through CCKit and sent
            // command 928 with the stream configuration.
            camera = new CameraConnection("Camera", uid, "admin", password);
            camera.connectionStatus = connectionStatus;
            camera.addListener(this);
            camera.addDeviceEventListener(this);
            camera.setUid(uid);
            camera.login(0, "admin", password);
            camera.startStream(0, true, true, false);
            CCKit.getInstance().setCamera(camera);
            camera.sendCommand(0, 928, StreamConfigCommand.create());
        }
        thumbnailPath = getThumbnailPath(this);

        loadingDialog = new LoadingDialog(this);

        // A pool of at most 2 simultaneous sounds on the system stream; the shutter sound is
        // loaded once here.
        shutterSound = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        shutterSoundId = shutterSound.load(this, R.raw.shutter_sound, 1);

        int orientation = getResources().getConfiguration().orientation;
        // Only portrait and landscape build a layout; an undefined orientation leaves the content
        // view empty until a configuration change.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner shows at once; the first frame or a failure event hides it again.
        startLoadingIndicator();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after resume: re-attaches the monitor, re-adds the listener that
                // onPause may have removed, and restarts the stream only when connected with
                // channel 0 online, resetting firstFrame for a new thumbnail.
                if (camera != null) {
                    if (monitorView != null) {
                        monitorView.attach(camera, 0);
                    }
                    camera.addListener(LiveViewActivity.this);
                    if (camera.isConnected() && camera.isChannelOnline(0)) {
                        firstFrame = true;
                        camera.startStream(0, true, true, false);
                    }
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed and the stream stopped only while channel 0 is online, so an
        // offline camera keeps delivering events to this activity while paused; the monitor is
        // released in every case.
        if (camera != null && camera.isChannelOnline(0)) {
            camera.removeListener(this);
            camera.stopStream(0);
        }

        if (monitorView != null) {
            monitorView.release();
        }
    }

    public final void startLoadingIndicator() {
        // Tolerates being called before a layout has set the views, as the handler and onResume
        // may do.
        if (animationView != null) {
            animationView.setVisibility(View.VISIBLE);
        }

        if (animationDrawable != null) {
            animationDrawable.start();
        }
    }

    public final void stopLoadingIndicator() {
        // Stops the frame animation before hiding its view; both checks allow calls before any
        // layout exists.
        if (animationDrawable != null) {
            animationDrawable.stop();
        }

        if (animationView != null) {
            animationView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onZoomChanged(float zoom) {

    }
}
