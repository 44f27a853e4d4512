/*
 * Shows one full-screen, dimmed image popup over a host activity after a configured delay, and
 * removes it on an image tap, a close tap, an auto-dismiss timer or the next show. scheduleShow
 * posts showImage to a main-thread handler. showImage closes any current popup, builds the view
 * from the PopUpItem, wires the taps and adds it to the activity's window manager. The singleton
 * keeps the view, window manager, card, listener and show time between calls until dismiss clears
 * them and calls the listener. Exposure, tap and page-end events go out through BillingClientImpl,
 * the last with the time the popup stayed up.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floating.FloatImageView;
import com.xiaomi.billingclient.floatview.FloatViewConfig.PopUpItem;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePopupManager {

    /**
     * Bound to the main looper, so delayed shows and the auto-dismiss timer run on the UI thread,
     * where window views are added and removed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    private FloatImageView imageView;
    private WindowManager windowManager;
    private PopUpItem cardInfo;
    private DismissListener dismissListener;
    /**
     * Zero means no shown popup is waiting for a page-end report; dismiss resets it so each popup
     * reports its end once.
     */
    private long showTime;
    /**
     * One shared Runnable, so removeCallbacks in dismiss can cancel exactly the pending
     * auto-dismiss.
     */
    private final Runnable dismissTask = this::dismiss;
    /**
     * createLayoutParams reads this later and copes with a cleared reference.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Holder idiom: INSTANCE is created on the first get call, through class initialization.
     */
    public static class ImagePopupHolder {

        private static final ImagePopupManager INSTANCE = new ImagePopupManager();

        private ImagePopupHolder() {
        }

        public static ImagePopupManager get() {
            return INSTANCE;
        }

    }

    public static ImagePopupManager getInstance() {
        return ImagePopupHolder.get();
    }

    /**
     * Each call posts its own runnable. dismiss cancels only the auto-dismiss timer, so a pending
     * show still runs, and a later show replaces an earlier popup.
     */
    public void scheduleShow(WeakReference<Activity> activity, PopUpItem popUp, DismissListener dismissListener) {
        handler.postDelayed(() -> showImage(dismissListener, activity, popUp), popUp.getDelayMillis());
    }

    /**
     * cardInfo survives dismiss, so the tap handlers can report after dismissing.
     */
    private void reportImageClick() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_item_click");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "image");
            obj.put("cashier_card_id", cardInfo.getId());
            obj.put("item_type", "image");

            BillingClientImpl.getInstance().sendJson("cashier_item_click", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportCloseClick() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_item_click");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "image");
            obj.put("cashier_card_id", cardInfo.getId());
            obj.put("item_type", "close_button");

            BillingClientImpl.getInstance().sendJson("cashier_item_click", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Skips when no popup was added since the last dismiss. Example: shown at 1000 ms and ended at
     * 6000 ms gives a duration of 5000.
     */
    private void reportPageEnd() {
        if (showTime <= 0) return;

        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_page_end");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "image");
            obj.put("cashier_card_id", cardInfo.getId());
            obj.put("duration", System.currentTimeMillis() - showTime);

            BillingClientImpl.getInstance().sendJson("cashier_page_end", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private void reportPageExposure() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_page_exposure");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "image");
            obj.put("cashier_card_id", cardInfo.getId());

            BillingClientImpl.getInstance().sendJson("cashier_page_exposure", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void showImage(DismissListener dismissListener, WeakReference<Activity> activity,
                           PopUpItem popUp) {
        // The old popup is closed before its card is replaced, so its page-end report and listener
        // belong to it.
        if (imageView != null) dismiss();

        activityRef = activity;
        this.dismissListener = dismissListener;
        Activity realActivity = activity.get();

        // The activity may have finished during the delay, so it is checked before its window
        // manager is used.
        if (SystemUtils.isActivityFinishedOrDestroyed(realActivity)) return;

        // An activity's application context is its Application, which the views are built with
        // instead of the activity.
        application = (Application) realActivity.getApplicationContext();

        if (application == null) return;

        windowManager = realActivity.getWindowManager();
        cardInfo = popUp;

        imageView = new FloatImageView(application);

        // Landscape takes the landscape image and portrait the portrait image; if that
        // one is empty, nothing is added to the window.
        if (DeviceUtils.isLandscape(application)) {
            if (TextUtils.isEmpty(cardInfo.getLandscapeImage())) return;

            imageView.setImageUrl(cardInfo.getLandscapeImage());
        } else {
            if (TextUtils.isEmpty(cardInfo.getPortraitImage())) return;

            imageView.setImageUrl(cardInfo.getPortraitImage());
        }

        // Jump type 1 opens the panel with the jump URL and 2 opens a web page with it. Any other
        // value only closes the popup.
        imageView.setOnImageClickListener(view -> {
            // The popup closes before the panel or web page opens, and cardInfo stays readable
            // afterwards.
            dismiss();

            if (cardInfo.getJumpType() == 1) {
                PanelPopupManager.getInstance().show(cardInfo.getJumpUrl());
            } else if (cardInfo.getJumpType() == 2) {
                FloatViewManager.getInstance().openWebPage(cardInfo.getJumpUrl());
            }

            reportImageClick();
        });

        imageView.setOnCloseClickListener(view -> {
            dismiss();
            reportCloseClick();
        });

        // A duration of zero or less keeps the popup until one of its buttons is tapped.
        // dismiss drops the pending timer.
        if (cardInfo.getDurationMillis() > 0) {
            handler.postDelayed(dismissTask, cardInfo.getDurationMillis());
        }

        // The timer is already posted, so the popup closes on time even if it is never tapped.
        windowManager.addView(imageView, createLayoutParams());

        reportPageExposure();

        // Set after adding, so the page-end duration counts from when the popup was placed.
        showTime = System.currentTimeMillis();
    }

    private ImagePopupManager() {
    }

    /**
     * Can run with nothing shown: the view and window manager are cleared, and the listener and
     * page-end report fire only once per popup.
     */
    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        if (imageView != null) {
            // The view may exist without being attached, as when showImage returns on an empty
            // image URL.
            if (imageView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(imageView);
            }

            imageView = null;
        }

        // The window manager is taken from the activity again on the next show.
        windowManager = null;

        // Cleared after the call, so a second dismiss does not notify again.
        if (dismissListener != null) dismissListener.onDismiss();
        dismissListener = null;

        // Runs before showTime is reset because it reads showTime for the duration.
        reportPageEnd();
        showTime = 0;
    }


    /**
     * Builds a full-screen, centered window over the activity that dims what is behind it.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.Iap_Float_Center;

        // With the status bar hidden, the popup is laid out over the whole screen; on Android 11
        // and later, setFitInsetsTypes(0) stops system bars from shrinking it.
        Activity activity = activityRef.get();

        if (activity != null && !DeviceUtils.isStatusBarVisible(activity)) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                layoutParams.setFitInsetsTypes(0);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9 and later, the window may extend into a display cutout on the short
            // edges.
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Not focusable, so key input stays with the activity window.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // FLAG_DIM_BEHIND uses this amount to darken the content below.
        layoutParams.dimAmount = ApiConstants.DIM_AMOUNT;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

}
