/*
 * Tests the clip cutter on real MP4 files built with mp4parser. VideoEditActivity cuts a span of a
 * clip into StoragePaths.videoDir and starts LaterVideoEditActivity on the result. That activity
 * then saves, shares, re-cuts and plays the cut. The main test follows the state passed between
 * the two activities: the cut's path in the intent, and the source path and hasCut flag in the
 * "videoEidt" preferences, which re-cut uses to reopen the source clip. The other tests open
 * LaterVideoEditActivity directly on a clip, with nothing stored in the preferences.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.cc.hongqi.smartdvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.TextTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import storage.StoragePaths;

/** Cut a span of a phone clip, then preview, save, share and re-cut it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A clip of the given seconds: one timed text sample a second. */
    static File writeClip(File file, int seconds) throws Exception {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < seconds; i++) track.getSubs().add(new TextTrackImpl.Line(i * 1000L, i * 1000L + 1000, "s" + i));
        Movie movie = new Movie();
        movie.addTrack(track);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    @Test
    public void cutsOneToThreeSecondsThenPreviewSavesSharesAndRecuts() throws Exception {
        // videoDir is a static field, so the test points it at its own folder; the cut is expected
        // to be written beside the clip there.
        StoragePaths.videoDir = tmp.newFolder("MOVIE").getPath();
        File clip = writeClip(new File(StoragePaths.videoDir, "2024_0101_120000_001.mp4"), 5);
        final VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent().putExtra("path", clip.getPath())).setup().get();
        // The end label is set only once the clip has been read, so waiting on it also waits for
        // loading.
        await(() -> text(edit, R.id.txt_end).equals("End 00:05"));
        edit.startBar.setProgress(1500); // no sync-sample table: snaps back to the sample at 1 s
        edit.endBar.setProgress(3000);
        edit.findViewById(R.id.btn_cut).performClick();
        // await returns the first non-null intent, which is the preview launched by the cut.
        Intent preview = await(() -> shadowOf(edit).getNextStartedActivity());

        assertEquals(LaterVideoEditActivity.class.getName(), preview.getComponent().getClassName());
        File cut = new File(preview.getStringExtra("path"));
        assertEquals(StoragePaths.videoDir, cut.getParent());
        // A 1-to-3-second cut of the 5-second clip must be non-empty and smaller than the whole
        // clip.
        assertTrue(cut.length() > 0 && cut.length() < clip.length());
        SharedPreferences prefs = edit.getSharedPreferences("videoEidt", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("hasCut", false));
        assertEquals(clip.getPath(), prefs.getString("videoEditPath", null));
        assertTrue(edit.isFinishing());

        final LaterVideoEditActivity later = Robolectric.buildActivity(LaterVideoEditActivity.class, preview).setup().get();
        // A total of 00:02 matches the span from 1 s to 3 s.
        await(() -> text(later, R.id.txt_total).equals("00:02"));

        // The provider installed here records the MediaStore rows the save inserts, and file(1)
        // must then hold the same bytes as the cut.
        GalleryProvider gallery = GalleryProvider.install();
        later.findViewById(R.id.btn_save).performClick();
        assertEquals("DCIM/Smart DVR", gallery.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(cut.getName(), gallery.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(Files.readAllBytes(cut.toPath()), Files.readAllBytes(gallery.file(1).toPath()));
        // The "saved" dialog can appear after the click returns, so the test waits until it is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Saved to the gallery", dialogText());

        later.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(later).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the actual ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());

        // Re-cut reopens VideoEditActivity on the source clip stored in the preferences, finishes
        // the preview, and keeps the cut file.
        later.findViewById(R.id.btn_recut).performClick();
        Intent recut = shadowOf(later).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), recut.getComponent().getClassName());
        assertEquals(clip.getPath(), recut.getStringExtra("path"));
        assertTrue(later.isFinishing());
        assertTrue("a shared cut is kept", cut.exists());
    }

    @Test
    @Config(qualifiers = "land")
    public void tapOnThePreviewTogglesTheBarsInLandscape() throws Exception {
        File clip = writeClip(tmp.newFile("2024_0101_120000_CUT.mp4"), 2);
        LaterVideoEditActivity later = Robolectric.buildActivity(LaterVideoEditActivity.class,
                new Intent().putExtra("path", clip.getPath())).setup().get();
        View video = later.findViewById(R.id.layout_video);
        // A DOWN then UP at the same point counts as a tap; in the landscape configuration it
        // hides both bars.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.INVISIBLE, later.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.INVISIBLE, later.findViewById(R.id.button_bar).getVisibility());
    }

    @Test
    public void aRecutWithNoStoredSourceKeepsTheClipItOpens() throws Exception {
        File clip = writeClip(tmp.newFile("2024_0101_120000_CUT.mp4"), 2);
        LaterVideoEditActivity later = Robolectric.buildActivity(LaterVideoEditActivity.class,
                new Intent().putExtra("path", clip.getPath())).setup().get();
        // Nothing was stored in the preferences here, so re-cut passes on the clip the preview
        // opened and does not delete it.
        later.findViewById(R.id.btn_recut).performClick();
        assertEquals(clip.getPath(), shadowOf(later).getNextStartedActivity().getStringExtra("path"));
        assertTrue(clip.exists());
    }

    @Test
    public void aPausedPreviewStaysPausedWhenTheUserComesBack() throws Exception {
        File clip = writeClip(tmp.newFile("2024_0101_120000_CUT.mp4"), 5);
        ActivityController<LaterVideoEditActivity> controller = Robolectric.buildActivity(LaterVideoEditActivity.class,
                new Intent().putExtra("path", clip.getPath())).setup();
        LaterVideoEditActivity later = controller.get();
        // Playback starts by itself after setup; the test waits for that before pausing.
        await(() -> later.videoView.isPlaying());
        later.findViewById(R.id.btn_playpause).performClick();
        // A full pause, stop, restart and resume cycle after the user's pause must leave the video
        // paused.
        controller.pause().stop().restart().resume();
        assertFalse(later.videoView.isPlaying());
    }
}
