/*
 * Checks the password-change, settings, device-info and guide screens against the DeviceSession
 * camera. setUp resets the camera, opens a CameraConnection with the admin account and the
 * camera's current password, starts channel 0 and gives the connection to CCKit, so every screen
 * finds a live connection there; tearDown releases the session. The change helper fills the
 * password fields, taps OK and returns the ConfirmDialog message. This lets one test walk through
 * each rejected input before the accepted one. Other tests click through settings buttons and
 * pickers and then read the values the camera recorded.
 */
package com.garvevel.p2p;

import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.idle;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.CameraConnection;
import dialog.ConfirmDialog;
import sdk.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class P2PSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceSession.Camera camera;

    @Before
    public void setUp() {
        DeviceSession.resetCamera();
        camera = DeviceSession.camera();
        // This is the order the screens rely on: connect by uid, start channel 0 with the account,
        // let the looper deliver the replies, and only then publish the connection through CCKit.
        CameraConnection connection = new CameraConnection("Camera", camera.uid, "admin", camera.password);
        connection.connect(camera.uid);
        connection.start(0, "admin", camera.password);
        idle(10);
        CCKit.getInstance().setCamera(connection);
    }

    @After
    public void tearDown() {
        DeviceSession.release();
    }

    /** Enters the passwords and taps OK; returns the message shown, or null when none is. */
    private static String change(Activity activity, String old, String fresh, String confirm) {
        // The reset ensures that getLatestDialog can only return a dialog raised by this tap, not
        // one left from an earlier call.
        ShadowDialog.reset();
        // A null old password skips that field, which is how the forced-change screen is driven.
        if (old != null) ((EditText) activity.findViewById(R.id.edtOldPwd)).setText(old);
        ((EditText) activity.findViewById(R.id.edtNewPwd)).setText(fresh);
        ((EditText) activity.findViewById(R.id.edtConfirmPwd)).setText(confirm);
        activity.findViewById(R.id.btn_sure).performClick();
        idle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other dialog, such as a progress dialog, or no dialog at all, yields null.
        return dialog instanceof ConfirmDialog ? dialogText() : null;
    }

    @Test
    public void forcedChangeChecksTheNewPasswordAndChangesTheCameras() {
        Intent intent = new Intent(context, ForceChangePasswordActivity.class).putExtra("from", "");
        ForceChangePasswordActivity activity = Robolectric.buildActivity(ForceChangePasswordActivity.class, intent).setup().get();
        // The rejections come in turn: abc12 is too short, 888888 is the default, abc123 and
        // abc124 differ, and abc-123 breaks the character rules; none of them reaches the camera,
        // whose password stays 888888.
        assertEquals(context.getString(R.string.new_password_insufficient_length), change(activity, null, "abc12", "abc12"));
        assertEquals(context.getString(R.string.not_same_default_pw), change(activity, null, "888888", "888888"));
        assertEquals(context.getString(R.string.password_and_confirm_password_not_same), change(activity, null, "abc123", "abc124"));
        assertEquals(context.getString(R.string.txt_dialog_rules), change(activity, null, "abc-123", "abc-123"));
        assertEquals("888888", camera.password);

        // abc123 and ABC123 are accepted as matching, so the confirm check ignores case; the
        // camera, the result intent and CCKit's device all carry abc123, the value typed as the
        // new password.
        change(activity, null, "abc123", "ABC123");
        assertEquals("abc123", camera.password);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abc123", shadowOf(activity).getResultIntent().getStringExtra("password"));
        assertEquals("abc123", CCKit.getInstance().getDevice().getPassword());
    }

    @Test
    public void changeNeedsTheOldPassword() {
        Intent intent = new Intent(context, ChangePasswordActivity.class).putExtra("from", "EditDevice");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        // abc123 is not the camera's password, yet the second call gets the same-as-old message,
        // so the new-equals-old check runs before the old password is verified; only the third
        // call, with 888888, changes the camera and finishes the screen.
        assertEquals(context.getString(R.string.txt_error_device_password), change(activity, "888889", "abc123", "abc123"));
        assertEquals(context.getString(R.string.not_same_old_pw), change(activity, "abc123", "abc123", "abc123"));
        change(activity, "888888", "abc123", "abc123");
        assertEquals("abc123", camera.password);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChangeTheCameraRefusesIsShown() {
        camera.password = "abc999"; // changed elsewhere, so the connection's old password is refused
        Intent intent = new Intent(context, ForceChangePasswordActivity.class).putExtra("from", "");
        ForceChangePasswordActivity force = Robolectric.buildActivity(ForceChangePasswordActivity.class, intent).setup().get();
        // Both screens must show the camera's refusal and hide their progress dialog, and neither
        // may change the camera's password.
        assertEquals(context.getString(R.string.txt_error_device_password), change(force, null, "abc123", "abc123"));
        assertFalse(force.progressDialog.isShowing());

        intent = new Intent(context, ChangePasswordActivity.class).putExtra("from", "EditDevice");
        ChangePasswordActivity plain = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.txt_error_device_password), change(plain, "888888", "abc123", "abc123"));
        assertFalse(plain.progressDialog.isShowing());
        assertEquals("abc999", camera.password);
    }

    @Test
    public void settingsReadAndChangeTheCamera() {
        // The screen is built without extras and reads the camera through CCKit; the Info button
        // is enabled once the camera's replies have arrived.
        Activity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        idle(100);
        assertTrue(edit.findViewById(R.id.btn_Info).isEnabled());
        assertEquals(camera.uid, text(edit, R.id.edt_UID));

        edit.findViewById(R.id.btn_audio).performClick();
        idle(10);
        // One tap sets audio to 1, and the toast is the close-audio string followed by the success
        // string.
        assertEquals(1, camera.audio);
        assertEquals(context.getString(R.string.txt_toast_close_audio) + context.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.btn_hdr).performClick();
        idle(10);
        // One tap leaves hdr at 0.
        assertEquals(0, camera.hdr);

        // the value picked on the settings list is the one sent
        edit.findViewById(R.id.btn_segment).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        SettingParamsActivity params = Robolectric.buildActivity(SettingParamsActivity.class, pick).setup().get();
        ListView list = params.findViewById(R.id.lst_params);
        // Row 2 is clicked through its inner panel, and left_btn finishes the picker with
        // RESULT_OK; only an empty intent is passed back to settings, so the picked value cannot
        // travel in the result data.
        list.getAdapter().getView(2, null, list).findViewById(R.id.pnlRelativeLayout).performClick();
        params.findViewById(R.id.left_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent());
        idle(10);
        assertEquals(2, camera.segment);

        edit.findViewById(R.id.btn_resolution).performClick();
        pick = shadowOf(edit).getNextStartedActivity();
        params = Robolectric.buildActivity(SettingParamsActivity.class, pick).setup().get();
        list = params.findViewById(R.id.lst_params);
        // Row 1 sends resolution 2, whereas row 2 sent segment 2, so the row position and the
        // value sent differ by one for this setting.
        list.getAdapter().getView(1, null, list).findViewById(R.id.pnlRelativeLayout).performClick();
        params.findViewById(R.id.left_btn).performClick();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent());
        idle(10);
        assertEquals(2, camera.resolution);

        // Reset asks for confirmation first; afterwards audio is back to 0 and segment to 1.
        edit.findViewById(R.id.btn_Reset).performClick();
        confirm();
        idle(10);
        assertEquals(0, camera.audio);
        assertEquals(1, camera.segment);
        assertEquals(context.getString(R.string.txt_toast_success_reset_dev), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeForgetsTheCamera() {
        Activity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        edit.findViewById(R.id.btn_Remove).performClick();
        confirm();
        // 3.1 seconds of looper time let the removal finish, after which CCKit holds no
        // connection; dismissing the dialog then ends the screen with result code 18.
        idle(3100);
        assertNull(CCKit.getInstance().getConnection());
        ShadowDialog.getLatestDialog().dismiss();
        idle(10);
        assertEquals(18, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void removeGoesOnAfterTheScreenIsLeft() {
        ActivityController<EditDeviceActivity> controller = Robolectric.buildActivity(EditDeviceActivity.class).setup();
        controller.get().findViewById(R.id.btn_Remove).performClick();
        confirm();
        // The screen is destroyed while the removal is still pending, yet the connection must
        // still be dropped and no dialog may show.
        controller.pause().stop().destroy();
        idle(3100);
        assertNull(CCKit.getInstance().getConnection());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no dialog on the destroyed screen
    }

    @Test
    public void deviceInfoShowsTheCamerasData() {
        Activity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        idle(10);
        // These come from the camera's device-info reply; the total is checked against a fixed
        // figure and the free size against camera.freeMB().
        assertEquals("1.0.2.3", text(info, R.id.txtDeviceVersion));
        assertEquals("Stand-in", text(info, R.id.txtVenderName));
        assertEquals("30436 MB", text(info, R.id.txtStorageTotalSize));
        assertEquals(camera.freeMB() + " MB", text(info, R.id.txtStorageFreeSize));
    }

    @Test
    public void guideEndsOnItsLastPage() {
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guidePages);
        // Page 3 is the last page; its get-started button clears FirstStart in UserGuide and
        // finishes the guide with RESULT_OK.
        pager.setCurrentItem(3);
        idle(10);
        guide.findViewById(R.id.button_get_started).performClick();
        assertFalse(context.getSharedPreferences("UserGuide", Context.MODE_PRIVATE).getBoolean("FirstStart", true));
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }
}
