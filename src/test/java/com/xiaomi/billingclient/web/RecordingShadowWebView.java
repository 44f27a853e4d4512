package com.xiaomi.billingclient.web;

import android.webkit.WebView;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every WebView the library creates, so a test can play its page. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    static final List<RecordingShadowWebView> CREATED = new ArrayList<>();
    @RealObject private WebView real;

    public RecordingShadowWebView() {
        CREATED.add(this);
    }

    public WebView getRealWebView() {
        return real;
    }
}
