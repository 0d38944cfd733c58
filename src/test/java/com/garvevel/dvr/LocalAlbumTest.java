package com.garvevel.dvr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {

    @Before
    public void setUp() {
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
    }

    static File photo(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void displayShowsOnePhoto() throws Exception {
        photo(new File(StoragePaths.photoDir), "2024_0315_102030_001.JPG");
        Intent intent = new Intent().putExtra("name", "2024_0315_102030_001.JPG");
        LocalDisplayActivity activity = Robolectric.buildActivity(LocalDisplayActivity.class, intent).setup().get();
        assertNotNull(activity.bitmap);
        assertNotNull(((ImageView) activity.findViewById(R.id.imgView)).getDrawable());
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
