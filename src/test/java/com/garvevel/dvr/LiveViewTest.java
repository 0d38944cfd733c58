package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

/** Job 8: the live view against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CameraStandIn camera;
    File card;

    @Before
    public void startCamera() throws Exception {
        card = tmp.newFolder("card");
        camera = new CameraStandIn(card).start();
        System.setProperty("camera.address", camera.address());
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
    }

    @After
    public void stopCamera() {
        camera.stop();
        System.clearProperty("camera.address");
    }

    /** Runs the main looper (its clock 50 ms a step) until the condition holds, for up to 10 s. */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
    }

    @Test
    public void playsRecordsSnapsTurnsAndOpensTheOtherScreens() throws Exception {
        ActivityController<LiveView3Activity> controller = Robolectric.buildActivity(LiveView3Activity.class).setup();
        final LiveView3Activity live = controller.get();
        await(() -> live.videoPlayView.isPlaying());
        assertTrue(camera.isRecording());
        final View recording = live.findViewById(R.id.iv_recording);
        await(() -> recording.getVisibility() == View.VISIBLE);
        await(() -> recording.getVisibility() == View.GONE);
        new URL("http://" + camera.address() + "/?custom=1&cmd=2001&par=0").openStream().close();
        await(() -> !live.overlayVisible);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, recording.getVisibility());

        int photos = new File(card, "CARDV/PHOTO").list().length;
        live.findViewById(R.id.snapshot_btn).performClick();
        await(() -> live.getString(R.string.take_pic_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos + 1, new File(card, "CARDV/PHOTO").list().length);

        live.findViewById(R.id.right_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        Configuration land = new Configuration(live.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertEquals(live.findViewById(R.id.monitor_container), live.videoPlayView.getParent());
        live.findViewById(R.id.left_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);

        live.findViewById(R.id.remote_btn).performClick();
        confirm();
        Intent remote = await(() -> shadowOf(live).getNextStartedActivity());
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(229, remote.getIntExtra("fw_version", 0));
        assertEquals(1, CCKit.getInstance().getMode());
        assertTrue(camera.commands().contains("cmd=3001&par=2"));

        live.findViewById(R.id.local_layout).performClick();
        assertEquals(LocalActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());

        live.findViewById(R.id.setting_btn).performClick();
        confirm();
        Intent settings = shadowOf(live).getNextStartedActivity();
        assertEquals(EditDeviceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("1.0.43.229", settings.getStringExtra("version"));

        live.findViewById(R.id.left_btn).performClick();
        confirm();
        assertTrue(live.isFinishing());
    }

    @Test
    public void withoutACardTheSnapshotShowsTheCardMessage() throws Exception {
        camera.setCard(CameraStandIn.CARD_REMOVED);
        final LiveView3Activity live = Robolectric.buildActivity(LiveView3Activity.class).setup().get();
        await(() -> !live.sdCardReady);
        live.findViewById(R.id.snapshot_btn).performClick();
        assertEquals(live.getString(R.string.sd_card_removed),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }
}
