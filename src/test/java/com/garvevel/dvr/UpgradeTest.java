package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cc.hongqi.smartdvr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import standin.FirmwareServerStandIn;
import storage.StoragePaths;

/** The firmware upgrade from the firmware server stand-in to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The rule supplies the temporary folder (newFolder, getRoot) and the camera whose commands
     * and uploads the tests check.
     */
    @Rule
    public CameraRule cam = new CameraRule();
    FirmwareServerStandIn firmware;
    ConnectivityManager cm;

    @Before
    public void start() throws Exception {
        // The firmware files sit under the rule's "ota" folder; aFailedDownloadIsNotUploaded
        // deletes one of them by that path.
        firmware = new FirmwareServerStandIn(cam.newFolder("ota")).start();
        firmware.publish("brand_a/hs3", "1.0.43.230", 200_000, true);
        // The server address is passed through the ota.url system property, which stop clears so
        // later tests do not inherit it.
        System.setProperty("ota.url", firmware.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        // The stored SSID and the SSID in the shadow Wi-Fi connection info are the same name,
        // CarDV_1A2B.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("device_type", "general").putString("ssid", "CarDV_1A2B").commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CarDV_1A2B");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void stop() {
        firmware.stop();
        System.clearProperty("ota.url");
    }

    /** The network the app asked for comes up: cellular for the download, the camera's Wi-Fi after. */
    void networkComes(int transport) {
        // Adding 100 gives each transport its own network id: TRANSPORT_CELLULAR (0) becomes 100
        // and TRANSPORT_WIFI (1) becomes 101.
        Network network = ShadowNetwork.newInstance(transport + 100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // Every registered callback receives onAvailable, whatever transport it asked for.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    @Test
    public void downloadsUploadsAndFlashes() throws Exception {
        final UpgradeActivity upgrade = offered();
        confirm();
        // The Wi-Fi network is reported only after LD96655A.bin is in binDir and exactly one
        // network callback is still registered.
        await(50, () -> shadowOf(cm).getNetworkCallbacks().size() == 1 && new File(StoragePaths.binDir, "LD96655A.bin").isFile());
        networkComes(NetworkCapabilities.TRANSPORT_WIFI);
        await(50, () -> upgrade.getString(R.string.upgrade_suc).equals(dialogText()));
        assertTrue(cam.camera.commands().contains("cmd=3013"));
        // After a successful flash the bin folder is empty again.
        assertEquals(0, new File(StoragePaths.binDir).list().length);
        // Asks the camera for its version over HTTP with cmd=3012; the reply must name the new
        // version.
        try (Scanner version = new Scanner(new URL("http://" + cam.camera.address() + "/?custom=1&cmd=3012").openStream())) {
            assertTrue(version.useDelimiter("\\A").next().contains("<String>1.0.43.230</String>"));
        }
        // Confirming the success dialog leads to MainActivity being started.
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
    }

    UpgradeActivity offered() throws Exception {
        final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent().putExtra("version", "1.0.43.229")).setup().get();
        upgrade.findViewById(R.id.layout_upgrade).performClick();
        confirm();
        networkComes(NetworkCapabilities.TRANSPORT_CELLULAR);
        await(50, () -> upgrade.getString(R.string.firmware_latest, "1.0.43.230").equals(dialogText()));
        return upgrade;
    }

    @Test
    public void aFailedDownloadIsNotUploaded() throws Exception {
        final UpgradeActivity upgrade = offered();
        // Deleting the published file before confirming makes the download fail, so nothing may
        // reach the camera.
        new File(cam.getRoot(), "ota/brand_a/hs3/FW96655A.bin").delete();
        confirm();
        await(50, () -> upgrade.getString(R.string.upgrade_fail).equals(dialogText()));
        assertTrue(cam.camera.uploads().isEmpty());
    }

    /**
     * Runs the same download and Wi-Fi switch as the success test but expects the failure dialog;
     * each caller sets up the camera fault first.
     */
    void downloadedThenFails() throws Exception {
        final UpgradeActivity upgrade = offered();
        confirm();
        await(50, () -> shadowOf(cm).getNetworkCallbacks().size() == 1 && new File(StoragePaths.binDir, "LD96655A.bin").isFile());
        networkComes(NetworkCapabilities.TRANSPORT_WIFI);
        await(50, () -> upgrade.getString(R.string.upgrade_fail).equals(dialogText()));
    }

    @Test
    public void aFailedUploadEndsInFailure() throws Exception {
        cam.camera.dropUploads();
        downloadedThenFails();
    }

    @Test
    public void aRefusedFlashEndsInFailure() throws Exception {
        cam.camera.answer(3013, -1);
        downloadedThenFails();
    }

    @Test
    public void backWhileUpgradingReconnectsFirst() throws Exception {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent().putExtra("version", "1.0.43.229")).setup().get();
        upgrade.findViewById(R.id.layout_upgrade).performClick();
        confirm();
        // Mid-upgrade, the first back press leaves the activity open and only the second one
        // finishes it.
        upgrade.onBackPressed();
        assertTrue(!upgrade.isFinishing());
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
    }
}
