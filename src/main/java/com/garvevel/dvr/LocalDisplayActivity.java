/*
 * Shows one stored photo full screen. onCreate reads the launching intent's extras, looks up the
 * named file in the photo directory, decodes it into a bitmap and puts it in the image view. The
 * back button finishes the activity, and onDestroy recycles the decoded bitmap. Only the name
 * extra decides which file is shown.
 */
package com.garvevel.dvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import storage.StoragePaths;
import dialog.LoadingDialog;

import java.io.File;

public class LocalDisplayActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageButton backButton = null;
	public Bitmap bitmap = null;
	public String filePath = null;	
	public ImageView imageView = null;
	public LoadingDialog loadingDialog = null;
	public int position = 0;

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn) 
			finish();
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_display);


		// Each key falls back to an empty string, or to 0 for pos, when it is absent.
		Bundle extras = getIntent().getExtras();
		filePath = extras.getString("fPath", "");
		String name = extras.getString("name","");
		String date = extras.getString("date","");
		String time = extras.getString("time", "");
		position = extras.getInt("pos", 0);
		
		loadingDialog = new LoadingDialog(LocalDisplayActivity.this);
		backButton = (ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		imageView = (ImageView)findViewById(R.id.imgView);

		// The file is found by name under the photo directory, not through the fPath extra. If it
		// does not exist, the view stays empty and bitmap stays null.
		File tmpFile = new File(StoragePaths.photoDir, name);
		if(tmpFile.exists()) {
			bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
			imageView.setImageDrawable(new BitmapDrawable(this.getResources(),bitmap));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycle only a bitmap that was decoded and has not already been recycled, so its pixel
		// memory is freed when the screen closes.
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}



}
