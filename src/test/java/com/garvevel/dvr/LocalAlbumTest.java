package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {

    @Before
    public void setUp() {
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
    }

    static File write(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static View row(View root, int position) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocalActivity open() throws Exception {
        File videos = new File(StoragePaths.videoDir), photos = new File(StoragePaths.photoDir);
        write(videos, "2024_0315_102030_001.MP4");
        write(videos, "2024_0315_102030_001.JPG");
        write(videos, "2024_0316_090000_002.MP4");
        write(photos, "2024_0316_090500_003.JPG");
        LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();
        waitFor(() -> LocalActivity.videoList.size() == 4 && LocalActivity.photoList.size() == 2
                && LocalActivity.videoList.get(3).size != null);
        return activity;
    }

    @Test
    public void listsByDateSelectsAllAndDeletes() throws Exception {
        LocalActivity activity = open();
        assertEquals(5, LocalActivity.videoList.get(0).type);
        assertEquals("2024/03/16", ((TextView) row(activity.videoFragment.getView(), 0).findViewById(R.id.txt_flag)).getText().toString());
        activity.findViewById(R.id.edit_btn).performClick();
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
        assertEquals(1, detail.getIntExtra("curPos", 0));
        activity.findViewById(R.id.edit_btn).performClick();
        row(activity.photoFragment.getView(), 1).performClick();
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ArrayList<?> files = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
    }

    @Test
    public void displayShowsOnePhoto() throws Exception {
        write(new File(StoragePaths.photoDir), "2024_0315_102030_001.JPG");
        Intent intent = new Intent().putExtra("name", "2024_0315_102030_001.JPG");
        LocalDisplayActivity activity = Robolectric.buildActivity(LocalDisplayActivity.class, intent).setup().get();
        assertNotNull(activity.bitmap);
        assertNotNull(((ImageView) activity.findViewById(R.id.imgView)).getDrawable());
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
