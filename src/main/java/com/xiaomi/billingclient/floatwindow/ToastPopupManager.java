/*
 * Shows a small image toast near the top of a host activity after a configured delay, and removes
 * it on a tap, a close tap, an auto-dismiss timer or the next show. scheduleShow posts showToast
 * to a main-thread handler. showToast closes any current toast, builds the view from the
 * PopUpItem, wires the taps and adds it to the activity's window manager. The singleton keeps the
 * view, window manager, card, listener and show time between calls until dismiss clears them and
 * calls the listener. Exposure, tap and page-end events go out through BillingClientImpl.
 */
package com.xiaomi.billingclient.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.floating.FloatToastView;
import com.xiaomi.billingclient.floatview.FloatViewConfig.PopUpItem;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastPopupManager {

    /**
     * Main-looper handler, so delayed shows and the auto-dismiss timer run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    private FloatToastView toastView;
    private DismissListener dismissListener;
    private PopUpItem cardInfo;
    private WindowManager windowManager;
    private long showTime;
    /**
     * One shared Runnable, so removeCallbacks in dismiss can cancel exactly the pending
     * auto-dismiss.
     */
    private final Runnable dismissTask = this::dismiss;

    /**
     * Holder idiom: INSTANCE is created on the first get call, through class initialization.
     */
    public static class ToastPopupHolder {

        private static final ToastPopupManager INSTANCE = new ToastPopupManager();

        private ToastPopupHolder() {
        }

        public static ToastPopupManager get() {
            return INSTANCE;
        }

    }

    public static ToastPopupManager getInstance() {
        return ToastPopupHolder.get();
    }

    /**
     * Each call posts its own runnable. dismiss cancels only the timer, so a pending show still
     * runs and replaces any toast then visible.
     */
    public void scheduleShow(WeakReference<Activity> activity, PopUpItem popUp, DismissListener dismissListener) {
        handler.postDelayed(() -> showToast(activity, popUp, dismissListener), popUp.getDelayMillis());
    }

    private ToastPopupManager() {
    }

    /**
     * cardInfo is not cleared by dismiss, so this can run after the tap handler has dismissed.
     */
    private void reportToastClick() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_item_click");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "toast");
            obj.put("cashier_card_id", cardInfo.getId());
            obj.put("item_type", "toast");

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
            obj.put("cashier_page_category", "toast");
            obj.put("cashier_card_id", cardInfo.getId());
            obj.put("item_type", "close_button");

            BillingClientImpl.getInstance().sendJson("cashier_item_click", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Skips when no toast was added since the last dismiss. Example: shown at 2000 ms and ended at
     * 5000 ms gives a duration of 3000.
     */
    private void reportPageEnd() {
        if (showTime <= 0) return;

        JSONObject obj = new JSONObject();

        try {
            obj.put("event_name", "cashier_page_end");
            obj.put("cashier_page_type", "float_popup");
            obj.put("cashier_page_category", "toast");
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
            obj.put("cashier_page_category", "toast");
            obj.put("cashier_card_id", cardInfo.getId());

            BillingClientImpl.getInstance().sendJson("cashier_page_exposure", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void showToast(WeakReference<Activity> activity, PopUpItem popUp, DismissListener listener) {
        // The old toast is closed before its card is replaced, so its page-end report and listener
        // belong to it.
        if (toastView != null) dismiss();

        this.dismissListener = listener;
        Activity realActivity = activity.get();

        // The activity may have finished during the delay, so it is checked before its window
        // manager is used.
        if (SystemUtils.isActivityFinishedOrDestroyed(realActivity)) return;

        // The view and the layout resources come from the Application rather than the activity.
        application = (Application) realActivity.getApplicationContext();
        windowManager = realActivity.getWindowManager();
        cardInfo = popUp;

        toastView = new FloatToastView(application);
        // The toast image URL is shown as it is. Unlike the image popup, it is not checked for
        // empty.
        toastView.setImageUrl(cardInfo.getToastImage());

        // Dismisses first, then jump type 1 opens the panel with the jump URL and 2 opens a web
        // page. Any other value only closes.
        toastView.setOnImageClickListener(view -> {
            // cardInfo stays readable after dismiss, so the jump and the click report still see
            // this toast's card.
            dismiss();

            if (cardInfo.getJumpType() == 1) {
                PanelPopupManager.getInstance().show(cardInfo.getJumpUrl());
            } else if (cardInfo.getJumpType() == 2) {
                FloatViewManager.getInstance().openWebPage(cardInfo.getJumpUrl());
            }

            reportToastClick();
        });

        toastView.setOnCloseClickListener(view -> {
            dismiss();

            reportCloseClick();
        });

        // A duration of zero or less disables auto-dismiss. dismiss drops the pending timer.
        if (cardInfo.getDurationMillis() > 0) {
            handler.postDelayed(dismissTask, cardInfo.getDurationMillis());
        }

        // The timer is posted first, so a toast is removed on schedule even if never tapped.
        windowManager.addView(toastView, createLayoutParams());

        reportPageExposure();

        // Set after adding, so the page-end duration counts from when the toast was placed.
        showTime = System.currentTimeMillis();
    }

    /**
     * Can run with nothing shown; the listener and page-end report fire only once per toast.
     */
    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        if (toastView != null) {
            // Guards against removing a view that was never attached.
            if (toastView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(toastView);
            }

            toastView = null;
        }

        // Taken from the activity again on the next show.
        windowManager = null;

        // Cleared after the call, so a second dismiss does not notify again.
        if (dismissListener != null) dismissListener.onDismiss();
        dismissListener = null;

        // Reads showTime, so it must run before showTime is reset.
        reportPageEnd();
        showTime = 0;
    }

    /**
     * Builds a wrap-content window centered horizontally at the top, with no dimming.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With TOP gravity, y is the pixel offset from the top edge, read from the d30 dimension.
        layoutParams.y = application.getResources().getDimensionPixelSize(R.dimen.d30);
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.windowAnimations = R.style.Iap_Float_Toast;

        // Always laid out within the whole screen, so the offset is not shifted by the status bar.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // Not focusable, so key input stays with the activity window.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The window is only as large as the toast view.
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        return layoutParams;
    }

}
