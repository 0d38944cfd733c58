/*
 * Shows photos one page at a time in a swipeable pager, with info texts and share, sync and delete
 * actions. onCreate builds the items list in one of two ways: from LocalActivity.photoList,
 * keeping only type 1 entries, or from a single item described by intent extras. It then fills a
 * pool of four PhotoViews that the adapter reuses for its pages. Page changes update position and
 * mCurItem, which the info views and actions read. Taps, double touches, rotation and the back key
 * drive the title and bottom bars, and a confirmed delete ends the screen with RESULT_OK.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.view.photoview.PhotoView;
import com.garvevel.view.photoview.PhotoViewAttacher;
import com.garvevel.view.photoview.ViewPagerFixed;

import dialog.ConfirmDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.MediaItem;

import app.dvr.Logger;
import app.dvr.MediaSaver;
import app.media.ShareHelper;

public class ImageDetailActivity extends Activity implements View.OnClickListener {
	public ImageButton leftButton = null;
	public RelativeLayout mTitleBar = null;
	public RelativeLayout mBottomBar = null;
	public TextView mShare = null;
	public TextView mSync = null;
	public TextView mDelete = null;
	public TextView titleView = null;
	public TextView mName;
	public TextView mResolution;
	public TextView mSize;

	public ViewPagerFixed mViewPager;
	public ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	/**
	 * Index of the shown page within items. The local branch of onCreate first loads it with an
	 * index into LocalActivity.photoList and then remaps it.
	 */
	public int position = 0;
	public boolean isLocal = false;
	public ArrayList<PhotoView> photoViews = new ArrayList<PhotoView>();

	public MediaItem mCurItem;

	/**
	 * Kept as a field so onConfigurationChanged can dismiss a dialog that is still showing when
	 * the screen rotates.
	 */
	public ConfirmDialog mDlgConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_detail);
		Bundle bundle = getIntent().getExtras();
		isLocal = bundle.getBoolean("isLocal");
		if (isLocal) {
			position = bundle.getInt("curPos");
			items.clear();
			// Copies type 1 entries in order and remaps position to the copy's index. With types
			// [1, 2, 1, 1] and curPos 2, entries 0, 2 and 3 are kept. When k reaches 2 the list
			// holds two items, so position becomes 1 and mCurItem is that entry.
			for (int k = 0; k < LocalActivity.photoList.size(); k++) {
				if (LocalActivity.photoList.get(k).type == 1) {
					items.add(LocalActivity.photoList.get(k));
					if (k == position) {
						position = items.size() - 1;
						mCurItem = items.get(position);
					}
				}
			}
		} else {
			// Remote mode shows a single item built from the path, date and time extras, and pos
			// is read as given.
			mCurItem = new MediaItem();
			mCurItem.path = bundle.getString("path");
			mCurItem.date = bundle.getString("date");
			mCurItem.time = bundle.getString("time");
			items.add(mCurItem);
			position = bundle.getInt("pos");
		}
		// The pool size must stay above the number of pages attached at one time. Otherwise instantiateItem
		// would add a PhotoView that still has a parent, and addView rejects that.
		for (int k = 0; k < 4; k++)
			photoViews.add(new PhotoView(this));
		// Runs last because the adapter and updateInfoViews read items, mCurItem and the view pool
		// built above.
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_imgBtn:
			finish();
			break;
		case R.id.tv_share: {
				List<String> filePathes = new ArrayList<String>();
				filePathes.add(mCurItem.path);
				ShareHelper.shareImages(this, "image", "share",
						"photo share", filePathes, "image/*");
			}
			break;
		case R.id.tv_sync: {
			// Sends a media-scan broadcast for the file and also asks MediaSaver to add it to the
			// gallery. Only a successful save gives feedback.
			File media = new File(mCurItem.path);
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(media);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);

			MediaSaver saver = new MediaSaver(this);
			// The MIME type is looked up from the jpg extension, whatever the file's own extension
			// is.
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension("jpg");
			saver.setCallback(new MediaSaver.MediaSaveCallback() {
				@Override
				public void onSuccess() {
					// Posted with runOnUiThread so the toast is shown on the main thread,
					// whichever thread calls onSuccess.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									R.string.sync_album, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

				@Override
				public void onFailure() {
				}
			});
			saver.saveToGallery(this, media.getAbsolutePath(), mimeType);
			break;
		}
		// Both branches end the screen with RESULT_OK and pos. Only local mode deletes the file
		// here, and it also returns the file's path under deleteItem. Cancel changes nothing.
		case R.id.tv_delete:
			mDlgConfirm = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
			mDlgConfirm.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onConfirm(DialogInterface dialog) {
					if (isLocal) {
						deleteLocalFile(items.get(position).path);
						Intent intent = new Intent();
						intent.putExtra("deleteItem",
								items.get(position).path);
						intent.putExtra("pos", position);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Intent intent = new Intent();
						intent.putExtra("pos", position);
						setResult(RESULT_OK, intent);
						finish();
					}
				}

				@Override
				public void onCancel(DialogInterface dialog) {}
			});
			mDlgConfirm.show();
			break;

		default:
			break;
		}
	}

	/**
	 * In portrait, back finishes. In landscape, the first back leaves fullscreen and forces
	 * portrait, and two seconds later sensorOrientationRunnable hands orientation back to the
	 * sensor. The next back, now in portrait, finishes.
	 */
	@Override
	public void onBackPressed() {
		if (isPortrait()) {
			finish();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			mTitleBar.postDelayed(sensorOrientationRunnable, 2000L);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A showing confirm dialog is dismissed on rotation unless the activity is already
		// finishing.
		if (mDlgConfirm != null && mDlgConfirm.isShowing() && !isFinishing()) {
			mDlgConfirm.dismiss();
		}
		
		// Fullscreen is on only in landscape. The bar update is posted 250 ms later, and
		// toggleBarsRunnable checks isPortrait() when it runs.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTitleBar.postDelayed(toggleBarsRunnable, 250L);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTitleBar.postDelayed(toggleBarsRunnable, 250L);
		}
		super.onConfigurationChanged(newConfig);
    }

	/**
	 * Resets the bars for the current orientation: both bars in portrait, only the top bar in
	 * landscape. In landscape, setTopBarVisible also hides the name, resolution and size texts.
	 */
	public Runnable toggleBarsRunnable = new Runnable() {

		@Override
		public void run() {
			if (isPortrait()) {
				setTopBarVisible(true);
				setBottomBarVisible(true);
			} else {
				setTopBarVisible(true);
				setBottomBarVisible(false);
			}
		}
	};

	public Runnable sensorOrientationRunnable = new Runnable() {

		@Override
		public void run() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	};

	/**
	 * Does nothing when the file is missing.
	 */
	public void deleteLocalFile(String fileName) {
		File file = new File(fileName);
		if (file.exists())
			file.delete();
	}

	/**
	 * Returns the size in MB with exactly two decimals, or an empty string if the file is missing.
	 * 1572864 bytes prints "1.50MB", and small files still print in MB, so 512000 bytes prints
	 * "0.49MB".
	 */
	public String formatFileSize(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return "";
		}
		DecimalFormat df = new DecimalFormat("0.00");
		float size = file.length();
		return df.format(size / 1024.0f / 1024.0f) + "MB";
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		// Keeps position and mCurItem in step with the shown page, so the info texts and the
		// share, sync and delete actions use it.
		@Override
		public void onPageSelected(int page) {
			position = page;
			titleView.setText(getString(R.string.photo));
			mCurItem = items.get(position);
			updateInfoViews(mCurItem);
		}

		@Override
		public void onPageScrolled(int page, float offset, int offsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Reads only the image bounds first, then decodes with inSampleSize set from the integer
	 * image-to-screen ratios, using the larger ratio when it exceeds 1. A 4000x3000 image on a
	 * 1080x1920 screen gives ratios 3 and 0, so inSampleSize is 3. When neither ratio exceeds 1,
	 * the default sample size is kept.
	 */
	public Bitmap decodeSampledBitmap(String fileName) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		int widthRatio = options.outWidth / dm.widthPixels;
		int heightRatio = options.outHeight / dm.heightPixels;
		if (widthRatio >= heightRatio && widthRatio > 1)
			options.inSampleSize = widthRatio;
		else if (heightRatio > widthRatio && heightRatio > 1)
			options.inSampleSize = heightRatio;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 * Local titles come from fixed character positions in the name, skipping indexes 4 and 9, so a
	 * name shaped like AAAA_BBCC_DDEEFF becomes "AAAA/BB/CC DD:EE:FF". A null name, or one shorter
	 * than 16 characters, gives an empty title. Remote titles join date and time with a space.
	 */
	public String buildItemTitle(MediaItem item) {
		StringBuilder sb = new StringBuilder();
		if (isLocal) {
			if (item.name != null && item.name.length() >= 16) {
				sb.append(item.name.substring(0, 4)).append("/")
						.append(item.name.substring(5, 7)).append("/")
						.append(item.name.substring(7, 9)).append(" ")
						.append(item.name.substring(10, 12)).append(":")
						.append(item.name.substring(12, 14)).append(":")
						.append(item.name.substring(14, 16));
			}
		} else {
			sb.append(item.date).append(" ").append(item.time);
		}
		return sb.toString();
	}

	/**
	 * Decodes bounds only, so no pixel memory is allocated, and returns width and height joined by
	 * "x", such as "4000x3000".
	 */
	public String readResolution(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth + "x" + opts.outHeight;
	}
	
	public void updateInfoViews(MediaItem item) {
		// A null item leaves all three texts unchanged.
		if (item != null) {
			if (mName != null) {
				mName.setText(buildItemTitle(item));
			}
			if (mResolution != null) {
				mResolution.setText(readResolution(item.path));
			}
			if (mSize != null) {
				mSize.setText(formatFileSize(item.path));
			}
		}
	}

	public void initViews() {
        mTitleBar = (RelativeLayout) findViewById(R.id.title_bar);
        mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		mShare = (TextView) findViewById(R.id.tv_share);
		mSync = (TextView) findViewById(R.id.tv_sync);
		mDelete = (TextView) findViewById(R.id.tv_delete);
		titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText(getString(R.string.photo));

		mName = (TextView) findViewById(R.id.tv_name);
		mResolution = (TextView) findViewById(R.id.tv_resolution);
		mSize = (TextView) findViewById(R.id.tv_size);
		updateInfoViews(mCurItem);
		
		// Share and sync are shown only in local mode, while delete is always available.
		if (isLocal) {
			mShare.setVisibility(View.VISIBLE);
			mSync.setVisibility(View.VISIBLE);
		} else {
			mShare.setVisibility(View.GONE);
			mSync.setVisibility(View.GONE);
		}
		leftButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
		mShare.setOnClickListener(this);
		mSync.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		leftButton.setOnClickListener(this);

		mViewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the PhotoView itself as the page object, so identity is the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The four PhotoViews are recycled across pages
				int size = photoViews.size();
				// With the pool of four, page 5 uses view 1, the same view as page 1. reset is
				// called on it before the new bitmap is set.
				int pos = position % size;
				PhotoView photoView = photoViews.get(pos);
				photoView.reset();
				Bitmap bmp = decodeSampledBitmap(items.get(position).path);
				photoView.setImageBitmap(bmp);
				photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						// A single tap shows or hides the bars.
						toggleBars();
					}
				});
				photoView
						.setOnDoubleTouchListener(new PhotoViewAttacher.OnDoubleTouchListener() {

					@Override
					public void onDoubleTouchStart() {
						Logger.info("double touch start");
						// A double touch hides the bars if they are showing and never shows them.
						if (mTitleBar.getVisibility() == View.VISIBLE) {
							toggleBars();
						}
					}

					@Override
					public void onDoubleTouchEnd() {
						Logger.info("double touch end");
					}
				});
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				int size = photoViews.size();
				int pos = position % size;
				// Uses the same modulo as instantiateItem, so the view removed is the one that was added for
				// that position.
				container.removeView(photoViews.get(pos));
			}
		});
		mViewPager.setCurrentItem(position);
		// Sets the starting fullscreen state the same way onConfigurationChanged does. In
		// portrait, no bar update is posted.
		if (isPortrait()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTitleBar.postDelayed(toggleBarsRunnable, 250L);
		}
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The title bar's visibility decides the direction. In portrait both bars flip together. In
	 * landscape only the top bar flips and the bottom bar is left as is.
	 */
	public void toggleBars() {
		if (isPortrait()) {
			if (mTitleBar.getVisibility() == View.GONE) {
				setBottomBarVisible(true);
				setTopBarVisible(true);
			} else {
				setTopBarVisible(false);
				setBottomBarVisible(false);
			}
		} else {
			if (mTitleBar.getVisibility() == View.GONE) {
				setTopBarVisible(true);
			} else {
				setTopBarVisible(false);
			}
		}
	}

	/**
	 * In landscape the bottom bar is set GONE whatever is asked. The slide animations run only in
	 * portrait.
	 */
	public void setBottomBarVisible(boolean visibility) {
		if (visibility) {
			if (isPortrait()) {
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.bottombar_translate_show));
				mBottomBar.setVisibility(View.VISIBLE);
			} else {
				mBottomBar.setVisibility(View.GONE);
			}
		} else {
			if (isPortrait()) {
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.bottombar_translate_hide));
				mBottomBar.setVisibility(View.GONE);
			} else {
				mBottomBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The title bar always follows the argument. The name, resolution and size texts become
	 * visible only on show in portrait. In landscape they are hidden even on show, though the show
	 * fade still starts on them.
	 */
	public void setTopBarVisible(boolean visibility) {
		if (visibility) {
			if (isPortrait()) {
				mTitleBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.topbar_translate_show));
				mTitleBar.setVisibility(View.VISIBLE);
				
				mName.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mName.setVisibility(View.VISIBLE);
				
				mResolution.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mResolution.setVisibility(View.VISIBLE);
				
				mSize.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mSize.setVisibility(View.VISIBLE);
			} else {
				mTitleBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.topbar_translate_show));
				mTitleBar.setVisibility(View.VISIBLE);
				
				mName.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mName.setVisibility(View.GONE);
				
				mResolution.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mResolution.setVisibility(View.GONE);
				
				mSize.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_show));
				mSize.setVisibility(View.GONE);
			}
		} else {
			if (isPortrait()) {
				mTitleBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.topbar_translate_hide));
				mTitleBar.setVisibility(View.GONE);
				
				mName.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mName.setVisibility(View.GONE);
				
				mResolution.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mResolution.setVisibility(View.GONE);
				
				mSize.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mSize.setVisibility(View.GONE);
			} else {
				mTitleBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.topbar_translate_hide));
				mTitleBar.setVisibility(View.GONE);
				
				mName.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mName.setVisibility(View.GONE);
				
				mResolution.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mResolution.setVisibility(View.GONE);
				
				mSize.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.view_alpha_hide));
				mSize.setVisibility(View.GONE);
			}
		}
	}
}
