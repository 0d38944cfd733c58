/*
 * Builds every activity in the app's manifest in turn and collects problems instead of stopping at
 * the first. First it connects a CameraConnection to the DeviceSession camera and puts it in
 * CCKit. Files from the CameraRule's card supply the paths and the URL given to the video and
 * photo screens, and one snapshot is copied into the folder the gallery screens read. A screen
 * fails if building it throws, if it is finishing after about a second, or if any thread throws
 * while it is current; System.exit is turned into an exception, so a screen that calls it fails
 * instead of ending the run.
 */
package launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;
import com.garvevel.dvr.CameraRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import camera.CameraConnection;
import sdk.DeviceSession;

/**
 * Every activity the manifest declares starts with the extras its callers pass (for a
 * screen nothing starts, the extras it reads), reaches RESUMED against the stand-ins and stays.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenStartsTest {
    @Rule
    public CameraRule cam = new CameraRule();
    /**
     * This holds the name of the screen being built and is read by the uncaught-exception handler
     * on other threads, hence volatile.
     */
    private volatile String screen;

    @After
    public void tearDown() {
        // Removes the security manager and handler installed by the test so that later tests run
        // without them.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        DeviceSession.release();
    }

    @Test
    public void everyScreenStartsAndStays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSession.resetCamera();
        DeviceSession.Camera p2p = DeviceSession.camera();
        CameraConnection connection = new CameraConnection("Camera", p2p.uid, "admin", p2p.password);
        connection.connect(p2p.uid);
        connection.start(0, "admin", p2p.password);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        CCKit.getInstance().setCamera(connection); // as PasswordActivity/LiveViewActivity do
        // checkPermission allows everything, so exit is the only call this manager blocks.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        // The list is copy-on-write because background threads add to it through the handler while
        // the loop also adds.
        List<String> failures = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(screen + " (thread " + thread.getName() + "): " + e));

        // Takes the first MP4 and the first JPG under CARDV on the rule's card; the clip URL uses
        // the camera's address with the same folder layout.
        String clip = new File(cam.card, "CARDV/MOVIE").listFiles((dir, n) -> n.endsWith(".MP4"))[0].getPath();
        String photo = new File(cam.card, "CARDV/PHOTO").listFiles((dir, n) -> n.endsWith(".JPG"))[0].getPath();
        String clipUrl = "http://" + cam.camera.address() + "/CARDV/MOVIE/" + new File(clip).getName();
        String ext = Environment.getExternalStorageDirectory().getPath();
        File snapshot = new File(ext, "Snapshot/" + p2p.uid + "/CH1/IMG_20240102_150405.jpg"); // as LiveViewActivity names it
        snapshot.getParentFile().mkdirs();
        // Files.copy throws if the snapshot already exists, so the path must be empty when the
        // test starts.
        Files.copy(new File(photo).toPath(), snapshot.toPath());
        // The first event supplies the type, lock flag, time and name that PlaybackActivity is
        // given.
        DeviceSession.Event event = p2p.events.get(0);
        // extras as the callers pass them (the screen's key: its class name after com.garvevel.)
        Map<String, Intent> extras = new HashMap<>();
        extras.put("dvr.DescriptionActivity", new Intent().putExtra("type", 0));
        extras.put("dvr.EditDeviceActivity", new Intent().putExtra("version", "1.0.43.229"));
        extras.put("dvr.IjkPlaybackActivity", new Intent().putExtra("path", clip).putExtra("name", new File(clip).getName())
                .putExtra("resolution", "1920x1080").putExtra("size", "1.20MB").putExtra("videoTime", "2024/01/01  12:00:00")
                .putExtra("mode", 1).putExtra("pos", 0));
        extras.put("dvr.ImageDetailActivity", new Intent().putExtra("isLocal", false).putExtra("pos", 0)
                .putExtra("date", "2024/01/01").putExtra("time", "12:00:00").putExtra("path", photo));
        extras.put("dvr.LaterVideoEditActivity", new Intent().putExtra("path", clip));
        extras.put("dvr.LocalDisplayActivity", new Intent().putExtra("fPath", photo).putExtra("name", new File(photo).getName())
                .putExtra("date", "2024/01/01").putExtra("time", "12:00:00").putExtra("pos", 0)); // nothing starts it
        extras.put("dvr.ModifyPasswordActivity", new Intent().putExtra("curPassword", "12345678").putExtra("curSSID", "CarDV_1A2B"));
        extras.put("dvr.Playback4Activity", new Intent().putExtra("mode", 0).putExtra("pos", 0).putExtra("lock", false)
                .putExtra("fPath", "A:\\CARDV\\MOVIE\\" + new File(clip).getName()).putExtra("path", clipUrl)
                .putExtra("videoTime", "2024/01/01  12:00:00").putExtra("size", "1.20MB")); // nothing starts it
        extras.put("dvr.RemoteActivity", new Intent().putExtra("fw_version", 229).putExtra("version", "1.0.43.229"));
        extras.put("dvr.UpgradeActivity", new Intent().putExtra("version", "1.0.43.229"));
        extras.put("dvr.VideoEditActivity", new Intent().putExtra("path", clip));
        extras.put("dvr.VideoSettingActivity", new Intent().putExtra("mode", 1002));
        extras.put("dvr.WebViewActivity", new Intent().putExtra("title", app.getString(R.string.txt_privacy))
                .putExtra("url", app.getString(R.string.url_privacy_policy)));
        extras.put("p2p.ChangePasswordActivity", new Intent().putExtra("from", "EditDevice"));
        extras.put("p2p.EventListActivity", new Intent().putExtra("conn_status", connection.connectionStatus)
                .putExtra("view_acc", "admin").putExtra("view_pwd", p2p.password).putExtra("camera_channel", 0));
        extras.put("p2p.ForceChangePasswordActivity", new Intent().putExtra("from", ""));
        extras.put("p2p.GridViewGalleryActivity", new Intent().putExtra("snap", p2p.uid)
                .putExtra("images_path", ext + "/Snapshot/" + p2p.uid).putExtra("videos_path", ext + "/Record/" + p2p.uid));
        extras.put("p2p.GuideActivity", new Intent().putExtra("isGone", false)); // nothing starts it
        extras.put("p2p.LiveViewActivity", new Intent().putExtra("uid", p2p.uid).putExtra("password", p2p.password));
        extras.put("p2p.LocalPlaybackActivity", new Intent().putStringArrayListExtra("videos", new ArrayList<>(Arrays.asList(clip)))
                .putExtra("position", 0).putExtra("size", 1));
        extras.put("p2p.PasswordActivity", new Intent().putExtra("uid", p2p.uid));
        extras.put("p2p.PhotoViewerActivity", new Intent().putExtra("filename", snapshot.getPath())
                .putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(snapshot.getPath()))).putExtra("pos", 0));
        extras.put("p2p.PlaybackActivity", new Intent().putExtra("camera_channel", 0).putExtra("event_type", (int) event.type)
                .putExtra("event_time", System.currentTimeMillis()).putExtra("isLock", event.locked == 1)
                .putExtra("event_uuid", "00000000-0000-0000-0000-000000000001").putExtra("view_acc", "admin")
                .putExtra("view_pwd", p2p.password).putExtra("event_time2", event.time)
                .putExtra("filepath", ext + "/Record/" + event.name).putExtra("imagepath", ext + "/event/" + event.name));
        extras.put("p2p.SettingParamsActivity", new Intent().putExtra("Level", (byte) 1).putExtra("Mode", 8));

        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // screen is set before the build so that handler messages name the right screen;
            // stripping the prefix makes the map key, e.g. com.garvevel.p2p.GuideActivity becomes
            // p2p.GuideActivity.
            String key = screen = info.name.replace("com.garvevel.", "");
            // The prepared intent is copied so its extras are not shared between screens, and a
            // screen with no entry gets an empty intent; setClassName points the copy at the
            // manifest entry.
            Intent intent = new Intent(extras.getOrDefault(key, new Intent())).setClassName(app, info.name);
            try {
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                // Ten rounds of 100 ms looper time, each followed by a 20 ms sleep.
                for (int i = 0; i < 10; i++) { // lets replies from the stand-ins arrive
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
                // A screen that finishes itself during start counts as a failure even though
                // nothing threw.
                if (controller.get().isFinishing()) failures.add(key + " finished at start");
                controller.pause().stop().destroy();
            } catch (Throwable e) {
                // Catching Throwable records errors as well as exceptions, including the
                // SecurityException from a blocked exit, together with their first stack frame,
                // and the loop moves on to the next screen.
                failures.add(key + ": " + e + " at " + e.getStackTrace()[0]);
            }
        }
        // All failures are listed one per line as the assertion message.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
