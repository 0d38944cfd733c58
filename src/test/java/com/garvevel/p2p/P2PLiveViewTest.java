/*
 * Drives the live view, password and settings screens under Robolectric against the DeviceSession
 * camera, which each test resets before it runs and releases after. Each test starts
 * LiveViewActivity with the camera's uid and a chosen password through liveView. It then lets the
 * main looper run with idle and reads the status text, the state the camera recorded and the
 * activity started next. Screens the live view opens are built from the intent it started, and
 * their results are handed back with receiveResult, so the steps follow the order in which the
 * screens hand off to each other.
 */
package com.garvevel.p2p;

import static com.garvevel.dvr.TestSupport.dialogText;
import static com.garvevel.dvr.TestSupport.idle;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import camera.CameraConnection;

import sdk.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class P2PLiveViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh handle is taken after each reset; tests read its uid, password, muted flag and
     * clock, and some set its password.
     */
    private DeviceSession.Camera camera;

    @Before
    public void setUp() {
        // The reset must come before camera() so that every test starts from the same password,
        // which lets liveView("888888") connect.
        DeviceSession.resetCamera();
        camera = DeviceSession.camera();
    }

    @After
    public void tearDown() {
        DeviceSession.release();
    }

    private LiveViewActivity liveView(String password) {
        // LiveViewActivity reads these uid and password extras; a null password makes it open the
        // password screen first, as missingPasswordGoesThroughPasswordScreen checks.
        Intent intent = new Intent(context, LiveViewActivity.class).putExtra("uid", camera.uid).putExtra("password", password);
        // setup() runs create, start and resume, so the screen is resumed when this returns and
        // only the looper time is left to pass.
        return Robolectric.buildActivity(LiveViewActivity.class, intent).setup().get();
    }

    private static String status(Activity activity) {
        return text(activity, R.id.txtConnectionStatus);
    }

    @Test
    public void connectsShowsFramesMutesSyncsTimeAndTakesSnapshot() {
        LiveViewActivity activity = liveView("888888");
        // A second of looper time lets the connection, the mute, the clock sync and the first
        // thumbnail complete before the checks.
        idle(1000);
        assertEquals(context.getString(R.string.connstus_connected), status(activity));
        assertTrue(camera.muted);
        assertTrue(camera.clockSeconds > 0);
        assertTrue(new File(LiveViewActivity.getThumbnailPath(activity)).length() > 0);
        assertTrue(activity.findViewById(R.id.btn_snapshot).isEnabled());

        activity.findViewById(R.id.btn_snapshot).performClick();
        idle(100);
        // Snapshots go under Snapshot/<uid>/CH1 on external storage, and the one click must
        // produce exactly one file.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "Snapshot/" + camera.uid + "/CH1").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // The saved path must also have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));
    }

    @Test
    public void wrongPasswordAsksAgainAndReconnects() {
        LiveViewActivity activity = liveView("wrong1");
        idle(200);
        assertEquals(context.getString(R.string.connstus_wrong_password), status(activity));
        // offline, settings open directly and show the state the live view saw
        activity.findViewById(R.id.txt_setting).performClick();
        // Settings is built from the intent the click started, so it gets whatever extras the live
        // view put there, including the status text checked next.
        Activity edit = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(context.getString(R.string.connstus_wrong_password), text(edit, R.id.txt_reconnect));
        // Once settings is set up, the latest dialog is the password prompt; confirming the right
        // password must reconnect the live view and store the password in myPref.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("888888");
        dialog.findViewById(R.id.dialog_positive).performClick();
        idle(500);
        assertEquals(context.getString(R.string.connstus_connected), status(activity));
        assertEquals("888888", context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void missingPasswordGoesThroughPasswordScreen() {
        // A password other than 888888 lets the password screen accept it without sending the user
        // to the forced change that defaultPasswordIsChangedFirst checks.
        camera.password = "abc123";
        LiveViewActivity live = liveView(null);
        // With no password, the live view first starts the password screen and passes it the uid.
        Intent asked = shadowOf(live).getNextStartedActivity();
        assertEquals(camera.uid, asked.getStringExtra("uid"));

        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, asked).setup().get();
        EditText input = password.findViewById(R.id.edt_password);
        input.setText("abc124");
        password.findViewById(R.id.txt_ok).performClick();
        idle(100);
        // A wrong password raises an error dialog and leaves the screen open for another try.
        assertEquals(context.getString(R.string.password_error), dialogText());
        assertFalse(password.isFinishing());

        input.setText("abc123");
        password.findViewById(R.id.txt_ok).performClick();
        idle(100);
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        // On success the password screen leaves an online channel-0 connection in CCKit, which the
        // live view must take over once it receives the result.
        assertTrue(CCKit.getInstance().getCamera().isChannelOnline(0));

        shadowOf(live).receiveResult(asked, Activity.RESULT_OK, null);
        idle(1000);
        // assertSame checks that the live view reuses the CCKit connection instead of opening a
        // second one.
        assertSame(CCKit.getInstance().getCamera(), live.camera);
        assertEquals(context.getString(R.string.connstus_connected), status(live));
        assertTrue(camera.clockSeconds > 0);
        assertTrue(live.findViewById(R.id.btn_snapshot).isEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void passwordGivenInLandscapeConnects() {
        // Here the test makes the connection itself and gives it to CCKit before the result
        // arrives, so the landscape layout is checked for taking it over without finishing.
        LiveViewActivity live = liveView(null);
        CameraConnection connection = new CameraConnection("Camera", camera.uid, "admin", camera.password);
        connection.connect(camera.uid);
        connection.start(0, "admin", camera.password);
        idle(10);
        CCKit.getInstance().setCamera(connection);
        shadowOf(live).receiveResult(shadowOf(live).getNextStartedActivity(), Activity.RESULT_OK, null);
        idle(10);
        assertSame(connection, live.camera);
        assertFalse(live.isFinishing());
    }

    @Test
    public void defaultPasswordIsChangedFirst() {
        Intent intent = new Intent(context, PasswordActivity.class).putExtra("uid", camera.uid);
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) password.findViewById(R.id.edt_password)).setText("888888");
        password.findViewById(R.id.txt_ok).performClick();
        idle(100);
        Intent force = shadowOf(password).getNextStartedActivity();
        assertEquals(ForceChangePasswordActivity.class.getName(), force.getComponent().getClassName());
        // The forced change is reached with an empty from extra.
        assertEquals("", force.getStringExtra("from"));
    }
}
