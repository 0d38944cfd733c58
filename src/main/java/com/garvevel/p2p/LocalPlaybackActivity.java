/*
 * Plays local video files from a list of paths passed in the launching intent, with play/pause,
 * seeking, sharing, deleting and horizontal swipes to step through the list. onCreate reads the
 * list, the index and the count, and onResume rebuilds the whole screen in initViews. initViews
 * loads videoPath, and its OnPrepared callback starts playback and the polling loop.
 * progressRunnable polls the VideoView every 100 ms, updating the seek bar and time labels. It
 * stops reposting when playback stops at 0 ms or an external player is launched, and it is removed
 * on pause. Fields such as playing, ended, position, currentPosition and seekPending carry state
 * between the touch handlers, the seek bar listener and the polling loop.
 */
package com.garvevel.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cc.hongqi.smartdvr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dvr.Logger;

import app.media.ShareHelper;

import dialog.ConfirmDialog;

/**
 * The activity is both the touch listener of the video view and the gesture listener, so onTouch
 * forwards every event to the detector, which then calls onDown and onFling.
 */
public class LocalPlaybackActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	public VideoView videoView;// 播放 缓冲view
	public SeekBar seekBar;// 进度条
	public TextView currentTimeText;// 当前时间
	public TextView totalTimeText;// 总时间
	public ImageButton playPauseButton;// 暂停播放按钮
	public ImageButton shareButton;// 分享按钮
	public ImageButton deleteButton;// 删除按钮
	public ImageButton backButton;// 返回按钮
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread and every runnable here may touch views.
	 */
	public Handler handler = new Handler();
	/**
	 * Starts true so the first onPrepared starts playback by itself; it survives onResume, so a
	 * paused video stays paused after initViews rebuilds the screen.
	 */
	public boolean playing = true;// 正在播放
	/**
	 * Set by the polling loop when the player has stopped at 0 ms; the play buttons then seek to
	 * position before starting.
	 */
	public boolean ended = false;// 播放结束
	/**
	 * Cleared on every onDown and set by onFling, so the ACTION_UP that ends a swipe does not also
	 * toggle the bars.
	 */
	public boolean flung = false;// 左右轻扫
	public boolean controlsVisible = true;// 工具条显示
	public boolean progressVisible = false;// 进度加载显示
	/**
	 * Set by onUserLeaveHint; the play buttons then seek back to the last polled currentPosition.
	 */
	public boolean userLeft = false;// 离开播放界面
	public RelativeLayout buttonBar;// 工具按钮
	public RelativeLayout titleBar;// 标题
	public RelativeLayout progressLayout;// 加载
	/**
	 * True means the loop waits until the player reaches a forward seek target; false means a
	 * backward drag, and the loop waits until the player drops to within 1200 ms of the target.
	 */
	public boolean seekPending = true;
	public GestureDetector gestureDetector;// 手势监听
	public int position;
	/**
	 * Taken from the "size" extra and used only for the wrap-around in onFling.
	 */
	public int videoCount;
	public ImageButton centerButton;
	/**
	 * Replaced in onCreate by the "videos" string list from the extras.
	 */
	public List videoList = new ArrayList<String>(1);// 存储视频文件名
	/**
	 * Last position reported by the player, in milliseconds; initViews seeks to it, so each
	 * rebuild on resume continues from there.
	 */
	public int currentPosition = 0; /* ms */
	/**
	 * Cleared by onPause and by share; while it is true, a player found stopped at 0 ms is handed
	 * to launchExternalPlayer.
	 */
	public boolean resumed = true;
	public String videoPath; // 视频全名
	/**
	 * Each run either reposts itself after 100 ms without touching the UI while a seek settles, or
	 * copies the player position to the bar and label and then checks for hand-off, end of
	 * playback and stop.
	 */
	public Runnable progressRunnable = new Runnable() { // 加载控制
		@Override
		public void run() {
			currentPosition = videoView.getCurrentPosition();
			int totalTime = videoView.getDuration();
			Log.i("", "mPosition " + position + " mCurrentPosition "
					+ currentPosition + " mIsPosition " + seekPending);
			// Forward drag example: position 30000 and the player reports 12000, so the run waits
			// and checks again in 100 ms; once the player reports 30000 or more, the UI is
			// updated.
			if (seekPending) {// 拖拉状态
				if (position > currentPosition) {
					Logger.info("" + (position > currentPosition));
					handler.postDelayed(progressRunnable, 100); /* 100ms */
					return;
				}
			} else if (position + 1200 < currentPosition) {// 正常播放状态，容错1200MS
				handler.postDelayed(progressRunnable, 100); /* 100ms */
				Logger.info("" + (position + 1200 < currentPosition));
				return;
			} else {
				seekPending = true;
			}
			// Later ticks compare against this last shown value, so normal forward playback always
			// passes the forward check.
			position = currentPosition;
			seekBar.setProgress(currentPosition);
			currentTimeText.setText(formatTime(currentPosition));
			// The loading overlay stays until the player reports a non-zero position.
			if (currentPosition != 0 && progressVisible) {
				progressLayout.setVisibility(View.GONE);
				progressVisible = false;
			}
			// Stopped at 0 ms while still resumed is treated as unplayable: control goes to
			// launchExternalPlayer and the loop is not reposted.
			if (!videoView.isPlaying() && currentPosition == 0 && resumed) {

				launchExternalPlayer();
				return;
			}
			// When the player reports exactly the duration, both values reset to 0 so the next
			// check marks the video ended.
			if (currentPosition == totalTime) {
				currentPosition = 0;
				position = 0;
				seekBar.setProgress(currentPosition);
				currentTimeText.setText(formatTime(currentPosition));
			}
			// Stopped at 0 ms: the screen shows the play state, ended is set, and the loop stays
			// off until a play button calls startProgressUpdates.
			if (!videoView.isPlaying() && currentPosition == 0) {
				centerButton.setVisibility(View.VISIBLE);
				playPauseButton.setBackgroundResource(R.drawable.btn_play);
				playing = false;
				ended = true;
				Log.i("", "4 mCurrentPosition " + currentPosition);
				videoView.pause();
				videoView.seekTo(currentPosition);
				return;
			}
			handler.postDelayed(progressRunnable, 100); /* 100ms */
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// Expects extras holding a "videos" string list, a "position" index into it, and a "size"
		// count.
		Bundle bundle = getIntent().getExtras();
		videoList = bundle.getStringArrayList("videos");
		position = bundle.getInt("position");
		videoCount = bundle.getInt("size");
		videoPath = (String) videoList.get(position);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the content view and every listener are recreated, and the
		// video is reloaded from videoPath and seeked to currentPosition.
		initViews();
		super.onResume();
	}

	// 点击播放 缓冲 停止播放
	public final void initViews() {
		setContentView(R.layout.activity_local_playback);
		backButton = (ImageButton) this.findViewById(R.id.bar_left_imgBtn);// 返回
		shareButton = (ImageButton) this.findViewById(R.id.sl_btn_share);// 分享
		shareButton.setVisibility(View.GONE);
		deleteButton = (ImageButton) this.findViewById(R.id.sl_btn_delete);// 删除
		videoView = (VideoView) this.findViewById(R.id.videoView);// 预览或缓冲
		seekBar = (SeekBar) this.findViewById(R.id.sbVideo);// 进度条
		playPauseButton = (ImageButton) this.findViewById(R.id.btn_playpause);// 播放暂停
		currentTimeText = (TextView) this.findViewById(R.id.txt_current);// 当前时间
		totalTimeText = (TextView) this.findViewById(R.id.txt_total);// 总时间
		buttonBar = (RelativeLayout) this.findViewById(R.id.button_bar);// 工具按钮
		titleBar = (RelativeLayout) this.findViewById(R.id.title_bar);// 标题
		progressLayout = (RelativeLayout) this.findViewById(R.id.layoutProgress);// 加载
		centerButton = (ImageButton) findViewById(R.id.btnCenter);// 中间播放
		// The activity itself is the gesture listener; the detector only sees events that onTouch
		// passes to it.
		gestureDetector = new GestureDetector(this);
		videoView.setOnTouchListener(this);
		videoView.setLongClickable(true);
		gestureDetector.setIsLongpressEnabled(true);
		// Keeps the paused look when the screen is rebuilt while playing is false.
		if (!playing) {
			centerButton.setVisibility(View.VISIBLE);
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
		}
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					centerButton.setVisibility(View.VISIBLE);
					videoView.pause();
					playPauseButton
							.setBackgroundResource(R.drawable.btn_play);
					playing = false;
					handler.removeCallbacks(progressRunnable);
				} else {
					Log.d("jdoe", " mIsEnd  " + ended);
					// After the loop has marked the end, position is 0, so playback restarts from
					// the beginning.
					if (ended) {
						videoView.seekTo(position);
					}

					// After the user left the app, playback resumes from the last polled position
					// and not from wherever the player reset.
					if (userLeft) {// 从后台返回
						userLeft = false;
						Log.d("jdoe", " " + currentPosition);
						videoView.seekTo(currentPosition);
					}
					videoView.start();
					playPauseButton
							.setBackgroundResource(R.drawable.btn_pause);
					if (centerButton != null) {
						centerButton.setVisibility(View.GONE);
					}
					playing = true;
					ended = false;
					// The loop was removed on pause or by the play button, so it must be posted
					// again here.
					startProgressUpdates();
				}
			}
		});

		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!playing) {
					centerButton.setVisibility(View.GONE);

					Log.d("jdoe", " mIsEnd  " + ended);
					if (ended) {
						videoView.seekTo(position);
					}

					if (userLeft) {// 从后台返回
						userLeft = false;
						Log.d("jdoe", " " + currentPosition);
						videoView.seekTo(currentPosition);
					}

					videoView.start();
					playPauseButton
							.setBackgroundResource(R.drawable.btn_pause);
					playing = true;
					ended = false;
					startProgressUpdates();
				}
			}

		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!GridViewGalleryActivity.isShareAvailable(LocalPlaybackActivity.this)) {
					Toast.makeText(LocalPlaybackActivity.this,
							getString(R.string.txt_no_share), Toast.LENGTH_SHORT)
							.show();
				} else {
					videoView.pause();
					playPauseButton
							.setBackgroundResource(R.drawable.btn_play);
					centerButton.setVisibility(View.VISIBLE);
					playing = false;
					// As in onPause, clearing resumed means a player later found stopped at 0 ms
					// shows the play state instead of triggering a hand-off.
					resumed = false;
					handler.removeCallbacks(progressRunnable);
					ShareHelper.shareFile(LocalPlaybackActivity.this, "video",
							"share", "video share", videoPath, "video/*");// 分享
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only onConfirm acts; cancelling leaves the file, the list and the playback
				// untouched.
				ConfirmDialog confirmDialog = new ConfirmDialog(
						LocalPlaybackActivity.this, null,
						getString(R.string.txt_delete_video),
						getString(R.string.cancel), getString(R.string.ok));
				confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

					@Override
					public void onConfirm(DialogInterface diaog) {
						// The file is deleted before the list entry is removed, and the activity
						// then closes. A file that is still there keeps its entry and the screen.
						File video = new File(videoPath);
						if (!video.delete() && video.exists())// 删除文件
							return;
						// position is an int, so this is remove(int) and drops the entry at that
						// index.
						videoList.remove(position);
						videoCount = videoList.size();
						finish();
						overridePendingTransition(R.anim.trans_in_right,
								R.anim.trans_out_left);
					}

					@Override
					public void onCancel(DialogInterface diaog) {

					}
				});
				confirmDialog.show();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.trans_in_right,
						R.anim.trans_out_left);
			}
		});
		// 界面布局

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView
					.getLayoutParams();
			params.gravity = Gravity.CENTER;
			videoView.setLayoutParams(params);
			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
		} else // 横屏
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView
					.getLayoutParams();
			params.gravity = Gravity.CENTER;
			videoView.setLayoutParams(params);
			params.topMargin = 0;
			if (controlsVisible) {
				buttonBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			} else {
				buttonBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// While dragging, only position, seekPending and the label change; the player
				// seeks once, on release.
				if (fromUser) {
					position = progress;
					// Comparing with the last polled position tells the loop whether to wait for a
					// forward or a backward seek.
					if (position > currentPosition) {// 用户拖动进度条到了开始缓冲的位置
						seekPending = true;
					} else {
						seekPending = false;
					}
					currentTimeText.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				videoView.seekTo(seekBar.getProgress());
			}
		});

		// The overlay stays until the polling loop sees a non-zero position.
		progressLayout.setVisibility(View.VISIBLE);
		progressVisible = true;
		videoView.setVideoPath(videoPath);
		Log.i("SmartDVR", "path " + videoPath);
		// Returning true reports the error as handled, so the player's default error handling is
		// skipped and the hand-off runs instead.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i("SmartDVR", "what " + what);
				launchExternalPlayer();
				return true;
			}
		});
		// On the first open currentPosition is 0; after a resume it is the last polled position.
		videoView.seekTo(currentPosition);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				totalTimeText.setText(formatTime(videoView.getDuration()));
				// While paused the video is not started, but the bar maximum and the loop are
				// still set up.
				if (playing) {
					videoView.start();
					playing = true;
					ended = false;
					playPauseButton
							.setBackgroundResource(R.drawable.btn_pause);
				}
				// The bar maximum is the duration in milliseconds, so progress and player
				// positions use the same unit.
				seekBar.setMax(videoView.getDuration());
				startProgressUpdates();
			}
		});
	}

	// 跳转应用市场下载mxtech
	public DialogInterface.OnClickListener marketListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri
					.parse("market://details?id=com.mxtech.videoplayer.ad");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
		}
	};

	public final void launchExternalPlayer() {
		boolean isInstalled = null != getPackageManager()
				.getLaunchIntentForPackage("com.mxtech.videoplayer.ad");
		if (!isInstalled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_no_app));
			builder.setMessage(getString(R.string.txt_intent_to_app));
			builder.setPositiveButton(getString(R.string.ok), marketListener);
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							overridePendingTransition(R.anim.trans_in_right,
									R.anim.trans_out_left);
						}
					});
			builder.show();
		} else {
			Toast.makeText(LocalPlaybackActivity.this,
					getString(R.string.txt_intent_to_app), Toast.LENGTH_LONG)
					.show();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(videoPath);
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPause() {
		// Stops the loop so it does not poll a player in the background; initViews posts it again
		// from onPrepared.
		resumed = false;
		handler.removeCallbacks(progressRunnable);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returns false after finishing, so the key is reported as unhandled.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.trans_in_right,
					R.anim.trans_out_left);
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public final void startProgressUpdates() {
		handler.post(progressRunnable);
	}

	/**
	 * Example: 125000 ms is 125 s, which gives 2 min 5 s and "02:05"; minutes are taken modulo 60,
	 * so 3725000 ms also shows "02:05".
	 */
	public final String formatTime(int nTotalTime) // 将总共的毫秒数转换为 00：00形式
	{
		int nTotalSec = nTotalTime / 1000;
		int nMin = nTotalSec / 60;
		int nSec = nTotalSec % 60;
		return String.format("%02d:%02d", nMin % 60, nSec);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Layout after a rotation is not immediate, so the height is polled every 300 ms until
			// it differs from the old one, and only then is the view recentred.
			final int originalHeight = videoView.getHeight();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (videoView.getHeight() != originalHeight) {
						android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) videoView
								.getLayoutParams();
						params.gravity = Gravity.CENTER;
						videoView.setLayoutParams(params);
						} else {
						handler.postDelayed(this, 300);
					}
				}
			}, 300);
			buttonBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.VISIBLE);
			if (!playing) centerButton.setVisibility(View.VISIBLE);
		} else {
			// Mirrors the landscape branch of initViews, keeping the bar visibility chosen by
			// earlier taps.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView
					.getLayoutParams();
			params.gravity = Gravity.CENTER;
			params.topMargin = 0;
			videoView.setLayoutParams(params);
			if (controlsVisible) {
				buttonBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			} else {
				buttonBar.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			}
			if (!playing)
				centerButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		flung = false;// 左右轻扫
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Any fling stops playback and shows the loading overlay first; a new file loads only if the
	 * horizontal travel exceeds 20 px in either direction.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		flung = true;
		handler.removeCallbacks(progressRunnable);
		videoView.stopPlayback();
		progressLayout.setVisibility(View.VISIBLE);
		progressVisible = true;
		// Swipe left loads the next file and wraps from the last index to 0, so with videoCount 3,
		// position 2 becomes 0.
		if (e1.getX() - e2.getX() > 20 && (Math.abs(velocityX) > 0)) {
			if (position == (videoCount - 1)) {
				position = 0;
				videoPath = (String) videoList.get(0);
				videoView.setVideoPath(videoPath);
				// The new prepared listener starts playback regardless of the earlier paused
				// state, and hides the centre button in landscape.
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						totalTimeText.setText(formatTime(videoView.getDuration()));
						videoView.start();
						playing = true;
						ended = false;
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							centerButton.setVisibility(View.GONE);
						}
						seekBar.setMax(videoView.getDuration());
						startProgressUpdates();
					}
				});
				
			} else {
				position = position + 1;
				videoPath = (String) videoList.get(position);
				videoView.setVideoPath(videoPath);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						totalTimeText.setText(formatTime(videoView.getDuration()));
						videoView.start();
						playing = true;
						ended = false;
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							centerButton.setVisibility(View.GONE);
						seekBar.setMax(videoView.getDuration());
						startProgressUpdates();
					}
				});
			
				
			}
		} else if (e2.getX() - e1.getX() > 20 && (Math.abs(velocityX) > 0)) {
			if (position == 0) {
				position = videoCount - 1;
				videoPath = (String) videoList.get(position);
				videoView.setVideoPath(videoPath);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						totalTimeText.setText(formatTime(videoView.getDuration()));
						videoView.start();
						playing = true;
						ended = false;
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						seekBar.setMax(videoView.getDuration());
						startProgressUpdates();
					}
				});
				
			} else {
				position = position - 1;
				videoPath = (String) videoList.get(position);
				videoView.setVideoPath(videoPath);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						totalTimeText.setText(formatTime(videoView.getDuration()));
						videoView.start();
						playing = true;
						ended = false;
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						seekBar.setMax(videoView.getDuration());
						startProgressUpdates();
					}
				});

			}
		}
		// Returning false lets onTouch handle the same event stream, where flung suppresses the
		// bar toggle.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Feeds every event to the detector first so that flung is current; then, on ACTION_UP in
	 * landscape without a fling, it slides both bars out or in and flips controlsVisible.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (!flung) {
					if (controlsVisible) {
						titleBar.startAnimation(AnimationUtils.loadAnimation(
								LocalPlaybackActivity.this,
								R.anim.topbar_slide_hide));
						titleBar.setVisibility(View.INVISIBLE);
						buttonBar.startAnimation(AnimationUtils.loadAnimation(
								LocalPlaybackActivity.this,
								R.anim.bottombar_slide_hide));
						buttonBar.setVisibility(View.INVISIBLE);
					} else {
						titleBar.startAnimation(AnimationUtils.loadAnimation(
								LocalPlaybackActivity.this,
								R.anim.topbar_slide_show));
						titleBar.setVisibility(View.VISIBLE);
						buttonBar.startAnimation(AnimationUtils.loadAnimation(
								LocalPlaybackActivity.this,
								R.anim.bottombar_slide_show));
						buttonBar.setVisibility(View.VISIBLE);
					}
					controlsVisible = !controlsVisible;
				}
			}
		}

		// Returning true consumes the touch, so the video view's own click handling is not
		// reached.
		return true;
	}

	@Override
	public void onUserLeaveHint() {
		Log.d("aeon", "onUserLeaveHint");
		super.onUserLeaveHint();
		userLeft = true;
	}
}
