/*
 * Drives Playback4Activity in Robolectric, first against a clip on the card that CameraRule serves
 * over HTTP and then against clips written to the phone's video folder. The first test plays a
 * card clip and locks it, then checks the result intent that Back sends to the caller. The second
 * test drags across the video view to switch to the other phone clip. The third checks that resume
 * returns quickly even when the camera's socket never answers. Each test builds its own activity
 * and polls on-screen text through TestSupport.await, because loading finishes off the main
 * thread.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cc.hongqi.smartdvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import storage.StoragePaths;

/** Playback4Activity, IjkPlaybackActivity's older twin, plays a camera clip on the Vitamio stand-in and locks it. */
@RunWith(RobolectricTestRunner.class)
public class Playback4Test {
    @Rule
    public CameraRule cam = new CameraRule();

    @Test
    public void playsACameraClipAndLocksIt() throws Exception {
        // Takes the first .MP4 that the rule put under CARDV/MOVIE. If the folder holds no match,
        // the array is empty and indexing it throws.
        String name = new File(cam.card, "CARDV/MOVIE").list((dir, n) -> n.endsWith(".MP4"))[0];
        // The extras describe one album row. fPath is the card path with backslashes, path is the
        // HTTP URL of the same file, and pos must come back unchanged in the result at the end.
        Intent intent = new Intent().putExtra("mode", 0).putExtra("pos", 2).putExtra("lock", false)
                .putExtra("fPath", "A:\\CARDV\\MOVIE\\" + name)
                .putExtra("path", "http://" + cam.camera.address() + "/CARDV/MOVIE/" + name)
                .putExtra("videoTime", "2024/01/01  12:00:00").putExtra("size", "1.20MB");
        final Playback4Activity playback = Robolectric.buildActivity(Playback4Activity.class, intent).setup().get();
        // Total reads 00:03 once the player knows the clip's length. After that, the resolution
        // only has to be digits on both sides of an x.
        await(() -> text(playback, R.id.txt_total).equals("00:03"));
        assertTrue(text(playback, R.id.txtResolution).matches("\\d+x\\d+"));
        // 1500 ms of main-looper time must show 00:01, so the position label shows whole elapsed
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(playback, R.id.txt_current));

        playback.findViewById(R.id.btn_lock).performClick();
        // confirm() accepts the dialog that the lock button opens. The toast must then be
        // lock_suc, and the file must have moved into RO on the card.
        confirm();
        await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(playback.getString(R.string.lock_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(cam.card, "CARDV/MOVIE/RO/" + name).isFile());

        // Back must end with RESULT_OK and return the same pos, along with the card path and URL
        // that now point inside RO. The caller needs these to update its row 2.
        playback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        Intent result = shadowOf(playback).getResultIntent();
        assertEquals(2, result.getIntExtra("pos", -1));
        assertEquals("A:\\CARDV\\MOVIE\\RO\\" + name, result.getStringExtra("fPath"));
        assertEquals("http://" + cam.camera.address() + "/CARDV/MOVIE/RO/" + name, result.getStringExtra("path"));
    }

    @Test
    public void aSwipeOpensTheOtherPhoneClip() throws Exception {
        // The second argument of writeClip matches the totals read later: 00:02 for the first clip
        // and 00:05 for the second.
        File first = VideoCutTest.writeClip(new File(StoragePaths.videoDir, "2024_0101_120000_001.mp4"), 2);
        VideoCutTest.writeClip(new File(StoragePaths.videoDir, "2024_0101_120100_002.mp4"), 5);
        final Playback4Activity playback = Robolectric.buildActivity(Playback4Activity.class,
                new Intent().putExtra("mode", 1).putExtra("path", first.getPath())).setup().get();
        await(() -> text(playback, R.id.txt_total).equals("00:02"));
        View video = playback.findViewById(R.id.softMonitor);
        // A leftward drag from x 300 through 200 to 50 at a fixed y, covering 250 pixels in 20 ms,
        // must open the other clip in the folder.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 100, 0));
        await(() -> text(playback, R.id.txt_total).equals("00:05"));
    }

    @Test
    public void aCameraThatIsSlowToAnswerDoesNotHoldTheScreen() throws Exception {
        // Binds a loopback socket on a free port. The OS completes up to 50 connects on its
        // backlog, but nothing is ever accepted or answered. The helper thread closes the socket
        // after 5 s so that the hanging request ends.
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                silent.close();
            } catch (Exception ignored) {
            }
        }).start();
        Intent intent = new Intent().putExtra("mode", 0)
                .putExtra("path", "http://127.0.0.1:" + silent.getLocalPort() + "/CARDV/MOVIE/2024_0101_120000_001.MP4");
        // create and start run before the timer starts, so only resume is measured.
        ActivityController<Playback4Activity> controller = Robolectric.buildActivity(Playback4Activity.class, intent).create().start();
        long start = System.currentTimeMillis();
        controller.resume();
        // The server stays silent for 5 s, but resume must return within 3 s. So the request to
        // the camera cannot block the main thread.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }
}
