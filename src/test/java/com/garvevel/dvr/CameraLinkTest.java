/*
 * Exercises the camera link under Robolectric against the camera server that CameraRule starts for
 * each test, reading device information through DeviceInfoActivity and recording state through
 * HeartbeatClient. A third test runs the background licence check against its own licence server
 * and reads the result from CCKit and the prefs. Each test polls with TestSupport.await, then
 * restores the global state it changed (listener, system property) in finally blocks.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.await;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dvr.CameraCommands;
import app.dvr.HeartbeatClient;
import app.dvr.LicenseChecker;
import http.ResponseListener;
import standin.LicenseServerStandIn;

/**
 * The camera link against the camera stand-in: device information, the heartbeat; and the
 * background licence check against the licence-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    /**
     * Starts the camera server on its own card folder and sets camera.address before each test.
     */
    @Rule
    public CameraRule cam = new CameraRule();

    /** Firmware version, free and total space, formatted from the camera's replies. */
    @Test
    public void deviceInfoShowsVersionAndSpace() throws Exception {
        try (RandomAccessFile clip = new RandomAccessFile(new File(cam.card, "CARDV/MOVIE/2024_0101_000000_001.MP4"), "rw")) {
            // 3 << 29 bytes is 1.5 GiB, so against the 32 GB total the free space shows 30.5 GB.
            clip.setLength(3L << 29); // 1.5 GB in use, sparse on the test's disk
        }
        DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);
        TextView total = activity.findViewById(R.id.total_space_tv);
        TextView free = activity.findViewById(R.id.space_tv);
        // Waits until both fields end in B, meaning a formatted size has replaced their initial
        // text.
        await(() -> total.getText().toString().endsWith("B") && free.getText().toString().endsWith("B"));
        assertEquals("1.0.43.229", text(activity, R.id.fw_version_tv));
        assertEquals("32 GB", total.getText().toString());
        assertEquals("30.5 GB", free.getText().toString());
    }

    /** The heartbeat reaches the camera at camera.address and passes on its recording state. */
    @Test
    public void heartbeatReportsRecordingState() throws Exception {
        // A thread-safe list, since the listener may add states from another thread while the test
        // polls it.
        List<String> states = new CopyOnWriteArrayList<>();
        HeartbeatClient.setStatusListener(states::add);
        HeartbeatClient heartbeat = new HeartbeatClient();
        heartbeat.start();
        try {
            // Recording state "2" is expected first; setting parameter 2001 to 1 must then bring a
            // "1".
            await(() -> states.contains("2"));
            // The reply is ignored; only the heartbeat's next report is checked.
            CameraCommands.setIntParam(2001, 2001, 1, new ResponseListener() {
            });
            await(() -> states.contains("1"));
        } finally {
            // Done in finally so a failed wait doesn't leave the heartbeat and its listener
            // running into later tests.
            heartbeat.stop();
            HeartbeatClient.setStatusListener(null);
        }
    }

    /** The background licence check stores the licence server's refusal and reports it. */
    @Test
    public void backgroundLicenceCheckStoresRefusal() throws Exception {
        LicenseServerStandIn licence = new LicenseServerStandIn().start();
        System.setProperty("license.url", licence.baseUrl());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // Marks a camera as added and licensed, so the refusal can be seen flipping legal to
        // false.
        prefs.edit().putString("sn", "CDV20240001A2B3C4D5E").putString("macAddr", "02:1A:2B:3C:4D:5E")
                .putBoolean("add", true).putBoolean("legal", true).commit();
        // Cleared so the wait below can't pass on an earlier test's status.
        CCKit.getInstance().licenseStatus = null;
        try {
            LicenseChecker.checkLicenseInBackground(RuntimeEnvironment.getApplication());
            await(() -> CCKit.getInstance().licenseStatus != null);
            assertEquals("-1", CCKit.getInstance().licenseStatus[0]);
            assertFalse(prefs.getBoolean("legal", true));
        } finally {
            // Stopped and the property cleared even when an assertion fails, so later tests don't
            // reach this server.
            licence.stop();
            System.clearProperty("license.url");
        }
    }
}
