/*
 * Singleton that loads a floating-view config from the billing backend and drives the floating
 * ball, its panel and three kinds of pop-ups over the host activity. loadFloatViewConfig keeps a
 * weak activity reference and sends the request. On success a main-looper post preloads the coupon
 * page and calls showFloatView, which parses the config, prunes the stored show history, shows the
 * ball and offers the first eligible pop-up from two of the lists. Only one pop-up is on screen at
 * a time: while a showing flag is set, new items wait in pendingQueue, and each dismiss listener
 * clears its flag and pulls the next item. paused, stopped and suppressNext hold the queue back,
 * and the show history lives in preferences under three keys.
 */
package com.xiaomi.billingclient.floatview;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.safedk.android.utils.Logger;
import com.xiaomi.billingclient.BillingResultCallback;
import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floatwindow.FloatBallManager;
import com.xiaomi.billingclient.floatwindow.FloatCouponManager;
import com.xiaomi.billingclient.floatwindow.ImagePopupManager;
import com.xiaomi.billingclient.floatwindow.PanelPopupManager;
import com.xiaomi.billingclient.floatwindow.ToastPopupManager;
import com.xiaomi.billingclient.floatwindow.DismissListener;
import com.xiaomi.billingclient.floating.WebActivity;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.jsbridge.JsonParser;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.JsonListUtils;
import com.xiaomi.billingclient.util.PrefsUtils;
import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.web.BaseWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatViewManager {
    private final String tag = "a";
    /**
     * Orientation baseline, recorded only when showFloatView runs. onConfigurationChanged compares
     * against it and never updates it.
     */
    private boolean landscape;
    /**
     * Last parsed config, read by refreshFloatView. It is null until the first load, and a parse
     * that fails sets it back to null.
     */
    private FloatViewConfig floatConfig;
    /**
     * Set in loadFloatViewConfig and used to register and unregister configReceiver.
     */
    private Application application;
    /**
     * Weak so the manager does not keep the activity alive. Each use calls resolveActivity again
     * and must handle null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set by dismissPopUps. While it is set, showNextFromQueue shows nothing; the next
     * showFloatView call clears it and returns.
     */
    private boolean suppressNext;
    /**
     * Non-null only while registered. The null check in showFloatView keeps a single registration,
     * and dismissAllFloatViews is the only place that unregisters it.
     */
    private BroadcastReceiver configReceiver;
    /**
     * Runs the delayed re-queue runnables and the posted load result. dismissPopUps removes every
     * pending callback here, including a load result that has not run yet.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Public fields: writing them directly skips the queue retry that setPaused and setStopped
     * perform.
     */
    public boolean paused;
    public boolean stopped;
    /**
     * FIFO of pop-ups waiting for the single on-screen slot.
     */
    private final Queue<FloatViewConfig.PopUpItem> pendingQueue = new LinkedList<>();
    /**
     * One flag per pop-up kind. If any of them is true, a new pop-up is queued instead of shown.
     */
    private boolean showingCoupon = false, showingTalkBubble = false, showingToast = false;

    private FloatViewManager() {
    }

    /**
     * Holder idiom: the instance is created when the holder class is first loaded, which is on the
     * first getInstance call.
     */
    public static final class InstanceHolder {
        public static final FloatViewManager INSTANCE = new FloatViewManager();

        private InstanceHolder() {
        }
    }

    public static FloatViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Activity resolveActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Full teardown: it also removes the panel, the ball and the receiver. suppressNext is left
     * set, so the next showFloatView call returns without showing anything.
     */
    public void dismissAllFloatViews() {
        SystemUtils.logDebug(tag, "dismissAllFloatView()");
        dismissPopUps();
        PanelPopupManager.getInstance().detach();
        FloatBallManager.getInstance().dismiss();
        if (configReceiver != null) {
            application.unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }

    public void dispatchPopUpEvent(String url) {
        PanelPopupManager.getInstance().show(url);
    }


    public void updateLandscape(Activity activity) {
        landscape = DeviceUtils.isLandscape(activity);
    }

    public boolean isNotSuppressed() {
        return !suppressNext;
    }

    /**
     * Resuming retries the queue. Setting true also calls showNextFromQueue, which then returns at
     * once.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        showNextFromQueue();
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        showNextFromQueue();
    }

    /**
     * The ball is moved to the edge on every configuration change, but pop-ups are dismissed only
     * when the orientation differs from the baseline. Example: baseline portrait, a rotation to
     * landscape dismisses them, and rotating back to portrait matches the baseline, so nothing is
     * dismissed.
     */
    public void onConfigurationChanged(Activity activity) {
        boolean isLandscape = DeviceUtils.isLandscape(activity);
        FloatBallManager.getInstance().hideToEdge();
        if (isLandscape != landscape) {
            SystemUtils.logDebug(tag, "change different and update");
            dismissPopUps();
        }
    }

    /**
     * 按action打开商户的应用商店中的已购列表
     */
    public void openOrdersList(String userId) {
        launchDiscover(userId, "com.xiaomi.global.payment.MI_ORDERSLIST", "com.xiaomi.global.payment.MI_ORDERSLIST_DISCOVER");
    }

    public void openPayMethods(String userId) {
        launchDiscover(userId, "com.xiaomi.global.payment.MI_PAYMETHOD", "com.xiaomi.global.payment.MI_PAYMETHOD_DISCOVER");
    }

    /**
     * The stored store package picks the action, and an empty value falls back to the first
     * one. Any other value gets no action, only the userId extra.
     */
    private void launchDiscover(String userId, String action, String discoverAction) {
        Intent intent = new Intent();
        String storePackage = BillingSession.getInstance().getStorePackage();
        if (SystemUtils.anyEmpty(storePackage)) {
            storePackage = "com.xiaomi.mipicks";
        }
        if (TextUtils.equals(storePackage, "com.xiaomi.mipicks")) {
            intent.setAction(action);
            intent.putExtra("flag", "getApps");
        } else if (TextUtils.equals(storePackage, "com.xiaomi.discover")) {
            intent.setAction(discoverAction);
            intent.putExtra("flag", "discover");
        }
        intent.putExtra("userId", userId);
        Activity activity = resolveActivity();
        if (activity != null) {
            startActivityWithLog(activity, intent);
        }
    }

    /**
     * The queue is paused after the launch, even when no app handles the intent, and it stays
     * paused until setPaused(false) is called.
     */
    public void openWebPage(String url) {
        Activity activity = resolveActivity();
        if (SystemUtils.isActivityFinishedOrDestroyed(activity) || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("extra_url", url);
        startActivityWithLog(activity, intent);
        setPaused(true);
    }

    // Logs the call before starting the activity; a null intent is ignored, and so is an intent
    // that no installed app handles
    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            //ignore
        }
    }

    /**
     * On a system configuration broadcast: if the activity is gone, everything is torn down,
     * including this receiver; otherwise the orientation check runs.
     */
    private void registerConfigReceiver() {
        configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SystemUtils.logDebug(tag, "ChangeReceiver = ");
                Activity activity = resolveActivity();
                if (activity == null) {
                    dismissAllFloatViews();
                    return;
                }
                onConfigurationChanged(activity);
            }
        };
        application.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * checkCondition records the item as shown when it passes, so only the first passing item is
     * recorded and later ones are not checked. Example: [A once-only already seen, B daily not
     * seen today, C] gives A false, then B recorded and shown, and C untouched. The record stays
     * even if showPopUp then drops or queues the item.
     */
    public void showFirstAvailable(List<FloatViewConfig.PopUpItem> popUpList) {
        if (popUpList == null || popUpList.size() <= 0) {
            return;
        }
        for (int i = 0; i < popUpList.size(); i++) {
            final FloatViewConfig.PopUpItem popUp = popUpList.get(i);
            if (checkCondition(popUp)) {
                showPopUp(popUp);
                break;
            }
        }
    }

    /**
     * Any ruleType other than 1, 2 or 3 returns false, so that item is never shown.
     */
    private boolean checkCondition(FloatViewConfig.PopUpItem popUp) {
        if (popUp.getRuleType() == Rule.ONLY_ONCE) {
            return checkOnlyOnce(popUp);

        } else if (popUp.getRuleType() == Rule.ONCE_PER_DAY) {
            return checkOncePerDay(popUp);

        } else if (popUp.getRuleType() == Rule.ONCE_PER_GAME) {
            return checkOncePerGame(popUp);

        }
        return false;
    }

    /**
     * If the activity is gone the item is dropped, not queued, though it was already recorded as
     * shown. When the slot is busy, a delayed item is queued after its delay, and an item with no
     * delay is queued at once. When the slot is free, the item is dispatched with no wait here.
     */
    private void showPopUp(final FloatViewConfig.PopUpItem popUp) {
        if (resolveActivity() == null) {
            return;
        }
        if (showingCoupon || showingTalkBubble || showingToast) {
            if (popUp.getDelayMillis() > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Zeroing the delay means that if this item is polled later into a busy
                        // slot, it is queued directly instead of waiting a second time.
                        popUp.setDelayMillis(0);
                        pendingQueue.offer(popUp);
                        if (!showingCoupon
                                && !showingTalkBubble && !showingToast && !stopped && !paused) {
                            // This polls the queue head, which may be an item queued earlier
                            // rather than this one.
                            showNextFromQueue();
                        }
                    }
                }, popUp.getDelayMillis());
            } else {
                pendingQueue.offer(popUp);
            }
        } else {
            dispatchPopUp(popUp);
        }
    }

    /**
     * The flag is set before scheduling, so pop-ups arriving meanwhile are queued. Each listener
     * clears its own flag and pulls the next item. A type other than 1, 2 or 3 shows nothing and
     * sets no flag.
     */
    private void dispatchPopUp(final FloatViewConfig.PopUpItem popUp) {
        if (popUp.getType() == Rule.FLOAT_COUPON_TYPE) {
            showingCoupon = true;
            FloatCouponManager.getInstance().showDelayed(activityRef, popUp, new DismissListener() {
                @Override
                public void onDismiss() {
                    showingCoupon = false;
                    showNextFromQueue();
                }
            });
        } else if (popUp.getType() == Rule.FLOAT_TALKBUBBLE_TYPE) {
            showingTalkBubble = true;
            ImagePopupManager.getInstance().scheduleShow(activityRef, popUp, new DismissListener() {
                                @Override
                                public void onDismiss() {
                                    showingTalkBubble = false;
                                    showNextFromQueue();
                                }
                            }
            );
        } else if (popUp.getType() == Rule.FLOAT_TOAST_TYPE) {
            showingToast = true;
            ToastPopupManager.getInstance().scheduleShow(activityRef, popUp, new DismissListener() {
                                @Override
                                public void onDismiss() {
                                    showingToast = false;
                                    showNextFromQueue();
                                }
                            }
            );
        }

    }

    /**
     * Takes one item per call. If the slot is busy again, showPopUp puts it back at the tail, and
     * the chain continues through the dismiss listeners.
     */
    private void showNextFromQueue() {
        if (stopped || paused || suppressNext) return;
        FloatViewConfig.PopUpItem next = pendingQueue.poll();
        if (next != null)
            showPopUp(next);
    }

    /**
     * suppressNext is set first, so any showNextFromQueue from here on does nothing until
     * showFloatView clears it. Removing the handler callbacks drops delayed re-queues that would
     * otherwise refill the cleared queue.
     */
    private void dismissPopUps() {
        SystemUtils.logDebug(tag, "dismissFloatView()");
        suppressNext = true;
        handler.removeCallbacksAndMessages(null);
        pendingQueue.clear();
        PanelPopupManager.getInstance().dismiss(true);
        FloatCouponManager.getInstance().dismiss();
        ImagePopupManager.getInstance().dismiss();
        ToastPopupManager.getInstance().dismiss();
    }

    /**
     * A click on the ball opens the panel with a null url.
     */
    private void showFloatBall(WeakReference<Activity> activityRef, FloatViewConfig.FloatPosition position) {
        FloatBallManager.getInstance().show(activityRef, position, () -> PanelPopupManager.getInstance().show(null));
    }

    /**
     * A throwaway web view loads the coupon page ahead of use. It is not kept.
     */
    private void preloadCouponPage(Activity activity) {
        new BaseWebView(activity).loadUrl(ApiConstants.COUPON_POP_URL);
    }

    /**
     * Runs on each load before any pop-up is checked. Clearing once-per-game history makes each
     * load a new game, old daily records are dropped, and the merged list of all three lists is
     * used only to prune once-only ids.
     */
    private void collectPopUps(List<FloatViewConfig.PopUpItem> startGamePopUps, List<FloatViewConfig.PopUpItem> connectDelayPopUps, List<FloatViewConfig.PopUpItem> pullSkuPopUps) {
        clearOncePerGame();
        ArrayList<FloatViewConfig.PopUpItem> arrayList = new ArrayList<>();
        if (startGamePopUps != null && startGamePopUps.size() > 0) {
            arrayList.addAll(startGamePopUps);
        }
        if (connectDelayPopUps != null && connectDelayPopUps.size() > 0) {
            arrayList.addAll(connectDelayPopUps);
        }
        if (pullSkuPopUps != null && pullSkuPopUps.size() > 0) {
            arrayList.addAll(pullSkuPopUps);
        }
        cleanupExpiredDaily();
        clearStaleOnlyOnce(arrayList);
    }

    /**
     * Walks backwards so that remove(i) does not shift entries not yet visited. Example: an entry
     * from 25 h ago has a gap of 90,000,000 ms, above 86,400,000, so it is removed. An entry with
     * no popUpTime reads as 0 and is removed too. The list is written back even when nothing
     * changed, and on a JSON error the stored value is left as it was.
     */
    private void cleanupExpiredDaily() {
        String value = PrefsUtils.getString(resolveActivity(), "once_per_day");
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        long expireTime = jsonObject.optLong("popUpTime");
                        if (System.currentTimeMillis() - expireTime > TimeUnit.DAYS.toMillis(1)) {
                            jsonArray.remove(i);
                        }
                    }
                }
                PrefsUtils.putString(resolveActivity(), "once_per_day", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the ids still present in the current config, so an id that leaves the config and
     * later returns can show again. The loop runs backwards for the same index reason as
     * cleanupExpiredDaily.
     */
    private void clearStaleOnlyOnce(ArrayList<FloatViewConfig.PopUpItem> popUpList) {
        String value = PrefsUtils.getString(resolveActivity(), "once_only");
        if (!TextUtils.isEmpty(value)) {
            ArrayList<String> arrayList = JsonListUtils.fromJson(value);
            for (int i = arrayList.size() - 1; i >= 0; i--) {
                String popUpId = arrayList.get(i);
                boolean hasPopUpId = false;
                for (int j = 0; j < popUpList.size(); j++) {
                    if (popUpList.get(j).getId().equals(popUpId)) {
                        hasPopUpId = true;
                        break;
                    }
                }
                if (!hasPopUpId) {
                    arrayList.remove(i);
                }
            }
            PrefsUtils.putString(resolveActivity(), "once_only", new JSONArray(arrayList).toString());
        }
    }

    /**
     * Checks and records in one step: an id not seen yet is added and returns true, and an empty
     * store starts a new list.
     */
    private boolean checkOncePerGame(FloatViewConfig.PopUpItem popUp) {
        String stored = PrefsUtils.getString(resolveActivity(), "once_per_game");
        if (TextUtils.isEmpty(stored)) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(popUp.getId());
            PrefsUtils.putString(resolveActivity(), "once_per_game", JsonListUtils.toJson(ids));
            return true;
        }
        ArrayList<String> ids = JsonListUtils.fromJson(stored);
        if (ids.contains(popUp.getId())) {
            return false;
        }
        ids.add(popUp.getId());
        PrefsUtils.putString(resolveActivity(), "once_per_game", JsonListUtils.toJson(ids));
        return true;
    }

    private void clearOncePerGame() {
        PrefsUtils.remove(resolveActivity(), "once_per_game");
    }


    /**
     * An entry younger than 24 h returns false. An older entry gets its time refreshed and returns
     * true. A missing id is appended and returns true. Any JSONException returns false. Example:
     * last shown 23 h ago gives false; 25 h ago gives true with a new timestamp. Exactly 24 h
     * returns true here, while cleanupExpiredDaily keeps such an entry because it uses >.
     */
    private boolean checkOncePerDay(FloatViewConfig.PopUpItem popUp) {
        String oncePerDay = PrefsUtils.getString(resolveActivity(), "once_per_day");
        if (TextUtils.isEmpty(oncePerDay)) {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject entry = new JSONObject();
                entry.put("popUpId", popUp.getId());
                entry.put("popUpTime", System.currentTimeMillis());
                jsonArray.put(entry);
                PrefsUtils.putString(resolveActivity(), "once_per_day", jsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            boolean canShow = true, hasSave = false;
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(oncePerDay);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.optJSONObject(i);
                    String oncePerDayId = entry.optString("popUpId");
                    if (TextUtils.equals(popUp.getId(), oncePerDayId)) {
                        long popUpTime = entry.optLong("popUpTime");
                        if (System.currentTimeMillis() - popUpTime < TimeUnit.DAYS.toMillis(1)) {
                            canShow = false;
                        } else {
                            entry.put("popUpTime", System.currentTimeMillis());
                            PrefsUtils.putString(resolveActivity(), "once_per_day", jsonArray.toString());
                        }
                        hasSave = true;
                        break;
                    }
                }
                if (!hasSave) {
                    JSONObject entry = new JSONObject();
                    entry.put("popUpId", popUp.getId());
                    entry.put("popUpTime", System.currentTimeMillis());
                    jsonArray.put(entry);
                    PrefsUtils.putString(resolveActivity(), "once_per_day", jsonArray.toString());
                    return true;
                }
                return canShow;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same check-and-record pattern as once-per-game, but these ids survive reloads and are pruned
     * only by clearStaleOnlyOnce.
     */
    private boolean checkOnlyOnce(FloatViewConfig.PopUpItem popUp) {
        String value = PrefsUtils.getString(resolveActivity(), "once_only");
        if (TextUtils.isEmpty(value)) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(popUp.getId());
            PrefsUtils.putString(resolveActivity(), "once_only", JsonListUtils.toJson(ids));
            return true;
        }

        ArrayList<String> ids = JsonListUtils.fromJson(value);
        if (ids.contains(popUp.getId())) {
            return false;
        }

        ids.add(popUp.getId());
        PrefsUtils.putString(resolveActivity(), "once_only", JsonListUtils.toJson(ids));
        return true;
    }

    /**
     * suppressNext is consumed first, so the first load after a dismiss shows nothing. The
     * orientation baseline and receiver are set before parsing, so they are set even when the
     * config fails to parse. Only the start-game and connect-delay lists are shown here; the
     * pull-sku list is shown by refreshFloatView.
     */
    private void showFloatView(String floatViewConfigJson) {
        if (suppressNext) {
            suppressNext = false;
            return;
        }
        Activity activity = resolveActivity();
        if (SystemUtils.isActivityFinishedOrDestroyed(activity)) {
            return;
        }
        updateLandscape(activity);
        // A reload after a rebind keeps the receiver already registered, so dismiss removes it.
        if (configReceiver == null) registerConfigReceiver();
        // A parse failure leaves floatConfig null, so refreshFloatView then does nothing.
        floatConfig = JsonParser.parseFloatViewConfig(floatViewConfigJson);
        if (floatConfig == null) {
            return;
        }
        List<FloatViewConfig.PopUpItem> startGamePopUps = floatConfig.getStartGamePopUps();
        List<FloatViewConfig.PopUpItem> connectDelayPopUps = floatConfig.getConnectDelayPopUps();
        List<FloatViewConfig.PopUpItem> pullSkuPopUps = floatConfig.getPullSkuPopUps();
        // History pruning must come before the shows below so their rule checks see the current
        // history.
        collectPopUps(startGamePopUps, connectDelayPopUps, pullSkuPopUps);
        FloatViewConfig.FloatPosition position = floatConfig.getPosition();
        if (position != null) {
            PanelPopupManager.getInstance().attach(activityRef, position);
            showFloatBall(activityRef, position);

        }
        // Each list gives at most one pop-up. When the start-game item takes the slot, the
        // connect-delay item is queued, or queued after its delay.
        if (startGamePopUps != null && startGamePopUps.size() > 0) {
            showFirstAvailable(startGamePopUps);
        }
        if (connectDelayPopUps != null && connectDelayPopUps.size() > 0) {
            showFirstAvailable(connectDelayPopUps);
        }

    }

    /**
     * Each call can show at most one pull-sku pop-up from the last parsed config, subject to its
     * rule.
     */
    public void refreshFloatView() {
        if (floatConfig == null) return;
        showFirstAvailable(floatConfig.getPullSkuPopUps());
    }

    /**
     * The reference is stored before the finished check, so even a finished activity replaces the
     * previous one. The success callback keeps hostActivity strongly until the post runs, and
     * errors are only logged.
     */
    public void loadFloatViewConfig(WeakReference<Activity> activity) {
        if (activity == null) {
            return;
        }
        activityRef = activity;
        Activity hostActivity = activity.get();
        if (SystemUtils.isActivityFinishedOrDestroyed(hostActivity)) {
            return;
        }
        application = (Application) (hostActivity.getApplicationContext());
        BillingClientImpl.getInstance().sendRequest(ApiConstants.LOAD_CONFIG_PATH, null, new BillingResultCallback.Stub() {
            @Override
            public void onSuccess(final String response) {
                SystemUtils.logDebug(tag, "loadFloatViewConfig success");
                handler.post(() -> {
                    preloadCouponPage(hostActivity);
                    showFloatView(response);

                });
            }

            @Override
            public void onError(int code, final String message) {
                SystemUtils.logDebug(tag, message);
            }
        });
    }

    /**
     * ruleType codes and view type codes reuse the same numbers 1 to 3 in two separate groups.
     */
    private static final class Rule {
        static final int ONLY_ONCE = 1, ONCE_PER_DAY = 2, ONCE_PER_GAME = 3;

        static final int FLOAT_COUPON_TYPE = 1;
        static final int FLOAT_TALKBUBBLE_TYPE = 2;
        static final int FLOAT_TOAST_TYPE = 3;
    }

}
