/*
 * Lists a camera's recorded events and lets the user search them by time range, filter to locked
 * events, download one event and unlock one. The SessionListener callbacks pack device events into
 * Messages for the handler, so list and dialog updates from the device run on the thread that
 * created the activity. A search clears allEvents, sends request 1816 and arms a 30-second
 * timeout. Each 1817 page is parsed into EventItems, sorted and copied into displayedEvents, which
 * the adapter draws, until a page flags itself as last. A download runs from startDownload to the
 * 1809 reply, which starts the device download with this as DownloadListener; onDataReceived
 * writes the chunks, message 265 closes a finished transfer and 272 aborts one and deletes its
 * file, while exitPage sets device to null so later cleanup calls skip the device.
 */
package com.garvevel.p2p;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import camera.CameraConnection;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.p2p.ui.RefreshableView;
import com.garvevel.wheelview.WheelView;

import dialog.ConfirmDialog;
import dialog.ProgressDialog;
import dialog.LoadingDialog;

import app.dvr.PermissionUtil;

import protocol.DownloadControlRequest;
import protocol.TimeCode;

import sdk.ByteUtils;
import sdk.DeviceSession;
import sdk.DownloadListener;
import sdk.EventSearchRequest;
import sdk.HeartbeatRequestFactory;
import sdk.SessionListener;

import sheet.ActionSheetDialog;

import app.media.FileAppender;

import wheel.ArrayWheelAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class EventListActivity extends AppCompatActivity
        implements View.OnClickListener, SessionListener, DownloadListener {

    /**
     * VIDEO shows every event found; LOCK shows only events whose lock byte is 1.
     */
    public enum ViewMode {
        VIDEO, LOCK
    }

    public ImageButton leftButton;
    public Button editButton;
    public Button photoTabButton;
    public Button videoTabButton;
    public ListView eventListView;
    public LinearLayout maskingLayout;
    public LinearLayout searchLayout;
    public Button screenButton;
    public Button searchCancelButton;
    public Button searchOkButton;
    public WheelView timeWheel;
    public ArrayWheelAdapter timeAdapter;

    public ImageButton searchButton;
    public ImageButton downloadButton;

    public EventAdapter adapter;
    /**
     * The adapter reads only this list. It is rebuilt from allEvents and holds the same EventItem
     * objects, so a flag changed through one list is seen through the other.
     */
    public List<EventItem> displayedEvents = Collections.synchronizedList(new ArrayList<EventItem>());
    /**
     * Every event parsed from the current search's response pages; startSearch empties it.
     */
    public List<EventItem> allEvents = Collections.synchronizedList(new ArrayList<EventItem>());
    public CameraConnection device;
    public ViewMode viewMode;
    public int cameraChannel;
    /**
     * Static, so the wheel position survives across instances; the search panel is reopened on
     * this index.
     */
    public static int savedSearchIndex;

    /**
     * Start and end of a custom range, edited by the pickers in showSearchDialog and read by its
     * OK button.
     */
    public Calendar startCalendar, endCalendar;

    public RefreshableView refreshableView;
    public LoadingDialog readingDialog;
    public ProgressDialog downloadDialog;

    public String viewAccount;
    public String viewPassword;
    /**
     * Set by UnlockConfirmListener before request 1848; the 1849 reply marks rows whose file name
     * matches it, ignoring case, as unlocked.
     */
    public String selectedEventName = "";

    public String connectStatus;
    /**
     * 1 after the HD sheet item, 0 after the SD item; passed to startDownload as its size
     * argument.
     */
    public int downloadQuality = 1;
    /**
     * Wheel index of the last range search: 0 for the last month, up to 5 for the last 10 minutes.
     */
    public int searchTypeIndex;
    public long searchStartTime;
    public long searchEndTime;
    /**
     * Number of 1817 replies since startSearch reset it; only logged.
     */
    public int pageIndex;
    /**
     * Set when any parsed record has lock byte 1; at the last page it decides whether LOCK mode
     * shows the no-result layout.
     */
    public boolean hasLockedEvents = false;

    /**
     * Bytes received for the current download, reset to 0 when a download channel opens. Progress
     * is downloadedBytes * 100 / total.
     */
    public static long downloadedBytes;
    /**
     * Picked by startDownload. Messages 265 and 272 and onDataReceived read its time code and file
     * path, so a download must have been started first.
     */
    public EventItem currentDownload;

    /**
     * When true, tapping a row toggles its selection instead of opening playback, and the download
     * button is shown.
     */
    public boolean editMode = false;
    /**
     * True while the bottom search panel is open; the back key then closes the panel instead of
     * leaving.
     */
    public boolean isSearchBottom = false;
    /**
     * True from startSearch until the last page or the timeout; 1817 pages that arrive while it is
     * false are ignored.
     */
    public boolean searching = false;
    /**
     * Set once the device confirms a download channel; onPause and exitPage abort the transfer
     * only while it is set.
     */
    public boolean downloading = false;
    /**
     * Cleared on abort so chunks still arriving from the device are no longer written to the file.
     */
    public boolean acceptingData = true;

    public LinearLayout noResultLayout;
    public LinearLayout offlineLayout;

    /**
     * Created while the activity is constructed, so it runs on that thread's looper. Each message
     * has what set to the device event code and a Bundle that may hold "data" (raw payload) and
     * "sessionChannel"; absent keys read as null and 0.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            // Messages from receiveSessionInfo carry no "sessionChannel" and no "data", so they
            // read as channel 0 with null data.
            int channel = bundle.getInt("sessionChannel");
            switch (msg.what) {
                case 2: // connected
                    // Only channel 0 hides the offline view and re-enables search; a connect event
                    // on another channel does nothing.
                    if (channel == 0) {
                        hideEmptyLayouts();
                        offlineLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        searchButton.setEnabled(true);
                    }
                    break;

                // connection lost or failed
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    Log.i("Event", "Camera  msg.what == " + msg.what);
                    // Acts only while the list has no footer views. It empties the visible rows
                    // but keeps allEvents, and it calls setAdapter again so the list redraws empty
                    // under the offline layout.
                    if (eventListView.getFooterViewsCount() == 0) {
                        displayedEvents.clear();
                        offlineLayout.setVisibility(View.VISIBLE);
                        if (readingDialog != null) {
                            readingDialog.dismiss();
                        }
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                        eventListView.setAdapter(adapter);
                        searchButton.setEnabled(false);
                        Toast.makeText(EventListActivity.this, getString(R.string.txt_device_offline), Toast.LENGTH_LONG).show();
                    }
                    break;

                case 1817: // search event response
                    maskingLayout.setVisibility(View.GONE);

                    // Counted before the checks below, so short or late replies also raise the
                    // page count.
                    pageIndex++;
                    // Under 12 bytes there is no full header to read. Pages that arrive after the
                    // search ended, at the last page or the timeout, are dropped.
                    if (data.length < 12 || searching == false) {
                        break;
                    }
                    // Header byte 9 is the last-page flag and byte 10 the record count. The count
                    // is a signed byte, so the loop below runs only for counts 1 to 127.
                    byte lastPage = data[9];
                    byte size = data[10];
                    ByteUtils.byteArrayToInt(data, 4);

                    Log.i("Event", "cmd cot \uff1a == " + pageIndex + " end == " + lastPage + "cnt == " + size);

                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            // Records are 64 bytes apart from byte 12: size int at +12, 48-byte
                            // zero-padded name at +16, 8-byte time code at +64, type at +72, lock
                            // at +73. For i = 1 that is size 76-79, name 80-127, time code
                            // 128-135, type 136, lock 137.
                            int offset = i * 64;

                            int fileSize = ByteUtils.byteArrayToInt(data, offset + 12);

                            byte[] fileNameBytes = new byte[48];
                            System.arraycopy(data, offset + 16, fileNameBytes, 0, fileNameBytes.length);
                            String fileName = readCString(fileNameBytes);

                            byte[] timeCodeData = new byte[8];
                            System.arraycopy(data, offset + 64, timeCodeData, 0, timeCodeData.length);
                            TimeCode timeCode = new TimeCode(timeCodeData);

                            byte type = data[offset + 72];
                            byte locked = data[offset + 73];

                            Log.i("Event", "Event = " + type + " isLocking status = " + locked);
                            if (locked == 1) {
                                hasLockedEvents = true;
                            }

                            // The insert position does not matter, since the sort below reorders
                            // the whole list.
                            allEvents.add(0,
                                    new EventItem(device.getDeviceId(), type, timeCode, locked, 0, fileSize, fileName, null));
                        }
                    }

                    // Sorting the whole list on every page keeps all pages together in descending
                    // file-name order; names "B" and "A" come out as "B", then "A".
                    EventTimeComparator comparator = new EventTimeComparator();
                    Collections.sort(allEvents, comparator);

                    // Rebuilt on every page so the VIDEO or LOCK filter stays applied while pages
                    // are still arriving.
                    displayedEvents.clear();
                    if (viewMode == ViewMode.VIDEO) {
                        for (EventItem ev : allEvents) {
                            displayedEvents.add(ev);
                        }
                    } else {
                        for (EventItem ev : allEvents) {
                            if (ev.isLocked == 1) {
                                displayedEvents.add(ev);
                            }
                        }
                    }

                    Log.i("Event", " list.size() == " + displayedEvents.size());
                    adapter.notifyDataSetChanged();

                    // The last page ends the search. Removing the timeout stops it from later
                    // changing the layouts. No-result shows when nothing was found, or in LOCK
                    // mode when no record was locked.
                    if (lastPage == 1) {
                        searching = false;
                        handler.removeCallbacks(searchTimeout);

                        if (readingDialog != null) {
                            readingDialog.dismiss();
                        }
                        if (maskingLayout != null) {
                            maskingLayout.setVisibility(View.GONE);
                        }
                        if ((viewMode == ViewMode.LOCK && hasLockedEvents == false)
                                || allEvents.size() == 0) {
                            noResultLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(EventListActivity.this,
                                    getText(R.string.tips_search_event_no_result),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case 1849: { // unlock event response
                    if (data.length < 8) {
                        break;
                    }
                    // A first int of zero means the device unlocked the event; any other value
                    // gives the failure toast.
                    int unlockState = ByteUtils.byteArrayToInt(data, 0);
                    if (unlockState != 0) {
                        Toast.makeText(EventListActivity.this,
                                getString(R.string.txt_fail_unlock), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(EventListActivity.this,
                                getString(R.string.txt_success_unlock), Toast.LENGTH_SHORT).show();
                        // Clearing the flag on the displayed objects also clears it in allEvents,
                        // because both lists hold the same objects. The rebuild below then drops
                        // the row in LOCK mode.
                        for (EventItem ev : displayedEvents) {
                            if (ev.fileName.equalsIgnoreCase(selectedEventName)) {
                                ev.isLocked = 0;
                            }
                        }
                        if (viewMode == ViewMode.LOCK) {
                            showLockedEvents();
                        } else {
                            showAllEvents();
                        }
                    }
                    break;
                }
                case 1809: // download response
                    // Reply layout: first int is the command, second int the download channel.
                    int command = ByteUtils.byteArrayToInt(data, 0);
                    int downloadChannel = ByteUtils.byteArrayToInt(data, 4);

                    Log.i("March debug", "IOTYPE_SL_DOWNLOAD_RESP ch = " + downloadChannel + "----command = " + command);
                    // Command 0x10 with a channel from 1 to 31 opens a transfer; channel 0x21 gets
                    // an error dialog and other channels get a toast. Command 0x01 ends a
                    // transfer.
                    if (command == 0x10) {
                        if (downloadChannel > 0 && downloadChannel < 32) {
                            downloading = true;
                            acceptingData = true;
                            // A new non-cancelable progress dialog for each transfer, with the
                            // byte counter reset so the percentage starts from 0.
                            downloadDialog = new ProgressDialog(EventListActivity.this);
                            downloadedBytes = 0;
                            downloadDialog.show();
                            downloadDialog.setCancelable(false);
                            // Dismissing this dialog aborts the transfer: it stops file writes and
                            // sends 272, which asks the device to stop and deletes the partial
                            // file.
                            downloadDialog.setDismissListener(new ProgressDialog.DismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    acceptingData = false;
                                    handler.sendEmptyMessage(272);
                                }
                            });
                            // Opens the reported channel, then starts the download with this
                            // activity as DownloadListener so chunks reach onDataReceived.
                            device.startChannel(downloadChannel);
                            device.startDownload(downloadChannel, EventListActivity.this);
                        } else if (downloadChannel == 0x21) {
                            new ConfirmDialog(EventListActivity.this, null,
                                    getString(R.string.txt_error_download), getString(R.string.ok)).show();
                        } else {
                            Toast.makeText(EventListActivity.this,
                                    getString(R.string.txt_error_get_download), Toast.LENGTH_SHORT).show();
                        }
                    } else if (command == 0x01) {
                        // Stops the transfer on the device session, clears downloading and closes
                        // the progress dialog.
                        device.stopDownload();

                        downloading = false;
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                    }
                    break;

                case 265: // file transfer finished
                    // Sent when onDataReceived reports the last chunk. It sends the same 1808
                    // request as case 272, with the finished event's time code, while channel 0 is
                    // connected, and keeps the file.
                    if (device != null && device.isChannelConnected(0)) {
                        device.sendIOCtrl(0, 1808,
                                DownloadControlRequest.create(0, 1, 0, currentDownload.timeCode.toByteArray(), 0l));
                    }
                    Log.i("Event", currentDownload.fileName + "down ok " + EventListActivity.getDownloadedBytes());
                    break;

                case 272: // download cancelled
                    Log.i("Event", "sotp down");
                    // The request is sent only while channel 0 is connected, but the partial file
                    // below is removed in any case.
                    if (device != null && device.isChannelConnected(0)) {
                        device.sendIOCtrl(0, 1808,
                                DownloadControlRequest.create(0, 1, 0, currentDownload.timeCode.toByteArray(), 0l));
                    }

                    // pathInFolder returns null for a name that resolves outside the record
                    // folder, and then nothing is deleted.
                    String cancelledPath = pathInFolder(currentDownload.getRecordFolder(), currentDownload.fileName);
                    if (cancelledPath != null) {
                        File file = new File(cancelledPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    break;
            }

            // Returning false lets Handler.handleMessage run after this callback; a plain
            // Handler's version does nothing.
            return false;
        }

    });
    /**
     * startSearch posts this 30 s after sending the request. If the last page has not come by
     * then, it ends the search; with nothing found it shows no-result when cameraChannel is
     * connected and the offline layout when it is not.
     */
    public Runnable searchTimeout = new Runnable() {
        public void run() {
            if (searching == true) {
                if (readingDialog != null) {
                    readingDialog.dismiss();
                }
                hideEmptyLayouts();
                if (allEvents.size() == 0) {
                    if (device.isChannelConnected(cameraChannel)) {
                        noResultLayout.setVisibility(View.VISIBLE);
                    } else {
                        offlineLayout.setVisibility(View.VISIBLE);
                    }
                }
                searching = false;
                adapter.notifyDataSetChanged();
                maskingLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void receiveSessionInfo(DeviceSession sp, int evt) {
        // Identity check, so events from any other device session are ignored.
        if (device == sp) {
            Bundle bd = new Bundle();
            Message msg = this.handler.obtainMessage();
            msg.what = evt;
            msg.setData(bd);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameInfo(DeviceSession sp, int idx, long bitsPerSecond, int fps, int online, int frameCount,
                                 int incompleteFrames) {

    }

    @Override
    public void receiveChannelInfo(DeviceSession sp, int idx, int evt) {

        // The channel index goes under "sessionChannel", which the connect and disconnect cases
        // use to pick channel 0.
        if (device == sp) {
            Bundle bd = new Bundle();
            bd.putInt("sessionChannel", idx);
            Message msg = this.handler.obtainMessage();
            msg.what = evt;
            msg.setData(bd);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveIOCtrlData(DeviceSession sp, int idx, int evt, byte[] data) {

        // The raw reply payload goes under "data" for the 1817, 1849 and 1809 parsers.
        if (device == sp) {
            Bundle bd = new Bundle();
            bd.putInt("sessionChannel", idx);
            bd.putByteArray("data", data);
            Message msg = new Message();
            msg.what = evt;
            msg.setData(bd);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(DeviceSession sp, int idx, Bitmap frame, boolean isIFrame) {

    }

    @Override
    public void receiveSnapshot(DeviceSession sp, int idx, byte[] data, int size, int timestamp, byte[] info,
                                boolean isIFrame, int codec) {

    }

    /**
     * Resolves name inside folder and returns the canonical path only when it lies below folder;
     * otherwise, or on an IOException, it returns null. Folder ".../CH1" with "a.MOV" gives
     * ".../CH1/a.MOV"; "../x" resolves beside CH1 and gives null.
     */
    private static String pathInFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The added separator makes a sibling folder fail: ".../CH10/x" starts with ".../CH1"
            // but not with ".../CH1/".
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target.getPath();
            }
        } catch (IOException e) {
            Log.e("Event", "path " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads up to the first zero byte or the end of buf, one char per byte, so only single-byte
     * (ASCII) names come through unchanged.
     */
    public static String readCString(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int iter = 0; iter < buf.length; iter++) {
            if (buf[iter] == 0) {
                break;
            }
            sb.append((char) buf[iter]);
        }
        return sb.toString();
    }

    /**
     * Checking eventListView tells whether onCreate has bound the views; both layouts are looked
     * up before the list.
     */
    public final void hideEmptyLayouts() {
        if (eventListView != null) {
            offlineLayout.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The size argument carries the chosen quality, 1 for HD or 0 for SD. The device answers with
     * message 1809, which starts the transfer.
     */
    public final void startDownload(int size) {

        editButton.setText(getString(R.string.edit));
        editMode = false;
        downloadButton.setVisibility(View.GONE);

        // Only one row can be selected, so the first selected row is the target. btnDownload
        // confirms a selection exists before this runs; without one, currentDownload keeps its
        // earlier value.
        for (EventItem ev : displayedEvents) {
            if (ev.selected) {
                currentDownload = ev;
                ev.selected = false;
                break;
            }
        }
        adapter.notifyDataSetChanged();

        Log.i("Event", "CurrentDownloadRecord " + currentDownload.fileName);

        // Removes any earlier copy at the target path before the new transfer writes there.
        String recordPath = pathInFolder(currentDownload.getRecordFolder(), currentDownload.fileName);
        if (recordPath != null) {
            File file = new File(recordPath);
            if (file.exists()) {
                file.delete();
            }
        }

        // Download request 1808 on channel 0 with 16, the quality and the event's time code; case
        // 265 and case 272 send the same request with 1 in place of 16.
        device.sendIOCtrl(0, 1808,
                DownloadControlRequest.create(0, 16, size, currentDownload.timeCode.toByteArray(), 0l));
    }

    /**
     * Called from the back key, the left bar button and onDestroy.
     */
    public final void exitPage() {

        // The first call sets device to null, so a later call, such as onDestroy after the back
        // key, only calls finish.
        if (device != null) {
            if (downloading) {
                acceptingData = false;
                downloading = false;
                handler.sendEmptyMessage(272);
                device.stopDownload();
            }
            pauseDeviceStream();

            // Removing the timeout stops it from touching views after the activity finishes.
            handler.removeCallbacks(searchTimeout);
            device.unregisterSessionListener(EventListActivity.this);
            device.unregisterDownloadListener(EventListActivity.this);
            device = null;
        }

        finish();
    }

    /**
     * Binds views and the shared device, then starts a last-month search only if channel 0 is
     * connected and the passed status string matches the "connected" text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_p2p_view);
        // The launching Intent must supply these extras; camera_channel selects the channel for
        // search requests.
        Bundle extras = getIntent().getExtras();
        cameraChannel = extras.getInt("camera_channel");
        viewAccount = extras.getString("view_acc");
        viewPassword = extras.getString("view_pwd");
        connectStatus = extras.getString("conn_status");
        // The device comes from the CCKit singleton; registering here routes its session events
        // into the handler.
        device = CCKit.getInstance().getDevice();
        device.registerSessionListener(this);
        device.initialize();
        // Created hidden; startSearch shows it and the last page or the timeout dismisses it.
        readingDialog = new LoadingDialog(this);
        readingDialog.setMessage(getString(R.string.txt_date_reading));
        readingDialog.dismiss();
        viewMode = ViewMode.VIDEO;
        resumeDeviceStream();
        adapter = new EventAdapter(this);

        leftButton = (ImageButton) findViewById(R.id.bar_left_ibtn);
        leftButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.bar_right_btn);
        editButton.setOnClickListener(this);
        photoTabButton = (Button) findViewById(R.id.bar_btn_photo);
        photoTabButton.setOnClickListener(this);
        photoTabButton.setBackgroundResource(R.drawable.btn_photo);
        photoTabButton.setTextColor(getResources().getColorStateList(R.color.txt_color_gallery));
        videoTabButton = (Button) findViewById(R.id.bar_btn_video);
        videoTabButton.setOnClickListener(this);
        videoTabButton.setBackgroundResource(R.drawable.btn_tabr_n);
        videoTabButton.setTextColor(getResources().getColor(R.color.smartdvr_sub_title));

        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        // Pulling the list ends the refresh animation at once, then starts a new last-month search
        // unless one is already running.
        refreshableView.setOnRefreshListener(new RefreshableView.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshableView.finishRefreshing();
                Log.i("refreshableView", " mIsSearchingEvent == " + searching);
                if (!searching) {
                    hideEmptyLayouts();
                    if (device != null && device.isChannelConnected(0)) {
                        searchLastMonth();
                    } else {
                        offlineLayout.setVisibility(View.VISIBLE);
                        eventListView.setAdapter(adapter);
                    }
                }
            }
        }, 1);

        noResultLayout = (LinearLayout) findViewById(R.id.no_result);
        offlineLayout = (LinearLayout) findViewById(R.id.camera_is_offline);
        eventListView = (ListView) findViewById(R.id.lstEventList);
        eventListView.setVerticalScrollBarEnabled(false);
        maskingLayout = (LinearLayout) findViewById(R.id.layoutMasking);
        searchLayout = (LinearLayout) findViewById(R.id.layoutSearch);
        screenButton = (Button) findViewById(R.id.btnScreen);
        screenButton.setOnClickListener(this);
        searchCancelButton = (Button) findViewById(R.id.btnSearchCancel);
        searchCancelButton.setOnClickListener(this);
        searchOkButton = (Button) findViewById(R.id.btnSearchOK);
        searchOkButton.setOnClickListener(this);
        searchButton = (ImageButton) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(this);
        downloadButton.setVisibility(View.GONE);

        // Both checks must pass for the first search; if channel 0 is connected but the status
        // does not match, the list stays empty with no layout shown.
        if (device != null && device.isChannelConnected(0)) {
            if (connectStatus != null && connectStatus.equalsIgnoreCase(getString(R.string.connstus_connected))) {
                searchLastMonth();
            }
        } else {
            offlineLayout.setVisibility(View.VISIBLE);
            eventListView.setAdapter(adapter);
            searchButton.setEnabled(false);
            // Offline start: stores a 12-hour window (720 minutes back to now) without sending a
            // search.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE, -720);
            searchStartTime = calendar.getTimeInMillis();
            searchEndTime = System.currentTimeMillis();
        }

        // The wheel is set up only when a device exists; the btnSearch and btnSearchOK handlers
        // read it.
        if (device != null) {
            timeWheel = (WheelView) findViewById(R.id.wheelSearch);
            String[] timeItems = getResources().getStringArray(R.array.array_time_search);
            timeAdapter = new ArrayWheelAdapter(this, timeItems);
            timeWheel.setViewAdapter(timeAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The photo tab switches to VIDEO (all events) and the video tab to LOCK (locked
            // only); both only refilter the list.
            case R.id.bar_btn_photo:
                viewMode = ViewMode.VIDEO;
                switchViewMode();
                break;
            case R.id.bar_btn_video:
                viewMode = ViewMode.LOCK;
                switchViewMode();
                break;
            case R.id.bar_left_ibtn:
                exitPage();
                break;
            case R.id.bar_right_btn:
                // Leaving edit mode clears every selection so no stale choice reaches a later
                // download.
                if (editMode) {
                    editButton.setText(getString(R.string.edit));
                    editMode = false;
                    downloadButton.setVisibility(View.GONE);
                    for (EventItem ev : displayedEvents) {
                        ev.selected = false;
                    }
                } else {
                    editButton.setText(getString(R.string.cancel));
                    editMode = true;
                    downloadButton.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.btnDownload: {
                // On API 28 or lower the storage permission is requested with code 11 and the tap
                // ends there; the user taps again once it is granted.
                if (Build.VERSION.SDK_INT <= 28
                        && !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 11);
                    return;
                }
                // Nothing is downloaded without a selected row; the user gets a prompt instead.
                boolean hasSelection = false;
                for (EventItem ev : displayedEvents) {
                    if (ev.selected) {
                        hasSelection = true;
                    }
                }
                if (!hasSelection) {
                    new ConfirmDialog(this, null, getString(R.string.txt_select_download_file),
                            getString(R.string.ok)).show();
                    return;
                }
                // Offers HD and SD; after the confirm dialog, HD downloads with quality 1 and SD
                // with quality 0.
                ActionSheetDialog actionSheet = new ActionSheetDialog(this).builder()
                        .setCancelable(false).setCanceledOnTouchOutside(false);
                String hdTitle = getString(R.string.txt_hd);
                ActionSheetDialog.SheetItemColor itemColor = ActionSheetDialog.SheetItemColor.Black;
                actionSheet.addSheetItem(hdTitle, itemColor, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(EventListActivity.this, null,
                                getString(R.string.txt_confirm_download),
                                getString(R.string.cancel),
                                getString(R.string.ok));
                        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                downloadQuality = 1;
                                startDownload(downloadQuality);
                            }
                        });
                        confirmDialog.show();
                    }
                }).addSheetItem(getString(R.string.txt_sd), itemColor, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(EventListActivity.this, null,
                                getString(R.string.txt_confirm_download),
                                getString(R.string.cancel),
                                getString(R.string.ok));
                        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }

                            @Override
                            public void onConfirm(DialogInterface dialog) {
                                downloadQuality = 0;
                                startDownload(downloadQuality);
                            }
                        });
                        confirmDialog.show();
                    }
                }).show();
                break;
            }
            case R.id.btnScreen:
                hideSearchPanel();
                break;
            case R.id.btnSearch:
                if (editMode) {
                    editButton.setText(getString(R.string.edit));
                    editMode = false;
                    downloadButton.setVisibility(View.GONE);
                    for (EventItem ev : displayedEvents) {
                        ev.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                }
                // The panel opens only when no search is running, and the wheel is put back on the
                // last range used.
                if (!searching) {
                    maskingLayout.setVisibility(View.VISIBLE);
                    searchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_show));
                    searchLayout.setVisibility(View.VISIBLE);
                    savedSearchIndex = searchTypeIndex;
                    timeWheel.setCurrentItem(savedSearchIndex);
                    screenButton.setEnabled(true);
                    isSearchBottom = true;
                }
                break;
            case R.id.btnSearchCancel:
                hideSearchPanel();
                break;
            case R.id.btnSearchOK:
                applySearchFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (device != null && device.isChannelConnected(0)) {
                if (device.streamPaused) {
                    resumeDeviceStream();
                } else {
                    pauseDeviceStream();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns before super.onKeyDown, so this press only closes the panel and does not
            // leave the page.
            if (isSearchBottom) {
                hideSearchPanel();
                return false;
            }
            exitPage();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registers again because opening playback from a row unregisters this activity from the
     * session.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (device != null) {
            device.registerSessionListener(this);
        }
        resumeDeviceStream();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onPause() {

        // Leaving the page during a transfer aborts it: no more file writes, the dialog closes,
        // and 272 asks the device to stop and deletes the partial file.
        if (downloading) {
            acceptingData = false;
            downloading = false;
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            handler.sendEmptyMessage(272);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // If exitPage already ran, device is null and this call only calls finish.
        super.onDestroy();
        exitPage();
    }

    /**
     * Slides the search panel out and disables the screen button. The mask stays over the list
     * until the animation ends.
     */
    public final void hideSearchPanel() {
        screenButton.setEnabled(false);
        isSearchBottom = false;
        Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.bottombar_slide_hide);
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                maskingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });
        searchLayout.startAnimation(slideInAnim);
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Searches one calendar month back from now, resets the wheel index to 0 and covers the list
     * with the mask until the first page arrives.
     */
    public final void searchLastMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        searchStartTime = calendar.getTimeInMillis();
        searchEndTime = System.currentTimeMillis();
        searchTypeIndex = 0;
        startSearch(searchStartTime, searchEndTime, cameraChannel);
        if (maskingLayout != null) {
            maskingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restyles the two tabs, then, when online, refilters the already loaded allEvents without
     * sending a new search.
     */
    public final void switchViewMode() {
        if (viewMode == ViewMode.VIDEO) {
            photoTabButton.setBackgroundResource(R.drawable.btn_photo);
            photoTabButton.setTextColor(getResources().getColorStateList(R.color.txt_color_gallery));
            videoTabButton.setBackgroundResource(R.drawable.btn_tabr_n);
            videoTabButton.setTextColor(getResources().getColor(R.color.smartdvr_sub_title));
        } else {
            videoTabButton.setBackgroundResource(R.drawable.btn_video);
            videoTabButton.setTextColor(getResources().getColorStateList(R.color.txt_color_gallery));
            photoTabButton.setBackgroundResource(R.drawable.btn_tabl_n);
            photoTabButton.setTextColor(getResources().getColor(R.color.smartdvr_sub_title));
        }

        // Same gate as onCreate: channel 0 connected and status equal to the "connected" text; if
        // channel 0 is connected but the status differs, only the tabs change.
        if (device != null && device.isChannelConnected(0)) {

            if (connectStatus != null && connectStatus.equalsIgnoreCase(getString(R.string.connstus_connected))) {
                if (viewMode == ViewMode.LOCK) {
                    showLockedEvents();
                } else {
                    showAllEvents();
                }
            }

        } else {
            // Offline: disables download and stores a 12-hour window without starting a search.
            downloadButton.setEnabled(false);
            Toast.makeText(EventListActivity.this,
                    getString(R.string.txt_device_offline), Toast.LENGTH_LONG).show();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE, -720);
            searchStartTime = calendar.getTimeInMillis();
            searchEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Maps the wheel position to a range ending now and starts the search. Position 2, for
     * example, gives start = now - 90 minutes. Any position past 5 opens the custom-range dialog
     * instead.
     */
    public final void applySearchFilter() {
        // getTimeInMillis is counted from the epoch, so the GMT zone does not shift the instants
        // sent.
        Calendar searchStartcalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        Calendar searchEndCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        int wheelIndex = timeWheel.getCurrentItem();
        boolean cusTime = false;
        switch (wheelIndex) {
            case 0: //Last Month
                searchStartcalendar.add(Calendar.MONTH, -1);
                searchTypeIndex = 0;
                break;
            case 1: //Last 2 Hours
                searchStartcalendar.add(Calendar.HOUR, -2);
                searchTypeIndex = 1;
                break;
            case 2: //Last 90 minutes
                searchStartcalendar.add(Calendar.MINUTE, -90);
                searchTypeIndex = 2;
                break;
            case 3: //Last Hour
                searchStartcalendar.add(Calendar.HOUR, -1);
                searchTypeIndex = 3;
                break;
            case 4: //Last 30 minutes
                searchStartcalendar.add(Calendar.MINUTE, -30);
                searchTypeIndex = 4;
                break;
            case 5: //Last 10 minutes
                searchStartcalendar.add(Calendar.MINUTE, -10);
                searchTypeIndex = 5;
                break;
            // A custom range also stores index 5, so the panel reopens on the 10-minute entry.
            default: //Custom Time
                searchTypeIndex = 5;
                cusTime = true;
                break;
        }
        if (cusTime) {
            showSearchDialog();
            return;
        }

        searchStartTime = searchStartcalendar.getTimeInMillis();
        searchEndTime = searchEndCalendar.getTimeInMillis();
        startSearch(searchStartTime, searchEndTime, cameraChannel);
        hideSearchPanel();
    }

    /**
     * Runs only with a device. It clears both lists and the locked flag, sends request 1816 for
     * the channel and range, then shows the reading dialog and arms the timeout.
     */
    public final void startSearch(long startTime, long endTime, int channelIndex) {
        if (device != null) {
            displayedEvents.clear();
            allEvents.clear();
            hasLockedEvents = false;
            adapter.notifyDataSetChanged();

            // 1816: search event request
            device.sendIOCtrl(0, 1816
                    , EventSearchRequest.create(channelIndex, startTime, endTime, (byte) 19, (byte) 0));
            // The page count restarts for this search; each 1817 reply raises it.
            pageIndex = 0;
            if (readingDialog != null) {
                readingDialog.show();
            }
            // Setting this after the send is enough: the 1817 reply reaches handleMessage as a
            // queued message, which runs only after this method returns on the same thread.
            searching = true;
            hideEmptyLayouts();
            eventListView.setAdapter(adapter);
            // Each call posts another timeout 30 s ahead; the last page removes them.
            handler.postDelayed(searchTimeout, 30000);
        }
    }

    /**
     * Rebuilds displayedEvents from allEvents with only lock byte 1; an empty result shows
     * no-result and resets the list.
     */
    public final void showLockedEvents() {

        hideEmptyLayouts();
        displayedEvents.clear();
        for (EventItem ev : allEvents) {
            if (ev.isLocked == 1) {
                displayedEvents.add(ev);
            }
        }
        if (displayedEvents.size() == 0) {
            noResultLayout.setVisibility(View.VISIBLE);
            eventListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        Log.i("Event", " Lock size == " + displayedEvents.size());
    }

    /**
     * Copies every loaded event into displayedEvents; an empty result shows no-result and resets
     * the list.
     */
    public final void showAllEvents() {

        hideEmptyLayouts();
        displayedEvents.clear();
        for (EventItem ev : allEvents) {
            displayedEvents.add(ev);
        }
        if (displayedEvents.size() == 0) {
            noResultLayout.setVisibility(View.VISIBLE);
            eventListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        Log.i("Event", " Video size == " + displayedEvents.size());
    }

    /**
     * Request code 0 is the playback screen opened from a row. Its result can mark the played
     * event as locked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                String uuid = extras.getString("event_uuid");
                String filePath = extras.getString("file_path");
                byte[] timeCode2 = extras.getByteArray("event_time2");
                boolean isLock = extras.getBoolean("isLock");
                TimeCode tc = new TimeCode(timeCode2);
                String fileName = tc.toTimeString();

                Log.i("SmartDVR", "selectTime " + fileName);
                // Rows are matched by time string. A true isLock sets the flag; a false one leaves
                // it as it was.
                for (EventItem ev : displayedEvents) {
                    if (ev.timeCode.toTimeString().equalsIgnoreCase(fileName)) {
                        if (isLock)
                            ev.isLocked = 1;
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dialog for a custom start and end. The pickers write into startCalendar and endCalendar, and
     * OK searches that range.
     */
    public final void showSearchDialog() {
        AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(EventListActivity.this,
                        R.style.HoloAlertDialog)).create();
        dialog.setTitle(getText(R.string.dialog_EventSearch));
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        LayoutInflater factory = dialog.getLayoutInflater();
        final View view = factory.inflate(R.layout.search_event_custom, null);
        dialog.setView(view);
        final Spinner typeSpinner = (Spinner) view
                .findViewById(R.id.spinEventType);
        final Button startDateButton = (Button) view
                .findViewById(R.id.btnStartDate);
        final Button startTimeButton = (Button) view
                .findViewById(R.id.btnStartTime);
        final Button stopDateButton = (Button) view
                .findViewById(R.id.btnStopDate);
        final Button stopTimeButton = (Button) view
                .findViewById(R.id.btnStopTime);
        final Button okButton = (Button) view
                .findViewById(R.id.btnOK);
        final Button cancelButton = (Button) view
                .findViewById(R.id.btnCancel);
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Both ends start at the current time with seconds set to zero.
        startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.SECOND, 0);
        endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.SECOND, 0);
        startDateButton.setText(dateFormat.format(startCalendar.getTime()));
        startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
        stopDateButton.setText(dateFormat.format(endCalendar.getTime()));
        stopTimeButton.setText(timeFormat.format(endCalendar.getTime()));
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
                EventListActivity.this, R.array.event_type,
                R.layout.search_event_myspinner);
        typeAdapter.setDropDownViewResource(R.layout.search_event_myspinner);
        typeSpinner.setAdapter(typeAdapter);
        // The type selection handlers do nothing, so the chosen type does not affect the search.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view,
                                       int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        // A new start date keeps the start's hour and minute. If the start then falls after the
        // end, the end is moved to the start so the range stays ordered.
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                startCalendar.set(year, monthOfYear, dayOfMonth,
                        startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE), 0);
                startDateButton.setText(dateFormat.format(startCalendar.getTime()));
                if (startCalendar.after(endCalendar)) {
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopDateButton.setText(dateFormat.format(endCalendar.getTime()));
                    stopTimeButton.setText(timeFormat.format(endCalendar.getTime()));
                }
            }
        };
        // The end date is tried on a copy first. It is accepted only if the end is not before the
        // start; otherwise the pick is ignored and the button keeps its text. With start today
        // 10:00, choosing yesterday for the end changes nothing.
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                Calendar cal = Calendar.getInstance();
                cal.set(year, monthOfYear, dayOfMonth,
                        endCalendar.get(Calendar.HOUR_OF_DAY),
                        endCalendar.get(Calendar.MINUTE), 0);
                if (cal.after(startCalendar) || cal.equals(startCalendar)) {
                    endCalendar.set(year, monthOfYear, dayOfMonth,
                            endCalendar.get(Calendar.HOUR_OF_DAY),
                            endCalendar.get(Calendar.MINUTE), 0);
                    stopDateButton.setText(dateFormat.format(endCalendar.getTime()));
                }
            }
        };
        // A new start time keeps the start date; a start later than the end pulls the end up to
        // it.
        final TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                startCalendar.set(startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
                startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
                if (startCalendar.after(endCalendar)) {
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopTimeButton.setText(timeFormat.format(endCalendar.getTime()));
                }
            }

        };
        // The end time is checked on a copy like the end date; a time before the start is ignored.
        final TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                Calendar cal = Calendar.getInstance();
                cal.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
                if (cal.after(startCalendar) || cal.equals(startCalendar)) {
                    endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                            endCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
                    stopTimeButton.setText(timeFormat.format(endCalendar.getTime()));
                }
            }

        };

        // Each picker opens on the current date or time, not on the value already chosen.
        startDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(EventListActivity.this,
                        startDateListener, calendar
                        .get(Calendar.YEAR), calendar
                        .get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
        startTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog tpd = new TimePickerDialog(EventListActivity.this,
                        startTimeListener, calendar
                        .get(Calendar.HOUR_OF_DAY), calendar
                        .get(Calendar.MINUTE), false);
                tpd.show();
            }
        });
        stopDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(EventListActivity.this,
                        endDateListener, calendar
                        .get(Calendar.YEAR), calendar
                        .get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
        stopTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog tpd = new TimePickerDialog(EventListActivity.this,
                        endTimeListener, calendar
                        .get(Calendar.HOUR_OF_DAY), calendar
                        .get(Calendar.MINUTE), false);
                tpd.show();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Searches the chosen range, then closes the dialog and slides the search panel
                // away as hideSearchPanel does.
                searchStartTime = startCalendar.getTimeInMillis();
                searchEndTime = endCalendar.getTimeInMillis();
                startSearch(searchStartTime, searchEndTime, cameraChannel);

                // The mask is hidden only when the panel's slide animation ends.
                dialog.dismiss();
                screenButton.setEnabled(false);
                isSearchBottom = false;
                Animation slideInAnim = AnimationUtils.loadAnimation(EventListActivity.this,
                        R.anim.bottombar_slide_hide);
                slideInAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        maskingLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                });
                searchLayout.startAnimation(slideInAnim);
                searchLayout.setVisibility(View.GONE);
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }

        });
        dialog.show();
    }

    // 1845: resume live stream
    private void resumeDeviceStream() {
        // Sends only when the shared flag says paused, so onCreate followed by onResume sends at
        // most one resume request.
        if (device != null && device.streamPaused) {
            device.sendIOCtrl(0, 1845, HeartbeatRequestFactory.create());
            device.streamPaused = false;
        }
    }

    // 1844: pause live stream
    public final void pauseDeviceStream() {
        // The flag on the shared device stops a second pause request when one is already in
        // effect.
        if (device != null && device.streamPaused == false) {
            device.sendIOCtrl(0, 1844, HeartbeatRequestFactory.create());
            device.streamPaused = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to PermissionUtil, including code 11 from the download button.
        PermissionUtil.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Only logs; progress is shown from onDataReceived.
     */
    @Override
    public void onDownloadProgress(int bytereceived) {
        Log.i("March debug", "download " + bytereceived);
    }

    /**
     * Each chunk is counted and written to the current event's record path, but only while
     * acceptingData is true; after an abort, chunks still arriving are dropped. The last chunk
     * triggers message 265.
     */
    @Override
    public void onDataReceived(byte[] buf, int length, boolean target, boolean isLast, long total) {
        if (length > 0 && currentDownload != null && acceptingData) {
            Log.i("Event", " dow path === " + currentDownload.getRecordFolder() + "/" + currentDownload.fileName);
            Log.i("Event", " buf === " + length + " totalsize === " + total);
            byte[] data = new byte[length];
            // Only the first length bytes of buf belong to this chunk, so just those are copied.
            System.arraycopy(buf, 0, data, 0, length);
            downloadedBytes += data.length;

            // The chunk is counted even when the path is rejected, but it is then not written.
            String recordPath = pathInFolder(currentDownload.getRecordFolder(), currentDownload.fileName);
            if (recordPath == null) {
                return;
            }
            FileAppender.appendBytes(recordPath, data);
            handler.post(new Runnable() {
                public void run() {
                    // Progress is worked out on the handler's thread and capped at 100; 256000 of
                    // 1024000 bytes shows 25%.
                    int curP = (int) (getDownloadedBytes() * 100L / total);
                    if (curP > 100) {
                        curP = 100;
                    }
                    if (downloadDialog != null) {
                        downloadDialog.setProgress(curP + "%", curP);
                    }
                }
            });
            if (isLast == true) {
                handler.sendEmptyMessage(265);
            }
        }
    }

    public static long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * One recorded event from a search page, or the download target; the device ID from the search
     * becomes owner and names the record folder.
     */
    public class EventItem {
        public byte isLocked;
        /**
         * Random per object, so the same event gets a new ID on every search; it is passed to
         * playback.
         */
        public UUID uuid = UUID.randomUUID();
        public long time;
        public TimeCode timeCode;

        /**
         * 0 draws the row bold when it has no thumbnail; opening playback sets 1; 2 blocks
         * playback and hides the thumbnail frame.
         */
        public int state;
        public int type;
        public String fileName;

        public String owner;
        public boolean selected = false;
        public boolean editBox = false;

        public int size;
        public Drawable thumbnail;
        public File folder_store = null;
        public String file_name = null;

        public EventItem(String user, int eventType, TimeCode tc, byte lockStatus, int readStatus, int fileSize,
                         String filename, Drawable thumb) {
            type = eventType;
            timeCode = tc;
            state = readStatus;
            isLocked = lockStatus;
            size = fileSize;
            fileName = filename;
            owner = user;
            thumbnail = thumb;
        }

        /**
         * Creates the "event" folder on external storage if needed and returns the thumbnail path,
         * or null if the name resolves outside that folder.
         */
        public String getImageName() {

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/event/");

            if (!folder.exists()) {
                folder.mkdir();
            }
            return pathInFolder(folder.getPath(), fileName);
        }

        /**
         * String.replace removes every ".MOV", case-sensitively; "clip.MOV" becomes "clip", and
         * "clip.mov" is left as it is.
         */
        public String getRecordName() {

            return fileName.replace(".MOV", "");
        }

        public String getUuid() {
            return uuid.toString();
        }

        /**
         * Creates Record, then Record/<owner>, then CH1 one level at a time, since each mkdir
         * makes only one directory.
         */
        public String getRecordFolder() {

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/");

            if (!folder.exists()) {
                folder.mkdir();
            }

            File folder2 = new File(folder.getAbsolutePath() + "/" + owner);

            if (!folder2.exists()) {
                folder2.mkdir();
            }

            // The last folder is always CH1, whatever cameraChannel is; folder_store keeps it as a
            // side effect.
            folder_store = new File(folder2.getAbsolutePath() + "/CH1");

            if (!folder_store.exists()) {
                boolean result_folder = folder_store.mkdir();
                Log.i("SmartDVR", "folder_store " + result_folder);
            }

            return this.folder_store.getAbsolutePath();
        }
    }

    /**
     * Draws displayedEvents as rows. Each bind reloads the thumbnail, shows a date header only
     * where the day changes, and wires the row and icon clicks to playback, selection and unlock.
     */
    public class EventAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Map cache = new HashMap<String, Drawable>();

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return displayedEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * With no events every row reports itself disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            if (displayedEvents.size() == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * Binds one row, using the row above to decide whether its date header shows.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final EventItem item = displayedEvents.get(position);
            // The row above supplies the day to compare; the first row has none and always shows
            // its header.
            EventItem previousItem = null;
            if (position - 1 >= 0) {
                previousItem = displayedEvents.get(position - 1);
            }

            ViewHolder holder;
            // Recycled rows reuse the ViewHolder in their tag instead of looking up their views
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_p2p_listview_item, null);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView.findViewById(R.id.time);

                holder.thumbFrame = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                holder.showTimeView = (TextView) convertView.findViewById(R.id.show_time);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.image_eventtype);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.imageview_2);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_fname);
                holder.sizeView = (TextView) convertView.findViewById(R.id.tv_fsize);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.image_lock);
                holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.relative);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind so it captures the event now in this row,
            // not the one it held before recycling.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!editMode) {

                        // State 2 rows do not open playback.
                        if (item.state == 2) {
                            return;
                        }

                        // Marking the row read stops it drawing bold on the next bind.
                        item.state = 1;

                        Bundle bundle = new Bundle();
                        bundle.putInt("camera_channel", cameraChannel);
                        bundle.putInt("event_type", item.type);
                        bundle.putLong("event_time", item.time);
                        bundle.putBoolean("isLock", (item.isLocked == 1));
                        bundle.putString("event_uuid", item.getUuid());
                        bundle.putString("view_acc", viewAccount);
                        bundle.putString("view_pwd", viewPassword);
                        bundle.putByteArray("event_time2", item.timeCode.toByteArray());
                        bundle.putString("filepath", pathInFolder(item.getRecordFolder(), item.fileName));
                        bundle.putString("imagepath", item.getImageName());
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(EventListActivity.this, PlaybackActivity.class);
                        // Request code 0 sends the result to onActivityResult.
                        startActivityForResult(intent, 0);
                        // Unregistered while playback is open; onResume registers it again.
                        device.unregisterSessionListener(EventListActivity.this);
                    } else {
                        // Clears every other row first, so at most one row is selected, as
                        // startDownload needs.
                        for (EventItem ev : displayedEvents) {
                            if (ev != item) {
                                ev.selected = false;
                            }
                        }

                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            if (holder.typeIcon != null) {
                // The selection icon responds only in edit mode, and shows a selected or an empty
                // dot.
                holder.typeIcon.setEnabled(editMode);
                holder.typeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        for (EventItem ev : displayedEvents) {
                            if (ev != item) {
                                ev.selected = false;
                            }
                        }
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();
                    }
                });
                if (item.selected) {
                    holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_ablum_select));
                } else {
                    holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_dot_select));
                }
            }

            // The thumbnail is decoded from the file on every bind. A missing or undecodable file
            // gives the default image and hides the play icon.
            String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/event/" + item.fileName;
            File file = new File(imagePath);
            Bitmap bimap = null;

            if (file.exists()) {
                bimap = BitmapFactory.decodeFile(imagePath);

            }

            if (bimap != null) {
                holder.thumbFrame.setBackground(new BitmapDrawable(bimap));
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.thumbFrame.setBackgroundResource(R.drawable.ic_defaultvideo);
                holder.playIcon.setVisibility(View.GONE);
            }
            String[] timeArrays;
            // The display string is split on spaces. The first token, prefixed with "20", is the
            // date header; the rest is the time label. Strings without a space leave these views
            // unchanged.
            if (item.timeCode.toDisplayString().contains(" ")) {
                timeArrays = item.timeCode.toDisplayString().split(" ");
                if (previousItem != null) {
                    String[] preArray = previousItem.timeCode.toDisplayString().split(" ");
                    String day = preArray[0];

                    if (day != null && day.equals(timeArrays[0])) {
                        // INVISIBLE rather than GONE keeps the header's space, so rows of the same
                        // day stay the same height.
                        holder.showTimeView.setVisibility(View.INVISIBLE);
                        holder.showTimeView.setText("20" + timeArrays[0]);
                    } else {
                        holder.showTimeView.setVisibility(View.VISIBLE);
                        holder.showTimeView.setText("20" + timeArrays[0]);
                    }
                } else {
                    holder.showTimeView.setVisibility(View.VISIBLE);
                    holder.showTimeView.setText("20" + timeArrays[0]);
                }
                // With three tokens the second and third are joined for the time label; otherwise
                // only the second is shown.
                if (timeArrays.length == 3) {
                    holder.timeView.setText(timeArrays[1] + " " + timeArrays[2]);
                } else {
                    holder.timeView.setText(timeArrays[1]);
                }
            }

            // The lock icon shows only for locked events; tapping it starts the unlock flow
            // through UnlockClickListener.
            if (holder.lockIcon != null) {
                holder.lockIcon.setVisibility(View.GONE);
                if (item.isLocked == 1) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }
                holder.lockIcon.setOnClickListener(new UnlockClickListener(EventListActivity.this, item));
            }
            if (holder.nameView != null) {
                String name = item.getRecordName();
                holder.nameView.setText(name);
            }
            if (holder.sizeView != null) {
                holder.sizeView.setText((item.size + "MB"));
            }

            // The thumbnail frame shows only while channel 0 is active and the event's state is
            // not 2.
            if (holder.thumbFrame != null && device != null) {
                holder.thumbFrame.setVisibility((device.isChannelActive(0) & (item.state != 2) ? View.VISIBLE : View.GONE));
            }
            // A row is drawn bold only when it is unread and has no thumbnail; otherwise it is
            // normal weight.
            if (item.state == 0 && bimap == null) {
                holder.timeView.setTypeface(null, Typeface.BOLD);
                holder.timeView.setTextColor(getResources().getColor(R.color.event_unreaded));
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.nameView.setTextColor(getResources().getColor(R.color.event_unreaded));
                holder.sizeView.setTypeface(null, Typeface.BOLD);
                holder.sizeView.setTextColor(getResources().getColor(R.color.event_unreaded));
            } else {
                holder.timeView.setTypeface(null, Typeface.NORMAL);
                holder.timeView.setTextColor(getResources().getColor(R.color.event_readed));
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.nameView.setTextColor(getResources().getColor(R.color.event_readed));
                holder.sizeView.setTypeface(null, Typeface.NORMAL);
                holder.sizeView.setTextColor(getResources().getColor(R.color.event_readed));
            }
            return convertView;
        }

        /**
         * Views of one row, looked up once and kept in the row's tag.
         */
        public final class ViewHolder {
            public TextView timeView;
            public TextView showTimeView;
            public FrameLayout thumbFrame;
            public ImageView typeIcon;
            public ImageView playIcon;
            public TextView nameView;
            public TextView sizeView;
            public ImageView lockIcon;
            public RelativeLayout rowLayout;

        }
    }

    /**
     * Sorts by file name, descending: a smaller name returns 1 and so comes later. Equal names
     * return 0.
     */
    public static class EventTimeComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            EventItem eventItem1 = (EventItem) object1;
            EventItem eventItem2 = (EventItem) object2;
            if ((eventItem1.fileName.compareTo(eventItem2.fileName) < 0)) {
                return 1;
            } else if (eventItem1.fileName.equals(eventItem2.fileName)) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
