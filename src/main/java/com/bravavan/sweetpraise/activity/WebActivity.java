/*
 * Shows one page in a WebView with JavaScript on. The "index" extra chooses between a bundled raw
 * HTML page with a fixed default title and a page loaded from the "url" extra.
 */
package com.bravavan.sweetpraise.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.tools.Utils;

/**
 * 网页：index 0 关于、1 用户协议、2 隐私政策（本地文件），3 帮助、4 活动（url）
 */
public class WebActivity extends BaseActivity {

    private static final String[] TITLES = {"关于我们", "用户协议", "隐私政策"};
    private static final String[] PAGES = {"about", "agreement", "privacy"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_web);
        int index = getIntent().getIntExtra("index", 0);
        String title = getIntent().getStringExtra("title");
        // A missing title falls back to the fixed one only for indexes 0 to 2. For example, index
        // 1 with no title shows "用户协议", while index 3 with no title passes null.
        setTitles(Utils.isEmpty(title) && index < 3 ? TITLES[index] : title);

        WebView webView = findViewById(R.id.wv_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (index < 3) {
            webView.loadUrl("file:///android_res/raw/" + PAGES[index] + ".html");
        } else {
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }
}
