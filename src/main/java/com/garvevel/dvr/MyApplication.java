package com.garvevel.dvr;

import android.app.Application;

import com.cc.hongqi.smartdvr.R;
import com.garvevel.cckit.CCKit;

import app.media.SdkInitializer;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * CCKit gets the app name plus names built from it, such as "<app name> PHOTO". onCreate does
     * not call this.
     */
    public void initCCKit() {
        CCKit.init(this, getString(R.string.app_name),
                getString(R.string.app_name) + " PHOTO",
                getString(R.string.app_name) + " MOVIE");

        SdkInitializer.getInstance().init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
