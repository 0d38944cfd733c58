/*
 * Drives IjkPlaybackActivity under Robolectric with the extras a caller would pass, then reads its
 * views, toasts, dialogs, result intent and started intents. In mode 0 it gets a clip on the
 * rule's camera, with the camera's card path in fPath and an HTTP URL in path, and lock and unlock
 * are checked by looking for the file under the card folder. In mode 1 it gets a file in
 * StoragePaths.videoDir, and the album, share and cut actions are checked. Work that finishes
 * later is waited on with await until a condition holds, and confirmation dialogs are answered
 * with confirm.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.cc.hongqi.smartdvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import storage.StoragePaths;

/** IjkPlaybackActivity plays a camera clip (resolution, lock, unlock) or a phone clip (save, share, cut). */
@RunWith(RobolectricTestRunner.class)
public class IjkPlaybackTest {
    /**
     * Gives each test a camera reachable at cam.camera.address() whose files live under the folder
     * cam.card, so a change made on the camera side can be checked on disk.
     */
    @Rule
    public CameraRule cam = new CameraRule();

    @Test
    public void playsACameraClipWithItsResolutionLocksAndUnlocks() throws Exception {
        // Any .MP4 on the card will do, since list() order is unspecified; indexing [0] fails at
        // once if the card holds no clip.
        String name = new File(cam.card, "CARDV/MOVIE").list((dir, n) -> n.endsWith(".MP4"))[0];
        String url = "http://" + cam.camera.address() + "/CARDV/MOVIE/";
        // lock false means the first lock press asks to lock, and pos 4 must come back unchanged
        // in the result.
        Intent intent = new Intent().putExtra("mode", 0).putExtra("pos", 4).putExtra("lock", false)
                .putExtra("fPath", "A:\\CARDV\\MOVIE\\" + name).putExtra("path", url + name)
                .putExtra("videoTime", "2024/01/01  12:00:00").putExtra("size", "1.20MB");
        final IjkPlaybackActivity playback = Robolectric.buildActivity(IjkPlaybackActivity.class, intent).setup().get();
        // The resolution label is filled only after the stream opens, so both it and the
        // three-second total are waited for instead of read straight after setup.
        await(() -> text(playback, R.id.txt_total).equals("00:03") && text(playback, R.id.txtResolution).length() > 0);
        assertEquals("1920x1080", text(playback, R.id.txtResolution));
        // 1500 ms of main-looper time must read 00:01, so the label is expected to show whole
        // elapsed seconds, not rounded ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(playback, R.id.txt_current));

        // Each press opens a confirm dialog; after the lock toast the clip must be in the card's
        // MOVIE/RO folder, and after the unlock toast back in MOVIE.
        playback.findViewById(R.id.btn_lock).performClick();
        confirm();
        await(() -> playback.getString(R.string.lock_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(cam.card, "CARDV/MOVIE/RO/" + name).isFile());
        playback.findViewById(R.id.btn_lock).performClick();
        confirm();
        await(() -> playback.getString(R.string.unlock_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(cam.card, "CARDV/MOVIE/" + name).isFile());
        // Waits for the total to show again after the unlock, so the back press below runs with
        // the player loaded.
        await(() -> text(playback, R.id.txt_total).equals("00:03"));

        playback.findViewById(R.id.bar_left_imgBtn).performClick();
        // After a lock and an unlock, pos, fPath and path in the result must equal the values
        // passed in.
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        Intent result = shadowOf(playback).getResultIntent();
        assertEquals(4, result.getIntExtra("pos", -1));
        assertEquals("A:\\CARDV\\MOVIE\\" + name, result.getStringExtra("fPath"));
        assertEquals(url + name, result.getStringExtra("path"));
    }

    @Test
    public void playsAPhoneClipSavesSharesAndOpensTheCut() throws Exception {
        File clip = new File(StoragePaths.videoDir, "2024_0101_120000_001.mp4");
        Files.copy(new File(cam.card, "CARDV/MOVIE").listFiles((dir, n) -> n.endsWith(".MP4"))[0].toPath(), clip.toPath());
        // rows holds each media-store insert in order from index 0, and file(n) reads back the
        // bytes written for the nth insert, counting from 1.
        GalleryProvider gallery = GalleryProvider.install();
        Intent intent = new Intent().putExtra("mode", 1).putExtra("pos", 1).putExtra("path", clip.getPath())
                .putExtra("name", clip.getName()).putExtra("resolution", "1920x1080").putExtra("size", "1.20MB")
                .putExtra("videoTime", "2024/01/01  12:00");
        final IjkPlaybackActivity playback = Robolectric.buildActivity(IjkPlaybackActivity.class, intent).setup().get();
        await(() -> text(playback, R.id.txt_total).equals("00:03"));
        assertEquals("1920x1080", text(playback, R.id.txtResolution));
        // A phone clip has no camera-side lock, so the lock button is hidden.
        assertEquals(View.GONE, playback.findViewById(R.id.btn_lock).getVisibility());

        playback.findViewById(R.id.btn_sync).performClick();
        assertEquals("video/*", gallery.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(clip.length(), gallery.file(1).length());
        await(() -> playback.getString(R.string.sync_album).equals(ShadowToast.getTextOfLatestToast()));

        playback.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(playback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());

        playback.findViewById(R.id.btn_crop_video).performClick();
        Intent cut = shadowOf(playback).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(clip.getPath(), cut.getStringExtra("path"));
        // Opening the cut hands the same path to VideoEditActivity and finishes playback.
        assertTrue(playback.isFinishing());
    }

    @Test
    public void aDamagedClipShowsTheDialogAndLeaves() throws Exception {
        File clip = new File(StoragePaths.videoDir, "2024_0101_120000_002.mp4");
        // Four arbitrary bytes are not a playable video, so opening fails.
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4});
        final IjkPlaybackActivity playback = Robolectric.buildActivity(IjkPlaybackActivity.class,
                new Intent().putExtra("mode", 1).putExtra("path", clip.getPath())).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(playback.getString(R.string.video_damaged), dialogText());
        confirm();
        // Idling runs whatever the confirm press queued before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playback.isFinishing());
    }

    @Test
    public void aFailedLockOrUnlockPlaysOn() throws Exception {
        String name = new File(cam.card, "CARDV/MOVIE").list((dir, n) -> n.endsWith(".MP4"))[0];
        File clip = new File(StoragePaths.videoDir, name);
        Files.copy(new File(cam.card, "CARDV/MOVIE/" + name).toPath(), clip.toPath());
        // The clip plays from a local copy while the camera is stopped, so playback works but
        // every lock or unlock request fails.
        cam.camera.stop();
        // false exercises a failed lock and true a failed unlock, each in a fresh activity.
        for (boolean locked : new boolean[]{false, true}) {
            Intent intent = new Intent().putExtra("mode", 0).putExtra("lock", locked)
                    .putExtra("fPath", "A:\\CARDV\\MOVIE\\" + name).putExtra("path", clip.getPath());
            final IjkPlaybackActivity playback = Robolectric.buildActivity(IjkPlaybackActivity.class, intent).setup().get();
            await(() -> playback.videoView.isPlaying());
            playback.findViewById(R.id.btn_lock).performClick();
            confirm();
            int fail = locked ? R.string.unlock_fail : R.string.lock_fail;
            await(() -> playback.getString(fail).equals(ShadowToast.getTextOfLatestToast()));
            // After the failure toast the player must be playing again, so a failed request does
            // not leave the video paused.
            await(() -> playback.videoView.isPlaying());
        }
    }
}
