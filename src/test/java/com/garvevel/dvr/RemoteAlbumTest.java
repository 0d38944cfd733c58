/*
 * Exercises RemoteActivity, the album of card files that CameraRule's camera serves, through its
 * video and photo fragments. Before each test, two HTTP commands put the camera into the state the
 * activity starts from. The tests then open the activity and wait for items and thumbnails to
 * arrive. They cover paging under date headers, search, leaving, playing, locking, deleting,
 * downloading with and without free space, a refresh on one firmware value, and a refused command.
 * The camera's command log is the main way to check which requests were sent and in what order.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.LocalAlbumTest.confirm;
import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import dialog.ConfirmDialog;
import model.MediaItem;
import storage.StoragePaths;

/** The camera's album against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAlbumTest {
    @Rule
    public CameraRule cam = new CameraRule();

    @Before
    public void startCamera() throws Exception {
        // Several tests download to external storage, so its state is set to mounted before any
        // activity exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the live view leaves it: the app's session open, the camera in playback mode
        new URL("http://" + cam.camera.address() + "/?custom=1&cmd=3035").openStream().close();
        new URL("http://" + cam.camera.address() + "/?custom=1&cmd=3001&par=2").openStream().close();
    }

    /** With the extras LiveView3Activity passes for the stand-in's firmware 1.0.43.229. */
    private static RemoteActivity start() {
        // Every test except the 0xE0 one opens the activity with both of these extras.
        Intent intent = new Intent().putExtra("fw_version", 229).putExtra("version", "1.0.43.229");
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    private RemoteActivity open() throws Exception {
        RemoteActivity activity = start();
        // Waits for the default card: three videos and two photos, not counting headers. It also
        // waits for the thumbnail at index 1 of each list, which is the first file after the date
        // header at index 0.
        await(() -> count(activity.videoItems) == 3 && count(activity.photoItems) == 2
                && activity.videoItems.get(1).thumbnail != null && activity.photoItems.get(1).thumbnail != null);
        return activity;
    }

    private static int count(List<MediaItem> items) {
        int n = 0;
        // Items of type 5 are date headers and are skipped. For example, one header plus three
        // clips counts as 3.
        for (MediaItem item : items) n += item.type == 5 ? 0 : 1;
        return n;
    }

    /**
     * row() makes the last row exist. The fragment's listener is then called by hand, first with a
     * 100-pixel downward scroll and then with the idle state; the counts that follow show this is
     * what loads the next page.
     */
    private static void scrollToEnd(RemoteVideoFragment videos) {
        row(videos.getView(), videos.items.size() - 1);
        videos.scrollListener.onScrolled(videos.recyclerView, 0, 100);
        videos.scrollListener.onScrollStateChanged(videos.recyclerView, RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void listsWithThumbnailsLoadsMoreSearchesAndLeaves() throws Exception {
        File clip = new File(cam.card, "CARDV/MOVIE").listFiles()[0];
        // Copies the first card clip eleven times, for i from 10 to 20, giving 14 clips with the
        // card's three. The names follow the pattern 2020_0101_1200ii_0ii.MP4.
        for (int i = 10; i < 21; i++) {
            Files.copy(clip.toPath(), new File(cam.card, "CARDV/MOVIE/2020_0101_1200" + i + "_0" + i + ".MP4").toPath());
        }
        RemoteActivity activity = start();
        // With 14 clips, the first page shows 10. One scroll brings in all 14. A second scroll
        // finds nothing more and clears videoHasData. A third only shows the load_complete toast.
        await(() -> count(activity.videoItems) == 10);
        MediaItem header = activity.videoItems.get(0);
        assertEquals(5, header.type);
        // The header's flag shows the today string when the header date equals activity.todayDate,
        // and otherwise shows the date itself.
        String flag = ((TextView) row(activity.videoFragment.getView(), 0).findViewById(R.id.txt_flag)).getText().toString();
        assertEquals(header.today ? activity.getString(R.string.today) : header.date, flag);
        assertEquals(header.date.equals(activity.todayDate), header.today);

        RemoteVideoFragment videos = (RemoteVideoFragment) activity.videoFragment;
        scrollToEnd(videos);
        await(() -> count(activity.videoItems) == 14);
        scrollToEnd(videos);
        await(() -> !activity.videoHasData);
        scrollToEnd(videos);
        assertEquals(activity.getString(R.string.load_complete), ShadowToast.getTextOfLatestToast());

        // Picking wheel entry 1 and pressing OK must narrow the lists to fewer than three videos
        // and exactly one photo. The last command sent must be 8013 with a str parameter.
        activity.findViewById(R.id.search_btn).performClick();
        activity.wheelView.setCurrentItem(1);
        activity.findViewById(R.id.ok_btn).performClick();
        await(() -> count(activity.videoItems) < 3 && count(activity.photoItems) == 1);
        assertTrue(cam.camera.commands().get(cam.camera.commands().size() - 1).startsWith("cmd=8013&str="));

        // On leaving, 2001 par=1 must appear after the last 3001 par=1, so the order of these two
        // requests is checked, not just their presence.
        activity.findViewById(R.id.back_btn).performClick();
        await(activity::isFinishing);
        List<String> commands = cam.camera.commands();
        assertTrue(commands.indexOf("cmd=2001&par=1") > commands.lastIndexOf("cmd=3001&par=1"));
    }

    @Test
    public void playsDeletesLocksAndUnlocks() throws Exception {
        RemoteActivity activity = open();
        RemoteVideoFragment videos = (RemoteVideoFragment) activity.videoFragment;
        // Index 1 is the first clip after the date header.
        MediaItem clip = activity.videoItems.get(1);
        row(videos.getView(), 1).performClick();
        // A plain row tap starts the player with the clip's URL under /CARDV/MOVIE/ and the card
        // path held in the item.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://" + cam.camera.address() + "/CARDV/MOVIE/" + clip.name, play.getStringExtra("path"));
        assertEquals(clip.filePath, play.getStringExtra("fPath"));

        // The lock icon toggles. The first confirmed tap sets locked and moves the file into RO.
        // The second clears locked, shows unlock_suc and puts the file back in MOVIE.
        row(videos.getView(), 1).findViewById(R.id.img_lock).performClick();
        confirm();
        await(() -> clip.locked);
        assertTrue(new File(cam.card, "CARDV/MOVIE/RO/" + clip.name).isFile());
        row(videos.getView(), 1).findViewById(R.id.img_lock).performClick();
        confirm();
        await(() -> !clip.locked);
        assertEquals(activity.getString(R.string.unlock_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(cam.card, "CARDV/MOVIE/" + clip.name).isFile());

        // In edit mode a row tap selects instead of playing. After confirm, trash removes the row
        // from the list at once, leaving two clips. Removal on the card is awaited and must have
        // been sent as 4003 with the backslash card path.
        activity.findViewById(R.id.edit_btn).performClick();
        row(videos.getView(), 1).performClick();
        activity.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertEquals(2, count(activity.videoItems));
        await(() -> !new File(cam.card, "CARDV/MOVIE/" + clip.name).exists());
        assertTrue(cam.camera.commands().contains("cmd=4003&str=A:\\CARDV\\MOVIE\\" + clip.name));

        activity.findViewById(R.id.photo_btn).performClick();
        // Idles the looper so the photo tab is showing before its items are read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaItem photo = activity.photoItems.get(1);
        activity.findViewById(R.id.edit_btn).performClick();
        row(activity.photoFragment.getView(), 1).performClick();
        activity.findViewById(R.id.trash_btn).performClick();
        confirm();
        await(() -> !new File(cam.card, "CARDV/PHOTO/" + photo.name).exists());
        assertTrue(cam.camera.commands().contains("cmd=4003&str=A:\\CARDV\\PHOTO\\" + photo.name));
    }

    @Test
    public void downloadsIntoThePhonesAlbum() throws Exception {
        // Registers 1 << 20 (1,048,576) blocks as total, free and available, which is enough for
        // the free-space check to pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        RemoteActivity activity = open();
        activity.findViewById(R.id.edit_btn).performClick();
        // select_btn selects every clip, which is why the progress text counts out of 3.
        activity.findViewById(R.id.select_btn).performClick();
        activity.findViewById(R.id.download_btn).performClick();
        confirm();
        assertTrue(ShadowDialog.getLatestDialog() instanceof dialog.ProgressDialog);
        // The progress text reads the file number out of 3, then the bytes done as -- or a
        // decimal, then the total in MB with one or two decimals, for example 1/3 --/3.6 MB.
        assertTrue(dialogText(), dialogText().matches("\\d/3 (--|\\d+\\.\\d+)/\\d+\\.\\d{1,2} MB"));
        await(() -> activity.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Only type 0 items are compared, which skips the headers. Each downloaded clip must be
        // the same length as its card copy.
        for (MediaItem item : activity.videoItems) {
            if (item.type == 0) {
                assertEquals(new File(cam.card, "CARDV/MOVIE/" + item.name).length(), new File(StoragePaths.videoDir, item.name).length());
            }
        }

        activity.findViewById(R.id.photo_btn).performClick();
        MediaItem photo = activity.photoItems.get(1);
        // Tapping a photo outside edit mode and confirming saves it to photoDir.
        // startSingleDownload then runs again on the same photo, and the file must still match the
        // card's length. A later tap opens the detail screen on the local path.
        row(activity.photoFragment.getView(), 1).performClick();
        confirm();
        File saved = new File(StoragePaths.photoDir, photo.name);
        await(() -> activity.progressDialog == null && saved.isFile());
        activity.startSingleDownload(photo);
        await(() -> activity.progressDialog == null);
        assertEquals(new File(cam.card, "CARDV/PHOTO/" + photo.name).length(), saved.length());
        row(activity.photoFragment.getView(), 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(saved.getAbsolutePath(), detail.getStringExtra("path"));

        // A freshly built LocalActivity must then list the three downloaded clips and the one
        // saved photo in its static lists.
        Robolectric.buildActivity(LocalActivity.class).setup();
        await(() -> count(LocalActivity.videoList) == 3 && count(LocalActivity.photoList) == 1);
    }

    @Test
    public void refusesToDownloadWhenSpaceIsLow() throws Exception {
        // 1000 blocks with only 10 free and 10 available is too little. The progress dialog must
        // end, the dialog must say memory_not_enough, and the phone's video folder must stay
        // empty.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        RemoteActivity activity = open();
        activity.findViewById(R.id.edit_btn).performClick();
        row(activity.videoFragment.getView(), 1).performClick();
        activity.findViewById(R.id.download_btn).performClick();
        confirm();
        await(() -> activity.progressDialog == null);
        assertEquals(activity.getString(R.string.memory_not_enough), dialogText());
        assertEquals(0, new File(StoragePaths.videoDir).list().length);
    }

    @Test
    public void onFirmwareE0TheVideoTabIsToldOfItsClearedList() throws Exception {
        // Only fw_version 0xE0 is passed here, with no version extra.
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, new Intent().putExtra("fw_version", 0xE0)).setup().get();
        await(() -> count(activity.videoItems) == 3);
        activity.findViewById(R.id.photo_btn).performClick();
        await(() -> count(activity.photoItems) == 2);
        // The anonymous observer cannot assign a local variable, so it sets a flag inside a
        // one-element array. The flag must be set by the time the click that switches back to the
        // video tab returns.
        final boolean[] told = {false};
        ((RemoteVideoFragment) activity.videoFragment).adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        activity.findViewById(R.id.video_btn).performClick();
        assertTrue(told[0]);
    }

    @Test
    public void aRefusedModeSwitchEndsInTheFailureDialog() throws Exception {
        RemoteActivity activity = open();
        // From here every 3001 request is answered with -1. After Back, the log must hold exactly
        // three 3001 par=1 requests before the switch_mode_fail dialog appears.
        cam.camera.answer(3001, -1);
        activity.findViewById(R.id.back_btn).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertEquals(activity.getString(R.string.switch_mode_fail), dialogText());
        assertEquals(3, Collections.frequency(cam.camera.commands(), "cmd=3001&par=1"));
    }
}
