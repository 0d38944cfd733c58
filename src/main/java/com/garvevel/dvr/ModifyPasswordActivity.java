/*
 * Lets the user set a new device Wi-Fi password and then brings the phone back onto the device.
 * submitPassword checks the two text fields and encrypts the new value. After a confirmation
 * dialog it sends that value as command 3004. One responseListener handles every reply and picks
 * the case by its what code. A 3004 success stores the password, marks CCKit disconnected and
 * sends 3018. The reconnect path opens Wi-Fi settings and sets returnedFromWifi, so the next
 * onResume sends 8099, then 3035 if that fails, then the reconnect dialog again if that fails too;
 * the loop ends when either command succeeds and the activity finishes.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.util.CCAlgo;

import app.dvr.CameraCommands;
import app.dvr.Logger;
import app.dvr.PasswordEncrypter;
import app.dvr.ResponseParser;
import model.ParsedResponse;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import http.HttpResponse;
import http.ResponseListener;

public class ModifyPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Device SSID from the curSSID extra. It is returned on back and is the source of the 8099
     * value in onResume.
     */
    private String ssid = "";
    /**
     * Starts as the curPassword extra; submitPassword replaces it with the value stored under
     * editDevice, and back returns whichever it holds.
     */
    private String currentPassword = "";
    /**
     * Holds the typed text until every check passes, then the value actually sent with command
     * 3004.
     */
    private String newPassword = "";
    private TextView sureButton = null;
    private ImageButton backButton = null;
    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;
    /**
     * Set just before leaving for Wi-Fi settings or the main screen; onResume uses it once to
     * start reconnecting.
     */
    private boolean returnedFromWifi = false;
    /**
     * Created only when the user confirms the change, so it stays null until then.
     */
    private LoadingDialog loadingDialog;
    private ConfirmDialog reconnectDialog;

    /**
     * One listener serves every command this screen sends; the what code matches the number given
     * when each command was sent, and the switch routes on it.
     */
    ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onSucceed(int what, HttpResponse response) {
            int responseCode = response.getHeaders().getResponseCode();

            // The reply body is read as a string, and only its status field decides the outcome.
            ParsedResponse parser = ResponseParser.parse((String)response.get());
            String result = parser.getStatus();

            switch (what) {
                // Only status "0" counts as success. Any other 3004 status closes the loading
                // dialog and shows a toast.
                case 3004:
                    if ("0".equals(result)) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        Logger.error("wifi restart!!");
                        SharedPreferences sp = getSharedPreferences("editDevice", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // newPassword holds the value sent with 3004, after encryption
                        // when that worked, so that value is what gets stored.
                        editor.putString("password", newPassword);
                        editor.commit();

                        // The link stays marked down until a later 8099 or 3035 reply with status
                        // "0" marks it up again.
                        CCKit.getInstance().setConnected(false);
                        CameraCommands.sendCommand(3018, 3018, responseListener);
                        ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.setting_suc), getString(R.string.reconnect_new_password), getString(R.string.ok));
                        // Dismissing this dialog leads to MainActivity, not to Wi-Fi settings, and
                        // finishes this screen.
                        dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                returnedFromWifi = true;
                                openMainActivity();
                            }
                        });
                        dialog.show();
                    } else {
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 8099:
                    // 8099 is the first reconnect attempt after returning. A non-zero status falls
                    // back to 3035 with timeout argument 20 instead of showing the dialog at once.
                    if ("0".equals(result)) {
                        CCKit.getInstance().setConnected(true);
                        loadingDialog.dismiss();
                        finish();
                    } else {
                        CameraCommands.sendCommandWithTimeout(3035, 3035, 20, responseListener);
                    }
                    break;

                case 3035:
                    if ("0".equals(result)) {
                        CCKit.getInstance().setConnected(true);
                        loadingDialog.dismiss();
                        finish();
                    } else {
                        // A failed 3035 ends the automatic chain. The dialog sends the user to
                        // Wi-Fi settings, and the chain starts again on resume.
                        showReconnectDialog();
                    }
                    break;
            }
        }

        @Override
        public void onFailed(int what, HttpResponse response) {
            Logger.error("onResponseListener Error:" + response.getException().getMessage());
            // A 3004 failure closes the loading dialog and shows a toast. 3035 and 8099 failures
            // go straight to the reconnect dialog, with no automatic retry.
            if (what == 3004) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
            }
            else if (what == 3035 || what == 8099) {
                loadingDialog.dismiss();
                showReconnectDialog();
            }
        }

        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
        }
    };


    /**
     * Both buttons route through onClick; the two text fields are only read in submitPassword.
     */
    private void bindViews()
    {
        this.sureButton = (TextView) this.findViewById(R.id.sure_btn);
        this.backButton = (ImageButton)this.findViewById(R.id.back_btn);
        this.newPasswordEdit = (EditText)this.findViewById(R.id.newPsw_edt);
        this.confirmPasswordEdit = (EditText)this.findViewById(R.id.confirmPwd_edt);

        this.sureButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
    }


    /**
     * Static so any Context can use it. It turns Wi-Fi on if it is off, then tries the
     * network-picker action with extra settings hints. If starting that activity throws, for
     * example because nothing handles the action, the general Wi-Fi settings screen opens instead.
     */
    public static void openWifiSettings(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService (Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Logger.info("dialogToWiFiSetting setWifiEnabled");
            wifiManager.setWifiEnabled(true);
            Logger.info("dialogToWiFiSetting setWifiEnabled:" + wifiManager.isWifiEnabled());
        }

        try {
            Intent wifiIntent = new Intent();
            wifiIntent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            wifiIntent.putExtra("extra_prefs_show_button_bar", true);
            wifiIntent.putExtra("extra_prefs_set_next_text", context.getString(R.string.done));
            wifiIntent.putExtra("extra_prefs_set_back_text", context.getString(R.string.back));
            wifiIntent.putExtra("wifi_enable_next_on_connect", true);
            context.startActivity(wifiIntent);
        } catch (Exception e) {
            Logger.info("Exception:" + e.getMessage());
            Intent wifiIntent = new Intent();
            wifiIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(wifiIntent);
        }
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, an existing MainActivity already at the top gets the intent
     * instead of a second copy. This screen finishes either way.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The checks run in a fixed order, and the first failure shows its own dialog and returns: an
     * empty field, a mismatch, the value 12345678, a length outside 8 to 15 or a character that is
     * not an ASCII letter or digit, and last a value equal to the stored one. For example,
     * abc_1234 has eight characters but fails the pattern, while abcd1234 passes.
     */
    private void submitPassword() {
        SharedPreferences prefs = this.getSharedPreferences("editDevice", MODE_PRIVATE);
        // The value read here is compared with the encrypted new password in the last check;
        // 12345678 is used when nothing was stored.
        currentPassword = prefs.getString("password", "12345678");

        newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        if(newPassword.length() == 0
        	|| confirmPassword.length() == 0){
            ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.new_password_insufficient_length), getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();

            return;
        }
        else if (!newPassword.equals(confirmPassword)) {
            ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.password_and_confirm_password_not_same), getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();

            return;
        }
        else if (newPassword.equals("12345678")) {
            ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.not_same_default_pw), getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();

            return;
        }
        else if (newPassword.length() < 8 || confirmPassword.length() < 8 || newPassword.length() > 15 || confirmPassword.length() > 15 || !newPassword.matches("[a-zA-Z0-9]+") ) {
            ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.create_password_815_characters), getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();

            return;
        } else if (PasswordEncrypter.encrypt(newPassword).equals(currentPassword)) {
            ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.not_same_old_pw), getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();

            return;
        }
        
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        
        try
        {
        	this.newPassword = PasswordEncrypter.encrypt(newPassword);
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }
        
    	// Nothing goes to the device until this warning is confirmed; cancel leaves everything as
    	// it was.
    	ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.warn), getString(R.string.device_password), getString(R.string.cancel), getString(R.string.ok));
    	dialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    		}
    	
    		@Override
    		public void onConfirm(DialogInterface dialog) {
    			Logger.debug("newpsw ==***--curpass ==***");
    			// A new loading dialog is made on each confirm. It stays up through the 3004
    			// request and is shown again on resume for the reconnect commands.
    			loadingDialog = new LoadingDialog(ModifyPasswordActivity.this);
    			loadingDialog.setMessage(getString(R.string.processing));
    			
    			loadingDialog.show();
    			
				Logger.debug("newpwd:***, curpwd:***");
				
				// The reply, or a failure, comes back through responseListener under what code
				// 3004.
				CameraCommands.setStringParam(3004, 3004, newPassword, responseListener);
    		}
    	});
    	dialog.show();
    }

    /**
     * Does nothing once the activity is finishing. Any earlier copy still on screen is dismissed
     * first, so only one shows. Because it can't be cancelled, it closes only through its button,
     * and that dismissal opens Wi-Fi settings and arms the reconnect in onResume.
     */
    public void showReconnectDialog() {
        if (!isFinishing()) {
            if (reconnectDialog != null && reconnectDialog.isShowing())
                reconnectDialog.dismiss();

            reconnectDialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.reconnect_new_password), getString(R.string.ok));
            reconnectDialog.setCancelable(false);
            reconnectDialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    returnedFromWifi = true;
                    openWifiSettings(ModifyPasswordActivity.this);
                }
            });
            reconnectDialog.show();
        }
    }

    /**
     * Sends result code 1001 with the SSID and current password, the same result the back button
     * gives in onClick.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("curSSID", ssid);
        bundle.putString("curPassword", currentPassword);
        returnIntent.putExtras(bundle);
        setResult(1001, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("curSSID", ssid);
                bundle.putString("curPassword", currentPassword);
                returnIntent.putExtras(bundle);
                setResult(1001, returnIntent);
                finish();
                break;
            }

            case R.id.sure_btn: {
                submitPassword();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The launching intent must carry extras, because getExtras is used without a null check;
     * curSSID and curPassword seed the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        ssid = this.getIntent().getExtras().getString("curSSID");
        currentPassword = this.getIntent().getExtras().getString("curPassword");

        this.bindViews();
    }

    @Override
    protected void onDestroy() {
        // Command 3021 goes out on every destroy, whether or not the password change happened.
        CameraCommands.sendSimpleCommand(3021, 3021, responseListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first, so each return from settings starts just one reconnect
        // attempt.
        if (returnedFromWifi) {
            returnedFromWifi = false;
            if (!isFinishing()) {
                // Brings back the loading dialog that the 3004 reply dismissed, so it covers the
                // reconnect. If the user never confirmed, it is null and nothing shows.
                if (loadingDialog != null && !loadingDialog.isShowing())
                    loadingDialog.show();
            }

            if (ssid != null) {
                // The device key is derived from the last four characters of the SSID
                String curSsid = ssid.replace("\"", "");
                // Quotes are stripped first, so a quoted SSID "CAM_AB12" becomes CAM_AB12 and
                // yields AB12. The SSID needs at least four characters or substring throws.
                String getAppid = curSsid.substring(curSsid.length() - 4);
                SharedPreferences mSavePref = getSharedPreferences("myPref", 0);
                String model = mSavePref.getString("model", "");
                CCAlgo ccAlgo = new CCAlgo();
                // The key comes from the model value saved in myPref, and the encrypted four
                // characters are sent as command 8099.
                ccAlgo.setKey(model);
                CameraCommands.setStringParam(8099, 8099, ccAlgo.encrypt(getAppid), responseListener);
            }
        }
    }
}
