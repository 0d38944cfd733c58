/*
 * Home screen with three tab labels, which open the add-device, local album and me screens under
 * request codes 1, 2 and 3. onCreate initializes CCKit and then disables it. It registers one
 * receiver for Wi-Fi and connectivity broadcasts and another for close-system-dialogs and
 * screen-off; onDestroy releases CCKit and unregisters both. When the me screen returns
 * RESULT_FIRST_USER or 2, onActivityResult opens add-device or the album, so that screen's tab bar
 * navigates through this activity. Back in landscape turns the screen to portrait; in portrait it
 * asks for confirmation and then ends the process.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.WiFiDisconnectionReceiver;
import com.garvevel.cckit.CCKit;
import com.garvevel.helper.HomeWatcherReceiver;

import dialog.ConfirmDialog;
import app.dvr.Logger;
import app.dvr.PermissionUtil;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    public String tag = "MainActivity";
    /**
     * Non-null exactly while registered; onDestroy unregisters it and sets it back to null.
     */
    public WiFiDisconnectionReceiver wifiReceiver = null;
	public HomeWatcherReceiver homeWatcher;
	public SharedPreferences preferences;
	/**
	 * The null check keeps a second call from registering a second receiver.
	 */
	public final void registerWifiReceiver() {
		if (wifiReceiver == null) {
			wifiReceiver = new WiFiDisconnectionReceiver();
			IntentFilter filter = new IntentFilter();
			// Listens for connectivity and Wi-Fi state changes by their raw action names.
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			filter.addAction("android.net.wifi.STATE_CHANGE");
			filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
			registerReceiver(wifiReceiver, filter);
		}
	}

	public final void openAddDevice() {
		Intent intent = new Intent(this, AddDeviceActivity.class);
		// Request codes 1, 2 and 3 tell the screens apart; only 3 is handled in onActivityResult.
		startActivityForResult(intent, 1);
	}

	public final void openLocal() {
		Intent intent = new Intent(this, LocalActivity.class);
		startActivityForResult(intent, 2);
	}

    public final void openMe() {
	    Intent intent = new Intent(this, MeActivity.class);
	    startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.errorTag(tag, "onActivityResult requestCode:" + requestCode);

        // MeActivity sets RESULT_FIRST_USER for its dash-cam tab and 2 for its album tab, so each
        // tab press there opens the matching screen here.
        if (requestCode == 3) {
	        if(resultCode == Activity.RESULT_FIRST_USER) {
	        	Logger.error("add device");
		        openAddDevice();
	        } else if(resultCode == 2) {
	            openLocal();
            }
        }
    }


	@Override
	public void onBackPressed() {
		Configuration config = getResources().getConfiguration();
		Logger.info("MainActivity orientation:" + config.orientation + ", " + getRequestedOrientation());
		// In landscape, Back returns to portrait instead of leaving.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Requests portrait from the sensor, so either upright portrait orientation is
			// allowed.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else {
			ConfirmDialog dialog = new ConfirmDialog(this,null,getString(R.string.quit_confirm),getString(R.string.cancel),getString(R.string.ok));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
				}
				@Override
				public void onConfirm(DialogInterface dlg) {
					// finish closes the activity, and System.exit(0) then ends the whole process.
					finish();
					System.exit(0);
				}
			});
			dialog.show();
		}

	}

    @Override
    public void onClick(View v) {
        switch (v.getId() ) {
            case R.id.txt_dash_cam:
                openAddDevice();
                break;
            case R.id.txt_album:
                openLocal();
                break;
            case R.id.txt_me:
                openMe();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logger.info("MainActivity onCreate");

        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        txtTitle.setText(getString(R.string.liveview_title));
        ImageButton backButton = findViewById(R.id.left_btn);
        // The home screen hides its back button.
        backButton.setVisibility(View.INVISIBLE);

        TextView dashCam = (TextView)findViewById(R.id.txt_dash_cam);
        dashCam.setOnClickListener(this);

        TextView album = (TextView)findViewById(R.id.txt_album);
        album.setOnClickListener(this);

        TextView me = (TextView)findViewById(R.id.txt_me);

        me.setOnClickListener(this);

        // CCKit is initialized here but switched off with setEnabled(false) at the end of
        // onCreate.
        CCKit.getInstance().init();

        registerWifiReceiver();

	    homeWatcher = new HomeWatcherReceiver();
		IntentFilter homeFilter = new IntentFilter();
	    homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// From Android 8.0 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(homeWatcher, homeFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(homeWatcher, homeFilter);
		}

		preferences = getSharedPreferences("myPref",MODE_PRIVATE);
		CCKit.getInstance().setEnabled(false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered only if it is non-null and then set to null, so this block
		// does not unregister twice.
		CCKit.getInstance().release();
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		if(homeWatcher != null){
			unregisterReceiver(homeWatcher);
			homeWatcher = null;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.infoTag(tag, "onRequestPermissionsResult");
        // Permission results are handed to PermissionUtil along with this activity.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
}
}
