/*
 * Static help screen about connecting, whose only logic is a back arrow that runs the normal back
 * handling.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

public class HelpConnectActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_help_connect);
        ((ImageButton)findViewById(R.id.left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling onBackPressed instead of finish lets the arrow take the same path as the
                // system back key.
                HelpConnectActivity.this.onBackPressed();
            }
        });
    }
}
