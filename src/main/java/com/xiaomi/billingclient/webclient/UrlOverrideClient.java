package com.xiaomi.billingclient.webclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

/**
 * 拦截处理H5页面的startActivity行为
 *
 */
public class UrlOverrideClient extends WebViewClient {
    /**
     * Only the context is kept; the WebView passed in is not stored.
     */
    private Context context;
    /**
     * Compared case-sensitively with Uri.getScheme(). Only these two lowercase schemes are left
     * for the WebView to load itself.
     */
    private List<String> webSchemes = Arrays.asList("http", "https");

    public UrlOverrideClient(Context context, WebView webView) {
        this.context = context;
    }

    /**
     * 处理intent scheme及非http(s)链接的跳转
     *
     * @param view 承载页面的SdkWebView
     * @param url  url
     * @return 是否已覆写url
     */
    private boolean handleUrl(WebView view, String url) {
        // An empty URL returns false, so the WebView handles the navigation as usual.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                /*
                 对于intent来说：能解析到Activity时以BROWSABLE方式启动，
                 否则尝试browser_fallback_url
                 */
                if ("intent".equals(uri.getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // This check runs on the intent exactly as the page wrote it, before
                            // BROWSABLE is added and the component and selector are cleared.
                            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                                // With component and selector cleared, the target comes only from
                                // intent filters. The BROWSABLE category then limits it to
                                // activities that declare that category, so a page cannot name an
                                // arbitrary component.
                                intent.addCategory("android.intent.category.BROWSABLE");
                                intent.setComponent(null);
                                intent.setSelector(null);
                                context.startActivity(intent);
                                return true;
                            } else {
                                // No activity resolves. A non-empty browser_fallback_url is used
                                // instead, and openInMarket gets addNewStack false, so Play is
                                // targeted only if it resolves the link.
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                if (!TextUtils.isEmpty(fallback)) {
                                    // market链接交给应用市场打开，其它链接在当前页面加载
                                    if (fallback.startsWith("market://")) {
                                        openInMarket(context, fallback, false);
                                    } else {
                                        view.loadUrl(fallback);
                                    }
                                    return true;
                                }
                            }
                        }
                    } catch (Exception ignore) {
                        //ignore
                    }
                }
                // Also reached when the intent branch does not return (parse error, no fallback,
                // start failure). Because "intent" is not in webSchemes, the raw URL goes to
                // openUrl. A URL with no scheme or an upper-case scheme takes this path too.
                if (!(webSchemes.contains(uri.getScheme()))) {
                    openUrl(context, url, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 拉起浏览器打开页面
     *
     * @param context       context
     * @param url           url
     * @param isAddNewStack 是否在新栈中打开
     */
    public static void openUrl(Context context, String url, boolean isAddNewStack) {
        // A null context or an empty URL does nothing. Only activities that declare BROWSABLE can
        // take the link. Any start failure, such as no app for the URL, is swallowed, and callers
        // get no signal.
        if (context != null && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (isAddNewStack) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception ignore) {
                //ignore
            }
        }
    }

    /**
     * 低版本使用的拦截
     *
     * @param webView 承载页面的webView
     * @param url     url
     * @return 是否已覆写url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // True means the navigation was taken over and the WebView must not load it.
        if (handleUrl(webView, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * 高版本api使用的方法
     *
     * @param webView 承载页面的webView
     * @param request 请求
     * @return 是否已覆写url
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // A null request or URL becomes "", which handleUrl rejects, leaving the decision to the
        // default client.
        String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
        if (handleUrl(webView, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }

    /**
     * 查询指定包是否能处理该intent
     *
     * @param context context
     * @param intent  intent
     * @param market  market
     * @return 是否能由该包处理
     */
    public static boolean isHandledByPackage(Context context, Intent intent, String market) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities with the DEFAULT category. An empty
        // result returns false.
        List<ResolveInfo> info = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo si : info) {
            if (si.activityInfo.packageName.equals(market)) {
                return true;
            }
        }
        return false;
    }

    public static void openInMarket(Context context, String url, boolean addNewStack) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // addNewStack forces the Play package without a query. Otherwise the package is pinned
            // only when Play resolves the link, and any market handler may take it. NEW_TASK is
            // added in both cases.
            if (addNewStack || isHandledByPackage(context, intent, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Reached when the start fails, for example when no market app exists. The link is
            // retried as a browsable ACTION_VIEW in a new task.
            try {
                //若无法加载GP页面，则尝试使用默认浏览器载入
                openUrl(context, url, true);
            } catch (Exception ignore) {
                //ignore
            }
        }
    }
}
