/*
 * General settings screen: shows the current cache size from CacheUtil, opens LanguageActivity,
 * and clears the cache after confirmation. initViews sets the title and cache size and registers
 * the shared clickListener on the language and clear-cache rows, and clickListener dispatches by
 * view id. Clearing first shows a ConfirmDialog; on confirm a LoadingDialog stays up until
 * CacheUtil reports progress 100, then the size text is set to "0.00KB".
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import app.dvr.CacheUtil;
import dialog.ConfirmDialog;
import dialog.LoadingDialog;

/**
 * 通用设置界面
 */
public class CommonSettingActivity extends AppCompatActivity {
    /**
     * Assigned in initViews; the clear-cache progress callback writes the reset size into it.
     */
    public TextView cacheSizeView = null;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_btn:
                    finish();
                    break;
                // The braces give each case its own scope for its local variables; the break
                // follows the closing brace.
                case R.id.layout_language: {
                    Intent intent = new Intent(CommonSettingActivity.this, LanguageActivity.class);
                    startActivity(intent);
                }
                break;
                case R.id.layout_clear_cache: {
                    // No title; the message comes from clear_cache_confirm, with cancel and ok as
                    // the button labels.
                    ConfirmDialog confirmDialog = new ConfirmDialog(CommonSettingActivity.this,
                            null, getString(R.string.clear_cache_confirm),
                            getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling moves the task to the background instead of just closing
                            // the dialog; with false this only happens when this activity is the
                            // task's root.
                            moveTaskToBack(false);
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            // Final so the progress callback can dismiss it once clearing is done.
                            final LoadingDialog loadingDialog = new LoadingDialog(CommonSettingActivity.this);
                            loadingDialog.setMessageText(getString(R.string.processing));
                            loadingDialog.show();

                            CacheUtil.clearCache(CommonSettingActivity.this, new CacheUtil.ProgressListener() {
                                @Override
                                public void onProgress(int progress) {
                                    // Only progress 100 is acted on; other values leave the dialog
                                    // up, and it stays up if 100 is never reported.
                                    if (progress == 100) {
                                        loadingDialog.dismiss();
                                        cacheSizeView.setText("0.00KB");
                                    }
                                }
                            });

                        }
                    });
                    confirmDialog.show();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);
        initViews();
    }

    /**
     * 初始化界面
     */
    public final void initViews() {
        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.general_setting));

        cacheSizeView = findViewById(R.id.tv_cache_size);
        // If reading the size throws, the trace is printed and the view keeps the text from the
        // layout.
        try {
            String cacheSize = CacheUtil.getCacheSizeText(getApplicationContext());
            cacheSizeView.setText(cacheSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RelativeLayout languageLayout = findViewById(R.id.layout_language);
        RelativeLayout clearCacheLayout = findViewById(R.id.layout_clear_cache);

        languageLayout.setOnClickListener(clickListener);
        clearCacheLayout.setOnClickListener(clickListener);
    }


    /**
     * 返回按钮事件
     *
     * @param view View
     */
    public void onBackKeyPress(View view) {
        finish();
    }
}
