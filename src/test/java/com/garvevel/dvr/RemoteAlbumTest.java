package com.garvevel.dvr;

import static com.garvevel.dvr.LocalAlbumTest.confirm;
import static com.garvevel.dvr.LocalAlbumTest.row;
import static com.garvevel.dvr.LocalAlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import model.MediaItem;
import standin.CameraStandIn;
import storage.StoragePaths;

/** Job 15: the camera's album against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAlbumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    private File card;

    @Before
    public void startCamera() throws Exception {
        card = tmp.newFolder("card");
        camera = new CameraStandIn(card).start();
        System.setProperty("camera.address", camera.address());
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the live view leaves it: the app's session open, the camera in playback mode
        new URL("http://" + camera.address() + "/?custom=1&cmd=3035").openStream().close();
        new URL("http://" + camera.address() + "/?custom=1&cmd=3001&par=2").openStream().close();
    }

    @After
    public void stopCamera() {
        camera.stop();
        System.clearProperty("camera.address");
    }

    /** With the extras LiveView3Activity passes for the stand-in's firmware 1.0.43.229. */
    private static RemoteActivity start() {
        Intent intent = new Intent().putExtra("fw_version", 229).putExtra("version", "1.0.43.229");
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    private RemoteActivity open() throws Exception {
        RemoteActivity activity = start();
        waitFor(() -> count(activity.videoItems) == 3 && count(activity.photoItems) == 2
                && activity.videoItems.get(1).thumbnail != null && activity.photoItems.get(1).thumbnail != null);
        return activity;
    }

    private static int count(List<MediaItem> items) {
        int n = 0;
        for (MediaItem item : items) n += item.type == 5 ? 0 : 1;
        return n;
    }

    private static void scrollToEnd(RemoteVideoFragment videos) {
        row(videos.getView(), videos.items.size() - 1);
        videos.scrollListener.onScrolled(videos.recyclerView, 0, 100);
        videos.scrollListener.onScrollStateChanged(videos.recyclerView, 0);
    }

    @Test
    public void listsWithThumbnailsLoadsMoreSearchesAndLeaves() throws Exception {
        File clip = new File(card, "CARDV/MOVIE").listFiles()[0];
        for (int i = 10; i < 21; i++) {
            Files.copy(clip.toPath(), new File(card, "CARDV/MOVIE/2020_0101_1200" + i + "_0" + i + ".MP4").toPath());
        }
        RemoteActivity activity = start();
        waitFor(() -> count(activity.videoItems) == 10);
        MediaItem header = activity.videoItems.get(0);
        assertEquals(5, header.type);
        String flag = ((TextView) row(activity.videoFragment.getView(), 0).findViewById(R.id.txt_flag)).getText().toString();
        assertEquals(header.today ? activity.getString(R.string.today) : header.date, flag);
        assertEquals(header.date.equals(activity.todayDate), header.today);

        RemoteVideoFragment videos = (RemoteVideoFragment) activity.videoFragment;
        scrollToEnd(videos);
        waitFor(() -> count(activity.videoItems) == 14);
        scrollToEnd(videos);
        waitFor(() -> !activity.videoHasData);
        scrollToEnd(videos);
        assertEquals(activity.getString(R.string.load_complete), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.search_btn).performClick();
        activity.wheelView.setCurrentItem(1);
        activity.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> count(activity.videoItems) < 3 && count(activity.photoItems) == 1);
        assertTrue(camera.commands().get(camera.commands().size() - 1).startsWith("cmd=8013&str="));

        activity.findViewById(R.id.back_btn).performClick();
        waitFor(activity::isFinishing);
        List<String> commands = camera.commands();
        assertTrue(commands.indexOf("cmd=2001&par=1") > commands.lastIndexOf("cmd=3001&par=1"));
    }

    @Test
    public void playsDeletesLocksAndUnlocks() throws Exception {
        RemoteActivity activity = open();
        RemoteVideoFragment videos = (RemoteVideoFragment) activity.videoFragment;
        MediaItem clip = activity.videoItems.get(1);
        row(videos.getView(), 1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(clip.path, play.getStringExtra("path"));
        assertEquals(clip.filePath, play.getStringExtra("fPath"));

        row(videos.getView(), 1).findViewById(R.id.img_lock).performClick();
        confirm();
        waitFor(() -> clip.locked);
        assertTrue(new File(card, "CARDV/MOVIE/RO/" + clip.name).isFile());
        row(videos.getView(), 1).findViewById(R.id.img_lock).performClick();
        confirm();
        waitFor(() -> !clip.locked);
        assertEquals(activity.getString(R.string.unlock_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(card, "CARDV/MOVIE/" + clip.name).isFile());

        activity.findViewById(R.id.edit_btn).performClick();
        row(videos.getView(), 1).performClick();
        activity.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertEquals(2, count(activity.videoItems));
        waitFor(() -> !new File(card, "CARDV/MOVIE/" + clip.name).exists());
    }

    @Test
    public void downloadsIntoThePhonesAlbum() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        RemoteActivity activity = open();
        activity.findViewById(R.id.edit_btn).performClick();
        activity.findViewById(R.id.select_btn).performClick();
        activity.findViewById(R.id.download_btn).performClick();
        confirm();
        assertTrue(ShadowDialog.getLatestDialog() instanceof dialog.ProgressDialog);
        waitFor(() -> activity.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        for (MediaItem item : activity.videoItems) {
            if (item.type == 0) {
                assertEquals(new File(card, "CARDV/MOVIE/" + item.name).length(), new File(StoragePaths.videoDir, item.name).length());
            }
        }

        activity.findViewById(R.id.photo_btn).performClick();
        MediaItem photo = activity.photoItems.get(1);
        row(activity.photoFragment.getView(), 1).performClick();
        confirm();
        File saved = new File(StoragePaths.photoDir, photo.name);
        waitFor(() -> activity.progressDialog == null && saved.isFile());
        activity.startSingleDownload(photo);
        waitFor(() -> activity.progressDialog == null);
        assertEquals(new File(card, "CARDV/PHOTO/" + photo.name).length(), saved.length());
        row(activity.photoFragment.getView(), 1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(saved.getAbsolutePath(), detail.getStringExtra("path"));

        Robolectric.buildActivity(LocalActivity.class).setup();
        waitFor(() -> count(LocalActivity.videoList) == 3 && count(LocalActivity.photoList) == 1);
    }

    @Test
    public void refusesToDownloadWhenSpaceIsLow() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        RemoteActivity activity = open();
        activity.findViewById(R.id.edit_btn).performClick();
        row(activity.videoFragment.getView(), 1).performClick();
        activity.findViewById(R.id.download_btn).performClick();
        confirm();
        waitFor(() -> activity.progressDialog == null);
        assertEquals(activity.getString(R.string.memory_not_enough),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(0, new File(StoragePaths.videoDir).list().length);
    }
}
