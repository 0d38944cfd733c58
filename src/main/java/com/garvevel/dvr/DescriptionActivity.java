/*
 * Shows one of three help pages picked by the int extra "type": 0, also used when there are no
 * extras, gives the foremost page, 1 the attention page, and 2 the problem page. Pages 0 and 2
 * render their description strings as HTML, while page 1 sets only its title.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

public class DescriptionActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Defaults to 0, so a launch without extras or without "type" shows the foremost page.
        int index = 0;
        if (bundle != null)
            index = bundle.getInt("type", 0);

        if (index == 0) {
            setContentView(R.layout.activity_foremost);
            TextView titleView = findViewById(R.id.toolbar_title);
            titleView.setText(R.string.qa_foremost);
            TextView messageView = findViewById(R.id.txt_function);
            // Html.fromHtml turns the markup in the resource string into styled text.
            messageView.setText(Html.fromHtml(getString(R.string.qa_foremost_desc)));
        } else if (index == 1) {
            setContentView(R.layout.activity_attention);
            TextView titleView = findViewById(R.id.toolbar_title);
            titleView.setText(R.string.qa_attention);
        } else if (index == 2) {
            setContentView(R.layout.activity_problem);
            TextView titleView = findViewById(R.id.toolbar_title);
            titleView.setText(R.string.qa_problem);
            TextView messageView = findViewById(R.id.txt_problem);
            messageView.setText(Html.fromHtml(getString(R.string.qa_problem_desc)));
        }

        // left_btn is looked up after the branch, so each of the three layouts must contain it.
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
