/*
 * Starts AACEncoderExampleActivity under Robolectric and checks what it writes to testAAC.aac on
 * external storage, including when that path cannot be written as a file.
 */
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

/** The microphone's PCM goes through the encoder into the output file. */
@RunWith(RobolectricTestRunner.class)
public class AACEncoderExampleActivityTest {

    @Test
    public void recordsEncodedFramesToTheFile() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), "testAAC.aac");
        ActivityController<AACEncoderExampleActivity> controller =
                Robolectric.buildActivity(AACEncoderExampleActivity.class).setup();
        // Waits up to 100 times 50 ms, about five seconds, for the file to become non-empty; the
        // looper is never idled here, so the writing happens on another thread.
        for (int i = 0; i < 100 && out.length() == 0; i++) {
            Thread.sleep(50);
        }
        controller.destroy();
        byte[] aac = Files.readAllBytes(out.toPath());
        assertTrue(aac.length > 7);
        // every frame starts with an ADTS sync word
        assertEquals((byte) 0xFF, aac[0]);
        // The sync word is twelve set bits: the whole first byte and the top four bits of the
        // second.
        assertEquals(0xF0, aac[1] & 0xF0);
    }

    @Test
    public void recordsNothingWithoutAnOutputFile() throws Exception {
        // A directory at the output path means the file cannot be opened for writing, so no
        // recorder should be created.
        new File(Environment.getExternalStorageDirectory(), "testAAC.aac").mkdirs();
        AACEncoderExampleActivity activity = Robolectric.buildActivity(AACEncoderExampleActivity.class).setup().get();
        // A second passes so that any background start has finished before recorder is read.
        Thread.sleep(1000);
        assertNull(activity.recorder);
    }
}
