package app.media;

import android.content.Context;

/**
 * Holds the application context for the SDKs that may only start after the user's consent;
 * MyApplication.initCCKit hands it on.
 */
public class SdkInitializer {

    private static final SdkInitializer instance = new SdkInitializer();

    private Context context;

    public static SdkInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
