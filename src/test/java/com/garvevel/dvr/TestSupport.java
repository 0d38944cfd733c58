/*
 * Helpers that the Robolectric tests share: they drive the main looper, read text from views and
 * from the latest dialog, lay out a list row, and write small JPEG files. The await methods move
 * the looper's shadow clock forward and poll a condition, so work posted with a delay can run
 * between checks, while idle takes one fixed step. confirm and dialogText both go through
 * ShadowDialog.getLatestDialog, so they act on whichever dialog was shown last.
 */
package com.garvevel.dvr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: running the main looper, reading views and dialogs, writing photos. */
public class TestSupport {

    /** Runs the main looper (its clock stepMillis a step) until the condition gives a value, not null or false, for up to 15 s. */
    public static <T> T await(long stepMillis, Callable<T> condition) throws Exception {
        // The deadline is in wall-clock time, not the looper's clock, so a large stepMillis moves
        // the shadow clock far ahead of the 15 s limit.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE ends the wait, so a Callable<Boolean>
            // returns on true and a Callable<Intent> returns the first started activity it sees.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // Once 15 s of real time have passed, this assertion fails the test with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short real sleep gives background threads time to progress between polls.
            Thread.sleep(10);
        }
    }

    public static <T> T await(Callable<T> condition) throws Exception {
        // A zero step runs only the tasks already due and does not move the clock.
        return await(0, condition);
    }

    /** Moves the main looper's clock on by millis, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // After idleFor, idle also runs anything that the due tasks posted for the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    static View row(View root, int position) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its holders; for a
        // position that was not laid out, findViewHolderForAdapterPosition returns null and the
        // next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static File jpeg(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap compressed at quality 90 gives a readable JPEG of the requested size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
