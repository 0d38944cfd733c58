/*
 * Starts the camera, licence and firmware servers, points the app at them through system
 * properties, and then walks through the app's screens. Each screen is built from the intent the
 * previous one started and given about a second of looper and wall time. It is then printed as an
 * indented tree of visible views and drawn to a numbered PNG. The three servers are stopped in
 * finally, even when a screen throws.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevel.dvr.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraStandIn;
import standin.FirmwareServerStandIn;
import standin.LicenseServerStandIn;

/**
 * Starts the app (or the screen named by -Dlaunch.activity, with -Dlaunch.extras=k=v,k=v) under
 * Robolectric, follows the screens it opens, prints each view tree and saves screenshots under
 * target/. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CameraStandIn camera = new CameraStandIn(new File("target/launch-camera")).start();
        LicenseServerStandIn licence = new LicenseServerStandIn().start();
        FirmwareServerStandIn firmware = new FirmwareServerStandIn(new File("target/launch-ota")).start();
        // The properties are set before any screen is built, so the first screen already sees
        // these addresses.
        System.setProperty("camera.address", camera.address());
        System.setProperty("license.url", licence.baseUrl());
        System.setProperty("ota.url", firmware.baseUrl());
        try {
            launchScreens();
        } finally {
            camera.stop();
            licence.stop();
            firmware.stop();
        }
    }

    private void launchScreens() throws Exception {
        Intent intent = new Intent();
        intent.setClassName("com.cc.hongqi.smartdvr",
                System.getProperty("launch.activity", "com.garvevel.dvr.SplashActivity"));
        if (System.getProperty("launch.activity") != null) { // as SplashActivity does before any other screen
            ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
        }
        // Each k=v pair is split at its first '=', so a value may itself contain '='; pieces
        // without '=', including the single empty piece when the property is unset, are skipped.
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The walk ends after five screens or when a screen starts nothing; screen also numbers
        // the screenshot files, launch-1.png to launch-5.png.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Fifty rounds of idling with 20 ms sleeps give roughly a second of real time for
            // replies from other threads to be posted and run.
            for (int i = 0; i < 50; i++) { // lets the camera's replies arrive
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getName());
            print(root, "");
            save(root, new File("target/launch-" + screen + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(activity.getPackageName()))) {
                break; // follows the app's own screens only, not a permission request or another app
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (getId() of zero or less) print no #name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // The view is measured and laid out at a fixed 1080x1920 before drawing, so every
        // screenshot has the same size whatever window size Robolectric chose.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
