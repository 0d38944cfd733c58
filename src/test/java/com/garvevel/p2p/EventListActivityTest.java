/*
 * Tests EventListActivity against DeviceSession's camera. Before each test the camera is reset, a
 * CameraConnection logs in and is registered with CCKit, and the list opens on the 8 events the
 * camera reports. The tests cover a time-filtered search and pull-to-refresh, unlocking an event,
 * a login that arrives after the list opens, and a download with a progress dialog. They also
 * cover a small final chunk of data, and playback in PlaybackActivity, whose lock change comes
 * back to the list as an activity result. The idle(0) after each action runs the work posted to
 * the main looper, so the adapter and rows show the camera's answers.
 */
package com.garvevel.p2p;

import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import camera.CameraConnection;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sdk.DeviceSession;

/** The P2P camera's recordings, against the P2P stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

    private EventListActivity activity;

    @Before
    public void open() {
        // Resetting the camera keeps lock changes from one test out of the next.
        DeviceSession.resetCamera();
        CameraConnection camera = new CameraConnection("Camera", DeviceSession.camera().uid, "admin", "888888");
        camera.setUid(camera.getUid());
        camera.login(0, "admin", "888888");
        // Runs the main-looper work the login posted before the activity is opened.
        idle(0);
        CCKit.getInstance().setCamera(camera);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class)
                .putExtra("conn_status", RuntimeEnvironment.getApplication().getString(R.string.connstus_connected))
                .putExtra("view_acc", "admin").putExtra("view_pwd", "888888").putExtra("camera_channel", 0);
        activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        idle(0);
    }

    @Test
    public void searchesRefreshesAndUnlocks() {
        ListView list = activity.findViewById(R.id.lstEventList);
        assertEquals(8, list.getAdapter().getCount());
        // Rows show the event name without its ".MOV" extension.
        assertEquals(DeviceSession.camera().events.get(0).name.replace(".MOV", ""), text(row(0), R.id.tv_fname));

        activity.findViewById(R.id.btnSearch).performClick();
        activity.timeWheel.setCurrentItem(3); // the last hour
        activity.findViewById(R.id.btnSearchOK).performClick();
        idle(0);
        // Only one of the 8 events falls inside the chosen window.
        assertEquals(1, list.getAdapter().getCount());

        long t = SystemClock.uptimeMillis();
        // A single downward drag from y 10 to y 600 pulls to refresh, and the list returns to all
        // 8 events.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 600}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 50, move[1], 0));
        }
        idle(0);
        assertEquals(8, list.getAdapter().getCount());

        int locked = 0;
        while (DeviceSession.camera().events.get(locked).locked == 0) locked++;
        View lock = row(locked).findViewById(R.id.image_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        confirm();
        idle(0);
        // A successful unlock shows a toast, changes the camera's record and hides the row's lock
        // icon.
        assertEquals(activity.getString(R.string.txt_success_unlock), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceSession.camera().events.get(locked).locked);
        assertEquals(View.GONE, row(locked).findViewById(R.id.image_lock).getVisibility());
    }

    @Test
    public void searchesOnceTheCameraConnectsAfterOpening() {
        CameraConnection camera = new CameraConnection("Camera", DeviceSession.camera().uid, "admin", "888888");
        CCKit.getInstance().setCamera(camera);
        EventListActivity offline = Robolectric.buildActivity(EventListActivity.class, activity.getIntent()).setup().get();
        camera.setUid(camera.getUid());
        camera.login(0, "admin", "888888");
        idle(0);
        assertTrue(offline.findViewById(R.id.btnSearch).isEnabled());
        offline.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutSearch).getVisibility());
    }

    @Test
    public void downloadsWithProgressAndKeepsTheFile() {
        int smallest = 0; // 1 MB
        activity.findViewById(R.id.bar_right_btn).performClick();
        row(smallest).findViewById(R.id.relative).performClick();
        activity.findViewById(R.id.btnDownload).performClick();
        // click walks the dialog's view tree for the view showing the txt_hd string.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.txt_hd));
        confirm();
        idle(50);
        // After 50 ms the latest dialog is the download progress, and it must close within the
        // next 2 s.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle(2000);
        assertFalse(progress.isShowing());
        DeviceSession.Event event = DeviceSession.camera().events.get(smallest);
        File file = new File(activity.currentDownload.getRecordFolder(), event.name);
        // An event of 1 MB must give a file of 1 * 1024 * 1024 = 1,048,576 bytes.
        assertEquals(event.sizeMB * 1024L * 1024L, file.length());
    }

    @Test
    public void showsProgressOfAFileUnder100Bytes() {
        // Sets the current download directly instead of going through the UI.
        activity.currentDownload = activity.displayedEvents.get(0);
        // A single 50-byte buffer goes straight to onDataReceived, and the file must end up
        // exactly 50 bytes long.
        activity.onDataReceived(new byte[50], 50, false, true, 50);
        idle(0);
        assertEquals(50, new File(activity.currentDownload.getRecordFolder(), activity.currentDownload.fileName).length());
    }

    @Test
    public void playsWithPauseResumeAndLock() {
        int unlocked = 0;
        row(unlocked).findViewById(R.id.relative).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
        PlaybackActivity playback = controller.get();
        // 1.5 s of looper time lets playback reach the playing state.
        idle(1500);
        assertEquals(playback.statePlaying, playback.playState);
        // The imagepath extra must name a non-empty file.
        assertTrue(new File(play.getStringExtra("imagepath")).length() > 0);

        View playPause = playback.findViewById(R.id.btn_playpause);
        playPause.performClick();
        idle(0);
        assertEquals(playback.statePaused, playback.playState);
        playPause.performClick();
        idle(1500);
        assertEquals(playback.statePlaying, playback.playState);

        // Locking from the player changes the event on the camera itself.
        playback.findViewById(R.id.btn_lock).performClick();
        idle(0);
        assertEquals(1, DeviceSession.camera().events.get(unlocked).locked);
        playback.findViewById(R.id.bar_left_ibtn).performClick();
        idle(300);
        assertTrue(playback.isFinishing());
        // The result is handed back with receiveResult, and the list must then show the lock icon
        // on that row.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, shadowOf(playback).getResultIntent());
        idle(0);
        assertEquals(View.VISIBLE, row(unlocked).findViewById(R.id.image_lock).getVisibility());
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.lstEventList);
        // A 480x4000 layout is tall enough to create a view for each row; getChildAt counts only
        // the views laid out, so the first visible position is subtracted, and assertNotNull fails
        // for a row that has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A depth-first search that clicks every TextView whose text matches, not only the first one.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
