package com.garvevel.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutTogglesDeviceBlockOnSixthTapAndWebViewFallsBackToBundledPage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0).edit()
                .putString("responseSN", "SN01").putString("responseMacAddr", "AA:BB").putString("responseStatus", "0").commit();
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version 1.0", text(about, R.id.tv_app_version));
        View block = about.findViewById(R.id.tv_sn_mac);
        for (int i = 0; i < 5; i++) about.findViewById(R.id.img_logo).performClick();
        assertEquals(View.GONE, block.getVisibility());
        about.findViewById(R.id.img_logo).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals("SN:  SN01\nMacAddr:  AA:BB\nStatus:  0", text(about, R.id.tv_sn_mac));

        about.findViewById(R.id.tv_agreement).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms of Service", text(page, R.id.toolbar_title));
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(intent.getStringExtra("url"), shadowWeb.getLastLoadedUrl());
        shadowWeb.getWebViewClient().onReceivedError(web, -2, "offline", intent.getStringExtra("url"));
        assertEquals("file:///android_asset/web/termsofservice.html", shadowWeb.getLastLoadedUrl());
        try (InputStream bundled = page.getAssets().open("web/termsofservice.html")) {
            assertTrue(bundled.available() > 0);
        }
    }

    @Test
    public void helpOpensEachDescriptionPage() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        int[] rows = {R.id.txt_function, R.id.txt_attention, R.id.txt_problem};
        String[] titles = {"Getting started", "Precautions", "Common problems"};
        for (int type = 0; type < 3; type++) {
            help.findViewById(rows[type]).performClick();
            Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("type", -1));
            DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
            assertEquals(titles[type], text(page, R.id.toolbar_title));
            if (type != 1) assertTrue(text(page, rows[type]).startsWith(type == 0 ? "1. Connect" : "The app does not"));
            page.findViewById(R.id.left_btn).performClick();
            assertTrue(page.isFinishing());
        }
        HelpConnectActivity connect = Robolectric.setupActivity(HelpConnectActivity.class);
        connect.findViewById(R.id.left_btn).performClick();
        assertTrue(connect.isFinishing());
    }
}
