package app.dvr;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garvevel.dvr.GalleryProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The save-to-gallery outcomes that photo detail, playback and the cut preview rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaSaverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A media store that takes the row but can't give a stream for it. */
    public static class FullProvider extends GalleryProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            return null;
        }
    }

    static String save(String path, String mimeType) {
        final StringBuilder outcome = new StringBuilder();
        MediaSaver saver = new MediaSaver(RuntimeEnvironment.getApplication());
        saver.setCallback(new MediaSaver.MediaSaveCallback() {
            @Override
            public void onSuccess() {
                outcome.append("success ");
            }

            @Override
            public void onFailure() {
                outcome.append("failure ");
            }
        });
        saver.saveToGallery(RuntimeEnvironment.getApplication(), path, mimeType);
        return outcome.toString().trim();
    }

    @Test
    public void aStreamThatWontOpenIsOnlyAFailure() throws Exception {
        File clip = tmp.newFile("2024_0101_120000_001.avi");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        Robolectric.setupContentProvider(FullProvider.class, "media");
        assertEquals("failure", save(clip.getPath(), "image/jpeg"));
    }
}
