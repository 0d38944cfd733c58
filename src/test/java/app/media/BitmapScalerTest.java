package app.media;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Thumbnails are decoded at a reduced size. */
@RunWith(RobolectricTestRunner.class)
public class BitmapScalerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSquarePhotoIsSampledDown() throws Exception {
        File photo = tmp.newFile("square.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(840, 840, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(BitmapScaler.decodeScaledFile(photo.getPath(), 84.0f, 84.0f).getWidth() < 840);
    }
}
