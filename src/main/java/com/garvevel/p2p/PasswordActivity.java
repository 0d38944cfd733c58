/*
 * Asks for a device password, tries it by opening a camera connection for the uid passed in the
 * intent, and reports RESULT_OK or RESULT_CANCELED to the caller. Pressing add builds a fresh
 * connection that reports to this activity, and the session status it sends back decides what
 * happens next: save the uid and password, send the user to ForceChangePasswordActivity, or show
 * an error dialog. A connection that succeeds is handed to CCKit, and onDestroy checks that
 * hand-off to decide whether the connection outlives this screen. The click handler, the status
 * callback and the finishing paths all share the camera, password and messageDialog fields.
 */
package com.garvevel.p2p;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import sdk.DeviceSession;
import sdk.SessionListener;

import camera.CameraConnection;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener, SessionListener {
    public EditText passwordInput;
    public LoadingDialog progressDialog;
    /**
     * Device id read from the "uid" extra in onCreate; it is used to connect and is saved together
     * with the password.
     */
    public String uid;
    /**
     * Holds the trimmed field text from the last add press, or the new password returned by
     * ForceChangePasswordActivity.
     */
    public String password;
    public ConfirmDialog messageDialog;
    /**
     * The connection being tried; it is replaced on each add press and set to null in onDestroy.
     */
    public CameraConnection camera;

    /**
     * Unregisters from the connection, and disconnects it unless it has been handed to CCKit (after
     * a successful login).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissMessageDialog();
        if (progressDialog != null)
            progressDialog.dismiss();

        if (camera != null) {
            // Compares by identity, so only the object handed over by savePasswordAndFinish or
            // openForceChangePassword stays connected.
            if (CCKit.getInstance().getCamera() != camera)
                camera.disconnect();
            camera.unregisterListener(this);
            camera = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        uid = getIntent().getStringExtra("uid");
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.enter_password));

        TextView cancel = findViewById(R.id.txt_cancel);
        cancel.setOnClickListener(this);
        cancel.setVisibility(View.VISIBLE);
        final TextView add = findViewById(R.id.txt_ok);
        add.setText(getString(R.string.add));
        add.setOnClickListener(this);
        add.setVisibility(View.VISIBLE);
        passwordInput = findViewById(R.id.edt_password);
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txt_ok) {
            // Trimmed, so leading and trailing spaces are never sent or saved as part of the
            // password.
            password = passwordInput.getText().toString().trim();
            progressDialog.show();
            // Any earlier attempt is torn down first, so only the newest connection stays
            // registered with this activity.
            if (camera != null) {
                camera.disconnect();
                camera.unregisterListener(this);
                camera = null;
            }
            // The user name is always "admin"; the uid goes both to the constructor and to
            // connect.
            camera = new CameraConnection("Camera", uid, "admin", password);
            camera.registerListener(this);
            camera.connect(uid);
            // Channel 0 is started with the same credentials; the outcome arrives later through
            // onSessionState, and the loading dialog stays up until then.
            camera.start(0, "admin", password);
        } else if (view.getId() == R.id.txt_cancel) {
            cancelAndFinish();
        }
    }

    /**
     * Leaves the listener registered; onDestroy unregisters it after finish.
     */
    private void cancelAndFinish() {
        if (camera != null) {
            camera.disconnect();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, and openForceChangePassword is the only caller of
        // startActivityForResult here; on RESULT_OK, data must carry the "password" extra.
        if (resultCode == RESULT_OK) {
            password = data.getStringExtra("password");
            savePasswordAndFinish();
        }
    }

    @Override
    public void onSessionState(DeviceSession session, final int channel, final int status) {
        // Dialogs and finish are touched only on the UI thread, whichever thread delivers the
        // status.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any status other than 2, 5, 6, 8 and 10 is ignored and leaves the loading dialog
                // up.
                switch (status) {
                    case 2:
                        // a device still using this password has to get a new one first
                        if (camera != null && camera.getPassword().equals("888888")) {
                            openForceChangePassword();
                        } else {
                            savePasswordAndFinish();
                        }
                        break;
                    case 6:
                    case 8:
                        // Any earlier message is closed first; closing this one ends the screen as
                        // cancelled.
                        dismissMessageDialog();
                        showMessageDialog(getString(R.string.connect_error), new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface confirmDialog) {
                                cancelAndFinish();
                            }
                        });
                        break;
                    // These statuses keep the screen open: closing the message only hides the
                    // loading dialog, so the user can edit the password and press add again.
                    case 5:
                    case 10:
                        dismissMessageDialog();
                        showMessageDialog(getString(R.string.password_error), new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface confirmDialog) {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onFrameInfo(DeviceSession session, int channel, long bitsPerSecond, int fps, int online, int frameCount, int incompleteFrames) {

    }

    @Override
    public void onControlData(DeviceSession session, int avChannel, int type, byte[] data) {

    }

    @Override
    public void onFrameData(DeviceSession session, int avChannel, byte[] data, int size, int timestamp, byte[] info, boolean isIFrame, int codec) {

    }

    @Override
    public void onSnapshot(DeviceSession session, int avChannel, Bitmap frame, boolean isIFrame) {

    }

    @Override
    public void onChannelInfo(DeviceSession session, int state) {

    }

    public final void savePasswordAndFinish() {
        // apply writes to disk in the background; readers of "myPref" see the new values at once.
        getSharedPreferences("myPref", MODE_PRIVATE).edit().putString("uid", uid).putString("password", password).apply();
        // After this hand-off, onDestroy leaves the connection open.
        CCKit.getInstance().setCamera(camera);
        setResult(RESULT_OK);
        finish();
    }

    public final void openForceChangePassword() {
        // Handed over before the next screen starts, so destroying this screen does not disconnect
        // it.
        CCKit.getInstance().setCamera(camera);
        Intent intent = new Intent(this, ForceChangePasswordActivity.class);
        intent.putExtra("from", "");
        // Request code 1; onActivityResult answers RESULT_OK from this screen by saving the
        // returned password.
        startActivityForResult(intent, 1);
    }

    private void showMessageDialog(String message, ConfirmDialog.DismissListener listener) {
        // An open dialog is replaced rather than stacked, and nothing is dismissed once the
        // activity is finishing.
        if (messageDialog != null && messageDialog.isShowing() && !isFinishing())
            messageDialog.dismiss();

        messageDialog = new ConfirmDialog(PasswordActivity.this, message);
        // Not cancelable, so the user has to close it with the dialog's own control.
        messageDialog.setCancelable(false);
        messageDialog.setDismissListener(listener);
        messageDialog.show();
    }

    public final void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing() && !isFinishing())
            messageDialog.dismiss();
    }
}
