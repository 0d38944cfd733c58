/*
 * Covers the app's information and settings screens: about, the web page, help and description
 * pages, cache clearing and language choice. Each test builds a screen, clicks its views, and
 * follows any started intent by building the next activity from it. The language test replaces
 * Process.killProcess with a shadow that throws, so the restart path runs to its end inside the
 * test and can then be replayed as a new application start.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.TestSupport.confirm;
import static com.garvevel.dvr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.hongqi.smartdvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.dvr.LanguageUtil;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /** Ends the click instead of the process, so LanguageActivity's restart never reaches System.exit. */
    @Implements(android.os.Process.class)
    public static class ShadowKillProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // The language test checks this message to know the click ended here.
            throw new IllegalStateException("process killed");
        }
    }

    @Test
    public void aboutTogglesDeviceBlockOnSixthTapAndWebViewFallsBackToBundledPage() throws Exception {
        // commit writes synchronously, so AboutActivity sees these values when it starts below.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
                .putString("responseSN", "SN01").putString("responseMacAddr", "AA:BB").putString("responseStatus", "0").commit();
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version 1.0", text(about, R.id.tv_app_version));
        View block = about.findViewById(R.id.tv_sn_mac);
        // Five logo taps leave the serial block hidden and the sixth shows it, filled from the
        // stored preferences.
        for (int i = 0; i < 5; i++) about.findViewById(R.id.img_logo).performClick();
        assertEquals(View.GONE, block.getVisibility());
        about.findViewById(R.id.img_logo).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals("SN:  SN01\nMacAddr:  AA:BB\nStatus:  0", text(about, R.id.tv_sn_mac));

        about.findViewById(R.id.tv_agreement).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        // The agreement row starts WebViewActivity with the page address in the url extra, which
        // is the first URL loaded.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms of Service", text(page, R.id.toolbar_title));
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(intent.getStringExtra("url"), shadowWeb.getLastLoadedUrl());
        // A host-lookup error must make the page load the bundled English asset instead, which is
        // then checked to exist and hold content.
        shadowWeb.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", intent.getStringExtra("url"));
        assertEquals("file:///android_asset/web/termsofservice-en.html", shadowWeb.getLastLoadedUrl());
        try (InputStream bundled = page.getAssets().open("web/termsofservice-en.html")) {
            assertTrue(bundled.available() > 0);
        }
    }

    @Test
    public void helpOpensEachDescriptionPage() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // Row order fixes type: function 0, attention 1, problem 2; the same view ids are read
        // again on DescriptionActivity to check the body text.
        int[] rows = {R.id.txt_function, R.id.txt_attention, R.id.txt_problem};
        String[] titles = {"Getting started", "Precautions", "Common problems"};
        for (int type = 0; type < 3; type++) {
            help.findViewById(rows[type]).performClick();
            Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(type, intent.getIntExtra("type", -1));
            DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
            assertEquals(titles[type], text(page, R.id.toolbar_title));
            // Only types 0 and 2 have their opening text checked; type 1 is checked by title
            // alone.
            if (type != 1) assertTrue(text(page, rows[type]).startsWith(type == 0 ? "1. Connect" : "The app does not"));
            page.findViewById(R.id.left_btn).performClick();
            assertTrue(page.isFinishing());
        }
        HelpConnectActivity connect = Robolectric.setupActivity(HelpConnectActivity.class);
        connect.findViewById(R.id.left_btn).performClick();
        assertTrue(connect.isFinishing());
    }

    @Test
    public void commonSettingClearsCacheAndOpensLanguage() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        CommonSettingActivity setting = Robolectric.setupActivity(CommonSettingActivity.class);
        // 2048 bytes is exactly 2 KB, shown with two decimals as 2.00KB; clearing must delete the
        // file and show 0.00KB.
        assertEquals("2.00KB", text(setting, R.id.tv_cache_size));
        setting.findViewById(R.id.layout_clear_cache).performClick();
        confirm();
        assertFalse(cached.exists());
        assertEquals("0.00KB", text(setting, R.id.tv_cache_size));

        setting.findViewById(R.id.layout_language).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.left_btn).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    @Config(shadows = ShadowKillProcess.class)
    public void languageConfirmStoresChoiceAndTheRestartedAppShowsIt() {
        LanguageActivity language = Robolectric.setupActivity(LanguageActivity.class);
        // Idling lets the language list fill before view holders are looked up by position.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = language.findViewById(R.id.recyclerView);
        View sure = language.findViewById(R.id.btn_sure);
        // No stored choice: the system locale (English, row 1) is current, so picking it keeps confirm off.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(sure.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a different row, here 2, enables confirm.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(sure.isEnabled());
        try {
            // The click must store the choice and start MainActivity before killProcess ends it
            // with the exception caught below, since both are checked afterwards.
            sure.performClick();
            fail("the restart kills the process");
        } catch (IllegalStateException killed) {
            assertEquals("process killed", killed.getMessage());
        }
        assertEquals(2, LanguageUtil.getLanguage(language));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must carry exactly NEW_TASK and CLEAR_TASK and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // The new process applies the stored language when the application starts: home and Me in French.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Caméra embarquée", text(home, R.id.txt_dash_cam));
        MeActivity me = Robolectric.setupActivity(MeActivity.class);
        assertEquals("Moi", text(me, R.id.toolbar_title));
    }
}
