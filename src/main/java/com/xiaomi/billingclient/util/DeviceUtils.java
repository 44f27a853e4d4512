/*
 * Reads device and screen facts from Android system services and system resources: foreground
 * state of this process, orientation, real display size, cutout, bar heights, window fullscreen
 * flags and locale country. getUuid is the only method that keeps state, a random id stored
 * through PrefsUtils and reused afterwards. Every method is static and stands alone, so no call
 * order is needed. Sizes and bar heights are in pixels.
 */
package com.xiaomi.billingclient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device and its screen that the float windows and the trace reports read.
 */
public class DeviceUtils {

    /**
     * Returns false when the activity service or its process list is unavailable, or when this
     * process's pid is not in the list.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                // Only IMPORTANCE_FOREGROUND counts, so a merely visible process reports false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Made once and kept under PrefsUtils.KEY_UUID, so every later call answers the same id.
     */
    public static String getUuid(Context context) {
        String uuid = PrefsUtils.getString(context, PrefsUtils.KEY_UUID);
        // An empty stored value is treated like a missing one and replaced.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsUtils.putString(context, PrefsUtils.KEY_UUID, uuid);
        }
        return uuid;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The orientation the screen is in, as the panel records it when it is built.
     */
    public static boolean getScreenState(Context context) {
        return isLandscape(context);
    }

    public static int dpToPx(float dp) {
        // Rounds half up using the system density: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    /**
     * getRealMetrics includes the space under system bars, so the sizes cover the whole display in
     * its current rotation.
     */
    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static boolean hasNotch(Context context) {
        // Cutouts are only queried on Android 10 (Q) and later, and older versions report no
        // notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getCutout() != null;
    }

    public static boolean isMiuiDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown system dimension, so the height falls back to 0
        // instead of throwing.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isStatusBarVisible(Activity activity) {
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The status bar counts as visible only when neither the window's FLAG_FULLSCREEN nor the
        // decor view's SYSTEM_UI_FLAG_FULLSCREEN is set.
        return !isFullScreen(activity) && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    /**
     * The country of the device's locale, which picks the trace host.
     */
    public static String getRegion() {
        // Gives an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }
}
