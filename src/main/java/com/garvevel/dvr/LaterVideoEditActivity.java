/*
 * Plays a cut video in an embedded VideoPlayView and offers share, recut and save-to-gallery
 * actions for it. onCreate only reads the path extra. The first onResume builds the views through
 * initWidgets, which hands the path to the player and registers preparedListener. Once the video
 * is prepared, playback starts if isPlaying is set and progressUpdater begins polling on the
 * shared handler. The runnable, the seek bar listener and the play/pause button coordinate through
 * the shared fields playbackPosition, seekProgress, seekingForward, isPlaying and seekPending.
 * onPause stops polling and pauses the player, and a later onResume restarts both.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;
import com.dfsx.videoijkplayer.VideoPlayView;

import java.io.File;

import app.dvr.Logger;
import app.dvr.MediaSaver;

import app.media.ShareHelper;

import dialog.ConfirmDialog;

/**
 * Implements OnTouchListener so that taps on the video container can show or hide the top and
 * bottom bars.
 */
public class LaterVideoEditActivity extends Activity implements OnTouchListener {	
	public FrameLayout videoContainer;
	public VideoPlayView videoView;
	public SeekBar seekBar;
    public ImageButton backButton, playPauseButton;
    public TextView currentTimeText, totalTimeText;
    public TextView titleText;
    public LinearLayout bottomBar;
    public RelativeLayout topBar;
    public TextView       shareButton;
    public TextView 	   recutButton;
    public TextView 	   saveButton;
    /**
     * Comes from the "path" extra in onCreate; discardAndFinish deletes this file unless a share
     * was started.
     */
    public String 	   videoPath;

    /**
     * Position in milliseconds, refreshed on every poll and compared with seekProgress to choose
     * the seek direction.
     */
    public int playbackPosition = 0; //Current playback position
    public boolean isPlaying = true; //Whether the video is playing

    public boolean seekPending = false; //Seek to the chosen position before playback starts again
    public boolean touchLocked = false; //Touch screen lock
    public boolean controlsVisible = true; //Whether the control buttons are visible
    public boolean progressSyncing = false; //Playback progress synchronization, cleared once playback has moved past the start
    public boolean seekOnResume = false; //Set when the user leaves the activity, playback seeks back to the current position on the next start
    public boolean neverPaused = true; //Video re-entry control, cleared when the activity is paused
    public boolean seekingForward = true; //The direction of Seek
    public boolean shareStarted = false;

    public Handler handler = new Handler(); //Progress bar synchronization
    public ConfirmDialog syncDialog = null; //Dialog closed on configuration changes
	/**
	 * Target position in milliseconds chosen on the seek bar; each poll resets it to
	 * playbackPosition once playback has caught up.
	 */
	public int seekProgress;
	
	/**
	 * Makes initWidgets run once, from the first onResume rather than from onCreate.
	 */
	public boolean firstResume = true;
	/**
	 * Called when the video is prepared
	 */
	 public VideoPlayView.OnPreparedListener preparedListener=new VideoPlayView.OnPreparedListener(){

		@Override
		public void onPrepared() {
			// Durations are in milliseconds and become the seek bar's max, so seek bar progress
			// values are positions in milliseconds.
			totalTimeText.setText(formatTime(videoView.getDuration()));
			//If you are playing the video, make the video start operation
			if (isPlaying) {
				videoView.start();//Start video playback
				
					isPlaying = true;//Playing Video
					seekPending = false;//After preparing there will be no Seek in advance
				if (!isPortrait()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
				}					
				}
			seekBar.setMax(videoView.getDuration());
			//Start updating the progress bar
			startProgressUpdates();
		}		
	};	


	/**
	 * Converts milliseconds to mm:ss: 125000 gives 125 s, which is "02:05". Minutes wrap at 60, so
	 * 3725000 (62 min 5 s) also shows "02:05".
	 */
	public final String formatTime(int duration) {
		int total_seconds = duration / 1000;
		int minutes = total_seconds / 60;
		int seconds = total_seconds % 60;
		return String.format("%02d:%02d", minutes % 60, seconds);
	}

	/**
	 * Deletes the cut video unless it was shared, then closes the screen
	 */
	public final void discardAndFinish() {
			// shareStarted is set by the share button, so a shared file is kept. Otherwise the
			// "hasCut" flag in the "videoEidt" preferences is cleared with a synchronous commit
			// before the file is deleted.
			if(!shareStarted){
				File hadCutFile = new File(videoPath);
				if (hadCutFile.exists()) {
					 SharedPreferences preferences = getSharedPreferences("videoEidt",MODE_PRIVATE);
			           preferences.edit().putBoolean("hasCut", false).commit();
					hadCutFile.delete();
				}
			}
			this.finish();
	}
	

	/**
	 * For widget initialization
	 */
	public final void initWidgets() {
		Logger.verbose("ActivityinitialWidgets");
		setContentView(R.layout.activity_later_video_edit);
		this.backButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
		this.titleText = (TextView) findViewById(R.id.bar_gallery);
		this.videoContainer = (FrameLayout) findViewById(R.id.layout_video);
		// The player is created in code and added at index 0, so it is drawn beneath the
		// container's other children.
		this.videoView = new VideoPlayView(this);

		this.videoView.setPlayBack(true);
		this.videoContainer.addView(videoView, 0);
		this.videoContainer.setOnTouchListener(this);
		this.seekBar = (SeekBar) findViewById(R.id.sbVideo);
		this.playPauseButton = (ImageButton) findViewById(R.id.btn_playpause);
		this.currentTimeText = (TextView) findViewById(R.id.txt_current);
		this.totalTimeText = (TextView) findViewById(R.id.txt_total);
		this.bottomBar = (LinearLayout) findViewById(R.id.button_bar);
		this.topBar = (RelativeLayout) findViewById(R.id.title_bar);
		this.shareButton = (TextView) findViewById(R.id.btn_share);
		this.recutButton = (TextView) findViewById(R.id.btn_recut);
		this.saveButton = (TextView) findViewById(R.id.btn_save);
		
		this.shareButton.setOnClickListener(this.clickListener);
		this.recutButton.setOnClickListener(this.clickListener);
		this.saveButton.setOnClickListener(this.clickListener);
		
		this.titleText.setText(getString(R.string.video));
		this.playPauseButton.setOnClickListener(this.clickListener);
		this.backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// While the user drags, only seekProgress and the time label change; the player seeks only
		// when the thumb is released.
		this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				videoView.seekTo(seekBar.getProgress());
				seekProgress=seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser){
					seekProgress=progress;
					// Sets the direction that progressUpdater uses to wait for the seek. For
					// example, dragging from 10000 ms back to 4000 ms sets seekingForward to
					// false.
					if (seekProgress > playbackPosition) {
						seekingForward = true;
					} else {	
						seekingForward = false;
					}
					currentTimeText.setText(formatTime(progress));
				}
			}
		});
				
		// Cleared by progressUpdater once the polled position leaves zero.
		progressSyncing = true;
		Logger.info("logan1 --path "+videoPath);
		videoView.setVideoPath(videoPath);
		// Queues a seek to the stored position; on the first open this is 0.
		videoView.seekTo(playbackPosition);
		videoView.setOnPreparedListener(preparedListener);
	}
	/**
	 * Judgment is vertical screen
	 */
	public final boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Called when playback has stopped at the start while the activity is active
	 */
	public final void onPlaybackStopped() {
		
	}

	/**
	 * Starts the progress bar synchronization
	 */
	public final void startProgressUpdates() {
		// The first poll runs 300 ms after start; after that, progressUpdater reschedules itself
		// every 100 ms.
		handler.postDelayed(progressUpdater, 300);
	}

	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			playbackPosition = videoView.getCurrentPosition();
			int totalTime = videoView.getDuration();
			
			//Wait until playback has reached the position chosen on the seek bar
			if (seekingForward ? (seekProgress > playbackPosition)
					: (seekProgress + 1200 < playbackPosition)) {
				handler.postDelayed(progressUpdater, 100);
				return;
			} else {
				seekingForward = true;
			}
			
			seekProgress = playbackPosition;
			seekBar.setProgress(playbackPosition);
			currentTimeText.setText(formatTime(playbackPosition));				
		
			if (playbackPosition != 0 && progressSyncing ) {
				progressSyncing = false;
			}

			if ((!videoView.isPlaying())&& playbackPosition == 0) {
				// Returns without rescheduling, so polling ends here while neverPaused is set.
				if (neverPaused) {
					onPlaybackStopped();
					return;
				}
			}
			// Treats anything within 500 ms of the end as finished. For example, with a total of
			// 60000, a position of 59600 resets the display and the seek target to 0.
			if(playbackPosition == totalTime || playbackPosition + 500 >= totalTime){
				
				playbackPosition = 0;
				seekProgress = 0;
				
				seekBar.setProgress(playbackPosition);
				currentTimeText.setText(formatTime(playbackPosition));
			}
			// When playback has stopped at zero, this block shows the play icon, sets seekPending
			// so the next press restarts from seekProgress, rewinds the player and ends polling by
			// not rescheduling.
			if ((!videoView.isPlaying())&& playbackPosition == 0) {
				if (!isPortrait()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				isPlaying = false;
				seekPending = true;
				if (videoView.isPlaying()) {
					videoView.pause();
				}
				videoView.seekTo(playbackPosition);					
				return;
			}
			handler.postDelayed(progressUpdater,100);
		}
	};
	
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_playpause:
					// Removing the callback stops polling until playback starts again.
					if (isPlaying) {//pause to play
						if (videoView.isPlaying()) {
							videoView.pause();
						}
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
						}
						isPlaying = false;
						handler.removeCallbacks(progressUpdater);
					} else {//start play
						// seekProgress is 0 after playback has finished. It also follows any seek
						// bar change made while paused, because the listener updates it even when
						// playback is not running.
						if (seekPending) {
							videoView.seekTo(seekProgress);
						}
						// Set by onUserLeaveHint; rewinds to the last polled position, so it takes
						// effect after seekPending's seek.
						if (seekOnResume) {
							seekOnResume = false;
							videoView.seekTo(playbackPosition);
						}
						videoView.start();
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
						}
						isPlaying = true;
						seekPending = false;

						startProgressUpdates();
					}
						break;
				case R.id.btn_recut:
					 // Uses the stored "videoEditPath" if one exists; otherwise the current video
					 // is handed to the recut screen.
					 SharedPreferences sharedPreferences = getSharedPreferences("videoEidt",MODE_PRIVATE);
					 String path =sharedPreferences.getString("videoEditPath", videoPath);
					
					Intent intent = new Intent(LaterVideoEditActivity.this, VideoEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					 intent.putExtras(bundle);
					 		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                startActivity(intent);
		                // Runs after startActivity, so the recut screen opens before this file may
		                // be deleted. A file the recut screen is given is kept.
		                if (path.equals(videoPath)) {
		                	finish();
		                } else {
		                	discardAndFinish();
		                }
					break;
				case R.id.btn_save:
					Logger.debug("Playback path:"+videoPath);
					File videoFile=new File(videoPath);
					Logger.debug("Playback path:"+videoFile.getAbsolutePath());
					String fileMimeType=null;
					
					// Asks the media scanner to index the file, then has MediaSaver save it to the
					// gallery using the MIME type chosen below.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(videoFile);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);
					MediaSaver mMediaSaver = new MediaSaver(LaterVideoEditActivity.this);

					// The check matches anywhere in the path, and "mp4" is tested first, so a path
					// containing both strings gets the mp4 type. A path containing neither leaves
					// fileMimeType null.
					if (videoPath.contains("mp4") || videoPath.contains("MP4")) {
	                	fileMimeType = MimeTypeMap.getSingleton()
	                                .getMimeTypeFromExtension("mp4");
	                }else if (videoPath.contains("mov") || videoPath.contains("MOV")){
	                	fileMimeType = MimeTypeMap.getSingleton()
	                                .getMimeTypeFromExtension("mov");
	                }
					Log.i("shen", "fileMimeType = " + fileMimeType);
					
					mMediaSaver.setCallback(new MediaSaver.MediaSaveCallback() {
						@Override
						public void onSuccess() {
							// runOnUiThread lets the dialog be built whichever thread delivers the
							// callback; dismissing the dialog finishes the activity.
							LaterVideoEditActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
							ConfirmDialog savedDialog = new ConfirmDialog(
										LaterVideoEditActivity.this, LaterVideoEditActivity.this.getString(R.string.sync_album),
										getString(R.string.ok));
							savedDialog.setDismissListener(new ConfirmDialog.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
							savedDialog.show();
								}
							});
						}
						
						@Override
						public void onFailure() {

						}
					});
					mMediaSaver.saveToGallery(LaterVideoEditActivity.this, videoFile.getAbsolutePath(),fileMimeType);
					break;
				case R.id.btn_share:
					Logger.info("btn_share");
			
	                Logger.info("start shareFiles");
	         
	            // Set before sharing starts, so that discardAndFinish keeps the file the share
	            // target receives.
	            shareStarted = true;
	             
	            ShareHelper.shareFile(LaterVideoEditActivity.this,
						  getString(R.string.share),
                getString(R.string.share),
                "video share",
                videoPath,
           
                "video/*");
		}
	}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Close the dialog if it is still showing after a rotation
		if (syncDialog != null && syncDialog.isShowing() && !LaterVideoEditActivity.this.isFinishing()) {
			syncDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
			
		// The launching intent must carry a "path" string extra; the views and the player are
		// built later, in the first onResume.
		videoPath = getIntent().getExtras().getString("path");
		Logger.debug("laterEditVideo path:"+videoPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			// Finishes directly and reports the key as not handled.
			finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Called when the user leaves by their own action, such as pressing Home; the next play
		// press then seeks back to playbackPosition.
		seekOnResume = true;
	}

	@Override
	public void onDestroy() {
		// videoView exists only after initWidgets, which the first onResume calls. The player is
		// stopped and released before the reference is dropped.
		this.videoView.stop();
		this.videoView.stopPlayback();
		this.videoView.release();
		this.videoView=null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Once this is cleared, the stopped-at-zero case in progressUpdater falls through to the
		// block that shows the play icon and rewinds.
		neverPaused = false;
		handler.removeCallbacks(progressUpdater);
		if (videoView.isPlaying()) {
			videoView.pause();
		}
		Logger.info("ActivityonPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.info("ActivityonResume");
		// Playback restarts only if the user had not paused it.
		if(!firstResume && isPlaying){
			videoView.start();
			handler.postDelayed(progressUpdater, 100);
		}
		
		// This runs after the restart check, so on the first resume playback begins through
		// preparedListener rather than through videoView.start here.
		if (firstResume) {
			firstResume=false;
			initWidgets();
			
		}
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Masking removes the pointer-index bits, so a multi-touch event still maps to its base
		// action.
		int actionCode = action & MotionEvent.ACTION_MASK;

		switch (actionCode) {
		case MotionEvent.ACTION_UP:
			// Bars toggle only in landscape, and every touch event is consumed by returning true.
			if (isPortrait())
				return true;
			if (touchLocked)
				return true;
			if (controlsVisible) {
				this.topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
				this.topBar.setVisibility(View.INVISIBLE);
				this.bottomBar.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.bottombar_translate_hide));
				this.bottomBar.setVisibility(View.INVISIBLE);
			} else {
				this.topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
				this.topBar.setVisibility(View.VISIBLE);
				this.bottomBar.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.bottombar_translate_show));
				this.bottomBar.setVisibility(View.VISIBLE);
			}
			// Flips the state after the animation starts, so the next tap reverses it.
			controlsVisible = !controlsVisible;
		}

		return true;
	}
	
	
	public DialogInterface.OnClickListener marketClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Opens a market details page with ACTION_VIEW, then finishes this screen.
			Uri uri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
		}
	};

}
