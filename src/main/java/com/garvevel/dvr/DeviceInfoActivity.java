/*
 * Shows the camera's firmware version, free space and total space on one screen. onCreate puts a
 * processing placeholder in each value view and sends three plain commands, all reporting to the
 * one shared responseListener. Its onSucceed picks the target by the what code and parses replies
 * whose XML carries status 0 through ResponseParser. It then stores the raw string in a field and
 * writes the text to the view.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import java.text.DecimalFormat;
import java.util.Locale;

import model.ParsedResponse;

import http.HttpResponse;
import http.ResponseListener;

import app.dvr.CameraCommands;
import app.dvr.Logger;
import app.dvr.ResponseParser;

public class DeviceInfoActivity extends AppCompatActivity {
    public TextView titleView;
    public ImageButton leftButton;
    public TextView fwVersionView = null;
    public TextView spaceView = null;
    public TextView totalSpaceView = null;

    /**
     * Raw values from the last successful reply for each command. They stay empty until that reply
     * arrives.
     */
    public String firmwareVersion = "";
    public String freeSpace = "";
    public String totalSpace = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.device_information));

        leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fwVersionView = (TextView) findViewById(R.id.fw_version_tv);
        spaceView = (TextView) findViewById(R.id.space_tv);
        totalSpaceView = (TextView) findViewById(R.id.total_space_tv);

        // The placeholder stays on any view whose command errors or replies with a status other
        // than 0, because only onSucceed with that status replaces it.
        fwVersionView.setText(getString(R.string.processing));
        spaceView.setText(getString(R.string.processing));
        totalSpaceView.setText(getString(R.string.processing));

        // 3012: firmware version, 3017: free space, 8012: total space
        CameraCommands.sendPlainCommand(3012, 3012, responseListener);
        CameraCommands.sendPlainCommand(3017, 3017, responseListener);
        CameraCommands.sendPlainCommand(8012, 8012, responseListener);
    }

    /**
     * One listener serves all three requests. onStart and onFinish only log, and onError logs the
     * error message without touching any view.
     */
    public ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onStart(int what) {
            Logger.info("onStart what:" + what);
        }

        @Override
        public void onFinish(int what) {
            Logger.info("onFinish what:" + what);
        }

        @Override
        public void onSucceed(int what, HttpResponse httpResponse) {
            int responseCode = httpResponse.getHead().getResultCode();
            String xml = (String) httpResponse.get();

            Logger.info("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode
                    + ", headResult:" + String.format(Locale.getDefault(),
                    "{\u54cd\u5e94\u7801:%1$d, \u8017\u65f6:%2$d\u6beb\u79d2}",
                    responseCode, httpResponse.getDuration()) + ", result:\n"
                    + xml);

            // A what value other than the three sent falls through the switch and changes nothing.
            switch (what) {
                case 3012:
                    // A plain substring test gates parsing, so a reply without exactly
                    // <Status>0</Status> leaves the field and view untouched.
                    if (xml.contains("<Status>0</Status>")) {
                        ParsedResponse response = ResponseParser.parse(xml);
                        // The firmware reply is read through getVersion(), while the two space
                        // replies use the parser's raw value field.
                        firmwareVersion = response.getVersion();
                        fwVersionView.setText(firmwareVersion);
                    }
                    break;
                case 3017:
                    if (xml.contains("<Status>0</Status>")) {
                        ParsedResponse response = ResponseParser.parse(xml);
                        freeSpace = response.value;
                        spaceView.setText(formatSize(freeSpace));
                    }
                    break;
                case 8012:
                    if (xml.contains("<Status>0</Status>")) {
                        ParsedResponse response = ResponseParser.parse(xml);
                        totalSpace = response.value;
                        totalSpaceView.setText(formatSize(totalSpace));
                    }
                    break;
            }
        }

        @Override
        public void onError(int what, HttpResponse httpResponse) {
            Logger.error("onResponseListener Error:" + httpResponse.getError().getMessage());
        }
    };

    /**
     * Divides the number by 1024 three times to get KB, MB and GB, then prints the largest unit
     * whose amount is at least 1, with at most two decimals. "5368709120" gives 5242880 KB, 5120
     * MB and 5 GB, so it prints "5 GB". "1536" gives 1.5 KB and is under 1 MB, so it prints "1.5
     * KB". "512" prints as "0.5 KB". A non-numeric string makes Double.parseDouble throw
     * NumberFormatException.
     */
    public String formatSize(String value) {
        double dvalue = Double.parseDouble(value) / 1024;
        Double KBSize = dvalue;
        dvalue = dvalue / 1024;
        Double MBSize = dvalue;
        dvalue = dvalue / 1024;
        Double GBSize= dvalue;
        if (GBSize < 1) {
            if (MBSize < 1) {
                return new DecimalFormat("#.##").format(KBSize) + " KB";
            } else {
                return new DecimalFormat("#.##").format(MBSize) + " MB";
            }
        } else {
            return new DecimalFormat("#.##").format(GBSize) + " GB";
        }
    }
}
