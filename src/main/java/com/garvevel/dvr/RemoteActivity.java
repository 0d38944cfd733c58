/*
 * Shows the video and photo lists stored on a connected camera and lets the user search them by
 * time range, select, delete and download entries, and leave through requestSwitchMode. onCreate
 * picks the first list request from the firmware value and version passed in the intent.
 * mainListener receives every camera command reply and dispatches on the request code: it rebuilds
 * videoItems and photoItems through insertDateHeaders, retries failed commands, or finishes the
 * activity. The two item lists are handed to the two fragments, which are redrawn after each
 * change. Thumbnails are fetched on background threads that use list positions as request codes.
 * Downloads run on a ThumbnailDownloadThread, which reports progress and results to
 * DownloadHandler, created on the UI thread in onCreate.
 */
package com.garvevel.dvr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.wheelview.WheelView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import model.MediaItem;
import model.ParsedResponse;

import http.CacheMode;
import http.OnResponseListener;
import http.Request;
import http.Response;

import storage.StoragePaths;

import app.dvr.CameraCommands;
import app.dvr.Logger;
import app.dvr.PermissionUtil;
import app.dvr.ResponseParser;
import app.dvr.ThumbnailDownloadThread;

import wheel.ArrayWheelAdapter;

/**
 * The activity is its own click listener: onClick dispatches on the view id of every button wired
 * up in onCreate.
 */
public class RemoteActivity extends AppCompatActivity implements
        View.OnClickListener {
    public Button videoButton;
    public Button photoButton;
    public Button selectButton;
    public Button editButton;
    public ImageButton backButton;
    public LinearLayout checkLayout;

    public ImageButton searchButton;
    public ImageButton downloadButton;
    public ImageButton trashButton;
    public LinearLayout searchLayout;

    public Button cancelButton;
    public Button okButton;
    public WheelView wheelView;

    public FragmentManager fragmentManager;
    public Fragment videoFragment;
    public Fragment photoFragment;
    public LoadingDialog loadingDialog;
    public ProgressDialog progressDialog;
    /**
     * Receives progress and result messages from downloadThread; it is created in onCreate and
     * holds the activity only weakly.
     */
    public DownloadHandler downloadHandler;
    /**
     * At most one download thread is kept. Both startSingleDownload and startDownloadTask cancel
     * any previous thread before starting a new one, and the progress dialog's dismiss listener
     * also cancels it.
     */
    public ThumbnailDownloadThread downloadThread;
    public final int videoLoadWhat = 10;
    public final int videoListWhat = 11;
    public final int photoListWhat = 12;
    /**
     * Passed to RemoteVideoFragment's constructor in onCreate. Because the field is final, it is
     * cleared and refilled in place rather than replaced. Entries of type 5 are date headers added
     * by insertDateHeaders, and type 0 marks a video.
     */
    public final ArrayList<MediaItem> videoItems = new ArrayList();
    /**
     * Passed to RemotePhotoFragment in onCreate and kept in place the same way. Here type 1 marks
     * a photo, and type 5 again marks a date header.
     */
    public final ArrayList<MediaItem> photoItems = new ArrayList();
    /**
     * The wheel position of the last confirmed time-range search. The wheel is restored to it when
     * the search panel reopens, and searchByTimeRange maps values 0 to 5 to a start time.
     */
    public int searchIndex = 0;
    public int mediaType = 0; // 0:video , 1:photo
    /**
     * Toggled only through the edit button's onClick case. While it is true the video and photo
     * tabs are disabled, so mediaType cannot change during a selection.
     */
    public boolean editMode = false;
    public boolean allSelected = false;
    public boolean refreshPending = false;
    public boolean dataChanged = false;
    public boolean paused = false;
    /**
     * Set when a full-range list reply (code 3015 or 8013) is handled. It decides whether
     * fragments are redrawn with updateEmptyView/refreshEmptyState or with
     * refresh/notifyDataSetChanged. It also stops tab switches from reloading lists on firmware
     * 0xE0.
     */
    public boolean listLoaded = false;
    /**
     * canLoadMore is a one-shot flag: showLoadMoreToast clears it and nothing here sets it back.
     * videoHasData and photoHasData are cleared by type -1 entries in insertDateHeaders and by the
     * search OK button.
     */
    public boolean canLoadMore = true, videoHasData = true, photoHasData = true, refreshing = false;
    public String version;
    /**
     * The default matches the intent-extra default in onCreate, where any value above 0xE0
     * requests both lists.
     */
    public int firmwareVersion = 0xE1;
    public boolean legacyVersion = false;

    /**
     * Counts retries in mainListener; while it is below 2, failed statuses are retried.
     */
    public int connectCount = 0;

    /**
     * Used only for its identity. Thumbnail requests carry it as their cancel sign, so
     * cancelBySign(lock) in onPause and onBackAction drops pending thumbnail fetches.
     */
    public final Object lock = new Object();

    /**
     * Formatted as yyyy/MM/dd in onCreate. insertDateHeaders compares item dates to it as strings,
     * so a header is flagged as today only when the camera's date uses the same format.
     */
    public String todayDate = null;

    /**
     * Wires the views, creates both fragments over the shared lists, shows the loading dialog, and
     * sends the first list request. Which request is sent depends on the version string and the
     * firmware value from the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);// Renders the layout for this Activity.
        Logger.info("RemoteActivity onCreate");

        videoButton = findViewById(R.id.video_btn);
        videoButton.setOnClickListener(this);

        photoButton = findViewById(R.id.photo_btn);
        photoButton.setOnClickListener(this);

        selectButton = findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);

        editButton = findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        checkLayout = findViewById(R.id.layout_check);

        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        downloadButton = findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);

        trashButton = findViewById(R.id.trash_btn);
        trashButton.setOnClickListener(this);

        searchLayout = findViewById(R.id.search_layout);

        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        okButton = findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        wheelView = findViewById(R.id.wheelView);
        // Wheel entries come from a resource array; their positions are the indices
        // searchByTimeRange understands.
        String[] items = getResources().getStringArray(R.array.array_time_search);
        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter(RemoteActivity.this, items);
        wheelView.setViewAdapter(wheelAdapter);

        videoFragment = new RemoteVideoFragment(videoItems);
        photoFragment = new RemotePhotoFragment(photoItems);
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Both fragments stay added and are only shown or hidden. The video fragment is visible at
        // start, matching mediaType 0.
        transaction.add(R.id.container, videoFragment).add(R.id.container,
                photoFragment).hide(photoFragment).commit();

        downloadHandler = new DownloadHandler(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // The dialog stays up until a list reply, a 3016 reply or a failure dismisses it.
        loadingDialog.show();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        todayDate = format.format(new Date());
        Logger.info("todayFormat:" + todayDate);

        Intent intent = getIntent();
        firmwareVersion = intent.getIntExtra("fw_version", 0xE1);
        version = intent.getStringExtra("version");
        if (version != null) {
            // Compares everything before the last dot. For example, a version whose prefix before
            // its final dot equals the literal below sets legacyVersion, whatever follows that
            // dot.
            int lastDot = version.lastIndexOf(".");
            Logger.error("version : " + version + " , " + version.substring(0, lastDot));
            if ("1.0.31".equals(version.substring(0, lastDot))) {
                legacyVersion = true;
            }
        }

        // Branch order matters. legacyVersion wins over any firmware value, 0xE0 loads only
        // videos, 0xD9 and values below 0xE0 ask for the whole range with command 8013, and values
        // above 0xE0 request both lists.
        if (legacyVersion) {
            requestVideoList();
            requestPhotoList();
        } else if (firmwareVersion == 0xE0) {
            requestVideoList();
        } else if (firmwareVersion == 0xD9) {
            // The range runs from 0 to the current time in seconds, so the reply goes to
            // mainListener's 3015/8013 branch and replaces both lists.
            String timeFrame = String.valueOf(0)
                    + "-"
                    + String.valueOf(System.currentTimeMillis() / 1000L);
            CameraCommands.setStringParam(8013, 8013, timeFrame, mainListener);
        } else if (firmwareVersion > 0xE0) {
            requestVideoList();
            requestPhotoList();
        } else {
            String timeFrame = String.valueOf(0)
                    + "-"
                    + String.valueOf(System.currentTimeMillis() / 1000L);
            // Values below 0xE0 other than 0xD9 build the 8013 request by hand through CCKit
            // rather than through CameraCommands.
            Request request = CCKit.getInstance().createStringRequest("http://192.168.1.254/?");
            request.add("custom", "1").add("cmd", 8013).add("str", timeFrame);
            CCKit.getInstance().request(8013, request, mainListener);
        }
    }

    /**
     * Each resume resets the retry counter, so a fresh round of two retries is available. Sending
     * 3016 leads, on success, to thumbnail fetches for both current lists.
     */
    @Override
    public void onResume() {
        super.onResume();

        connectCount = 0;
        CameraCommands.sendSimpleCommand(3016, 3016, mainListener);
    }

    /**
     * Drops pending requests tagged with lock, which include every thumbnail fetch, so they stop
     * while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        CCKit.getInstance().cancelBySign(lock);
    }

    /**
     * Closes any download progress dialog before stopping CCKit, so no dialog outlives the
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        CCKit.getInstance().stop();
    }

    /**
     * Forwards the result to PermissionUtil only. A download that asked for storage permission
     * does not resume here, so the user has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * The single listener for camera commands. The what value is the request code given as the
     * first argument to the CameraCommands helpers (for example 1 from requestSwitchMode, 10 after
     * a mode switch, 11 and 12 for list pages), and each branch below handles one code.
     */
    public OnResponseListener mainListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {
            int code = response.getHeaders().getResponseCode();
            String result = (String) response.get();
            Logger.info("Remote onSucceed what:" + what + ", responseCode:" + code + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", code, response.getNetworkMillis()) + ", result:\n" + result);
            // status stays null when parsing fails or the reply has no status. A null status skips
            // the retry block and counts as failure in the code 1 and 10 branches.
            ParsedResponse parsedResponse = ResponseParser.parseResponse(result);
            String status = null;
            if (parsedResponse != null && parsedResponse.status != null) {
                status = parsedResponse.status;
            }
            Logger.debug("status:" + status + "; connectCount:" + connectCount);
            // Non-zero statuses are retried only while connectCount is below 2. "-22", "-256"
            // and any other failure of request 1 raise it, and onResume resets it to 0. For 3016
            // with "-22" or "-256", the activity shows the processing dialog, sends 3035, stores
            // mode 1, sends 3001 with value 2, and then sends 3016 again.
            if (status != null && !status.equals("0") && connectCount < 2) {
                if (status.equals("-22") || status.equals("-256")) {
                    connectCount++;
                    if (what == 3016) {
                        loadingDialog.setMessage(getString(R.string.processing));
                        loadingDialog.show();
                        CameraCommands.sendSimpleCommand(3035, 3035, mainListener);
                        CCKit.getInstance().getSettings().setMode(1);
                        CameraCommands.sendIntParamCommand(3001, 3001, 2, mainListener);
                        CameraCommands.sendSimpleCommand(3016, 3016, mainListener);
                        return;
                    }
                } else if (what == 1) {
                    connectCount++;
                }
                if (what == 1) {
                    requestSwitchMode();
                    return;
                }
            }
            // A successful 3035 resets the counter, so later failures again get two retries.
            if (what == 3035 && status != null && status.equals("0")) {
                connectCount = 0;
            }

            // A 3016 reply that reaches this point dismisses the loader and starts thumbnail
            // fetches for whatever both lists hold. If the lists are still empty the threads send
            // nothing, and the list replies call these loaders again.
            if (what == 3016) {
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadVideoBitmaps();
                loadPhotoBitmaps();
            }
            // Reached on success, or once retries are used up (connectCount at 2). Success stores
            // mode 1 and sends a follow-up under code 10, which leads to finish().
            if (what == 1) {
                if (status != null && status.equals("0")) {
                    CCKit.getInstance().getSettings().setMode(1);
                    CameraCommands.sendIntParamCommand(10, 2001, 1, mainListener);
                } else {
                    new ConfirmDialog(RemoteActivity.this,
                            getString(R.string.switch_mode_fail)).show();
                }
            } else if (what == 10) {
                if (status != null && status.equals("0")) {
                    // The 500 ms wait runs on a background thread so the UI thread is not blocked.
                    // Dismissing the dialog and calling finish() are posted back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500L);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        finish();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    new ConfirmDialog(RemoteActivity.this,
                            getString(R.string.switch_mode_fail)).show();
                }
            } else if (what == 11) {
                // A -256 reply to a video page request falls back to asking for the whole range
                // with 8013. That reply is then handled in the 3015/8013 branch instead of being
                // merged here.
                if (status != null && status.equals("-256")) {
                    String timeFrame = String.valueOf(0)
                            + "-"
                            + String.valueOf(System.currentTimeMillis() / 1000L);
                    Request request = CCKit.getInstance().createStringRequest("http://192.168.1.254/?");
                    request.add("custom", "1").add("cmd", 8013).add("str", timeFrame);
                    CCKit.getInstance().request(8013, request, mainListener);
                    return;
                }
                if (!isFinishing()) {
                    ParsedResponse bean = ResponseParser.parseMediaList(result);
                    if (bean != null && bean.videos() != null) {
                        // Combines existing entries with the new page and runs insertDateHeaders
                        // over the result. insertDateHeaders drops old header entries (type 5) and
                        // builds new ones, so the merge never duplicates headers.
                        ArrayList<MediaItem> list = new ArrayList();
                        list.addAll(videoItems);
                        list.addAll(bean.videos());
                        ArrayList<MediaItem> newList = insertDateHeaders(0,
                                list);
                        // The fragment is refreshed while the list is empty, before the refill,
                        // and updateEmptyView follows the refill.
                        videoItems.clear();
                        ((RemoteVideoFragment) videoFragment).refresh();
                        videoItems.addAll(newList);
                        ((RemoteVideoFragment) videoFragment).updateEmptyView();
                        // The pull-to-load-more hint is shown once per activity at most, on the
                        // first non-empty page.
                        if (canLoadMore && videoItems.size() > 0) {
                            showLoadMoreToast();
                        }
                        loadVideoBitmaps();
                    }
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    refreshList();
                }
                // Cleared even when the activity is finishing, because it lies outside the
                // isFinishing check.
                refreshing = false;
            } else if (what == 12) {
                // Same merge as the video branch, for photoItems with type 1 entries.
                if (!isFinishing()) {
                    ParsedResponse bean = ResponseParser.parseMediaList(result);
                    if (bean != null && bean.photos() != null) {
                        ArrayList<MediaItem> list = new ArrayList();
                        list.addAll(photoItems);
                        list.addAll(bean.photos());
                        ArrayList<MediaItem> newList = insertDateHeaders(1,
                                list);
                        photoItems.clear();
                        ((RemotePhotoFragment) photoFragment).notifyDataSetChanged();
                        photoItems.addAll(newList);
                        ((RemotePhotoFragment) photoFragment).refreshEmptyState();
                        if (canLoadMore && photoItems.size() > 0) {
                            showLoadMoreToast();
                        }
                        loadPhotoBitmaps();
                    }
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    refreshList();
                }
                refreshing = false;
            } else if (what == 3015 || what == 8013) {
                if (status != null && status.equals("-256")) {
                    CameraCommands.sendSimpleCommand(3035, 3035, mainListener);
                    return;
                }
                listLoaded = true;
                if (!isFinishing()) {
                    ParsedResponse bean = ResponseParser.parseMediaList(result);
                    ArrayList<MediaItem> list = new ArrayList<>();
                    if (bean != null && bean.videos() != null) {
                        // Names are sorted in descending string order before headers are built.
                        // insertDateHeaders starts a new header each time the date differs from
                        // the previous item, so a date that reappears after another date gets a
                        // second header.
                        Collections.sort(bean.videos(), new Comparator<MediaItem>() {
                            @Override
                            public int compare(MediaItem lhs, MediaItem rhs) {
                                return rhs.name.compareTo(lhs.name);
                            }
                        });
                        // list is rebound to the headed video list only when videos are present;
                        // otherwise it stays the empty list made above, which clears videoItems.
                        list = insertDateHeaders(0, bean.videos());
                    }
                    videoItems.clear();
                    videoItems.addAll(list);
                    ((RemoteVideoFragment) videoFragment).updateEmptyView();
                    loadVideoBitmaps();
                    // Before list is reused or cleared, addAll has already copied its entries into
                    // videoItems, so clearing list leaves videoItems untouched.
                    if (bean != null && bean.photos() != null) {
                        Collections.sort(bean.photos(), new Comparator<MediaItem>() {
                            @Override
                            public int compare(MediaItem lhs, MediaItem rhs) {
                                return rhs.name.compareTo(lhs.name);
                            }
                        });
                        list = insertDateHeaders(1, bean.photos());
                    } else {
                        list.clear();
                    }
                    photoItems.clear();
                    photoItems.addAll(list);
                    ((RemotePhotoFragment) photoFragment).refreshEmptyState();
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadPhotoBitmaps();
                    refreshList();
                }
                // Set to true here, while the page branches set it to false.
                refreshing = true;
            }
        }

        // Any failed request dismisses the loader. Only 3016 and 3035 failures get further
        // handling.
        @Override
        public void onFailed(int what, Response response) {
            if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Throwable exception = response.getException();
            Logger.error("Error:" + exception.getMessage());
            Logger.error("onResponseListener Error:" + exception.getMessage());
            // A failure whose message contains "Failed", "failed" or "not available" is only
            // logged. Any other 3016 or 3035 failure resends 3016, and these resends are not
            // counted in connectCount.
            if ((what == 3016 || what == 3035) && (exception.getMessage().contains("Failed") || exception.getMessage().contains("failed") || exception.getMessage().contains("not available"))) {
                Logger.error("onResponseListener Error dialogToWiFiSetting");
            } else if (what == 3016 || what == 3035) {
                CameraCommands.sendSimpleCommand(3016, 3016, mainListener);
            }
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_btn:
                startDownloadSelected();
                break;
            case R.id.trash_btn:
                deleteSelected();
                break;
            case R.id.search_btn:
                // Opens the search panel with the wheel at the last confirmed position; nothing is
                // sent until OK is pressed.
                searchLayout.setVisibility(View.VISIBLE);
                wheelView.setCurrentItem(searchIndex);
                break;
            case R.id.edit_btn:
                // Entering edit mode hides back and search, shows download and delete, and locks
                // both tabs. The select-all button appears only when the current tab's list has
                // entries.
                editMode = !editMode;
                if (editMode) {
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment_unable);
                    editButton.setText(getString(R.string.cancel));
                    backButton.setVisibility(View.GONE);
                    if (mediaType == 0) {
                        photoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        videoButton.setTextColor(Color.parseColor("#77000000"));
                        if (videoItems.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                        } else {
                            if (selectButton.isShown())
                                selectButton.setVisibility(View.GONE);
                        }
                    } else if (mediaType == 1) {
                        videoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        photoButton.setTextColor(Color.parseColor("#77000000"));
                        if (photoItems.size() > 0) {
                            selectButton.setText(getString(R.string.select_all));
                            selectButton.setVisibility(View.VISIBLE);
                        } else {
                            if (selectButton.isShown())
                                selectButton.setVisibility(View.GONE);
                        }
                    }
                    searchButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    trashButton.setVisibility(View.VISIBLE);
                    videoButton.setEnabled(false);
                    photoButton.setEnabled(false);
                } else {
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment);
                    editButton.setText(getString(R.string.edit));
                    selectButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    trashButton.setVisibility(View.GONE);
                    videoButton.setEnabled(true);
                    photoButton.setEnabled(true);
                    // Leaving edit mode clears every selection through setAllChecked and resets
                    // allSelected, so the next edit session starts with nothing chosen.
                    setAllChecked(false);
                    allSelected = false;
                    if (mediaType == 0) {
                        videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                        photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    } else if (mediaType == 1) {
                        videoButton.setTextColor(getResources().getColor(android.R.color.white));
                        photoButton.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
                break;
            case R.id.select_btn:
                // Flips the flag and applies it to every non-header item of the current tab.
                // updateSelectAllState can later overwrite it from the items.
                allSelected = !allSelected;
                if (allSelected) {
                    selectButton.setText(getString(R.string.deselect_all));
                    setAllChecked(true);
                } else {
                    selectButton.setText(getString(R.string.select_all));
                    setAllChecked(false);
                }
                break;
            case R.id.video_btn:
                // Acts only when switching away from the photo tab; tapping the active tab does
                // nothing.
                if (mediaType == 1) {
                    mediaType = 0;
                    videoButton.setBackgroundResource(R.drawable.bg_video_pressed);
                    videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_normal);
                    photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(photoFragment).show(videoFragment).commit();

                    // On firmware 0xE0, before any full list arrives, switching tabs reloads the
                    // list. It is cleared after the request is sent, so the code 11 reply merges
                    // into an empty list instead of extending the old one.
                    if (!listLoaded && firmwareVersion == 0xE0) {
                        loadingDialog.show();
                        videoHasData = true;
                        requestVideoList();
                        videoItems.clear();
                        ((RemoteVideoFragment) videoFragment).refresh();
                    }
                }
                break;
            case R.id.photo_btn:
                if (mediaType == 0) {
                    mediaType = 1;
                    videoButton.setBackgroundResource(R.drawable.bg_video_normal);
                    videoButton.setTextColor(getResources().getColor(android.R.color.white));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_pressed);
                    photoButton.setTextColor(getResources().getColor(android.R.color.black));
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.show(photoFragment).hide(videoFragment).commit();

                    // The same reload rule for the photo list, with a code 12 request.
                    if (!listLoaded && firmwareVersion == 0xE0) {
                        loadingDialog.show();
                        photoHasData = true;
                        requestPhotoList();
                        photoItems.clear();
                        ((RemotePhotoFragment) photoFragment).notifyDataSetChanged();
                    }
                }
                break;
            case R.id.ok_btn:
                // Both hasData flags are cleared before the search is sent. Its 8013 reply
                // replaces both lists in mainListener.
                searchLayout.setVisibility(View.GONE);
                Logger.info("item:" + wheelView.getCurrentItem());
                loadingDialog.setMessage(getString(R.string.processing));
                loadingDialog.show();
                videoHasData = false;
                photoHasData = false;
                searchIndex = wheelView.getCurrentItem();
                searchByTimeRange(searchIndex);
                break;
            case R.id.cancel_btn:
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.back_btn:
                onBackAction();
                break;
        }
    }

    /**
     * Pending thumbnail fetches are cancelled before switching mode. The activity closes only
     * after the mode-switch replies succeed, in the code 10 branch of mainListener.
     */
    private void onBackAction() {
        CCKit.getInstance().cancelBySign(lock);
        requestSwitchMode();
    }

    /**
     * Back is sent to onBackAction instead of super.onKeyDown, so closing waits for the
     * mode-switch replies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackAction();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks for videos from time 0 to now, with request code 11, so the reply is merged in
     * mainListener's code 11 branch.
     */
    public void requestVideoList() {
        CameraCommands.getVideos(0l, System.currentTimeMillis(), 10, 11, mainListener);
    }

    /**
     * Asks for the photo page under request code 12, which mainListener merges into photoItems.
     */
    public void requestPhotoList() {
        CameraCommands.requestVideoRange(0l, System.currentTimeMillis(), 20, 12, mainListener);
    }

    /**
     * 获取IP摄像机缩略图
     */
    public final void loadPhotoBitmaps() {
        // The snapshot is taken on the calling thread, as in loadVideoBitmaps, because photoItems
        // is cleared and refilled in mainListener.
        final ArrayList<MediaItem> items = new ArrayList<MediaItem>(photoItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same indexing and copy as loadVideoBitmaps: request code equals the position in
                // photoItems, headers included.
                int index = 0;
                for (MediaItem item : items) {
                    // Headers and items that already have a thumbnail are skipped. Each request
                    // appends a query string with cmd 4001 to the item's url, which
                    // insertDateHeaders built from the camera path.
                    if (item.type != 5 && item.thumbnail == null) {
                        Request request = CCKit.getInstance().createImageRequest(item.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(lock);
                        CCKit.getInstance().request(index, request, photoBitmapListener);
                    }
                    index++;
                }
            }
        }).start();
    }

    /**
     * 获取IP摄像机缩略图
     */
    public final void loadVideoBitmaps() {
        // The thread walks a copy taken here, on the UI thread, which clears and refills the list.
        final ArrayList<MediaItem> items = new ArrayList<MediaItem>(videoItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The index advances for every entry, headers included, so each request code
                // equals that item's position in the snapshot. For example, the list [header, v1,
                // v2] sends codes 1 and 2.
                int index = 0;
                for (MediaItem item : items) {
                    if (item.type != 5 && item.thumbnail == null) {
                        Request request = CCKit.getInstance().createImageRequest(item.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(lock);
                        CCKit.getInstance().request(index, request, videoBitmapListener);
                    }
                    index++;
                }
            }
        }).start();
    }

    /**
     * Writes each fetched bitmap to the item at the request code's position and redraws only that
     * row.
     */
    public OnResponseListener videoBitmapListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int requestCode, Response response) {
            Logger.info("onVideoBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            // The position comes from the snapshot taken when the fetch began. The size check
            // drops replies whose position no longer exists because the list has since shrunk.
            if (requestCode < videoItems.size()) {
                videoItems.get(requestCode).thumbnail = (Bitmap) response.get();
                ((RemoteVideoFragment) videoFragment).refreshItem(requestCode);
            }
        }

        @Override
        public void onFailed(int requestCode, Response response) {
            Logger.error("====================onBitmapResponseListener====================\nerror requestCode:" + requestCode);
        }

        @Override
        public void onFinish(int what) {
        }
    };

    /**
     * Photo counterpart of videoBitmapListener, redrawing a single row through notifyItemChanged.
     */
    public OnResponseListener photoBitmapListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int requestCode, Response response) {
            Logger.info("onBitmapResponseListener position:" + requestCode + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            // The same position rule as for videos: out-of-range positions are ignored.
            if (requestCode < photoItems.size()) {
                photoItems.get(requestCode).thumbnail = (Bitmap) response.get();
                ((RemotePhotoFragment) photoFragment).notifyItemChanged(requestCode);
            }
        }

        @Override
        public void onFailed(int requestCode, Response response) {
            Logger.error("====================onBitmapResponseListener====================\nerror requestCode:" + requestCode);
        }

        @Override
        public void onFinish(int what) {
        }
    };

    /**
     * Updates edit-button visibility from both lists, then redraws only the visible tab's
     * fragment.
     */
    public void refreshList() {
        // INVISIBLE rather than GONE, so the title bar layout keeps its space when both lists are
        // empty.
        if (videoItems.size() == 0 && photoItems.size() == 0) {
            editButton.setVisibility(View.INVISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
        if (mediaType == 0) {
            if (listLoaded) {
                ((RemoteVideoFragment) videoFragment).updateEmptyView();
            } else {
                ((RemoteVideoFragment) videoFragment).refresh();
            }
        } else {
            if (listLoaded) {
                ((RemotePhotoFragment) photoFragment).refreshEmptyState();
            } else {
                ((RemotePhotoFragment) photoFragment).notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the hint at most once, because canLoadMore is never set back to true.
     */
    public final void showLoadMoreToast() {
        if (canLoadMore) {
            canLoadMore = false;
            Toast.makeText(this, getString(R.string.load_more_pull),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a "start-end" range in whole seconds, with end as the current time, and sends it as
     * command 8013. Index 0 starts from a fixed moment, 1 starts two hours back, and 2 to 5 start
     * 90, 60, 30 and 10 minutes back. Any other index leaves start at creation time, so the range
     * covers almost no time.
     */
    public void searchByTimeRange(int index) {
        Calendar startCalendar = Calendar.getInstance(TimeZone
                .getTimeZone("gmt"));
        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        if (index == 0) {
            // The literal is parsed in the device's default time zone; setTime then copies the
            // instant, so the gmt calendar does not shift it.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse("2016-09-01 00:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                startCalendar.setTime(date);
            } else {
                // Fallback used only if the literal cannot be parsed: five years before now.
                startCalendar.add(Calendar.YEAR, -5);
            }
        } else if (index == 1) {
            startCalendar.add(Calendar.HOUR, -2);
        } else if (index == 2) {
            startCalendar.add(Calendar.MINUTE, -90);
        } else if (index == 3) {
            startCalendar.add(Calendar.MINUTE, -60);
        } else if (index == 4) {
            startCalendar.add(Calendar.MINUTE, -30);
        } else if (index == 5) {
            startCalendar.add(Calendar.MINUTE, -10);
        }
        // Milliseconds are divided by 1000 to get seconds. For index 3, start is 3600 seconds
        // before end, so the string reads "<end-3600>-<end>".
        String timeFrame = String.valueOf(startCalendar.getTimeInMillis() / 1000)
                + "-"
                + String.valueOf(endCalendar.getTimeInMillis() / 1000);
        // The reply arrives in mainListener's 3015/8013 branch, which replaces both lists and
        // dismisses the processing dialog.
        CameraCommands.sendStringCommandWithCode(8013, timeFrame, 8013, mainListener);
    }

    /**
     * Returns a new list with a type 5 header before each run of items that share a date. For
     * example, dates A, A, B give [header A, a1, a2, header B, b1]. Existing headers in the input
     * are dropped, and type -1 entries clear the matching hasData flag. Other items are retyped (0
     * video, 1 photo) and get a url built from their path. The mediaType parameter shadows the
     * field and selects which kind of list to build.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<MediaItem> insertDateHeaders(int mediaType, ArrayList datas) {
        ArrayList<MediaItem> remoteDataList = new ArrayList<MediaItem>();
        Logger.info("remote original len:" + datas.size());
        MediaItem tempBean = null;
        if (mediaType == 0) {
            for (int i = 0; i < datas.size(); i++) {
                MediaItem item = (MediaItem) datas.get(i);
                // Type -1 entries are markers, not files: they are dropped and switch videoHasData
                // off.
                if (item.type == -1) {
                    videoHasData = false;
                    continue;
                }
                if (item.type != 5) {
                    // Only the first header built can get the today flag; headers created later
                    // for a new date leave it unset.
                    if (tempBean == null) {
                        tempBean = new MediaItem();
                        tempBean.date = item.date;
                        if (item.date.equals(todayDate)) {
                            tempBean.today = true;
                        }
                        tempBean.type = 5;
                        Logger.info("1 Remote Video: add date:" + tempBean.date);
                        remoteDataList.add(tempBean);
                    } else {
                        // A new header is added whenever the date differs from the previous
                        // item's, so input order decides how many headers appear.
                        if (!tempBean.date.equals(item.date)) {
                            tempBean = new MediaItem();
                            tempBean.date = item.date;
                            tempBean.type = 5;
                            Logger.info("2 Remote Video: add date:" + tempBean.date);
                            remoteDataList.add(tempBean);
                        }
                    }
                    Logger.info("Remote Video fPath:" + item.path);
                    // A path containing "RO" marks the video as locked, and deleteSelected never
                    // deletes locked videos.
                    if (item.path != null && item.path.contains("RO")) {
                        item.locked = true;
                    }
                    item.url = item.path.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                    item.type = 0;
                    // Durations longer than 7 characters lose their last 3. For example, a
                    // 10-character value keeps its first 7.
                    if (item.duration.length() > 7) {
                        item.duration = item.duration.substring(0, item.duration.length() - 3);
                    }
                    remoteDataList.add(item);
                }
            }
        } else if (mediaType == 1) {
            for (int i = 0; i < datas.size(); i++) {
                MediaItem item = (MediaItem) datas.get(i);
                // Photo pass: same header rules as for videos, without lock detection or duration
                // trimming.
                if (item.type == -1) {
                    photoHasData = false;
                    continue;
                }
                if (item.type != 5) {
                    if (tempBean == null) {
                        tempBean = new MediaItem();
                        tempBean.date = item.date;
                        if (item.date.equals(todayDate)) {
                            tempBean.today = true;
                        }
                        tempBean.type = 5;
                        Logger.info("1 Remote Photo: add date:" + tempBean.date);
                        remoteDataList.add(tempBean);
                    } else {
                        if (!tempBean.date.equals(item.date)) {
                            tempBean = new MediaItem();
                            tempBean.date = item.date;
                            tempBean.type = 5;
                            Logger.info("2 Remote Photo: add date:" + tempBean.date);
                            remoteDataList.add(tempBean);
                        }
                    }
                    item.url = item.path.replace("A:", "http://" + CCKit.getCameraAddress()).replace("\\", "/");
                    // Type 1 lets updateSelectAllState and the thumbnail loader treat the entry as
                    // a photo.
                    item.type = 1;
                    remoteDataList.add(item);
                }
            }
        }
        Logger.info("remote new len:" + remoteDataList.size());
        return remoteDataList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 1; other codes and non-OK results do nothing.
        switch (requestCode) {
            case 1:
                // On RESULT_OK the photo at "pos" is sent with 4003 and removed
                // locally without waiting for the reply. Its header is then dropped if that date
                // has no items left, as in deleteSelected.
                if (resultCode == RESULT_OK) {
                    int pos = data.getIntExtra("pos", 0);
                    MediaItem item = photoItems.get(pos);
                    refreshPending = true;
                    CameraCommands.lockFile(4003, item.path, 4003, mainListener);
                    photoItems.remove(pos);
                    ((RemotePhotoFragment) photoFragment).notifyItemRemoved(pos);
                    if ((photoItems.size() - 1 == pos - 1) && photoItems.get(pos - 1).type == 5) {
                        photoItems.remove(pos - 1);
                        ((RemotePhotoFragment) photoFragment).notifyItemRemoved(pos - 1);
                    } else if (photoItems.get(pos - 1).type == 5
                            && photoItems.get(pos).type == 5) {
                        photoItems.remove(pos - 1);
                        ((RemotePhotoFragment) photoFragment).notifyItemRemoved(pos - 1);
                    }
                    break;
                }
        }
    }

    /**
     * Applies the flag to every non-header item of the visible tab, then redraws that tab's
     * fragment. The redraw call depends on listLoaded, as in refreshList.
     */
    private void setAllChecked(boolean checked) {
        if (mediaType == 0) {
            for (MediaItem item : videoItems) {
                if (item.type != 5) {
                    item.selected = checked;
                }
            }
            if (listLoaded) {
                ((RemoteVideoFragment) videoFragment).updateEmptyView();
            } else {
                ((RemoteVideoFragment) videoFragment).refresh();
            }
        } else {
            for (MediaItem item : photoItems) {
                if (item.type != 5) {
                    item.selected = checked;
                }
            }
            if (listLoaded) {
                ((RemotePhotoFragment) photoFragment).refreshEmptyState();
            } else {
                ((RemotePhotoFragment) photoFragment).notifyDataSetChanged();
            }
        }
    }

    public void requestSwitchMode() {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.switch_mode));
            loadingDialog.show();
        }
        CameraCommands.sendIntParamCommand(1, 3001, 1, mainListener);
    }

    /**
     * Recomputes allSelected from the items of the visible tab and relabels the select button. An
     * empty list, or one with only headers, counts as all selected and shows the deselect label.
     */
    public void updateSelectAllState() {
        boolean allChecked = true;
        if (mediaType == 0) {
            for (MediaItem item : videoItems) {
                if (item.type == 0 && !item.selected) {
                    allChecked = false;
                    break;
                }
            }
        } else {
            for (MediaItem item : photoItems) {
                if (item.type == 1 && !item.selected) {
                    allChecked = false;
                    break;
                }
            }
        }
        allSelected = allChecked;
        if (allSelected) {
            selectButton.setText(getString(R.string.deselect_all));
        } else {
            selectButton.setText(getString(R.string.select_all));
        }
    }

    /**
     * In edit mode, confirms and deletes the selected entries of the visible tab on the camera and
     * in the local list, then leaves edit mode. Outside edit mode it does nothing.
     */
    public void deleteSelected() {
        boolean hasSelection = false;
        if (editMode && mediaType == 0) { //this is video
            for (MediaItem item : videoItems) {
                // Only unlocked selections count; if every selected video is locked, the no-lock
                // message is shown instead of the confirm dialog.
                if (item.locked || !item.selected) {
                    continue;
                }
                hasSelection = true;
                break;
            }
            if (!hasSelection) {
                new ConfirmDialog(this,
                        getString(R.string.select_no_lock)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getString(R.string.del_video_confirm), getString(R.string.cancel),
                    getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    // Each deletion sends 4003 with the file path and removes the item locally
                    // without waiting for the reply. It then drops the header in front if that
                    // date has no items left. The index is moved back so the loop's i++ lands on
                    // the entry that slid into the freed slot.
                    for (int i = 0; i < videoItems.size(); i++) {
                        MediaItem remote = videoItems.get(i);
                        if (!remote.locked && remote.selected) {
                            CameraCommands.lockFile(4003, remote.path, 4003, mainListener);
                            videoItems.remove(i);
                            ((RemoteVideoFragment) videoFragment).removeItem(i);
                            // Case of a removed last item under its own header. With [H1, a, H2,
                            // b], deleting b at i=3 leaves size 3, H2 sits at 2 and is removed,
                            // and i becomes 1.
                            if ((videoItems.size() - 1 == i - 1) && videoItems.get(i - 1).type == 5) {
                                videoItems.remove(i - 1);
                                ((RemoteVideoFragment) videoFragment).removeItem(i - 1);
                                i -= 2;
                            } else if (videoItems.get(i - 1).type == 5
                                    && videoItems.get(i).type == 5) {
                                videoItems.remove(i - 1);
                                ((RemoteVideoFragment) videoFragment).removeItem(i - 1);
                                i -= 2;
                            } else {
                                // The neighbours were not both headers, so only the item went.
                                // Stepping back one makes the same index be checked again with the
                                // next item.
                                --i;
                            }
                        }
                    }
                    if (!videoHasData) {
                        ((RemoteVideoFragment) videoFragment).updateEmptyView();
                    }
                    dataChanged = true;
                    refreshPending = true;
                    // The list changes run first; performClick then leaves edit mode, which also
                    // clears all selections.
                    editButton.performClick();
                    refreshList();
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else if (editMode && mediaType == 1) {
            // Unlike videos, photos are never marked locked in insertDateHeaders, so any selected
            // photo counts.
            for (MediaItem item : photoItems) {
                if (item.selected) {
                    hasSelection = true;
                    break;
                }
            }
            if (!hasSelection) {
                new ConfirmDialog(this,
                        getString(R.string.want_del_photo)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getString(R.string.del_photo_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    dataChanged = true;
                    // The same removal and header clean-up as the video loop, using
                    // notifyItemRemoved for each removed row.
                    for (int i = 0; i < photoItems.size(); i++) {
                        MediaItem remote = photoItems.get(i);
                        if (remote.selected) {
                            CameraCommands.lockFile(4003, remote.path, 4003, mainListener);
                            photoItems.remove(i);
                            ((RemotePhotoFragment) photoFragment).notifyItemRemoved(i);
                            if ((photoItems.size() - 1 == i - 1)
                                    && photoItems.get(i - 1).type == 5) {
                                photoItems.remove(i - 1);
                                ((RemotePhotoFragment) photoFragment).notifyItemRemoved(i - 1);
                                i -= 2;
                            } else if (photoItems.get(i - 1).type == 5
                                    && photoItems.get(i).type == 5) {
                                photoItems.remove(i - 1);
                                ((RemotePhotoFragment) photoFragment).notifyItemRemoved(i - 1);
                                i -= 2;
                            } else {
                                --i;
                            }
                        }
                    }
                    if (!photoHasData) {
                        ((RemotePhotoFragment) photoFragment).refreshEmptyState();
                    }
                    refreshPending = true;
                    editButton.performClick();
                    refreshList();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Nulls the field only when the dialog is showing; a created but hidden dialog stays
     * referenced.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * In edit mode, gathers the selected entries of the visible tab that are not yet saved
     * locally, confirms, and hands them to startDownloadTask.
     */
    public void startDownloadSelected() {
        // Up to API 28 the write-storage permission is needed first. Without it the permission is
        // requested with code 11 and the method returns.
        if (Build.VERSION.SDK_INT <= 28) {
            if (!PermissionUtil.hasPermission(RemoteActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 11);
                return;
            }
        }

        boolean hasSelection = false;
        if (editMode && mediaType == 0) {
            final ArrayList<MediaItem> all = new ArrayList<>();
            for (MediaItem item : videoItems) {
                if (item.selected) {
                    hasSelection = true;
                    File file = new File(StoragePaths.videoDir, item.name);
                    // Items whose file already exists locally are skipped, matched by name. If
                    // every selected file exists, file_exist is shown
                    // and no download starts.
                    if (!file.exists()) {
                        all.add(item);
                    }
                }
            }
            if (!hasSelection) {
                new ConfirmDialog(this,
                        getString(R.string.want_download_video)).show();
                return;
            }
            // Reached when there are selections but every one already exists locally, so nothing
            // would be downloaded.
            if (all.size() < 1) {
                new ConfirmDialog(this,
                        getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getString(R.string.download_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok)
            );
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    startDownloadTask(all);
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        } else if (editMode && mediaType == 1) {
            final ArrayList<MediaItem> all = new ArrayList<>();
            // The photo branch follows the same rules, checking StoragePaths.photoDir.
            for (MediaItem item : photoItems) {
                if (item.selected) {
                    hasSelection = true;
                    File file = new File(StoragePaths.photoDir, item.name);
                    if (!file.exists()) {
                        all.add(item);
                    }
                }
            }
            if (!hasSelection) {
                new ConfirmDialog(this,
                        getString(R.string.want_download_photo)).show();
                return;
            }
            if (all.size() < 1) {
                new ConfirmDialog(this,
                        getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this, null,
                    getString(R.string.download_photo_confirm), getString(R.string.cancel),
                    getString(R.string.ok));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onConfirm(DialogInterface dialog) {
                    startDownloadTask(all);
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        }
    }

    /**
     * Downloads one item with the same progress dialog and thread set-up as startDownloadTask,
     * after the same permission check.
     */
    public void startSingleDownload(MediaItem item) {
        if (Build.VERSION.SDK_INT <= 28) {
            if (!PermissionUtil.hasPermission(RemoteActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 11);
                return;
            }
        }
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Dismissing the dialog cancels the running thread and posts message 3. The handler reacts
        // to that message only while progressDialog is still set.
        progressDialog.setDismissListener(new ProgressDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (downloadThread != null) {
                    downloadThread.cancel();
                    downloadThread = null;
                }
                downloadHandler.obtainMessage(3)
                        .sendToTarget();
            }
        });
        ArrayList<MediaItem> all = new ArrayList<>();
        all.add(item);
        Bundle data = new Bundle();
        data.putString("hasCompleted", "--");
        // The first progress message shows the item's size in MB as the total, with "--"
        // completed, 0 percent, and item 1 of 1.
        data.putString("total", ThumbnailDownloadThread.formatDecimal((double) all.get(0).sizeMb));
        data.putInt("percent", 0);
        data.putInt("index", 1);
        data.putInt("all", all.size());
        Message msg = downloadHandler.obtainMessage();
        msg.what = 0;
        msg.setData(data);
        msg.sendToTarget();
        // Any earlier download thread is cancelled before a new one is created, so two threads
        // never report to the same dialog from here.
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
        downloadThread = new ThumbnailDownloadThread(downloadHandler, all);
        downloadThread.start();
    }

    /**
     * Precondition: all must be non-empty, because the first progress message reads all.get(0).
     * startDownloadSelected returns early when nothing is left to download.
     */
    public final void startDownloadTask(final ArrayList<MediaItem> all) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setDismissListener(new ProgressDialog.DismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (downloadThread != null) {
                    downloadThread.cancel();
                    downloadThread = null;
                }
                downloadHandler.obtainMessage(3)
                        .sendToTarget();
            }
        });
        Bundle data = new Bundle();
        data.putString("hasCompleted", "--");
        // The total shown first is the first item's size; the thread sends later progress updates
        // as what-0 messages.
        data.putString("total", ThumbnailDownloadThread.formatDecimal((double) all.get(0).sizeMb));
        data.putInt("percent", 0);
        data.putInt("index", 1);
        data.putInt("all", all.size());
        Message msg = downloadHandler.obtainMessage();
        msg.what = 0;
        msg.setData(data);
        msg.sendToTarget();
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
        downloadThread = new ThumbnailDownloadThread(downloadHandler, all);
        downloadThread.start();
    }

    /**
     * Static, and holding only a WeakReference, so queued download messages do not keep a
     * destroyed activity in memory.
     */
    public static class DownloadHandler extends Handler {

        public WeakReference activityRef;

        public DownloadHandler(RemoteActivity activity) {
            activityRef = new WeakReference<RemoteActivity>(activity);
        }

        /**
         * Returns the referent of the weak reference.
         */
        public RemoteActivity getActivity() {
            return (RemoteActivity) activityRef.get();
        }

        // what: 0 progress, 1 all done, 2 single done, 3 cancelled, 4 connect error, 5 out of memory
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                // Progress updates are shown only while a progress dialog exists and the activity
                // is not finishing.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.update(bundle.getString("hasCompleted"), bundle.getString("total"), bundle.getInt("percent"), bundle.getInt("index"), bundle.getInt("all"));
                }
            } else if (msg.what == 1) {
                // Results 1 to 4 leave edit mode if it is active, close the dialog and show a
                // toast. Because each clears progressDialog, only the first result message after a
                // download has any effect.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 3) {
                // Posted by the progress dialog's dismiss listener.
                Logger.info("HANDLE_CODE_CANCEL");
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        Logger.info("HANDLE_CODE_CANCEL performClick");
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 4) {
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    if (getActivity().editMode) {
                        getActivity().editButton.performClick();
                    }
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    // A connect error shows the thread's own "msg" text when the bundle has one,
                    // and otherwise the connect_fail string.
                    Toast.makeText(getActivity(), msg.getData()
                                    .getString("msg",
                                            getActivity()
                                                    .getString(R.string.connect_fail)),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 5) {
                // Out of memory closes the dialog without leaving edit mode, so the selection
                // stays for another try.
                if (!getActivity().isFinishing() && getActivity().progressDialog != null) {
                    getActivity().progressDialog.dismiss();
                    getActivity().progressDialog = null;
                    new ConfirmDialog(getActivity(),
                            getActivity().getString(R.string.memory_not_enough))
                            .show();
                }
            }
        }
    }
}
