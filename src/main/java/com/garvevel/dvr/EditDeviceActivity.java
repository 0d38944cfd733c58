/*
 * Shows the dashcam settings screen and keeps its switches and labels in step with the camera
 * through HTTP commands sent by CameraCommands. Every command reply arrives at one shared
 * ResponseListener, which branches on the request's "what" code: a toggle reply flips the matching
 * flag only when the status is 0 and then redraws the switch, while list replies fill the CCKit
 * setting store and refresh the labels. Each resume sends command 3016, and its reply runs
 * initDevice, which sends four more requests; the 3031 reply closes the progress dialog and
 * relabels every stored setting. Leaving through back or the toolbar button sends a save under
 * what code 10, whose reply triggers a write under what code 1, and that reply finishes the
 * activity after a short delay. Video and photo counts picked on screen are kept only in local
 * SharedPreferences.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.dvr.CameraCommands;
import app.dvr.HeartbeatClient;
import app.dvr.Logger;
import app.dvr.PasswordEncrypter;
import app.gallery.OnPathSelectedListener;
import http.HttpResponse;
import http.ResponseListener;
import app.dvr.ResponseParser;
import model.ParsedResponse;
import app.model.SettingItem;
import app.model.VideoSize;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Settings screen that is its own click listener for every button and selection row, so onClick
 * dispatches on the view id.
 */
public class EditDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used as the "what" code of the save request, so the listener's case 10 must match this value
     * or saving never reaches the finishing step.
     */
    public final int defaultCode = 10;
    public TextView toolbarTitle;
    public ImageButton audioBtn = null;
    public ImageButton gsensorBtn = null;
    public ImageButton allocationSpaceBtn = null;
    public ImageButton hdrBtn = null;
    public ImageButton wifiBtn = null;
    public ImageButton resolutionBtn = null;
    public ImageButton formatBtn = null;
    public ImageButton resetBtn = null;
    public ImageButton otaBtn = null;
    public ImageButton deviceInfoBtn = null;
    public ImageButton aboutBtn = null;
    public ImageButton movieSectionBtn = null;
    public ImageButton delayShutdownBtn = null;
    public ImageButton volumeControlBtn = null;
    public ImageButton voiceBtn = null;
    public TextView curGsensorTv = null;
    public TextView curSectionTv = null;
    public TextView curResolutionTv = null;
    public TextView curDelayShutdownTv = null;
    public TextView curVolumeControlTv = null;

    /**
     * Local copies of camera switch states; taps send the negated value, and the listener flips a
     * flag only on a reply with status 0.
     */
    public boolean audioEnabled = false;
    public boolean hdrEnabled = false;
    public boolean allocationEnabled = false;
    /**
     * Set after a successful reset and cleared by the next 3031 reply, so the "settings saved"
     * toast shows once per reset.
     */
    public boolean savePending = false;
    /**
     * True for any non-zero sensitivity read from the 3014 reply, unlike the other flags, which
     * need exactly 1.
     */
    public boolean gsensorEnabled = false;

    public LinearLayout delayShutdownLayout;
    public LinearLayout volumeControlLayout;
    public RelativeLayout voiceLayout;

    public boolean voiceEnabled = false;
    /**
     * Filled from the 3029 reply and handed to ModifyPasswordActivity; stay empty until that reply
     * arrives.
     */
    public String curSsid = "";
    public String curPassword = "";
    /**
     * Version string from the launching intent; may be null, and it is passed on unchanged to
     * UpgradeActivity.
     */
    public String version = null;

    /**
     * Binds all views, wires this activity as the click listener and reads the version extra;
     * onCreate calls it after setContentView, since every lookup needs the inflated layout.
     */
    private void initViews() {
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.setting_title));
        findViewById(R.id.left_btn).setOnClickListener(this);
        delayShutdownLayout = (LinearLayout) findViewById(R.id.delay_shutdown_layout);
        // These three rows start hidden, and nothing in this class makes them visible again.
        delayShutdownLayout.setVisibility(View.GONE);
        volumeControlLayout = (LinearLayout) findViewById(R.id.volume_control_layout);
        volumeControlLayout.setVisibility(View.GONE);
        voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
        voiceLayout.setVisibility(View.GONE);

        audioBtn = (ImageButton) findViewById(R.id.audio_btn);
        gsensorBtn = (ImageButton) findViewById(R.id.gsensor_btn);
        allocationSpaceBtn = (ImageButton) findViewById(R.id.allocation_space_btn);
        hdrBtn = (ImageButton) findViewById(R.id.hdr_btn);
        wifiBtn = (ImageButton) findViewById(R.id.wifi_btn);
        resolutionBtn = (ImageButton) findViewById(R.id.resolution_btn);
        formatBtn = (ImageButton) findViewById(R.id.format_btn);
        resetBtn = (ImageButton) findViewById(R.id.reset_btn);
        otaBtn = (ImageButton) findViewById(R.id.ota_btn);
        deviceInfoBtn = (ImageButton) findViewById(R.id.device_info_btn);
        aboutBtn = (ImageButton) findViewById(R.id.about_btn);
        movieSectionBtn = (ImageButton) findViewById(R.id.movie_section_btn);
        delayShutdownBtn = (ImageButton) findViewById(R.id.delay_shutdown_btn);
        volumeControlBtn = (ImageButton) findViewById(R.id.volume_control_btn);
        voiceBtn = (ImageButton) findViewById(R.id.voice_btn);
        ((RelativeLayout) findViewById(R.id.layout_ota)).setVisibility(View.VISIBLE);

        // With no version extra, command 3012 is sent; the listener has no case for 3012, so its
        // reply is only logged.
        this.version = getIntent().getStringExtra("version");
        if (version == null) {
            CameraCommands.sendSimpleCommand(3012, 3012, this.listener);
        } else {
            try {
                // 217 stays in place only when the split yields no parts; the suffix is only
                // written to the log.
                int suffix = 217;
                String[] versionValues = version.split("\\.");
                if (versionValues.length > 0 && versionValues.length < 5) {
                    suffix = Integer.valueOf(versionValues[versionValues.length - 1]);
                } else if (versionValues.length >= 5) {
                    suffix = Integer.valueOf(versionValues[3]);
                }
                // A non-numeric part throws inside this try, so the exception is printed and the
                // rest of initViews still runs.
                Logger.infoTag("EditDeviceActivity", "EditDevice suffix:" + suffix);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((RelativeLayout) findViewById(R.id.layout_hdr)).setVisibility(View.VISIBLE);

        curGsensorTv = (TextView) findViewById(R.id.cur_gsensor_tv);
        curSectionTv = (TextView) findViewById(R.id.cur_section_tv);
        curResolutionTv = (TextView) findViewById(R.id.cur_resolution_tv);
        curDelayShutdownTv = (TextView) findViewById(R.id.cur_delay_shutdown);
        curVolumeControlTv = (TextView) findViewById(R.id.cur_volume_control);

        audioBtn.setOnClickListener(this);
        gsensorBtn.setOnClickListener(this);
        allocationSpaceBtn.setOnClickListener(this);
        hdrBtn.setOnClickListener(this);
        wifiBtn.setOnClickListener(this);
        resolutionBtn.setOnClickListener(this);
        formatBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
        otaBtn.setOnClickListener(this);
        deviceInfoBtn.setOnClickListener(this);
        aboutBtn.setOnClickListener(this);
        movieSectionBtn.setOnClickListener(this);
        delayShutdownBtn.setOnClickListener(this);
        volumeControlBtn.setOnClickListener(this);
        voiceBtn.setOnClickListener(this);

        // Eight selection rows, four for video counts and four for photo counts; onClick turns
        // each into a call to selectVideoNumber or selectPhotoNumber.
        LinearLayout layoutP10 = (LinearLayout) findViewById(R.id.layout_p10);
        LinearLayout layoutP20 = (LinearLayout) findViewById(R.id.layout_p20);
        LinearLayout layoutP30 = (LinearLayout) findViewById(R.id.layout_p30);
        LinearLayout layoutP40 = (LinearLayout) findViewById(R.id.layout_p40);
        LinearLayout layoutV5 = (LinearLayout) findViewById(R.id.layout_v5);
        LinearLayout layoutV10 = (LinearLayout) findViewById(R.id.layout_v10);
        LinearLayout layoutV15 = (LinearLayout) findViewById(R.id.layout_v15);
        LinearLayout layoutV20 = (LinearLayout) findViewById(R.id.layout_v20);
        layoutP10.setOnClickListener(this);
        layoutP20.setOnClickListener(this);
        layoutP30.setOnClickListener(this);
        layoutP40.setOnClickListener(this);
        layoutV5.setOnClickListener(this);
        layoutV10.setOnClickListener(this);
        layoutV15.setOnClickListener(this);
        layoutV20.setOnClickListener(this);
        // Check marks, one per selection row; only the select methods change their visibility, and
        // the saved counts are not read back in this class.
        ivV5 = (ImageView) findViewById(R.id.iv_v5);
        ivV10 = (ImageView) findViewById(R.id.iv_v10);
        ivV15 = (ImageView) findViewById(R.id.iv_v15);
        ivV20 = (ImageView) findViewById(R.id.iv_v20);
        ivP10 = (ImageView) findViewById(R.id.iv_p10);
        ivP20 = (ImageView) findViewById(R.id.iv_p20);
        ivP30 = (ImageView) findViewById(R.id.iv_p30);
        ivP40 = (ImageView) findViewById(R.id.iv_p40);
    }

    /**
     * Declared here but assigned in initViews, which must run before any select method touches
     * them.
     */
    public ImageView ivV5;
    public ImageView ivV10;
    public ImageView ivV15;
    public ImageView ivV20;
    public ImageView ivP10;
    public ImageView ivP20;
    public ImageView ivP30;
    public ImageView ivP40;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before initViews looks up views, and the status listener is
        // registered only after audioBtn exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        initViews();
        registerStatusListener();
    }

    /**
     * Registers a callback with HeartbeatClient that turns the audio switch image on for status
     * "12" and off for status "13"; other status strings are only logged.
     */
    public final void registerStatusListener() {
        HeartbeatClient.setStatusListener(new OnPathSelectedListener() {
            @Override
            public void onPathSelected(String status) {
                Logger.errorTag("EditDeviceActivity", "status : " + status);
                if ("12".equals(status)) {
                    // View changes are posted with runOnUiThread because views may only be touched
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Guard so that a status delivered while no audio button is bound does
                            // nothing.
                            if (audioBtn != null) {
                                setSwitchBackground(audioBtn, true);
                            }
                        }
                    });
                } else if ("13".equals(status)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (audioBtn != null) {
                                setSwitchBackground(audioBtn, false);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This first show also creates progressDialog, which showProcessingDialog later uses
        // without a null check.
        showProgressDialog(getString(R.string.processing));
        // Sent on every resume, so returning from any child screen reloads all settings through
        // the 3016 reply and initDevice.
        CameraCommands.sendSimpleCommand(3016, 3016, this.listener);
    }

    /**
     * Marks CCKit as initialized and sends four requests, each with its own code as the "what"
     * value, so each reply reaches the listener case of the same number.
     */
    private void initDevice() {
        Logger.debug("initDevice!!");
        CCKit.getInstance().setInitialized(true);
        CameraCommands.sendPlainCommand(3029, 3029, this.listener);
        CameraCommands.sendPlainCommand(3014, 3014, this.listener);
        CameraCommands.sendPlainCommand(3030, 3030, this.listener);
        // The 3031 reply is the one that closes the progress dialog opened in onResume or after a
        // reset.
        CameraCommands.getFileListAll(3031, 3031, this.listener);
    }

    /**
     * Shared by every request in this activity; onSucceed branches on the "what" code given when
     * the request was sent.
     */
    public ResponseListener listener = new ResponseListener() {

        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, HttpResponse response) {
            int responseCode = response.getHead().getCode();
            String result = (String) response.get();
            // Log-only summary of the HTTP code and the elapsed milliseconds.
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getCostTime());
            // the SSID response carries the Wi-Fi password, so its body is not logged
            Logger.info("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + (what == 3029 ? "<hidden>" : result));
            // Status stays -1 when parsing returns null or carries no status; a non-numeric status
            // makes parseInt throw out of onSucceed.
            ParsedResponse parsedResponse = ResponseParser.parseResponse(result);
            int status = -1;
            if (parsedResponse != null && parsedResponse.status != null) {
                status = Integer.parseInt(parsedResponse.status);
            }
            // Only for the 3016 reply, status -22 or -256 starts a recovery: 3035, a write of 0 to
            // 2001 under what 2001 (which has no case and is only logged), then 3016 again, which
            // repeats while the camera keeps giving those codes.
            if (status != 0 && (status == -22 || status == -256) && what == 3016) {
                CameraCommands.sendSimpleCommand(3035, 3035, listener);
                CameraCommands.setIntParam(2001, 2001, 0, listener);
                CameraCommands.sendSimpleCommand(3016, 3016, listener);
                return;
            }
            // Any other 3016 status, such as -1, falls through to case 3016 and still runs
            // initDevice.
            switch (what) {
                // Reply to the write sent from case 10; a background thread sleeps 500 ms, then
                // closes the dialog on the UI thread and finishes, while an interrupt skips both.
                case 1:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                    }
                                });
                                finish();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Reply to saveSettings; whatever the status, writes 1 to 2001 under what code 1,
                // whose reply ends the screen.
                case 10:
                    CameraCommands.setIntParam(1, 2001, 1, listener);
                    break;
                // Toggle replies share one pattern: close the dialog, flip only on status 0, then
                // redraw either way; with hdrEnabled false, status 0 gives true and an "on" image,
                // while status -1 keeps false and "off".
                case 2004:
                    dismissDialog();
                    if (status == 0) {
                        hdrEnabled = !hdrEnabled;
                    }
                    setSwitchBackground(hdrBtn, hdrEnabled);
                    break;
                case 2007:
                    dismissDialog();
                    if (status == 0) {
                        audioEnabled = !audioEnabled;
                    }
                    setSwitchBackground(audioBtn, audioEnabled);
                    break;
                case 2011:
                    dismissDialog();
                    if (status == 0) {
                        gsensorEnabled = !gsensorEnabled;
                    }
                    setSwitchBackground(gsensorBtn, gsensorEnabled);
                    break;
                case 8023:
                    dismissDialog();
                    if (status == 0) {
                        allocationEnabled = !allocationEnabled;
                    }
                    setSwitchBackground(allocationSpaceBtn, allocationEnabled);
                    break;
                // After parsing, the flags and switch images are set from the items read back from
                // the setting store; ids with no case here are left alone.
                case 3014:
                    ResponseParser.parseSettingItems(result);
                    for (SettingItem setting : CCKit.getInstance().getSettingStore().getSettingItems()) {
                        switch (setting.getId()) {
                            case 2004:
                                hdrEnabled = setting.getValue() == 1;
                                setSwitchBackground(hdrBtn, hdrEnabled);
                                break;
                            case 2007:
                                audioEnabled = setting.getValue() == 1;
                                setSwitchBackground(audioBtn, audioEnabled);
                                break;
                            case 2011:
                                // Any non-zero sensitivity counts as on, so the value 3 written by
                                // the toggle reads back as enabled.
                                gsensorEnabled = setting.getValue() != 0;
                                setSwitchBackground(gsensorBtn, gsensorEnabled);
                                break;
                            case 8023:
                                allocationEnabled = setting.getValue() == 1;
                                setSwitchBackground(allocationSpaceBtn, allocationEnabled);
                                break;
                            case 8030:
                                voiceEnabled = setting.getValue() == 1;
                                setSwitchBackground(voiceBtn, voiceEnabled);
                                break;
                        }
                    }
                    break;
                // Reached on status 0 and on every failure other than -22 and -256.
                case 3016:
                    initDevice();
                    break;
                case 8030:
                    dismissDialog();
                    if (status == 0) {
                        voiceEnabled = !voiceEnabled;
                    }
                    setSwitchBackground(voiceBtn, voiceEnabled);
                    break;
                // Format reply; the raw body is matched for status tags, so success also sends
                // 3021, -52 and -63 get their own toasts, and any other body shows the generic
                // failure.
                case 3010:
                    dismissDialog();
                    if (result.contains("<Status>0</Status>")) {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.format_suc), Toast.LENGTH_SHORT).show();
                        CameraCommands.sendSimpleCommand(3021, 3021, listener);
                    } else if (result.contains("<Status>-52</Status>")) {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_removed), Toast.LENGTH_LONG).show();
                    } else if (result.contains("<Status>-63</Status>")) {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_locked), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.format_fail), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Reset reply; only a body with status 0 sends 3021, reopens the dialog and
                // reloads through initDevice, and the later 3031 reply shows the saved toast
                // because savePending is set.
                case 3011:
                    if (result.contains("<Status>0</Status>")) {
                        savePending = true;
                        dismissDialog();
                        CameraCommands.sendSimpleCommand(3021, 3021, listener);
                        showProgressDialog(getString(R.string.processing));
                        initDevice();
                    }
                    break;
                // Reads the SSID and password; a null password skips both encryption and storing.
                case 3029:
                    ParsedResponse wifiSettings = ResponseParser.parseResponse(result);
                    curSsid = wifiSettings.ssid();
                    curPassword = wifiSettings.password();
                    if (curPassword != null) {
                        try {
                            curPassword = PasswordEncrypter.encrypt(curPassword);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stored in the "editDevice" preferences file, which is a different file
                        // from "edit_device" used by the select methods.
                        getSharedPreferences("editDevice", MODE_PRIVATE).edit().putString("password", curPassword).apply();
                    }
                    break;
                // Wraps the parsed sizes as resolution item 2002 in the store; its labels and
                // summary text are set later, when the 3031 reply runs updateOptionLabels.
                case 3030:
                    SettingItem item = new SettingItem(2002, "RESOLUTION", ResponseParser.parseVideoSizes(result));
                    CCKit.getInstance().getSettingStore().updateSettingItem(item);
                    break;
                // Last reply of initDevice; relabels every stored item and shows the saved toast
                // once if a reset set savePending.
                case 3031:
                    dismissDialog();
                    ResponseParser.parseSaveResult(result);
                    ArrayList<SettingItem> items = CCKit.getInstance().getSettingStore().getSettingItems();
                    for (SettingItem setting : items) {
                        updateOptionLabels(EditDeviceActivity.this, setting);
                    }
                    if (savePending) {
                        savePending = false;
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
        }

        @Override
        public void onError(int what, HttpResponse response) {
            Logger.error("onResponseListener Error:" + response.getException().getMessage());
            dismissDialog();
        }
    };

    /**
     * Replaces option labels in place with localized strings by key and then shows the item's
     * display text; unlisted keys keep their labels, and ids with no case are ignored.
     */
    public final void updateOptionLabels(Context context, SettingItem item) {
        switch (item.getId()) {
            case 2003:
                for (VideoSize size : item.getItems()) {
                    String key = size.getKey();
                    if ("OFF".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_off));
                    } else if ("1MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_1min));
                    } else if ("3MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_3min));
                    } else if ("5MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_5min));
                    } else if ("10MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_10min));
                    }
                }
                curSectionTv.setText(item.getDisplayText());
                break;

            case 8026: //延迟关机时间
                for (VideoSize size : item.getItems()) {
                    String key = size.getKey();
                    if ("3MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_3min));
                    } else if ("6MIN".equals(key)) {
                        size.setLabel(context.getString(R.string.recordmode_6min));
                    }
                }
                curDelayShutdownTv.setText(item.getDisplayText());
                break;

            // Sensitivity options get labels, but no summary view is updated for this id.
            case 2011: //GSensor灵敏度
                for (VideoSize size : item.getItems()) {
                    String key = size.getKey();
                    if ("OFF".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_off));
                    } else if ("LOW".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_low));
                    } else if ("MED".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_medium));
                    } else if ("HIGH".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_high));
                    }
                }
                break;

            // Volume levels reuse the sensitivity low, medium and high strings.
            case 8027: //音量控制
                for (VideoSize size : item.getItems()) {
                    String key = size.getKey();
                    if ("LOW".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_low));
                    } else if ("MED".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_medium));
                    } else if ("HIGH".equals(key)) {
                        size.setLabel(context.getString(R.string.setting_gsensor_high));
                    }
                }
                curVolumeControlTv.setText(item.getDisplayText());
                break;

            // Only the WVGA option is renamed, to "480P"; other resolution keys keep the label
            // they already have.
            case 2002:
                for (VideoSize size : item.getItems()) {
                    if ("WVGA".equals(size.getKey())) {
                        size.setLabel("480P");
                    }
                }
                curResolutionTv.setText(item.getDisplayText());
                break;
        }
    }

    /**
     * Reuses the dialog created by onResume and has no null check, so it must not run before that
     * first show.
     */
    public final void showProcessingDialog() {
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.show();
    }

    /**
     * Creates the dialog lazily, makes it non-cancelable and shows it only if hidden, so repeat
     * calls just change the message.
     */
    public final void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when there is no dialog or it is already hidden, so reply cases can call it
     * unconditionally.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The switch state is shown only through the background drawable.
     */
    public final void setSwitchBackground(View view, boolean isUp) {
        view.setBackgroundResource(isUp ? R.mipmap.btn_switch_on : R.mipmap.btn_switch_off);
    }

    public LoadingDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("EditDeviceActivity", "requestcode==" + requestCode + "--resultcode==" + resultCode);
    }

    /**
     * Does not call super, so back does not close the screen at once; it closes only when the
     * reply chain started by saveSettings reaches case 1.
     */
    @Override
    public void onBackPressed() {
        saveSettings();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle;
        switch (view.getId()) {
            case R.id.left_btn:
                saveSettings();
                break;
            // Passes the SSID and stored password to the Wi-Fi screen under request code 1001.
            case R.id.wifi_btn:
                intent = new Intent(getApplicationContext(), ModifyPasswordActivity.class);
                bundle = new Bundle();
                bundle.putString("curPassword", curPassword);
                bundle.putString("curSSID", curSsid);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
                break;
            // The mode value picks the VideoSettingActivity page and is reused as the request
            // code; 1003, 1007 and 1008 below follow the same pattern.
            case R.id.resolution_btn:
                intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                bundle = new Bundle();
                bundle.putInt("mode", 1002);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1002);
                break;
            case R.id.movie_section_btn:
                intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                bundle = new Bundle();
                bundle.putInt("mode", 1003);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1003);
                break;
            // Sends the negated flag; the flag itself changes only when the reply arrives with
            // status 0.
            case R.id.hdr_btn:
                showProcessingDialog();
                CameraCommands.setBoolParamAlt(2004, 2004, !hdrEnabled, this.listener);
                break;
            case R.id.audio_btn:
                showProcessingDialog();
                CameraCommands.setBoolParam(2007, 2007, !audioEnabled, this.listener);
                break;
            // Turning the sensor off first needs confirmation, while turning it on sends value 3
            // directly.
            case R.id.gsensor_btn:
                if (gsensorEnabled) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(
                            this,
                            null,
                            getString(R.string.txt_dialog_induction),
                            getString(R.string.cancel),
                            getString(R.string.ok));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            showProcessingDialog();
                            // The flag is read when OK is pressed, so with gsensorEnabled still
                            // true this sends 0.
                            CameraCommands.setIntParamAlt(2011, 2011, gsensorEnabled ? 0 : 3, listener);
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    confirmDialog.show();

                } else {
                    showProcessingDialog();
                    CameraCommands.setIntParamAlt(2011, 2011, !gsensorEnabled ? 3 : 0, this.listener);
                }
                break;
            case R.id.allocation_space_btn:
                showProcessingDialog();
                // Sends 1 to enable and 0 to disable under code 8023.
                CameraCommands.sendIntParamCommand(8023, 8023, !allocationEnabled ? 1 : 0, this.listener);
                break;
            // Formatting needs a confirmation that cannot be dismissed by back or an outside
            // touch; only OK sends 3010.
            case R.id.format_btn:
                ConfirmDialog confirmDialog = new ConfirmDialog(
                        this,
                        null,
                        getString(R.string.format_remove_data_confirm),
                        getString(R.string.cancel),
                        getString(R.string.ok));
                confirmDialog.setCancelable(false);
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        showProcessingDialog();
                        CameraCommands.sendBoolCommand(3010, 3010, true, listener);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                confirmDialog.show();
                break;
            // The reset confirmation is non-cancelable too; on OK three requests go out in a row,
            // and only the 3011 reply has a handling case.
            case R.id.reset_btn:
                ConfirmDialog resetDialog = new ConfirmDialog(
                        EditDeviceActivity.this,
                        null,
                        getString(R.string.restore_setting_confirm),
                        getString(R.string.cancel),
                        getString(R.string.ok));
                resetDialog.setCancelable(false);
                resetDialog.setCanceledOnTouchOutside(false);
                resetDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        CameraCommands.disableOption(2015, 2015, listener);

                        CameraCommands.sendSimpleCommand(3011, 3011, listener);

                        CameraCommands.enableOption(2015, 2015, listener);

                        // The dialog appears after the requests are sent; it is closed by the 3031
                        // reply that follows a successful reset.
                        showProcessingDialog();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                resetDialog.show();
                break;
            // Forwards the version extra, which may be null, under request code 1006.
            case R.id.ota_btn:
                intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("version", version);
                startActivityForResult(intent, 1006);
                break;
            case R.id.device_info_btn:
                startActivity(new Intent(getApplicationContext(), DeviceInfoActivity.class));
                break;
            case R.id.about_btn:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;
            case R.id.delay_shutdown_btn:
                intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                bundle = new Bundle();
                bundle.putInt("mode", 1007);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1007);
                break;
            case R.id.volume_control_btn:
                intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                bundle = new Bundle();
                bundle.putInt("mode", 1008);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1008);
                break;
            case R.id.voice_btn:
                showProcessingDialog();
                CameraCommands.setBoolParam(8030, 8030, !voiceEnabled, this.listener);
                break;
            // Each row passes its fixed count; the select methods reject any other value.
            case R.id.layout_v5:
                Logger.error("click v5");
                selectVideoNumber(5);
                break;
            case R.id.layout_v10:
                selectVideoNumber(10);
                break;
            case R.id.layout_v15:
                selectVideoNumber(15);
                break;
            case R.id.layout_v20:
                selectVideoNumber(20);
                break;
            case R.id.layout_p10:
                selectPhotoNumber(10);
                break;
            case R.id.layout_p20:
                selectPhotoNumber(20);
                break;
            case R.id.layout_p30:
                selectPhotoNumber(30);
                break;
            case R.id.layout_p40:
                selectPhotoNumber(40);
                break;
        }
    }

    /**
     * Changes the message to "saving" and shows the dialog when it exists, then sends 3021 under
     * what code 10 so that listener case 10 continues the chain.
     */
    public final void saveSettings() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }
        CameraCommands.sendSimpleCommand(defaultCode, 3021, this.listener);
    }

    /**
     * Accepts only 5, 10, 15 or 20 and returns without changes otherwise; for 15, only the ivV15
     * check mark is visible.
     */
    public final void selectVideoNumber(int number) {
        switch (number) {
            case 5:
            case 10:
            case 15:
            case 20:
                break;
            default:
                return;
        }
        ivV5.setVisibility(number == 5 ? View.VISIBLE : View.INVISIBLE);
        ivV10.setVisibility(number == 10 ? View.VISIBLE : View.INVISIBLE);
        ivV15.setVisibility(number == 15 ? View.VISIBLE : View.INVISIBLE);
        ivV20.setVisibility(number == 20 ? View.VISIBLE : View.INVISIBLE);
        SharedPreferences preferences = getSharedPreferences("edit_device", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("video_number", number);
        // commit writes synchronously to the "edit_device" file before returning.
        editor.commit();
    }

    /**
     * Accepts only 10, 20, 30 or 40 and stores the count as "photo_number" in the same file as the
     * video count.
     */
    public final void selectPhotoNumber(int number) {
        switch (number) {
            case 10:
            case 20:
            case 30:
            case 40:
                break;
            default:
                return;
        }
        ivP10.setVisibility(number == 10 ? View.VISIBLE : View.INVISIBLE);
        ivP20.setVisibility(number == 20 ? View.VISIBLE : View.INVISIBLE);
        ivP30.setVisibility(number == 30 ? View.VISIBLE : View.INVISIBLE);
        ivP40.setVisibility(number == 40 ? View.VISIBLE : View.INVISIBLE);
        SharedPreferences preferences = getSharedPreferences("edit_device", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("photo_number", number);
        editor.commit();
    }
}
