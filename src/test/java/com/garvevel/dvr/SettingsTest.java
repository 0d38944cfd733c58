/*
 * Tests the camera settings screen, its pick lists and the Wi-Fi password screen against
 * CameraRule's camera, reading the camera's stored values, scripted answers and command log.
 * loaded() opens EditDeviceActivity and waits for the first read to finish. pick() opens a
 * VideoSettingActivity and taps one row. submit() fills both password fields and presses the
 * button. Failure paths come from setting a command's answer to -1 or from stopping the camera; in
 * these cases the loading dialog must close and setting_fail must be shown.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import app.dvr.PasswordEncrypter;
import standin.CameraStandIn;

/** The camera's settings, a pick list and the Wi-Fi password, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public CameraRule cam = new CameraRule();

    static EditDeviceActivity loaded() throws Exception {
        final EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent().putExtra("version", "1.0.43.229")).setup().get();
        // Loaded means the loading dialog is hidden and cur_section_tv has text, so values read
        // from the camera are on screen.
        await(50, () -> !edit.progressDialog.isShowing() && text(edit, R.id.cur_section_tv).length() > 0);
        return edit;
    }

    static int switchArt(Activity activity, int id) {
        // Returns the resource id that the button's background was created from. The tests use
        // this to tell the on art from the off art.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void loadsTogglesFormatsResetsOpensAndSavesOnLeaving() throws Exception {
        final EditDeviceActivity edit = loaded();
        assertEquals("1080P", text(edit, R.id.cur_resolution_tv));
        assertEquals(edit.getString(R.string.recordmode_3min), text(edit, R.id.cur_section_tv));
        assertEquals(R.mipmap.btn_switch_on, switchArt(edit, R.id.hdr_btn));

        // One confirm() follows the four taps. The camera's stored 2004, 2007 and 2011 must then
        // be 0 and 8023 must be 1, and the HDR and allocation switch art must flip with them.
        edit.findViewById(R.id.hdr_btn).performClick();
        edit.findViewById(R.id.audio_btn).performClick();
        edit.findViewById(R.id.allocation_space_btn).performClick();
        edit.findViewById(R.id.gsensor_btn).performClick();
        confirm();
        await(50, () -> cam.camera.setting(2004) == 0 && cam.camera.setting(2007) == 0 && cam.camera.setting(8023) == 1
                && cam.camera.setting(2011) == 0 && !edit.progressDialog.isShowing());
        assertEquals(R.mipmap.btn_switch_off, switchArt(edit, R.id.hdr_btn));
        assertEquals(R.mipmap.btn_switch_on, switchArt(edit, R.id.allocation_space_btn));

        // Formatting must leave the card's PHOTO folder empty.
        edit.findViewById(R.id.format_btn).performClick();
        confirm();
        await(50, () -> edit.getString(R.string.format_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new File(cam.card, "CARDV/PHOTO").list().length);

        // Reset must put 2004 back to 1 and the HDR switch art back to on.
        edit.findViewById(R.id.reset_btn).performClick();
        confirm();
        await(50, () -> edit.getString(R.string.setting_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, cam.camera.setting(2004));
        assertEquals(R.mipmap.btn_switch_on, switchArt(edit, R.id.hdr_btn));

        // The Wi-Fi entry passes the current password, encrypted with PasswordEncrypter, together
        // with the SSID. The section entry passes mode 1003, and the OTA entry passes the version
        // that loaded() gave.
        edit.findViewById(R.id.wifi_btn).performClick();
        Intent wifi = shadowOf(edit).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(PasswordEncrypter.encrypt("12345678"), wifi.getStringExtra("curPassword"));
        assertEquals("CarDV_1A2B", wifi.getStringExtra("curSSID"));
        edit.findViewById(R.id.movie_section_btn).performClick();
        assertEquals(1003, shadowOf(edit).getNextStartedActivity().getIntExtra("mode", 0));
        edit.findViewById(R.id.ota_btn).performClick();
        assertEquals("1.0.43.229", shadowOf(edit).getNextStartedActivity().getStringExtra("version"));

        // Leaving must send 3021, and the camera must be recording afterwards.
        edit.onBackPressed();
        await(50, () -> edit.isFinishing());
        assertTrue(cam.camera.commands().contains("cmd=3021"));
        assertTrue(cam.camera.isRecording());
    }

    @Test
    public void formatTellsARemovedOrLockedCard() throws Exception {
        final EditDeviceActivity edit = loaded();
        // Each row pairs a card state with the toast it must produce. The same screen is reused
        // for both rounds.
        for (int[] state : new int[][]{{CameraStandIn.CARD_REMOVED, R.string.sd_card_removed},
                {CameraStandIn.CARD_LOCKED, R.string.sd_card_locked}}) {
            cam.camera.setCard(state[0]);
            edit.findViewById(R.id.format_btn).performClick();
            confirm();
            await(50, () -> edit.getString(state[1]).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void aPickChangesTheCameraValue() throws Exception {
        EditDeviceActivity edit = loaded();
        edit.findViewById(R.id.resolution_btn).performClick();
        final VideoSettingActivity pick = Robolectric.buildActivity(VideoSettingActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ListView list = pick.findViewById(R.id.video_size_listview);
        // populateItems lays out the rows so that getChildAt returns views. The list has 3
        // entries, and the last is 480P.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertEquals("480P", ((TextView) list.getChildAt(2).findViewById(R.id.text_tv)).getText().toString());
        // Tapping row 1 must store 1 under 2002. Back then returns code 1002 with curSize 1.
        list.getChildAt(1).performClick();
        await(50, () -> pick.getString(R.string.setting_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, cam.camera.setting(2002));
        pick.onBackPressed();
        assertEquals(1002, shadowOf(pick).getResultCode());
        assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("curSize", -1));
    }

    static VideoSettingActivity pick(Intent intent, int row) {
        VideoSettingActivity pick = Robolectric.buildActivity(VideoSettingActivity.class, intent).setup().get();
        ListView list = pick.findViewById(R.id.video_size_listview);
        shadowOf(list).populateItems();
        list.getChildAt(row).performClick();
        return pick;
    }

    @Test
    public void aResolutionPickSendsItsEntrysId() throws Exception {
        EditDeviceActivity edit = loaded();
        // Reverses the size list in CCKit's setting manager before the pick screen reads it, so
        // row 0 now holds the entry that used to be last. The camera then stores 2, not the row
        // index 0.
        Collections.reverse(CCKit.getInstance().getSettingManager().getSettings(2002).getSizes());
        edit.findViewById(R.id.resolution_btn).performClick();
        final VideoSettingActivity pick = pick(shadowOf(edit).getNextStartedActivity(), 0);
        await(50, () -> pick.getString(R.string.setting_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, cam.camera.setting(2002));
    }

    @Test
    public void aRefusedPickClosesTheDialogSaysSoAndTurnsLiveViewBackOn() throws Exception {
        EditDeviceActivity edit = loaded();
        // 2002 and 2003 both answer -1, so the resolution pick and the section pick each fail. The
        // toast is reset every round so that the await sees this round's message.
        cam.camera.answer(2002, -1);
        cam.camera.answer(2003, -1);
        for (int button : new int[]{R.id.resolution_btn, R.id.movie_section_btn}) {
            ShadowToast.reset();
            edit.findViewById(button).performClick();
            final VideoSettingActivity pick = pick(shadowOf(edit).getNextStartedActivity(), 1);
            await(50, () -> pick.getString(R.string.setting_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(pick.dialog.isShowing());
        }
        // After the refusals, the log must contain 2015 par=1.
        assertTrue(cam.camera.commands().contains("cmd=2015&par=1"));
    }

    @Test
    public void aPickThatCannotReachTheCameraClosesTheDialogAndSaysSo() throws Exception {
        EditDeviceActivity edit = loaded();
        edit.findViewById(R.id.movie_section_btn).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        // The camera is stopped after the pick intent is taken, so the pick's request cannot
        // connect.
        cam.camera.stop();
        final VideoSettingActivity pick = pick(intent, 1);
        await(50, () -> pick.getString(R.string.setting_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pick.dialog.isShowing());
    }

    @Test
    public void aDelayPickIsTheIndexGivenBack() throws Exception {
        loaded();
        // Mode 1007 is opened directly, not from a button. The curSize given back is the tapped
        // row index, 1.
        final VideoSettingActivity pick = pick(new Intent().putExtra("mode", 1007), 1);
        await(50, () -> pick.getString(R.string.setting_suc).equals(ShadowToast.getTextOfLatestToast()));
        pick.onBackPressed();
        assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("curSize", -1));
    }

    static void submit(Activity activity, String password, String confirmation) {
        EditText newPassword = activity.findViewById(R.id.newPsw_edt);
        newPassword.setText(password);
        shadowOf(activity).setCurrentFocus(newPassword);
        ((EditText) activity.findViewById(R.id.confirmPwd_edt)).setText(confirmation);
        activity.findViewById(R.id.sure_btn).performClick();
    }

    @Test
    public void passwordChangeChecksThenSends3004() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores the encrypted old password in the editDevice preferences; it is the same value
        // passed as curPassword.
        app.getSharedPreferences("editDevice", Context.MODE_PRIVATE).edit().putString("password", PasswordEncrypter.encrypt("oldpass123")).commit();
        final ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, new Intent()
                .putExtra("curSSID", "CarDV_1A2B").putExtra("curPassword", PasswordEncrypter.encrypt("oldpass123"))).setup().get();
        // Each row holds a new password, its confirmation and the message expected. They test, in
        // order: empty fields, a mismatch, a mismatch only in letter case, 12345678, a
        // six-character password, and the old password.
        Object[][] rejected = {{"", "", R.string.new_password_insufficient_length},
                {"abcdefgh1", "abcdefgh2", R.string.password_and_confirm_password_not_same},
                {"abcdefgh1", "ABCDEFGH1", R.string.password_and_confirm_password_not_same},
                {"12345678", "12345678", R.string.not_same_default_pw}, {"abc123", "abc123", R.string.create_password_815_characters},
                {"oldpass123", "oldpass123", R.string.not_same_old_pw}};
        for (Object[] r : rejected) {
            submit(modify, (String) r[0], (String) r[1]);
            // Each rejected submit shows a dialog with that message, and confirm() closes it
            // before the next try.
            assertEquals(modify.getString((Integer) r[2]), dialogText());
            confirm();
        }
        // After the valid submit and confirm, the camera must hold the new password and
        // preferences its encrypted form. Once 3018 is logged, confirming the reconnect dialog and
        // idling the looper starts MainActivity.
        submit(modify, "newpass123", "newpass123");
        confirm();
        await(50, () -> modify.getString(R.string.reconnect_new_password).equals(dialogText()));
        assertEquals("newpass123", cam.camera.password());
        assertEquals(PasswordEncrypter.encrypt("newpass123"), app.getSharedPreferences("editDevice", Context.MODE_PRIVATE).getString("password", null));
        await(50, () -> cam.camera.commands().contains("cmd=3018"));
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedOrFailed3004ClosesTheLoading() throws Exception {
        final ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, new Intent()
                .putExtra("curSSID", "CarDV_1A2B").putExtra("curPassword", "")).setup().get();
        // In round 0, 3004 is answered with -1. The camera is stopped at the end of round 0, so in
        // round 1 the request cannot connect. Either way the latest dialog must be closed.
        cam.camera.answer(3004, -1);
        for (int round = 0; round < 2; round++) {
            ShadowToast.reset();
            submit(modify, "newpass123", "newpass123");
            confirm();
            await(50, () -> modify.getString(R.string.setting_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            cam.camera.stop();
        }
    }
}
