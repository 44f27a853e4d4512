package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floating.FloatPanelView;
import com.xiaomi.billingclient.floatview.FloatViewConfig.FloatPosition;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding one reusable web panel. attach must run before show; otherwise application is
 * null and show returns.
 */
public class PanelPopupManager {

    private Activity activity;
    private Application application;
    private FloatPanelView panelView;
    private String currentUrl;
    private WindowManager windowManager;
    private long showTime;
    private WeakReference<Activity> activityRef;

    private boolean lastScreenState;
    public static class PanelPopupHolder {

        private static final PanelPopupManager INSTANCE = new PanelPopupManager();

        private PanelPopupHolder() {
        }

        public static PanelPopupManager get() {
            return INSTANCE;
        }

    }

    public static PanelPopupManager getInstance() {
        return PanelPopupHolder.get();
    }

    private PanelPopupManager() {
    }

    /**
     * Compared against the state recorded when the panel was last built.
     */
    private boolean isScreenStateChanged() {
        return lastScreenState != DeviceUtils.getScreenState(application);
    }

    public void attach(WeakReference<Activity> activity, FloatPosition position) {
        // Only the first attach builds the panel; later calls keep the existing view and URL.
        if (panelView != null) return;

        activityRef = activity;
        Activity realActivity = activity.get();

        if (SystemUtils.isActivityFinishedOrDestroyed(realActivity)) return;

        this.application = (Application) realActivity.getApplicationContext();
        this.activity = realActivity;

        windowManager = realActivity.getWindowManager();

        // The panel URL becomes the default page whenever show gets an empty URL.
        currentUrl = position.getPanelUrl();

        createPanel(currentUrl);
    }

    public void show(String url) {
        if (application == null) return;
        // A panel already on screen is left untouched.
        if (panelView != null && panelView.isAttachedToWindow()) return;

        // The panel is rebuilt when missing or when the screen state changed since it was created
        if (panelView == null || isScreenStateChanged()) {
            if (panelView != null) panelView.release();
            createPanel(SystemUtils.anyEmpty(url) ? currentUrl : url);
        }

        FloatViewManager.getInstance().setStopped(true);
        FloatViewManager.getInstance().updateLandscape(activity);

        // The same URL reloads the page, and a new URL loads and becomes current. An empty URL
        // reloads whatever is loaded.
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.equals(currentUrl, url)) {
                panelView.reload();
            } else {
                panelView.loadUrl(url);
                currentUrl = url;
            }
        } else {
            panelView.reload();
        }

        windowManager.addView(panelView, createLayoutParams());

        showTime = System.currentTimeMillis();
    }

    private void createPanel(String url) {
        panelView = new FloatPanelView(application);
        panelView.loadUrl(url);

        // The close button hides the panel without destroying it, so the next show reuses the
        // view.
        panelView.setOnCloseClickListener(view -> {
            dismiss(false);

            FloatBallManager.getInstance().hideToEdge();
        });

        // Recorded so show rebuilds the view once the screen state differs.
        lastScreenState = DeviceUtils.getScreenState(application);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        Activity activity = activityRef.get();

        if (activity != null && !DeviceUtils.isStatusBarVisible(activity)) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                layoutParams.setFitInsetsTypes(0);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.dimAmount = ApiConstants.DIM_AMOUNT;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Landscape anchors the panel at the start edge and portrait at the bottom.
        if (DeviceUtils.isLandscape(application)) {
            layoutParams.gravity = Gravity.START;
        } else {
            layoutParams.gravity = Gravity.BOTTOM;
        }

        return layoutParams;
    }

    private void reportPageEnd() {
        if (showTime <= 0) return;

        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_page_end");
            obj.put("duration", System.currentTimeMillis() - showTime);

            BillingClientImpl.getInstance().sendJson("cashier_page_end", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * false only removes the view and keeps it for reuse; true also releases it, so the next show
     * builds a new one. The showing flag is updated either way; the page end is reported once per
     * show.
     */
    public void dismiss(boolean destroy) {
        if (panelView != null) {
            if (panelView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(panelView);
            }

            if (destroy) {
                panelView.release();
                panelView = null;
            }
        }

        FloatViewManager.getInstance().setStopped(false);

        reportPageEnd();
        showTime = 0;
    }

    /**
     * Forgets the host once its float views are torn down, so the singleton no longer holds the
     * activity or its window manager. show does nothing until the next attach.
     */
    public void detach() {
        activity = null;
        application = null;
        windowManager = null;
    }

}
