/*
 * Exercises LocalActivity's album over files written into StoragePaths.videoDir and photoDir,
 * checking the static lists videoList and photoList, the rows shown and the intents started on
 * click. Those lists mix type 5 date headers with items, newest day first, and are filled
 * asynchronously, so tests wait on their sizes before reading them. open() lays down two clips on
 * different days plus one photo, giving four video rows and two photo rows. The files are JPEG
 * bytes even under .MP4 names.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.idle;
import static com.garvevel.dvr.TestSupport.jpeg;
import static com.garvevel.dvr.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.gallery.MediaAdapter;
import model.MediaItem;
import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {

    @Before
    public void setUp() {
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
    }

    /**
     * Presses the latest dialog's positive button and idles the main looper so the work it
     * triggers, such as the delete below, is done before asserting.
     */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocalActivity open() throws Exception {
        File videos = new File(StoragePaths.videoDir), photos = new File(StoragePaths.photoDir);
        // The .JPG beside the first clip is not counted as a video: two clips and two date headers
        // make the four video rows.
        jpeg(new File(videos, "2024_0315_102030_001.MP4"), 64, 48);
        jpeg(new File(videos, "2024_0315_102030_001.JPG"), 64, 48);
        jpeg(new File(videos, "2024_0316_090000_002.MP4"), 64, 48);
        jpeg(new File(photos, "2024_0316_090500_003.JPG"), 64, 48);
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();
        // Index 3, the older clip, is awaited until its size is set, so the size fill-in has
        // reached the end of the list.
        await(() -> LocalActivity.videoList.size() == 4 && LocalActivity.photoList.size() == 2
                && LocalActivity.videoList.get(3).size != null);
        return activity;
    }

    @Test
    public void listsByDateSelectsAllAndDeletes() throws Exception {
        LocalActivity activity = open();
        // Row 0 is the header for the newest day.
        assertEquals(5, LocalActivity.videoList.get(0).type);
        assertEquals("2024/03/16", ((TextView) row(activity.videoFragment.getView(), 0).findViewById(R.id.txt_flag)).getText().toString());
        activity.findViewById(R.id.edit_btn).performClick();
        // Select all marks both clips, at 1 and 3, and the delete removes the headers too,
        // emptying the list and leaving edit mode.
        activity.findViewById(R.id.select_btn).performClick();
        assertTrue(LocalActivity.videoList.get(1).selected && LocalActivity.videoList.get(3).selected);
        activity.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertEquals(0, LocalActivity.videoList.size());
        assertFalse(new File(StoragePaths.videoDir, "2024_0316_090000_002.MP4").exists());
        assertFalse(activity.editMode);
    }

    @Test
    public void sharesSelectedPhotosAndOpensPhotoAndVideo() throws Exception {
        GalleryProvider.install();
        LocalActivity activity = open();
        row(activity.videoFragment.getView(), 1).performClick();
        // Row 1 is the newest clip; playing it starts IjkPlaybackActivity in mode 1 with the file
        // path.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(IjkPlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(LocalActivity.videoList.get(1).path, play.getStringExtra("path"));
        assertEquals(1, play.getIntExtra("mode", 0));
        activity.findViewById(R.id.photo_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(activity.photoFragment.getView(), 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isLocal", false));
        // curPos is the clicked row position, header included.
        assertEquals(1, detail.getIntExtra("curPos", 0));
        activity.findViewById(R.id.edit_btn).performClick();
        // In edit mode a row click selects instead of opening, so the share carries exactly that
        // one photo.
        row(activity.photoFragment.getView(), 1).performClick();
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ArrayList<?> files = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
    }

    @Test
    public void displayShowsOnePhoto() throws Exception {
        jpeg(new File(StoragePaths.photoDir, "2024_0315_102030_001.JPG"), 64, 48);
        Intent intent = new Intent().putExtra("name", "2024_0315_102030_001.JPG");
        LocalDisplayActivity activity = Robolectric.buildActivity(LocalDisplayActivity.class, intent).setup().get();
        assertNotNull(activity.bitmap);
        assertNotNull(((ImageView) activity.findViewById(R.id.imgView)).getDrawable());
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reboundVideoRowShowsItsOwnSizeResolutionAndDuration() throws Exception {
        LocalActivity activity = open();
        LocalVideoFragment fragment = (LocalVideoFragment) activity.videoFragment;
        MediaItem item = LocalActivity.videoList.get(1);
        View shown = row(fragment.getView(), 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.duration_layout).getVisibility());
        item.size = "1.50 MB";
        item.resolution = "1280x720";
        ((MediaAdapter.MediaViewHolder) fragment.recyclerView.getChildViewHolder(shown)).bind(item);
        assertEquals("1.50 MB", ((TextView) shown.findViewById(R.id.size_txt)).getText().toString());
        assertEquals("720P", ((TextView) shown.findViewById(R.id.resolution_txt)).getText().toString());
        item.duration = null;
        // A null duration must hide the duration block once notifyItemChanged has rebound the row.
        fragment.notifyItemChanged(1);
        idle(100);
        assertEquals(View.GONE, row(fragment.getView(), 1).findViewById(R.id.duration_layout).getVisibility());
    }

    @Test
    public void aPhotoWithAShortNameIsListedWithoutADate() throws Exception {
        jpeg(new File(StoragePaths.photoDir, "2024_0316_090500_003.JPG"), 64, 48);
        jpeg(new File(StoragePaths.photoDir, "a.JPG"), 64, 48);
        // A name too short to hold a timestamp must not stop the album loading to four rows.
        Robolectric.buildActivity(LocalActivity.class).setup();
        await(() -> LocalActivity.photoList.size() == 4);
    }

    @Test
    public void theReloadAfterACutScansTheFolderOffTheMainThread() throws Exception {
        ActivityController<LocalActivity> controller = Robolectric.buildActivity(LocalActivity.class).setup();
        // The first load, of an empty folder, is finished before the new clip is written.
        await(() -> !controller.get().loadingDialog.isShowing());
        jpeg(new File(StoragePaths.videoDir, "2024_0316_090000_002.MP4"), 64, 48);
        // The hasCut flag in the videoEidt preferences makes the next resume reload the list.
        controller.get().getSharedPreferences("videoEidt", Context.MODE_PRIVATE).edit().putBoolean("hasCut", true).commit();
        controller.pause().resume();
        // Right after resume the list is still empty, so the rescan runs in the background and its
        // two rows, header and clip, arrive later.
        assertEquals(0, LocalActivity.videoList.size());
        await(() -> LocalActivity.videoList.size() == 2);
    }
}
