/*
 * Keeps a static reference to the running Application and applies the saved language when the
 * process starts. initCCKit, which sets up CCKit and the media SDK, is not called from onCreate
 * and runs only when other code calls it.
 */
package com.garvevel.dvr;

import android.app.Application;
import android.content.res.Configuration;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import java.util.Locale;

import app.dvr.LanguageUtil;
import app.media.SdkInitializer;

public class MyApplication extends Application {
    /**
     * Stays null until onCreate runs.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    public void initCCKit() {
        // The app name is passed as is, and again with " PHOTO" and " MOVIE" added.
        CCKit.init(this, getString(R.string.app_name),
                getString(R.string.app_name) + " PHOTO",
                getString(R.string.app_name) + " MOVIE");

        SdkInitializer.getInstance().init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applyLanguage();
    }

    /**
     * Applies the language stored by LanguageActivity; its list order is zh, en, fr, de, es, it.
     */
    private void applyLanguage() {
        String[] languages = {"zh", "en", "fr", "de", "es", "it"};
        int language = LanguageUtil.getLanguage(this);
        // A stored index outside 0 to 5, such as -1, leaves the system locale in place.
        if (language < 0 || language >= languages.length) {
            return;
        }
        Locale locale = new Locale(languages[language]);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        // Only the application's own resources are updated; the device-wide setting is left as it
        // is.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
