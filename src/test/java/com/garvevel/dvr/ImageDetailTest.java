/*
 * Checks ImageDetailActivity for photos opened as a user opens them: from LocalActivity's album
 * over the phone's photo folder, and from RemoteActivity's list of the camera's photos. The intent
 * the list screen starts is fed to a new detail activity, and the detail's result is handed back
 * with receiveResult, so both ends of the exchange are checked. Photos are written by jpeg at
 * chosen sizes, so the resolution shown proves which file was decoded.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.jpeg;
import static com.garvevel.dvr.TestSupport.row;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cc.hongqi.smartdvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import model.MediaItem;
import storage.StoragePaths;

/** Photo detail from the phone's album (page, share, save, delete) and for a downloaded camera photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailTest {
    @Rule
    public CameraRule cam = new CameraRule();

    /**
     * Type 5 entries are date headers and become "date", so indexOf on the result gives a photo's
     * adapter row, headers included.
     */
    static ArrayList<String> names(ArrayList<MediaItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (MediaItem item : items) names.add(item.type == 5 ? "date" : item.name);
        return names;
    }

    @Test
    public void aLocalPhotoPagesSharesSavesAndIsDeletedFromTheAlbum() throws Exception {
        // The first photo is the later one by name, so newest first it sits on row 1 under the
        // single date header, making photoList three entries long.
        File first = jpeg(new File(StoragePaths.photoDir, "2024_0315_103000_002.JPG"), 64, 48);
        File second = jpeg(new File(StoragePaths.photoDir, "2024_0315_102030_001.JPG"), 32, 24);
        GalleryProvider gallery = GalleryProvider.install();
        LocalActivity album = Robolectric.buildActivity(LocalActivity.class).setup().get();
        await(() -> LocalActivity.photoList.size() == 3);
        album.findViewById(R.id.photo_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(album.photoFragment.getView(), 1).performClick();
        // peek leaves the intent queued; the same intent is reused for receiveResult when the
        // detail returns.
        Intent open = shadowOf(album).peekNextStartedActivity();

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        assertEquals("2024/03/15 10:30:00", text(detail, R.id.tv_name));
        assertEquals("64x48", text(detail, R.id.tv_resolution));
        ((ViewPager) detail.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("2024/03/15 10:20:30", text(detail, R.id.tv_name));
        assertEquals("32x24", text(detail, R.id.tv_resolution));

        // Share sends only the photo on screen, as one stream.
        detail.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        detail.findViewById(R.id.tv_sync).performClick();
        assertEquals(2, gallery.rows.size());
        assertEquals("image/*", gallery.rows.get(1).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(second.length(), gallery.file(2).length());
        await(() -> detail.getString(R.string.sync_album).equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        assertFalse(second.exists());
        assertTrue(detail.isFinishing());
        // Hands the detail's result to the album, which must drop the deleted photo and keep the
        // header and the first photo.
        shadowOf(album).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("[date, " + first.getName() + "]", names(LocalActivity.photoList).toString());
    }

    @Test
    public void aDownloadedCameraPhotoIsDeletedOnTheCamera() throws Exception {
        String name = new File(cam.card, "CARDV/PHOTO").list()[0];
        // A 40x30 local copy under the card photo's name plays the downloaded file, and it must
        // survive deleting the camera's original.
        File copy = jpeg(new File(StoragePaths.photoDir, name), 40, 30);
        // as the live view leaves it: the app's session open, the camera in playback mode
        new URL("http://" + cam.camera.address() + "/?custom=1&cmd=3035").openStream().close();
        new URL("http://" + cam.camera.address() + "/?custom=1&cmd=3001&par=2").openStream().close();
        // The list comes from the camera, so it is awaited until the card photo appears.
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        await(() -> names(remote.photoItems).contains(name));
        remote.findViewById(R.id.photo_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int pos = names(remote.photoItems).indexOf(name);
        row(remote.photoFragment.getView(), pos).performClick();
        Intent open = shadowOf(remote).peekNextStartedActivity();

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        assertEquals(View.GONE, detail.findViewById(R.id.tv_share).getVisibility());
        // Share is hidden for a camera photo, and 40x30 is the copy's size, so the detail decodes
        // the local download.
        assertEquals("40x30", text(detail, R.id.tv_resolution));
        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Passing the result back makes RemoteActivity send the delete as cmd=4003 with the card
        // path, after which the card file goes and the name leaves the list.
        shadowOf(remote).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        await(() -> !new File(cam.card, "CARDV/PHOTO/" + name).exists());
        assertFalse(names(remote.photoItems).contains(name));
        assertTrue(cam.camera.commands().contains("cmd=4003&str=A:\\CARDV\\PHOTO\\" + name));
        assertTrue(copy.exists());
    }

    @Test
    public void aPhotoTwiceTheScreenSizeIsDecodedAtHalfSize() throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // At twice the screen size each way the decoder is expected to halve the image, so the
        // first page's bitmap is exactly screen-wide.
        File photo = jpeg(new File(StoragePaths.photoDir, "2024_0315_103000_002.JPG"), dm.widthPixels * 2, dm.heightPixels * 2);
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent().putExtra("isLocal", false).putExtra("path", photo.getPath())).setup().get();
        assertEquals(dm.widthPixels, ((BitmapDrawable) detail.photoViews.get(0).getDrawable()).getBitmap().getWidth());
    }
}
