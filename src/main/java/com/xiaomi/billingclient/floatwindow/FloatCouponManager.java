/*
 * Shows one coupon image as a centred, dimmed window over an activity. showDelayed posts show on
 * the main looper. show replaces any current popup, adds a FloatCouponView that loads the
 * configured image, and may schedule dismiss after the configured duration. dismiss removes the
 * view, cancels that timer and notifies the stored DismissListener, so all three methods share the
 * view, window manager and callback fields of the single instance.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floating.FloatCouponView;
import com.xiaomi.billingclient.floatview.FloatViewConfig.PopUpItem;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.ref.WeakReference;

public class FloatCouponManager {
    public static class InstanceHolder {
        private static final FloatCouponManager INSTANCE = new FloatCouponManager();

        private InstanceHolder() { }

        public static FloatCouponManager getInstance() {
            return INSTANCE;
        }
    }
    public static FloatCouponManager getInstance() {
        return InstanceHolder.getInstance();
    }
    /**
     * Main-looper handler, so show and the timed dismiss run on the UI thread whichever thread
     * called showDelayed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private FloatCouponView couponView;
    private Application application;
    private DismissListener callback;
    private PopUpItem couponConfig;
    private WeakReference<Activity> activityRef;
    /**
     * One Runnable instance, so removeCallbacks in dismiss matches exactly the timer posted in
     * show.
     */
    private final Runnable dismissTask = this::dismiss;

    private FloatCouponManager() { }

    /**
     * Each call posts its own show. A later one dismisses the earlier popup, firing its listener,
     * before adding its own.
     */
    public void showDelayed(WeakReference<Activity> weakActivity, PopUpItem couponConfig, DismissListener listener) {
        mainHandler.postDelayed(() -> show(weakActivity, couponConfig, listener), couponConfig.getDelayMillis());
    }
    private void show(WeakReference<Activity> weakActivity, PopUpItem couponConfig, DismissListener listener) {
        // dismiss runs before callback is replaced, so the listener notified is the old popup's.
        if (couponView != null) {
            dismiss();
        }
        this.callback = listener;
        // activityRef must be set before createLayoutParams, which reads it.
        this.activityRef = weakActivity;
        Activity activity = activityRef.get();
        if (SystemUtils.isActivityFinishedOrDestroyed(activity)) {
            return;
        }
        this.application = (Application) activity.getApplicationContext();
        windowManager = activity.getWindowManager();

        this.couponConfig = couponConfig;

        couponView = new FloatCouponView(application);
        couponView.loadImage(this.couponConfig.getImageUrl());
        windowManager.addView(couponView, createLayoutParams());
        // Zero or negative durations keep the popup until dismiss is called, which also drops
        // the pending timer, so it never removes a later popup.
        if(this.couponConfig.getDurationMillis()>0){
            mainHandler.postDelayed(dismissTask, this.couponConfig.getDurationMillis());
        }

    }

    /**
     * Safe to call with nothing shown. The listener is notified once, then cleared.
     */
    public void dismiss() {
        mainHandler.removeCallbacks(dismissTask);
        if (couponView != null) {
            if (couponView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(couponView);
            }
            couponView = null;
        }
        // Cleared here, so show fetches it again from the activity each time.
        windowManager = null;
        if(callback!=null) callback.onDismiss();
        callback = null;
    }

    /**
     * The dim only takes effect with FLAG_DIM_BEHIND. When the activity is not full screen,
     * FLAG_LAYOUT_IN_SCREEN and an empty inset-type set let the centred popup be placed against
     * the whole screen.
     */
    private LayoutParams createLayoutParams() {
        LayoutParams wm = new LayoutParams();
        wm.type = LayoutParams.TYPE_APPLICATION;
        wm.format = PixelFormat.TRANSLUCENT;
        wm.windowAnimations = R.style.Iap_Float_Center;
        Activity activity = activityRef.get();
        if(activity != null){
            //非全面屏
            if (!DeviceUtils.isFullScreen(activity)) {
                wm.flags |= LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    wm.setFitInsetsTypes(0);
                }
            }
        }
        wm.gravity = Gravity.CENTER;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wm.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        wm.dimAmount = ApiConstants.DIM_AMOUNT;
        wm.flags |= LayoutParams.FLAG_DIM_BEHIND;
        wm.width = LayoutParams.WRAP_CONTENT;
        wm.height = LayoutParams.WRAP_CONTENT;
        return wm;
    }
}
