/*
 * Shows one page in a WebView, with the toolbar title and URL taken from the intent's "title" and
 * "url" extras. A WebViewClient keeps every navigation inside this view and, when a load fails,
 * loads one of four bundled asset pages chosen from the failing URL. onDestroy blanks the view,
 * clears its cache and history, detaches it from its parent and destroys it.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.hongqi.smartdvr.R;

import app.dvr.Logger;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    public WebView webView;

    /**
     * These four asset URLs are used only as error fallbacks.
     */
    public String privacyPolicyUrl   = "file:///android_asset/web/privacypolicy.html";//隐私政策
    public String privacyPolicyUrlEn = "file:///android_asset/web/privacypolicy-en.html";
    public String termsOfServiceUrl  = "file:///android_asset/web/termsofservice.html";//协议
    public String termsOfServiceUrlEn = "file:///android_asset/web/termsofservice-en.html";//协议(英文版)

    public String logTag = "web";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        // A missing key gives "" for the title or the URL.
        String title = extras.getString("title", "");
        String webUrl = extras.getString("url", "");

        ((TextView)findViewById(R.id.toolbar_title)).setText(title);
        ((ImageButton)findViewById(R.id.left_btn)).setOnClickListener(this);

        webView = findViewById(R.id.web_view);
        webView.loadUrl(webUrl);

        //设置Web视图  设置不调用系统浏览器
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.infoTag(logTag,"-MyWebViewClient->onReceivedError()--\n errorCode=" + errorCode + " \ndescription=" + description + " \nfailingUrl=" + failingUrl);
                String tempUrl = privacyPolicyUrl;
                if(failingUrl.contains("privacypolicy.html")) {
                    tempUrl = privacyPolicyUrl;
                } else if(failingUrl.contains("privacypolicy-en.html")) {
                    tempUrl = privacyPolicyUrlEn;
                } else if(failingUrl.contains("termsofservice.html")) {
                    tempUrl = termsOfServiceUrl;
                } else if(failingUrl.contains("termsofservice-en.html")) {
                    tempUrl = termsOfServiceUrlEn;
                }

                view.loadUrl(tempUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //利用WebView显示网页
                view.loadUrl(url);
                // Returning true after loading the URL in the same view stops the system browser
                // from taking over the navigation.
                return true;
            }
        });


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_btn) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Order matters: the content is blanked, cache files and history are cleared, and the view
        // is removed from its parent before destroy(). Nulling the field afterwards makes a repeat
        // call skip this block.
        if (webView != null) {
            //加载null内容
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            //清除历史记录
            webView.clearCache(true);
            webView.clearHistory();
            //移除WebView
            ((ViewGroup) webView.getParent()).removeView(webView);

            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

}
