/*
 * Shows the about screen: the toolbar title, the installed version name, and a three-line
 * SN/MAC/status block read from the "myPref" preferences. onCreate binds the views and registers
 * this activity as click listener for the logo and the agreement and privacy entries, while the
 * back button gets its own listener that finishes the activity. onClick dispatches by view id:
 * logo taps are counted to toggle the SN/MAC block, and the two text entries open WebViewActivity
 * with a title and URL taken from string resources.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

/**
 * 关于设置界面
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    public TextView titleView;
    public ImageButton backButton;

    public TextView versionView, snMacView;
    public ImageView logoView;
    /**
     * Logo taps since the activity was created; it is never reset, so once it reaches six every
     * later tap toggles the SN/MAC block.
     */
    public int clickCount = 0;

    /**
     * 获取本地软件版本号
     */
    public String getAppVersion(Context ctx) {
        // Stays empty when the package lookup fails, so the version line then shows only the label
        // and a trailing space.
        String version = "";
        PackageManager manager = ctx.getPackageManager();
        try {
            // Flags 0 request only the basic package info, which is enough to read versionName.
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Missing keys fall back to "", so the block still shows its three labels with blank
        // values.
        SharedPreferences preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String snCode = preferences.getString("responseSN", "");
        String macAddr = preferences.getString("responseMacAddr", "");
        String statusCode = preferences.getString("responseStatus", "");

        // Builds three lines, e.g. "SN:  A1\nMacAddr:  B2\nStatus:  0" for stored values A1, B2
        // and 0.
        String deviceStatus = "SN:  " + snCode + "\n" + "MacAddr:  " + macAddr + "\n" + "Status:  " + statusCode;
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.about));
        backButton = findViewById(R.id.left_btn);

        versionView = findViewById(R.id.tv_app_version);
        // The version text is the app_version string, a space, then the versionName from
        // getAppVersion.
        versionView.setText(getString(R.string.app_version) + " " + getAppVersion(this));
        logoView = findViewById(R.id.img_logo);
        logoView.setOnClickListener(this);
        snMacView = findViewById(R.id.tv_sn_mac);
        snMacView.setText(deviceStatus);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_logo:
                clickCount++;
                // Taps one to five do nothing; tap six flips VISIBLE to GONE (any other state
                // becomes VISIBLE), tap seven flips it back, and so on.
                if (clickCount >= 6)
                    snMacView.setVisibility(snMacView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_privacy:
                Intent pIntent = new Intent(this, WebViewActivity.class);
                // WebViewActivity receives the page title under "title" and the address under
                // "url"; the agreement case below uses the same keys.
                pIntent.putExtra("title", this.getString(R.string.txt_privacy));
                pIntent.putExtra("url", this.getString(R.string.url_privacy_policy));
                startActivity(pIntent);
                break;
            case R.id.tv_agreement:
                Intent aIntent = new Intent(this, WebViewActivity.class);
                aIntent.putExtra("title", this.getString(R.string.txt_pact));
                aIntent.putExtra("url", this.getString(R.string.url_terms_of_service));
                startActivity(aIntent);
                break;
        }
    }
}
