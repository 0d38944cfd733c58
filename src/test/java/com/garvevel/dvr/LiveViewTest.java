/*
 * Runs LiveView3Activity against the rule's camera and checks what reaches the camera and its
 * card: recording state, the command log and the photo folder's file count. One long test walks
 * through playback, the recording indicator, a snapshot, turning the screen and the buttons that
 * open other screens; two shorter ones set the camera up to fail first. After each orientation
 * request the test applies the configuration change itself through the ActivityController.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.cc.hongqi.smartdvr.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import standin.CameraStandIn;

/** The live view against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @Rule
    public CameraRule cam = new CameraRule();

    @Test
    public void playsRecordsSnapsTurnsAndOpensTheOtherScreens() throws Exception {
        // The controller is kept so configuration changes reach this same activity.
        ActivityController<LiveView3Activity> controller = Robolectric.buildActivity(LiveView3Activity.class).setup();
        final LiveView3Activity live = controller.get();
        await(50, () -> live.videoPlayView.isPlaying());
        assertTrue(cam.camera.isRecording());
        final View recording = live.findViewById(R.id.iv_recording);
        // The indicator must toggle, visible then gone, while the camera records.
        await(50, () -> recording.getVisibility() == View.VISIBLE);
        await(50, () -> recording.getVisibility() == View.GONE);
        // After this request goes straight to the camera, the overlay hides, and a further second
        // of looper time leaves the indicator gone, so it has stopped toggling.
        new URL("http://" + cam.camera.address() + "/?custom=1&cmd=2001&par=0").openStream().close();
        await(50, () -> !live.overlayVisible);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, recording.getVisibility());

        // The snapshot must add exactly one file to the card's photo folder.
        int photos = new File(cam.card, "CARDV/PHOTO").list().length;
        live.findViewById(R.id.snapshot_btn).performClick();
        await(50, () -> live.getString(R.string.take_pic_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos + 1, new File(cam.card, "CARDV/PHOTO").list().length);

        live.findViewById(R.id.right_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        Configuration land = new Configuration(live.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // After the change to landscape the video view must sit in monitor_container.
        assertEquals(live.findViewById(R.id.monitor_container), live.videoPlayView.getParent());
        live.findViewById(R.id.left_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);

        live.findViewById(R.id.remote_btn).performClick();
        confirm();
        // The switch needs a confirm, and the intent arrives only later, so it is awaited.
        Intent remote = await(50, () -> shadowOf(live).getNextStartedActivity());
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(229, remote.getIntExtra("fw_version", 0));
        assertTrue(cam.camera.commands().contains("cmd=3001&par=2"));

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
        // With the card reported removed, sdCardReady turns false once the status is read, and a
        // snapshot then shows the card dialog.
        cam.camera.setCard(CameraStandIn.CARD_REMOVED);
        final LiveView3Activity live = Robolectric.buildActivity(LiveView3Activity.class).setup().get();
        await(50, () -> !live.sdCardReady);
        live.findViewById(R.id.snapshot_btn).performClick();
        assertEquals(live.getString(R.string.sd_card_removed), dialogText());
    }

    @Test
    public void aRefusedModeSwitchClosesTheLoadingAndSaysSo() throws Exception {
        // Command 3001 is answered with -256 here; the switch must then close the loading dialog
        // and show switch_mode_fail.
        cam.camera.answer(3001, -256);
        final LiveView3Activity live = Robolectric.buildActivity(LiveView3Activity.class).setup().get();
        await(50, () -> live.videoPlayView.isPlaying());
        live.findViewById(R.id.remote_btn).performClick();
        confirm();
        await(50, () -> live.getString(R.string.switch_mode_fail).equals(dialogText()));
        assertFalse(live.loadingDialog.isShowing());
    }
}
