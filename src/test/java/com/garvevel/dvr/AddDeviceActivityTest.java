/*
 * Drives AddDeviceActivity under Robolectric against a camera server supplied by CameraRule and a
 * licence server started for each test, with the phone's Wi-Fi state faked through the WifiManager
 * shadow. Each test picks a network with joinWifi and builds the activity. It then uses waitFor to
 * run the main looper until a dialog text, a started activity or a CCKit result appears, and
 * checks what the camera received with sent. start runs before each test so the license.url
 * property is set and CCKit's cached results begin empty; stop shuts the server down and clears
 * the property.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.LicenseServerStandIn;

/**
 * Adding a camera, with the phone's Wi-Fi shadowed onto the camera's network, against the
 * camera and licence-server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * The identity the add test expects echoed back in CCKit's licence status.
     */
    private static final String SERIAL = "CDV20240001A2B3C4D5E", MAC = "02:1A:2B:3C:4D:5E";
    @Rule
    public CameraRule cam = new CameraRule();
    private LicenseServerStandIn licence;
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Callbacks already answered with onAvailable, kept across waitFor calls so each registered
     * callback is answered only once; its size also numbers the fake Network handed to each.
     */
    private final Set<ConnectivityManager.NetworkCallback> granted = new HashSet<>();

    @Before
    public void start() throws Exception {
        // The server is started first so its base URL exists to put in license.url.
        licence = new LicenseServerStandIn().start();
        System.setProperty("license.url", licence.baseUrl());
        // Clears results left in the CCKit singleton by an earlier test, since several waits poll
        // these fields for non-null.
        CCKit.getInstance().verifyResult = CCKit.getInstance().licenseStatus = null;
        // Granted for every test; the permission test denies them again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        licence.stop();
        System.clearProperty("license.url");
    }

    /**
     * Sets both the DHCP gateway and the connection's SSID, so either the camera's network or a
     * home network appears as the current Wi-Fi.
     */
    private void joinWifi(boolean cameraNetwork) {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, which is why the literals read
        // backwards.
        dhcp.gateway = cameraNetwork ? 0xFE01A8C0 : 0x0101A8C0; // 192.168.1.254 : 192.168.1.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Given without quotes, while the add test expects the saved ssid pref in quoted form.
        shadowOf(info).setSSID(cameraNetwork ? "CarDV_1A2B" : "Home");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until done, answering each network request the way the system would. */
    private void waitFor(BooleanSupplier done) throws Exception {
        await(() -> {
            // Iterates a copy so callbacks registered or removed during onAvailable don't disturb
            // the loop.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                if (granted.add(callback)) {
                    // Each new callback gets its own fake Network, numbered 1, 2 and so on by the
                    // set's size after adding.
                    callback.onAvailable(ShadowNetwork.newInstance(granted.size()));
                }
            }
            return done.getAsBoolean();
        });
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed, so the waits compare
        // with a constant's equals and keep polling.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString() : null;
    }

    private long sent(String command) {
        // Matches by prefix, so "cmd=8099&str=" counts that command whatever string follows it.
        return cam.camera.commands().stream().filter(c -> c.startsWith(command)).count();
    }

    private boolean opensLiveView(ActivityController<AddDeviceActivity> controller) {
        Intent next = shadowOf(controller.get()).peekNextStartedActivity();
        // The intent is only peeked, not consumed, so repeated polls inside waitFor see the same
        // one.
        return next != null && LiveView3Activity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void keyCheckRefusedShowsVerifyFail() throws Exception {
        joinWifi(true);
        Robolectric.buildActivity(AddDeviceActivity.class).setup();
        waitFor(() -> app.getString(R.string.device_verify_fail).equals(dialogText()));
        // The refusal dialog is expected after exactly two key commands, and cmd=8015 is never
        // sent.
        assertEquals(2, sent("cmd=8099&str="));
        assertEquals(0, sent("cmd=8015"));
    }

    @Test
    public void cameraWithoutKeyCommandIsAddedAndGetsTheLoaderOnce() throws Exception {
        cam.camera.withoutKeyCommand();
        joinWifi(true);
        ActivityController<AddDeviceActivity> first = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        // Waits for both conditions because the live view and the licence status may arrive in
        // either order.
        waitFor(() -> opensLiveView(first) && CCKit.getInstance().licenseStatus != null);
        assertArrayEquals(new String[]{"0", SERIAL, MAC}, CCKit.getInstance().licenseStatus);
        assertEquals(1, sent("cmd=3035"));
        assertEquals(1, sent("cmd=3012"));
        // The cmd=3005 and cmd=3006 commands must be sent two times together, for example once
        // each or one of them twice.
        assertEquals(1, sent("cmd=3005&str=") + sent("cmd=3006&str=") - 1);
        // The camera's clock must end within a minute of the phone's.
        assertTrue(Math.abs(cam.camera.clock() - System.currentTimeMillis()) < 60_000);
        assertEquals("[LD96655A.bin]", cam.camera.uploads().toString());
        SharedPreferences prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        assertEquals("\"CarDV_1A2B\"", prefs.getString("ssid", null));

        // Waits until the per-serial loader flag is stored false; the second add must then send no
        // further cmd=3012 and upload nothing more.
        waitFor(() -> !prefs.getBoolean("loader_" + SERIAL, true));
        ActivityController<AddDeviceActivity> second = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        waitFor(() -> opensLiveView(second));
        assertEquals(1, sent("cmd=3012"));
        assertEquals(1, cam.camera.uploads().size());
    }

    @Test
    public void badIdentityAndTransportErrorsAreReported() throws Exception {
        cam.camera.withoutKeyCommand().setIdentity("CDV-SHORT", MAC);
        joinWifi(true);
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        waitFor(() -> CCKit.getInstance().verifyResult != null);
        // A malformed serial gives verify result -1, with the camera's identity echoed beside it.
        assertArrayEquals(new String[]{"-1", "CDV-SHORT", MAC}, CCKit.getInstance().verifyResult);

        cam.camera.setIdentity(SERIAL, "02:1A:2B");
        // Pausing and resuming makes the activity check the camera again, this time with a
        // truncated MAC, which must give -2 and no live view.
        controller.pause().resume();
        waitFor(() -> "-2".equals(CCKit.getInstance().verifyResult[0]));
        assertFalse(opensLiveView(controller));

        // With the camera stopped, the first resume is expected to change the connect button's
        // text and the second to show the connect-to-Wi-Fi dialog.
        cam.camera.stop();
        TextView button = controller.get().findViewById(R.id.connect);
        controller.pause().resume();
        waitFor(() -> button.getText().toString().equals(app.getString(R.string.guide_text_determine)));
        controller.pause().resume();
        waitFor(() -> app.getString(R.string.connect_dev_wifi).equals(dialogText()));
    }

    @Test
    public void offCameraNetworkRetriesSavedNetworkThenAsksForWifi() throws Exception {
        cam.camera.withoutKeyCommand();
        // A saved ssid pref plus a matching saved network configuration gives the activity a
        // network to re-enable while the phone is on the home network.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("ssid", "\"CarDV_1A2B\"").commit();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"CarDV_1A2B\"";
        int networkId = wifi.addNetwork(saved);
        joinWifi(false);
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        // The saved network's id must be the one enabled during setup.
        assertEquals(networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // Idling eight seconds twice, with a pause and resume between, must end with the
        // connect-to-Wi-Fi dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(app.getString(R.string.connect_dev_wifi), dialogText());

        joinWifi(true);
        // After switching to the camera's network, the state-change broadcast alone must lead to
        // the live view.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor(() -> opensLiveView(controller));
    }

    @Test
    public void withoutPermissionsItNamesThemAndAsksAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Each denied permission is named with its reason; the positive button must then request
        // both again in the same order.
        assertEquals("The app needs these permissions: location, to find the dash cam's Wi-Fi, phone, to read the network state", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                shadowOf(add).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionResultOpensTheP2PLiveViewWithTheStoredUid() {
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("uid", "P2PCAMSTANDIN0000001").commit();
        joinWifi(false);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Request code 11 with RESULT_OK is delivered directly; the activity must open the P2P
        // live view with the stored uid and finish.
        add.onActivityResult(11, android.app.Activity.RESULT_OK, null);
        Intent live = shadowOf(add).getNextStartedActivity();
        assertEquals(com.garvevel.p2p.LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("P2PCAMSTANDIN0000001", live.getStringExtra("uid"));
        assertTrue(add.isFinishing());
    }
}
