/*
 * Shows and edits the settings of the camera connection held by CCKit, sending numbered IO control
 * requests on channel 0 and applying the replies. onCreate registers the activity as the
 * connection's listener, builds a static DeviceSettings and asks for the current values. The
 * listener callbacks turn each state change or reply into a Message for handler, whose switch
 * updates deviceSettings, the status label and the toggle buttons on the main thread. A tap either
 * opens a child screen, whose result onActivityResult turns into a set request, or flips a setting
 * locally and sends it, leaving the matching reply case to keep or undo the flip. Removing the
 * device stops and disconnects the connection, clears the saved credentials and finishes with
 * result 18.
 */
package com.garvevel.p2p;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import sdk.ByteUtils;
import sdk.DeviceSession;
import sdk.HeartbeatRequestFactory;
import sdk.KeepAliveCommand;
import sdk.SessionListener;
import camera.CameraConnection;
import device.DeviceSettings;
import command.GetSettingRequest;
import command.ResetDeviceRequest;
import command.SetAudioRequest;
import command.SetGsensorRequest;
import command.SetHdrRequest;
import command.SetResolutionRequest;
import command.SetSegmentRequest;
import app.dvr.Logger;

import java.io.File;

public class EditDeviceActivity extends AppCompatActivity implements SessionListener, View.OnClickListener {

    private ImageButton upgradeButton;
    private ImageButton audioButton;
    private ImageButton infoButton;
    private ImageButton gsensorButton;
    private ImageButton hdrButton;
    private TextView reconnectText;
    /**
     * Static so that other code can read it through getDeviceSettings without a reference to this
     * activity. Each onCreate replaces it with a new object, and the handler's reply cases fill in
     * its fields as answers arrive.
     */
    private static DeviceSettings deviceSettings;
    private ConfirmDialog confirmDialog;
    /**
     * Prefix chosen by the last audio, G-sensor or HDR toggle and joined with the success or fail
     * string in cases 1801, 1811 and 1813. A second toggle before the first reply arrives replaces
     * the prefix, so both replies use the newer text.
     */
    private String toastMessage = "";

    /**
     * Writes the int as four dotted octets, most significant byte first. The & 0xFF undoes the
     * sign extension of each byte. Example: 0xC0A80001 splits into C0, A8, 00 and 01; C0 as a
     * signed byte is -64, which the mask turns back into 192, so the result is 192.168.0.1.
     */
    public static String intToIp(int addr) {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (addr >>> 24);
        bytes[1] = (byte) (addr >>> 16);
        bytes[2] = (byte) (addr >>> 8);
        bytes[3] = (byte) addr;
        buf.append(bytes[0] & 0xFF).append('.').append(bytes[1] & 0xFF)
                .append('.').append(bytes[2] & 0xFF).append('.')
                .append(bytes[3] & 0xFF);
        return buf.toString();
    }

    private void requestDeviceInfo() {
        // Sends request 816 on channel 0, which the handler's 817 case takes up by storing the IP
        // and enabling the upgrade button. Does nothing while connection is null.
        if (connection != null) connection.sendIOCtrl(0, 816, HeartbeatRequestFactory.create());
    }

    /**
     * Only one confirm dialog is kept in the field. A dialog that is still showing is dismissed
     * before it is replaced. The new dialog cannot be cancelled, so closing it always goes through
     * the given dismiss listener. Nothing is shown once the screen is destroyed, as when a delayed
     * removal ends after the user has left.
     */
    private void showConfirmDialog(String message, ConfirmDialog.DismissListener listener) {
        if (isDestroyed())
            return;
        if (confirmDialog != null && confirmDialog.isShowing() && !EditDeviceActivity.this.isFinishing())
            confirmDialog.dismiss();
        confirmDialog=new ConfirmDialog(this, message);
        confirmDialog.setCancelable(false);
        confirmDialog.setOnDismissListener(listener);
        confirmDialog.show();
    }



    /**
     * This screen shows no video, so the frame callbacks of SessionListener do nothing here.
     */
    @Override
    public void onVideoData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {

    }

    @Override
    public void onFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {

    }

    private void closeActivity() {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED. Both the back
        // key and the toolbar's left button come here.
        finish();
    }

    @Override
    public void onFrameBitmap(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {

    }

    /**
     * Tears the link down in a fixed order: stop channel 0, disconnect, then unregister this
     * listener. It then sets CCKit's connection to null, while the connection field here still
     * points to the stopped object. The activity finishes with result 18 only once the success
     * dialog is dismissed, and not when deleteDevice returns.
     */
    public void deleteDevice() {
        Logger.debug("SmartDVR", "stop");

        connection.stop(0);
        Logger.debug("SmartDVR", "disconnect");

        connection.disconnect();
        connection.unregisterIOTCListener(this);
        Logger.debug("SmartDVR", "unregisterIOTCListener");

        CCKit.getInstance().setConnection(null);
        // Passing null to putString removes the key, so uid, password and ssid are all dropped
        // from myPref. Each key is written in its own apply.
        SharedPreferences sp = getSharedPreferences("myPref", MODE_PRIVATE);
        sp.edit().putString("uid", null).apply();
        sp.edit().putString("password", null).apply();
        sp.edit().putString("ssid", null).apply();
        showConfirmDialog(getString(R.string.txt_success_delete), new ConfirmDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(18);
                finish();
            }
        });
    }

    @Override
    public void onStateChanged(DeviceSession deviceSession, int state) {
        // Hands the state to handler as message.what so the label is changed on the main thread.
        // State numbers share the what numbering with IO types and use the low cases 1 to 8.
        // Unlike onEventReceived, this does not check that the session is this connection, and the
        // cast needs the session to be a CameraConnection.
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", ((CameraConnection) deviceSession).getDeviceUuid());
        Message message = handler.obtainMessage();
        message.what = state;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private String password;

    private CameraConnection connection;
    private LoadingDialog loadingDialog;

    private void loadDeviceImage(ImageView imageView) {
        // Uses the thumbnail file whose path LiveViewActivity gives, if it exists. inSampleSize 8
        // decodes every eighth pixel along each side, so a 1920x1080 picture loads as 240x135,
        // about 1/64 of the pixels. With no file the ImageView keeps whatever the layout set.
        String path = LiveViewActivity.getThumbnailPath(this);
        if (new File(path).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those passed to startActivityForResult: 1 for password, 7 for
        // segment, 8 for resolution. Any result other than RESULT_OK changes nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The new password goes both into deviceSettings and, together with the uid, into
                // myPref in a single edit. data must not be null when the result is RESULT_OK.
                password = data.getStringExtra("password");
                deviceSettings.password = password;
                SharedPreferences sp = getSharedPreferences("myPref", MODE_PRIVATE);
                sp.edit().putString("uid", deviceSettings.uid).putString("password", password).apply();
            }
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                // Sends the segment value that deviceSettings holds when the result arrives with
                // request 1792, and case 1793 reports the outcome as a toast. The 1824 read is
                // posted to handler, so it goes out after this callback returns. Case 1825 then
                // stores the segment the device reports.
                if (connection != null)
                    connection.sendIOCtrl(0, 1792, SetSegmentRequest.create(0, deviceSettings.segment));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connection != null)
                            connection.sendIOCtrl(0, 1824, GetSettingRequest.create());
                    }
                });
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                // Same pattern for resolution: 1796 carries the stored value and case 1797 shows
                // the outcome. The posted 1794 read then refreshes deviceSettings.resolution
                // through case 1795.
                if (connection != null)
                    connection.sendIOCtrl(0, 1796, SetResolutionRequest.create(0, deviceSettings.resolution));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connection != null)
                            connection.sendIOCtrl(0, 1794, GetSettingRequest.create());
                    }
                });
            }
        } else if (requestCode == 14) {
            // Detaches this listener and finishes with result 18, the same result deleteDevice
            // uses.
            if (resultCode == RESULT_OK) {
                if (connection != null)
                    connection.unregisterIOTCListener(this);
                setResult(18);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        ConfirmDialog dialog;
        // Dispatches on the view id. Password, segment and resolution open child screens and
        // return at once. Audio and HDR flip their value right away and send it. G-sensor asks
        // first only when turning off. Reset and remove always confirm first. The info button is
        // reached through the outer else.
        int id = v.getId();

        if (id == R.id.btn_pw) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.putExtra("from", "EditDevice");
            startActivityForResult(intent, 1);
            return;

        } else if (id != R.id.btn_Info) {
            if (id == R.id.btn_segment) {
                Intent intent = new Intent(this, SettingParamsActivity.class);
                Bundle extras = new Bundle();
                // The Mode extra equals the request code: 7 here, 8 for resolution below.
                extras.putInt("Mode", 7);
                intent.putExtras(extras);
                startActivityForResult(intent, 7);
                return;

            } else if (id == R.id.btn_resolution) {
                Intent intent = new Intent(this, SettingParamsActivity.class);
                Bundle extras = new Bundle();
                extras.putByte("Level", (byte) 1);
                extras.putInt("Mode", 8);
                intent.putExtras(extras);
                startActivityForResult(intent, 8);
                return;
            } else if (id == R.id.btn_audio) {
                // Value 0 shows as on and 1 as off, as in updateAudioButton. So 0 becomes 1 (off),
                // and any other value becomes 0 (on). The change is local until the 1801 reply
                // arrives, and that case flips it back if the device reports failure.
                if (deviceSettings.audio == 0) {
                    deviceSettings.audio = (byte) 1;
                    audioButton.setBackgroundResource(R.drawable.sensor_track_off);
                    toastMessage = getString(R.string.txt_toast_close_audio);
                } else {
                    deviceSettings.audio = (byte) 0;
                    audioButton.setBackgroundResource(R.drawable.sensor_track_on);
                    toastMessage = getString(R.string.txt_toast_open_audio);
                }

                if (connection != null)
                    connection.sendIOCtrl(0, 1800, SetAudioRequest.create(0, deviceSettings.audio));
            } else if (id == R.id.btn_gsensor) {
                // Values above 1 count as on. Turning off asks for confirmation and stores 0 only
                // in onConfirm; turning on stores 2 at once. Either way, request 1810 carries the
                // new value, and case 1811 keeps or undoes it.
                if (deviceSettings.gsensor > 1) {
                    dialog = new ConfirmDialog(this, null, getString(R.string.txt_dialog_induction), getString(R.string.cancel), getString(R.string.ok));
                    dialog.setCancelable(false);
                    dialog.setOnConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            // Goes through the static getter, which returns the same object as
                            // deviceSettings while this is the latest instance created.
                            getDeviceSettings().gsensor = 0;
                            gsensorButton.setBackgroundResource(R.drawable.sensor_track_off);
                            Log.i("SmartDVR", "IOTYPE_SL_SETGSENSOR_REQ " + getDeviceSettings().gsensor);
                            toastMessage = getString(R.string.txt_toast_close_sensor);
                            if (connection != null) {
                                connection.sendIOCtrl(0, 1810, SetGsensorRequest.create(0, getDeviceSettings().gsensor));
                            }
                        }
                    });
                    dialog.show();
                } else {
                    deviceSettings.gsensor = (byte) 2;
                    gsensorButton.setBackgroundResource(R.drawable.sensor_track_on);
                    toastMessage = getString(R.string.txt_toast_open_sensor);
                    Log.i("SmartDVR", "IOTYPE_SL_SETGSENSOR_REQ " + deviceSettings.gsensor);
                    if (connection != null)
                        connection.sendIOCtrl(0, 1810, SetGsensorRequest.create(0, deviceSettings.gsensor));
                }
            } else if (id == R.id.btn_hdr) {
                // 1 means off and any other value means on, as in updateHdrButton. hdrFlag always
                // ends up equal to the new stored value: 1 becomes 0, any other value becomes 1,
                // and that value is sent with 1812. Case 1813 undoes the change if the device
                // reports failure.
                byte hdrFlag = 1;
                if (deviceSettings.hdr == 1) {
                    hdrFlag = 0;
                    deviceSettings.hdr = hdrFlag;
                    hdrButton.setBackgroundResource(R.drawable.sensor_track_on);
                    toastMessage = getString(R.string.txt_toast_open_hdr);
                } else {
                    deviceSettings.hdr = (byte) 1;
                    hdrButton.setBackgroundResource(R.drawable.sensor_track_off);
                    toastMessage = getString(R.string.txt_toast_close_hdr);
                }

                if (connection != null) {
                    connection.sendIOCtrl(0, 1812, SetHdrRequest.create(0, hdrFlag));
                }
            } else if (id == R.id.btn_Reset) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.tips_please_cofirm_reset), getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setCancelable(false);
                confirmDialog.setOnConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Request 1840 goes out only while the session is connected, and case 1841
                        // later shows the reset toast. The settings read 1826 follows without that
                        // check, so case 1827 redraws the toggles from the device's values.
                        if (connection != null && connection.isSessionConnected())
                            connection.sendIOCtrl(0, 1840, ResetDeviceRequest.create());
                        connection.sendIOCtrl(0, 1826, GetSettingRequest.create());
                    }
                });
                confirmDialog.show();
            } else {
                if (id == R.id.btn_upgrade) {
                } else if (id == R.id.btn_reconnect) {
                    // Rebuilds the link in order: disconnect, connect by uid, start channel 0 with
                    // the stored account and password, then ask for settings (1826) and device
                    // info (816). The label reads connecting until a state message or the 1827
                    // reply replaces it.
                    reconnectText.setText(R.string.connstus_connecting);
                    connection.disconnect();
                    connection.connect(deviceSettings.uid);
                    connection.start(0, deviceSettings.account, deviceSettings.password);
                    connection.sendIOCtrl(0, 1826, GetSettingRequest.create());
                    requestDeviceInfo();
                } else if (id == R.id.btn_Remove) {
                    // A connected device is told first and removed after a short delay
                    if (connection != null && (connection.isSessionConnected() || connection.isChannelConnected(0))) {
                        dialog = new ConfirmDialog(this, null, getString(R.string.txt_dialog_ignore), getString(R.string.cancel), getString(R.string.ok));
                        dialog.setCancelable(false);
                        dialog.setOnConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                // Sends 1858 only while the session is up. It then waits 3000 ms
                                // behind the loading dialog before deleteDevice stops the
                                // connection. If the screen is destroyed during the wait,
                                // showConfirmDialog skips the success dialog.
                                if (connection != null && connection.isSessionConnected())
                                    connection.sendIOCtrl(0, 1858, KeepAliveCommand.create());
                                loadingDialog.show();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                        deleteDevice();
                                    }
                                }, 3000);
                            }
                        });
                        dialog.show();
                    } else if (connection != null) {
                        dialog = new ConfirmDialog(this, null, getString(R.string.txt_dialog_delete), getString(R.string.cancel), getString(R.string.ok));
                        dialog.setCancelable(false);
                        dialog.setOnConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                deleteDevice();
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Any other id only logs a warning.
                    Logger.warn("Edit", "No onClick" + v.getId());

                }
            }
        } else {
            // btn_Info lands here because the first else-if tests id != btn_Info. It opens
            // DeviceInfoActivity without waiting for a result.
            Intent intent = new Intent(this, DeviceInfoActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getExtras();
        setContentView(R.layout.activity_edit_device_p2p);
        loadingDialog = new LoadingDialog(this);

        // CCKit must hold a connection at this point, since it is used below without a null check.
        // Setting refreshPending makes the onResume that follows send 1845 once.
        connection = CCKit.getInstance().getConnection();
        connection.registerIOTCListener(this);
        connection.refreshPending = true;

        // Starts a new shared DeviceSettings from the connection's ids and password, with account
        // admin. Audio, G-sensor, HDR, segment and resolution are then filled in by the reply
        // cases.
        deviceSettings = new DeviceSettings(0, connection.getDeviceUuid(), connection.getDeviceName(), connection.getUid(),
                "admin", connection.getPassword(), "",
                3, 0, null);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.setting));
        ImageButton toolbarLeft = (ImageButton) findViewById(R.id.left_btn);
        toolbarLeft.setVisibility(View.VISIBLE);
        toolbarLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditDeviceActivity.this.closeActivity();
            }
        });


        loadDeviceImage((ImageView) findViewById(R.id.img_dev));
        ((EditText) findViewById(R.id.edt_UID)).setText(this.connection.getUid());
        ((ImageButton) findViewById(R.id.btn_pw)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_segment)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_resolution)).setOnClickListener(this);
        audioButton = ((ImageButton) findViewById(R.id.btn_audio));
        audioButton.setOnClickListener(this);
        gsensorButton = ((ImageButton) findViewById(R.id.btn_gsensor));
        gsensorButton.setOnClickListener(this);
        hdrButton = ((ImageButton) findViewById(R.id.btn_hdr));
        hdrButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_Reset)).setOnClickListener(this);
        upgradeButton = ((ImageButton) findViewById(R.id.btn_upgrade));
        upgradeButton.setOnClickListener(this);
        // Stays disabled until case 817 handles a device info reply.
        upgradeButton.setEnabled(false);
        infoButton = ((ImageButton) findViewById(R.id.btn_Info));
        infoButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_reconnect)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_Remove)).setOnClickListener(this);
        reconnectText = ((TextView) findViewById(R.id.txt_reconnect));
        // connectionStatus lives on the shared connection, and the handler's state cases write it.
        // So the last status stored there, including one stored by an earlier instance of this
        // screen, is shown when channel 0 is not connected.
        if (this.connection != null && this.connection.isChannelConnected(0)) {
            this.reconnectText.setText(getString(R.string.connstus_connected));
        } else {
            this.reconnectText.setText(this.connection.connectionStatus);
        }

        // Sends the four initial reads; see requestDeviceSettings.
        requestDeviceSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops new messages from reaching handler, but runnables already posted
        // with postDelayed still run after this.
        if (null != loadingDialog)
            loadingDialog.dismiss();
        if (connection != null)
            connection.unregisterIOTCListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    private void updateAudioButton() {
        if (audioButton != null)
            audioButton.setBackgroundResource(deviceSettings.audio == (byte) 1
                    ? R.drawable.sensor_track_off
                    : R.drawable.sensor_track_on);
    }

    private void requestDeviceSettings() {
        // Four reads on channel 0, which the handler takes up in cases 1827 (audio, G-sensor, HDR,
        // segment and resolution), 1795, 1833 and 817. Each case writes only its own fields.
        // Called from onCreate and again after the reset reply 1841.
        connection.sendIOCtrl(0, 1826, GetSettingRequest.create());
        connection.sendIOCtrl(0, 1794, GetSettingRequest.create());
        connection.sendIOCtrl(0, 1832, GetSettingRequest.create());
        connection.sendIOCtrl(0, 816, HeartbeatRequestFactory.create());
    }

    /**
     * Only values above 1 show as on, as in case 1829.
     */
    private void updateGsensorButton() {
        if (gsensorButton != null)
            gsensorButton.setBackgroundResource(deviceSettings.gsensor > 1
                    ? R.drawable.sensor_track_on
                    : R.drawable.sensor_track_off);
    }

    private void updateHdrButton() {
        if (hdrButton != null)
            hdrButton.setBackgroundResource(deviceSettings.hdr == (byte) 1
                    ? R.drawable.sensor_track_off
                    : R.drawable.sensor_track_on);
    }

    public static DeviceSettings getDeviceSettings() {
        // Returns the object built by the most recent onCreate, and null before any onCreate has
        // run.
        return deviceSettings;
    }

    @Override
    public void onEventReceived(DeviceSession camera, int sessionChannel, int what, byte[] data) {
        // Ignores events from any session other than this connection. The reply bytes travel under
        // data and the IO type becomes message.what, so handleMessage reads them on the main
        // thread.
        if (connection == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message message = this.handler.obtainMessage();
            message.what = what;
            message.setData(bundle);
            this.handler.sendMessage(message);
        }
    }

    @Override
    public void onDataReceived(DeviceSession camera, int sessionChannel, int what) {
        // Unlike onEventReceived, this puts no data entry in the bundle, so handleMessage sees
        // msgData as null for these messages.
        if (connection == camera) {
            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", ((CameraConnection) camera).getDeviceUuid());
            bundle.putInt("sessionChannel", sessionChannel);
            Message message = handler.obtainMessage();
            message.what = what;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    private void refreshOnResume() {
        // Sends 1845 at most once for each time the flag is set. onCreate sets it, so the first
        // resume sends 1845 and clears the flag, and later resumes after a child screen send
        // nothing unless the flag is set again.
        if (this.connection != null && this.connection.refreshPending) {
            this.connection.sendIOCtrl(0, 1845, HeartbeatRequestFactory.create());
            this.connection.refreshPending = false;
        }
    }

    // Handles connection state changes and IO control responses on the main thread
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle bundle = message.getData();
            // getByteArray returns null when the bundle has no data entry, as with the state
            // messages. Only the IO reply cases read msgData.
            byte[] msgData = bundle.getByteArray("data");
            // Cases 1 to 8 are connection states from onStateChanged, and every larger number is
            // an IO type from onEventReceived or onDataReceived. Each state case stores its text
            // in connection.connectionStatus, which onCreate reads later, and updates the label. A
            // state of 7 has no case and leaves the label unchanged.
            switch (message.what) {
                case 1: {
                    String state = getText(R.string.connstus_connecting).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }
                case 2: {
                    // Writes connected only when both the session and channel 0 report connected;
                    // otherwise the label keeps its previous text.
                    if (connection.isSessionConnected()) {
                        if (connection.isChannelConnected(0)) {
                            String state = getText(R.string.connstus_connected).toString();
                            connection.connectionStatus = state;
                            if (EditDeviceActivity.this.reconnectText != null) {
                                EditDeviceActivity.this.reconnectText.setText(state);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    String state = getText(R.string.connstus_disconnect).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }
                case 5: {
                    String state = getText(R.string.connstus_wrong_password).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }
                case 8: {
                    String state = getText(R.string.connstus_connection_failed).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }
                case 6: {
                    String state = getText(R.string.connection_timeout).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }
                case 4: {
                    String state = getText(R.string.connstus_unknown_device).toString();
                    connection.connectionStatus = state;
                    if (EditDeviceActivity.this.reconnectText != null) {
                        EditDeviceActivity.this.reconnectText.setText(state);
                    }
                    break;
                }


                case 817: {
                    // Reply layout read here: bytes 0 to 15 and 16 to 31 are copied into model and
                    // vendor. The int at offset 32 is the camera IP, which intToIp turns into
                    // dotted text for deviceSettings.ip. A non-negative int at offset 40 enables
                    // the info button. The upgrade button is enabled whatever that value is.
                    if (ByteUtils.readInt(msgData, 40) >= 0) {
                        infoButton.setEnabled(true);
                    }
                    byte[] model = new byte[16];
                    byte[] vendor = new byte[16];
                    System.arraycopy(msgData, 0, model, 0, 16);
                    System.arraycopy(msgData, 16, vendor, 0, 16);
                    int camIp = ByteUtils.readInt(msgData, 32);
                    if (EditDeviceActivity.getDeviceSettings() != null) {
                        EditDeviceActivity.getDeviceSettings().ip = intToIp(camIp);
                    }
                    upgradeButton.setEnabled(true);
                    break;
                }
                case 819: {
                    // Only shows a toast; no reply bytes are read.
                    String padString = getString(R.string.txt_toast_success_change_pad);
                    Toast.makeText(EditDeviceActivity.this, padString, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1793: {
                    // Cases that read the reply first require 8 bytes and drop anything shorter. A
                    // readResult value of 0 is taken as success; any other value shows the fail
                    // toast.
                    if (msgData.length < 8) {
                        break;
                    }
                    if (ByteUtils.readResult(msgData) == 0) {
                        String msg = getString(R.string.txt_toast_success_video);
                        Toast.makeText(EditDeviceActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = getString(R.string.txt_toast_fail_video);
                        Toast.makeText(EditDeviceActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1795: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // Byte 4 holds the resolution. It is stored without a toast and without
                    // redrawing anything.
                    deviceSettings.resolution = msgData[4];
                    break;
                }
                case 1799:
                    if (msgData.length < 8) {
                        break;
                    }
                    // Only logs the int at offset 4; no setting or view changes.
                    Logger.debug("SL_SET_TIME_CONFIG_RESP", " result " + ByteUtils.readInt(msgData, 4));
                    break;
                case 1825:
                    if (msgData.length < 8) {
                        break;
                    }
                    // Byte 4 holds the segment, which onActivityResult sends back with request
                    // 1792 after the segment screen returns.
                    deviceSettings.segment = msgData[4];
                    break;
                case 1797:
                    if (msgData.length < 8) {
                        break;
                    }
                    if (ByteUtils.readResult(msgData) == 0) {
                        String msg = getString(R.string.txt_toast_success_resolution);
                        Toast.makeText(EditDeviceActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = getString(R.string.txt_toast_fail_resolution);
                        Toast.makeText(EditDeviceActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1801: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // On failure, the audio value is flipped back using the same 0/1 rule as
                    // onClick, so the button matches the device again. On success nothing is
                    // redrawn, because onClick already changed the button.
                    int result = ByteUtils.readResult(msgData);
                    if (result == 0) {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        if (deviceSettings.audio == 0) {
                            deviceSettings.audio = (byte) 1;
                            audioButton.setBackgroundResource(R.drawable.sensor_track_off);
                        } else {
                            deviceSettings.audio = (byte) 0;
                            audioButton.setBackgroundResource(R.drawable.sensor_track_on);
                        }
                    }
                    break;
                }
                case 1829: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // Byte 4 is the G-sensor level. This reply also enables the G-sensor button.
                    deviceSettings.gsensor = msgData[4];
                    gsensorButton.setEnabled(true);
                    Logger.debug("SmartDVR", "IOTYPE_SL_GETGSENSOR_RESP " + deviceSettings.gsensor);
                    gsensorButton.setBackgroundResource(deviceSettings.gsensor > 1
                            ? R.drawable.sensor_track_on
                            : R.drawable.sensor_track_off);
                    break;
                }
                case 1811: {
                    if (msgData.length < 8) {
                        break;
                    }
                    int gsensorResp = ByteUtils.readResult(msgData);
                    if (gsensorResp == 0) {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.success), Toast.LENGTH_SHORT).show();
                        // Redraws from the value onClick already stored, so success leaves the
                        // button as the tap set it.
                        updateGsensorButton();
                    } else {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        // Undoes the change made in onClick (0 off, 2 on) so the button matches
                        // the device again.
                        deviceSettings.gsensor = (byte) (deviceSettings.gsensor > 1 ? 0 : 2);
                        updateGsensorButton();
                    }
                    break;
                }
                case 1813: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // On failure, the HDR value is flipped back: 0 becomes 1 (off), and any other
                    // value becomes 0 (on). The inner break only leaves the switch early; both
                    // paths end the case.
                    int hdrResp = ByteUtils.readResult(msgData);
                    if (hdrResp == 0) {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(EditDeviceActivity.this, toastMessage + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                        if (deviceSettings.hdr == 0) {
                            deviceSettings.hdr = (byte) 1;
                            hdrButton.setBackgroundResource(R.drawable.sensor_track_off);
                        } else {
                            deviceSettings.hdr = (byte) 0;
                            hdrButton.setBackgroundResource(R.drawable.sensor_track_on);
                        }
                        break;
                    }
                    break;
                }
                case 1841: {
                    // After a reset, the settings are asked for again and the three buttons are
                    // redrawn at once from the values still stored. The 1827 reply later stores
                    // the device's new values and redraws the buttons again.
                    String resetString = getString(R.string.txt_toast_success_reset_dev);
                    Toast.makeText(EditDeviceActivity.this, resetString, Toast.LENGTH_SHORT).show();
                    requestDeviceSettings();
                    updateGsensorButton();
                    updateAudioButton();
                    updateHdrButton();
                    break;
                }
                case 1831: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // 0 shows on and any other value off, so for 0 and 1 this agrees with
                    // updateHdrButton.
                    deviceSettings.hdr = msgData[4];
                    hdrButton.setBackgroundResource(deviceSettings.hdr == (byte) 0
                            ? R.drawable.sensor_track_on
                            : R.drawable.sensor_track_off);
                    break;
                }
                case 1833: {
                    if (msgData.length < 8) {
                        break;
                    }
                    // Byte 4 is kept in auxSetting, which no code here reads.
                    deviceSettings.auxSetting = msgData[4];
                    break;
                }
                case 1827: {
                    // The label turns to connected 500 ms after the settings reply, whatever the
                    // last state message set.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            reconnectText.setText(R.string.connstus_connected);
                        }
                    }, 500);
                    if (getDeviceSettings() != null) {
                        // Bytes 4 to 8 hold audio, G-sensor, HDR, segment and resolution in that
                        // order, so the reply must be at least 9 bytes long. Afterwards it sends
                        // the 1794, 1832 and 816 reads again, the same ones requestDeviceSettings
                        // sends, and redraws the three toggles.
                        deviceSettings.audio = msgData[4];
                        deviceSettings.gsensor = msgData[5];
                        deviceSettings.hdr = msgData[6];
                        deviceSettings.segment = msgData[7];
                        deviceSettings.resolution = msgData[8];
                        connection.sendIOCtrl(0, 1794, GetSettingRequest.create());
                        connection.sendIOCtrl(0, 1832, GetSettingRequest.create());
                        connection.sendIOCtrl(0, 816, HeartbeatRequestFactory.create());
                        updateAudioButton();
                        updateGsensorButton();
                        updateHdrButton();
                    }
                    break;
                }
            }
            // Returning false tells Handler the callback did not fully handle the message, so
            // Handler.handleMessage also runs, which does nothing for a plain Handler.
            return false;
        }
    });
}
