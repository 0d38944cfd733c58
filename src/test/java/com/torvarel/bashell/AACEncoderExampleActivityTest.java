package com.torvarel.bashell;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Job 24: the microphone's PCM goes through the encoder into the output file. */
@RunWith(RobolectricTestRunner.class)
public class AACEncoderExampleActivityTest {

    @Test
    public void recordsEncodedFramesToTheFile() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), "testAAC.aac");
        ActivityController<AACEncoderExampleActivity> controller =
                Robolectric.buildActivity(AACEncoderExampleActivity.class).setup();
        for (int i = 0; i < 100 && out.length() == 0; i++) {
            Thread.sleep(50);
        }
        controller.destroy();
        byte[] aac = Files.readAllBytes(out.toPath());
        assertTrue(aac.length > 7);
        // every frame starts with an ADTS sync word
        assertEquals((byte) 0xFF, aac[0]);
        assertEquals(0xF0, aac[1] & 0xF0);
    }

    @Test
    public void withoutAWritableOutputTheWorkerKeepsRunning() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), "testAAC.aac");
        out.mkdirs(); // a directory can't be opened for writing
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ActivityController<AACEncoderExampleActivity> controller =
                Robolectric.buildActivity(AACEncoderExampleActivity.class).setup();
        AACEncoderExampleActivity activity = controller.get();
        for (int i = 0; i < 100 && !activity.recording; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        controller.destroy();
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(activity.output);
        assertNull(crash[0]);
    }
}
