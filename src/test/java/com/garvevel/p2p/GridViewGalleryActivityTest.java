/*
 * Writes an album for camera UID1 to disk, with one snapshot and two recordings, and opens
 * GridViewGalleryActivity on the Snapshot and Record folders. It checks that the grid shows all
 * three items and that item 1 plays the newer recording in LocalPlaybackActivity. A horizontal
 * swipe must move the player to the older recording. Item 0 must open PhotoViewerActivity, which
 * shows the date and time from the photo's file name and deletes the photo. Pausing and resuming
 * the gallery must then leave two items.
 */
package com.garvevel.p2p;

import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The phone's album of a P2P camera, its photo viewer and its video player. */
@RunWith(RobolectricTestRunner.class)
public class GridViewGalleryActivityTest {

    @Test
    public void opensPhotosAndRecordings() throws Exception {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File photo = new File(root, "Snapshot/UID1/CH1/IMG_20240102_150405.jpg");
        File older = new File(root, "Record/UID1/CH1/2024_0101_090000_002.MOV");
        File newer = new File(root, "Record/UID1/CH1/2024_0102_090000_001.MOV");
        for (File file : new File[]{photo, older, newer}) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Every file gets the same small JPEG bytes, the .MOV files included.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The older recording's timestamp is set one minute before the newer one's; with that,
        // item 1 must open the newer recording.
        older.setLastModified(newer.lastModified() - 60000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridViewGalleryActivity.class).putExtra("snap", "UID1")
                .putExtra("images_path", new File(root, "Snapshot/UID1").getPath())
                .putExtra("videos_path", new File(root, "Record/UID1").getPath());
        ActivityController<GridViewGalleryActivity> controller = Robolectric.buildActivity(GridViewGalleryActivity.class, intent).setup();
        GridViewGalleryActivity gallery = controller.get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        LocalPlaybackActivity player = Robolectric.buildActivity(LocalPlaybackActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        assertEquals(newer.getPath(), shadowOf(player.videoView).getVideoPath());
        // onPrepared is called by hand, and after it the player must be playing.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(player.videoView.isPlaying());
        player.playPauseButton.performClick();
        assertFalse(player.videoView.isPlaying());
        long t = SystemClock.uptimeMillis();
        // Each row is {action, x, time offset}: the finger moves from x 300 to x 100 at y 100 over
        // 40 ms, a leftward swipe that must switch to the older recording.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 300, 0}, {MotionEvent.ACTION_MOVE, 200, 20}, {MotionEvent.ACTION_UP, 100, 40}}) {
            player.videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + move[2], move[0], move[1], 100, 0));
        }
        assertEquals(older.getPath(), shadowOf(player.videoView).getVideoPath());

        grid.performItemClick(null, 0, 0);
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        // IMG_20240102_150405 gives 2024/01/02 and 3:04PM, with the hour 15 shown as 3 PM and the
        // seconds dropped.
        assertEquals("2024/01/02", text(viewer, R.id.title_txt));
        assertEquals("3:04PM", text(viewer, R.id.title_txt_bottom));
        viewer.findViewById(R.id.singleImage_view_btn_del).performClick();
        confirm();
        assertFalse(photo.exists());
        assertTrue(viewer.isFinishing());

        // After the pause and resume, idling the looper lets the grid update to the two remaining
        // files.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
    }
}
