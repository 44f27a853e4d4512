/*
 * Shows a secondary web page opened from the payment page with "url" and "type" extras, and
 * decides how leaving it is reported back. Back presses first walk the web view's own history;
 * once that is exhausted, goBack either finishes at once or, when the type is the unknown or
 * cancel flag, shows a retain dialog that only its two buttons can close. Results reach the
 * launching activity through setResult: 200 with "bindInfo" from finishWithBindInfo, or 300 with
 * the "type" when the dialog's cancel button is pressed for the unknown flag.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.dialog.BottomAlertDialog;
import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.web.SdkWebView;

public class ClientExtraWebActivity extends Activity {

    private final String tag = ClientExtraWebActivity.class.getSimpleName();

    private LinearLayout rootLayout;

    private View headView;
    private SdkWebView webView;
    private ImageView backButton;
    /**
     * Raw "type" extra, possibly null; compared with ResultFlag strings, so null or any other
     * value matches neither flag and back simply finishes.
     */
    private String payType;


    /**
     * Dereferences the views found in onCreate, so it must run after them.
     */
    private void initView() {
        rootLayout.setBackgroundColor(getResources().getColor(R.color.color_bg));
        headView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        payType = intent.getStringExtra("type");

        if (TextUtils.isEmpty(url)) {
            finish();
        }
        webView.loadUrl(url);
    }


    private void showExitDialog() {
        BottomAlertDialog dialog = buildDialog(getResources().getString(R.string.iap_retain_message),
                getResources().getString(R.string.iap_pay_cancel),
                getResources().getString(R.string.iap_pay_continue),
                (dialog1, which) -> {
                    // Only the unknown flag ("1") hands a result back; for the cancel flag ("3")
                    // no result is set, so the caller sees RESULT_CANCELED, which
                    // ClientPaymentWebActivity ignores because it reacts only to 200 and 300.
                    if (TextUtils.equals(payType, ClientPaymentWebActivity.ResultFlag.FLAG_UNKNOWN)) {
                        setResult(300, new Intent().putExtra("type", payType));
                    }
                    finish();
                }, (dialog12, which) -> {
                    //resume,do nothing
                });
        dialog.show();
    }


    /**
     * Result code 200: ClientPaymentWebActivity forwards a non-empty bindInfo to the page's
     * window.sendBindInfo.
     */
    public void finishWithBindInfo(String bindInfo) {
        Intent intent = new Intent();
        intent.putExtra("bindInfo", bindInfo);
        setResult(200, intent);
        finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRequestedOrientation(ApiConstants.SCREEN_ORIENTATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtils.logDebug(tag, "onCreate");
        SystemUtils.setTransparentStatusBar(this);
        SystemUtils.setStatusBarLightMode(this);
        setContentView(R.layout.iap_activity_webview);
        rootLayout = findViewById(R.id.iap_view_layout);
        headView = findViewById(R.id.web_view_head);
        backButton = findViewById(R.id.bar_back);
        webView = findViewById(R.id.web_view);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the page history first, and the native exit path runs only on the
        // first page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                goBack();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void goBack() {
        SystemUtils.logDebug(tag, "goBack");
        // Example: type "1" or "3" shows the dialog; type "2" or null finishes with no result set.
        if ((TextUtils.equals(payType, ClientPaymentWebActivity.ResultFlag.FLAG_UNKNOWN))
                || TextUtils.equals(payType, ClientPaymentWebActivity.ResultFlag.FLAG_CANCEL)) {
            showExitDialog();
        } else {
            finish();
        }
    }

    /**
     * 创建挽留对话框，由调用方调用show()展示
     *
     * @param title             对话框标题
     * @param leftBtnTxt        左侧按钮的文字
     * @param rightBtnTxt       右侧按钮的文字
     * @param leftBtnListener   左侧按钮的点击事件监听器
     * @param rightBtnListener  右侧按钮的点击事件监听器
     * @return 初始化完成的dialog对象
     */
    public BottomAlertDialog buildDialog(String title, String leftBtnTxt, String rightBtnTxt,
                                         DialogInterface.OnClickListener leftBtnListener,
                                         DialogInterface.OnClickListener rightBtnListener) {
        BottomAlertDialog.Builder builder = new BottomAlertDialog.Builder(this);
        // Non-cancelable, so back or an outside touch cannot dismiss it and the user must pick one
        // of the two buttons.
        builder.setTitle(title)
                .setCancelable(false)
                .setNegativeButton(leftBtnTxt, leftBtnListener)
                .setPositiveButton(rightBtnTxt, rightBtnListener);

        return builder.create();
    }

}
