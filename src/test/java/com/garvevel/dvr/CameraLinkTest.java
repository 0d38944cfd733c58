package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dvr.CameraCommands;
import app.dvr.HeartbeatClient;
import app.dvr.LicenseChecker;
import http.ResponseListener;
import standin.CameraStandIn;
import standin.LicenseServerStandIn;

/**
 * The camera link against the camera stand-in: device information, the heartbeat; and the
 * background licence check against the licence-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(tmp.newFolder("card")).start();
        System.setProperty("camera.address", camera.address());
    }

    @After
    public void stopCamera() {
        camera.stop();
        System.clearProperty("camera.address");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Job 12: firmware version, free and total space, formatted from the camera's replies. */
    @Test
    public void deviceInfoShowsVersionAndSpace() throws Exception {
        DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);
        TextView total = activity.findViewById(R.id.total_space_tv);
        TextView free = activity.findViewById(R.id.space_tv);
        waitFor(() -> total.getText().toString().endsWith("B") && free.getText().toString().endsWith("B"));
        assertEquals("1.0.43.229", ((TextView) activity.findViewById(R.id.fw_version_tv)).getText().toString());
        assertEquals("32 GB", total.getText().toString());
        assertEquals("32 GB", free.getText().toString());
    }

    /** The heartbeat reaches the camera at camera.address and passes on its recording state. */
    @Test
    public void heartbeatReportsRecordingState() throws Exception {
        List<String> states = new CopyOnWriteArrayList<>();
        HeartbeatClient.setStatusListener(states::add);
        HeartbeatClient heartbeat = new HeartbeatClient();
        heartbeat.start2();
        try {
            waitFor(() -> states.contains("2"));
            CameraCommands.setIntParam(2001, 2001, 1, new ResponseListener() {
            });
            waitFor(() -> states.contains("1"));
        } finally {
            heartbeat.stop();
            HeartbeatClient.setStatusListener(null);
        }
    }

    /** Job 25: the background licence check stores the licence server's refusal and reports it. */
    @Test
    public void backgroundLicenceCheckStoresRefusal() throws Exception {
        LicenseServerStandIn licence = new LicenseServerStandIn().start();
        System.setProperty("license.url", licence.baseUrl());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        prefs.edit().putString("sn", "CDV20240001A2B3C4D5E").putString("macAddr", "02:1A:2B:3C:4D:5E")
                .putBoolean("add", true).putBoolean("legal", true).commit();
        CCKit.getInstance().licenseStatus = null;
        try {
            LicenseChecker.checkLicenseInBackground(RuntimeEnvironment.getApplication());
            waitFor(() -> CCKit.getInstance().licenseStatus != null);
            assertEquals("-1", CCKit.getInstance().licenseStatus[0]);
            assertFalse(prefs.getBoolean("legal", true));
        } finally {
            licence.stop();
            System.clearProperty("license.url");
        }
    }
}
