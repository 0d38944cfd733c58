/*
 * A password-change screen without an old-password field. The only rule against the old value is
 * that the new one must differ, ignoring case, from the password cached on the shared connection.
 * The flow matches the ordinary change screen: local validation, command 818 with the cached
 * password as the old one, then the 819 reply. That reply is matched to this connection, and on
 * success the new password is cached and returned as the activity result. newPassword carries the
 * value between the send and the reply. Unless a non-empty "from" extra was supplied, the back key
 * is ignored, so the user cannot leave without changing the password.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import sdk.ByteUtils;
import sdk.DeviceSession;
import command.PasswordUtils;
import sdk.SessionListener;

import camera.CameraConnection;

import app.dvr.Logger;

public class ForceChangePasswordActivity extends AppCompatActivity implements SessionListener {

    public EditText newPwdEdit;
    public EditText confirmPwdEdit;
    public ConfirmDialog alertDialog;
    public LoadingDialog progressDialog;

    public CameraConnection device;

    /**
     * Holds the validated password until the 819 reply arrives, so it can be cached and returned.
     */
    public String newPassword;
    /**
     * Set only for a non-empty "from" extra. Otherwise both the back button and the back key stay
     * inactive.
     */
    public boolean canGoBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String from = intent.getExtras().getString("from","");

        setContentView(R.layout.activity_change_pw_force);

        if(!from.equals(""))
        {
            canGoBack = true;
            ImageButton back = (ImageButton) findViewById(R.id.left_btn);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        ((TextView)findViewById(R.id.toolbar_title)).setText(getString(R.string.txt_change_device_password));

        Button btn = (Button)findViewById(R.id.btn_sure);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndChange();
            }

        });

        // Only the new and confirm fields are read. The old-password row of the shared layout is
        // never shown or used.
        newPwdEdit = (EditText)findViewById(R.id.edtNewPwd);

        confirmPwdEdit = (EditText)findViewById(R.id.edtConfirmPwd);

        progressDialog = new LoadingDialog(this);
        // Registration routes replies to onCommandResponse. onDestroy undoes it.
        device = CCKit.getInstance().getDevice();
        device.registerListener(this);
    }

    /**
     * Checks run in this order: length 6 to 20 for both fields, difference from the cached
     * password, matching confirm field, then ASCII letters and digits only. The first failure
     * shows a message and stops. For example, if the cached password is "abc123", the new value
     * "ABC123" is refused because the comparison ignores case.
     */
    private void validateAndChange()
    {
        newPassword = newPwdEdit.getText().toString();
        String confirmPassword = confirmPwdEdit.getText().toString();

        if(newPassword.length() < 6 || confirmPassword.length()<6)
        {
            showMessageDialog(getString(R.string.new_password_insufficient_length),null);
            return;
        }
        if(newPassword.length() > 20 || confirmPassword.length()>20)
        {
            showMessageDialog(getString(R.string.txt_dialog_length_up20),null);
            return;
        }
        // Compares with the password cached on the connection, ignoring case.
        if(newPassword.equalsIgnoreCase(device.getPassword()))
        {
            showMessageDialog(getString(R.string.not_same_default_pw),null);
            return;
        }
        if(!newPassword.equalsIgnoreCase(confirmPassword))
        {
            showMessageDialog(getString(R.string.password_and_confirm_password_not_same),null);
            return;
        }

        if(!newPassword.matches("[a-zA-Z0-9]+")){
            showMessageDialog(getString(R.string.txt_dialog_rules),null);
            return;
        }

        // The cached password is sent as the old one. The loading dialog stays up until a failing
        // reply dismisses it or the activity is destroyed.
        progressDialog.show();
        if (device != null) {
            // 818: change password request
            device.sendCommand(0, 818,
                    PasswordUtils.createChangeRequest(device.getPassword(), newPassword));
        }
    }

    /**
     * Dismisses any visible dialog before showing a new non-cancelable one, so messages never
     * stack.
     */
    private void showMessageDialog(String information, ConfirmDialog.DismissListener dismissListener) {
        if (null != alertDialog && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
        alertDialog = new ConfirmDialog(this, information);
        alertDialog.setCancelable(false);
        alertDialog.setDismissListener(dismissListener);
        alertDialog.show();
    }

    /**
     * Without a "from" extra the back key is swallowed, because super is not called.
     */
    @Override
    public void onBackPressed() {
        if(canGoBack) {
            finish();
        }
    }

    /**
     * Dismisses the loader and unregisters, so no callback reaches a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (device != null) {
            device.unregisterListener(this);
        }
    }

    @Override
    public void onVideoData(DeviceSession session, int channel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {

    }

    @Override
    public void onCommandResponse(DeviceSession session, int channel, int command, byte[] data) {
        // Replies from sessions other than this connection are ignored, compared by reference.
        if (device != session) {
            return;
        }

        switch (command) {
            // 819: change password response
            case 819:
                // A status of 0 caches the new password on the connection and returns it under
                // "password" with RESULT_OK. Any other status logs the failure, hides the loader
                // and shows an error so the user can retry.
                if (ByteUtils.bytesToInt(data) == 0) {
                    device.setPassword(newPassword);
                    Intent intent = new Intent();
                    intent.putExtra("password", newPassword);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Logger.error("Error", "change password error!!!");
                    progressDialog.dismiss();
                    showMessageDialog(getString(R.string.txt_error_device_password), null);
                }
                return;

        }
    }

    @Override
    public void onStatusChanged(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {

    }

    @Override
    public void onConnectionStateChanged(DeviceSession session, int state) {

    }

    @Override
    public void onCommandTimeout(DeviceSession session, int channel, int state) {

    }

    @Override
    public void onSnapshot(DeviceSession session, int channel, Bitmap frame, boolean isIFrame) {

    }
}
