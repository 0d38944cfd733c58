/*
 * Help menu with three text entries, each opening DescriptionActivity with a different integer
 * type extra (0, 1 or 2), and a back arrow that closes the screen. initViews registers the
 * activity itself as the single click listener for all four views, and onClick routes by view id.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

public class HelpActivity extends AppCompatActivity implements
        android.view.View.OnClickListener {

    /**
     * Needs the layout set first: findViewById returns null before setContentView, and the calls
     * here would then throw NullPointerException.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.general_qa));

        ((TextView) findViewById(R.id.txt_function)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_attention)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_problem)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_function:
                Intent intent0 = new Intent(HelpActivity.this, DescriptionActivity.class);
                // The type extra is the only thing that tells DescriptionActivity which entry was
                // picked.
                intent0.putExtra("type", 0);
                startActivity(intent0);
                break;
            case R.id.txt_attention:
                Intent intent1 = new Intent(HelpActivity.this, DescriptionActivity.class);
                intent1.putExtra("type", 1);
                startActivity(intent1);
                break;
            case R.id.txt_problem:
                Intent intent2 = new Intent(HelpActivity.this, DescriptionActivity.class);
                intent2.putExtra("type", 2);
                startActivity(intent2);
                break;
            case R.id.left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        initViews();
    }
}
