package com.xiaomi.billingclient.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.web.SdkWebView;

/**
 * Shows the page a pop-up or the panel opens. FloatViewManager.openWebPage pauses the pop-up
 * queue before starting it; closing it lets the queue go on.
 */
public class WebActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_activity_webview);
        findViewById(R.id.web_view_head).setVisibility(View.VISIBLE);
        findViewById(R.id.bar_back).setOnClickListener(view -> finish());
        String url = getIntent().getStringExtra(ApiConstants.KEY_EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        ((SdkWebView) findViewById(R.id.web_view)).loadUrl(url);
    }

    @Override
    public void onDestroy() {
        FloatViewManager.getInstance().setPaused(false);
        super.onDestroy();
    }
}
