package com.garvevel.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;

import sdk.DeviceSession;

@RunWith(RobolectricTestRunner.class)
public class P2PLiveViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceSession.Camera camera;

    @Before
    public void setUp() {
        DeviceSession.resetCamera();
        camera = DeviceSession.camera();
    }

    @After
    public void tearDown() {
        DeviceSession.release();
    }

    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void defaultPasswordIsChangedFirst() {
        Intent intent = new Intent(context, PasswordActivity.class).putExtra("uid", camera.uid);
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) password.findViewById(R.id.edt_password)).setText("888888");
        password.findViewById(R.id.txt_ok).performClick();
        run(100);
        Intent force = shadowOf(password).getNextStartedActivity();
        assertEquals(ForceChangePasswordActivity.class.getName(), force.getComponent().getClassName());
        assertEquals("", force.getStringExtra("from"));
    }
}
