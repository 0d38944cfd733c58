/*
 * Covers the first run from SplashActivity through AgreementActivity to MainActivity, the home
 * entries, MeActivity's results and options, and Back on the home screen. A SecurityManager
 * installed before each test turns System.exit into ExitRefused, so the quit path can be confirmed
 * without ending the JVM; it is removed after each test. Activity results are handed back by hand
 * with receiveResult, and getNextStartedActivity shows what each step opened. Consent is stored in
 * shared preferences, so a second Splash in the same test goes straight home.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import storage.StoragePaths;

/** Start, home and the Me screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    /** Refuses System.exit, so a quit confirmed in a test leaves the JVM running. */
    static class ExitRefused extends SecurityException {
    }

    @Before
    public void refuseExit() {
        // checkPermission is overridden to do nothing so that only exit is refused. Without it,
        // the base SecurityManager would apply its own permission checks to every other call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitRefused();
            }
        });
    }

    @After
    public void allowExit() {
        // Removing the manager lets later code exit normally again.
        System.setSecurityManager(null);
    }

    @Test
    public void firstStartAsksConsentAndAcceptingReachesHome() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With no consent stored, Splash starts AgreementActivity first.
        Intent agreement = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());

        AgreementActivity consent = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        consent.findViewById(R.id.btn_right).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        // Accepting stores isAgreement as false. The default of true in this read makes the assert
        // fail if the key was never written.
        assertFalse(consent.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("isAgreement", true));

        // The result is handed to Splash by hand. RESULT_OK must start MainActivity, finish Splash
        // and leave the photo folder created.
        shadowOf(splash.get()).receiveResult(agreement, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(new File(StoragePaths.photoDir).isDirectory());

        // consent given before: straight home
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningConsentCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent agreement = shadowOf(splash).getNextStartedActivity();
        AgreementActivity consent = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get();
        consent.findViewById(R.id.btn_left).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        // RESULT_CANCELED must finish Splash without starting anything.
        shadowOf(splash).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeEntriesAndMeResults() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_dash_cam).performClick();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.txt_album).performClick();
        assertEquals(LocalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.txt_me).performClick();
        Intent me = shadowOf(main).getNextStartedActivity();
        assertEquals(MeActivity.class.getName(), me.getComponent().getClassName());

        MeActivity meScreen = Robolectric.buildActivity(MeActivity.class, me).setup().get();
        meScreen.findViewById(R.id.txt_dash_cam).performClick();
        // The Me screen's dash-cam entry finishes with RESULT_FIRST_USER (1). Main maps 1 to
        // AddDeviceActivity, 2 to LocalActivity and RESULT_CANCELED to nothing.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(meScreen).getResultCode());
        shadowOf(main).receiveResult(me, Activity.RESULT_FIRST_USER, null);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).receiveResult(me, 2, null);
        assertEquals(LocalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).receiveResult(me, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backAsksToQuitInPortraitAndTurnsPortraitInLandscape() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.quit_confirm),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming quit reaches System.exit, which throws ExitRefused. By then main is already
        // finishing. fail() runs only if exit was never attempted.
        try {
            dialog.findViewById(R.id.dialog_positive).performClick();
            fail("confirming quits");
        } catch (ExitRefused expected) {
            assertTrue(main.isFinishing());
        }

        // With the landscape qualifier, Back shows no dialog and asks for sensor portrait instead.
        // ShadowDialog.reset clears the dialog left from the portrait part.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity landscape = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.reset();
        landscape.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, landscape.getRequestedOrientation());
    }

    @Test
    public void meOpensHelpAboutAndClearsTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getCacheDir(), "thumb.jpg");
        // Writes 300 KiB into the cache directory so that the size label reads above 0.00MB.
        java.nio.file.Files.write(cached.toPath(), new byte[300 * 1024]);
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        TextView size = me.findViewById(R.id.tv_cache_size);
        assertNotEquals("0.00MB", size.getText().toString());

        me.findViewById(R.id.layout_common_setting).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.layout_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());

        // layout_help opens the clear-cache dialog. Cancel keeps the file and does not move the
        // task back. Confirm deletes it, and after the looper idles the label reads 0.00MB.
        me.findViewById(R.id.layout_help).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertFalse(shadowOf(me).isTaskMovedToBack());
        assertTrue(cached.exists());
        me.findViewById(R.id.layout_help).performClick();
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertEquals("0.00MB", size.getText().toString());
    }
}
