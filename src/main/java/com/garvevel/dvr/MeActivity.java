/*
 * Settings screen with the same tab bar. Home and back just finish; the dash-cam and album tabs
 * finish with RESULT_FIRST_USER and 2, so MainActivity opens the matching screen. Its rows open
 * HelpActivity or AboutActivity, or clear the cache after a confirmation. onCreate binds the views
 * through viewRegister and fills in the cache size from CacheUtil. While clearing, a loading
 * dialog stays up until CacheUtil reports progress 100, and then the size label is reset.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.dvr.CacheUtil;
import app.dvr.Logger;

public class MeActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Bound in viewRegister; onCreate and the clear-cache callback both write to it, so
	 * viewRegister must run first.
	 */
	public TextView cacheSizeView = null;
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		    case R.id.left_btn:
			    finish();
			    break;
		    case R.id.txt_home:
			    finish();
			    break;
		    case R.id.txt_dash_cam:
			    // The result code tells MainActivity which screen to open next.
			    setResult(RESULT_FIRST_USER);
			    finish();
			    break;
		    case R.id.txt_album:
			    setResult(2);
			    finish();
			    break;
		    // The current tab does nothing.
		    case R.id.txt_me:
			    break;
		    // The common-setting row opens HelpActivity.
		    case R.id.layout_common_setting:
			    Intent i = new Intent(MeActivity.this, HelpActivity.class);
			    startActivity(i);
			    break;
		    // The help row asks for confirmation and then clears the cache.
		    case R.id.layout_help:
			    ConfirmDialog dialog = new ConfirmDialog(this,null,getString(R.string.clear_cache_confirm),getString(R.string.cancel),getString(R.string.ok));
			    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				    @Override
				    public void onCancel(DialogInterface dlg) {
					    // The dialog has closed itself; cancel does nothing more.
				    }
				    @Override
				    public void onConfirm(DialogInterface dlg) {
					    final LoadingDialog loadingDialog = new LoadingDialog(MeActivity.this);
					    loadingDialog.setMessage(MeActivity.this.getString(R.string.processing));
					    loadingDialog.show();
					    CacheUtil.clearCache(MeActivity.this, new CacheUtil.ProgressListener() {
						    @Override
						    public void onProgress(int progress) {
							    // Only the final value 100 closes the loading dialog and writes
							    // 0.00MB; lower progress values are ignored.
							    if(progress == 100) {
								    loadingDialog.dismiss();
								    cacheSizeView.setText("0.00MB");
							    }
						    }
					    });
				    }
			    });
			    dialog.show();
			    break;
		    case R.id.layout_about:
			    Intent intent = new Intent(this,AboutActivity.class);
			    startActivity(intent);
			    break;
	    }
	}

   /**
    * Attaches this activity as the click listener for every tab and row and makes the left back
    * button visible.
    */
   private void viewRegister(){
       TextView backButton = findViewById(R.id.txt_home);
       backButton.setOnClickListener(this);

       TextView dashCam = (TextView)findViewById(R.id.txt_dash_cam);
       dashCam.setOnClickListener(this);

       TextView album = (TextView)findViewById(R.id.txt_album);
       album.setOnClickListener(this);

       TextView me = (TextView)findViewById(R.id.txt_me);
       me.setOnClickListener(this);

       LinearLayout comSet = (LinearLayout) findViewById(R.id.layout_common_setting);
       comSet.setOnClickListener(this);

       LinearLayout help = findViewById(R.id.layout_help);
       help.setOnClickListener(this);

       LinearLayout about= findViewById(R.id.layout_about);
       about.setOnClickListener(this);

       ImageButton leftButton = (ImageButton) findViewById(R.id.left_btn);
       leftButton.setVisibility(View.VISIBLE);
       leftButton.setOnClickListener(this);

       cacheSizeView = findViewById(R.id.tv_cache_size);
   }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        Logger.info("MeActivity onCreate");

        TextView txtTitle = findViewById(R.id.toolbar_title);
	    txtTitle.setText(getString(R.string.help));

        // Must run before the cache size is set, because it binds cacheSizeView.
        viewRegister();

	    // If reading the cache size throws, the stack trace is printed and the label keeps its
	    // layout text.
	    try{
		    cacheSizeView.setText(CacheUtil.getCacheSizeMb(getApplicationContext()));
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }

    }
}
