/*
 * Static helpers for logging, status bar styling by API level, checking whether intents resolve,
 * whether a package is enabled, age checks on timestamps, and null or empty checks on arguments.
 * They keep no state, and each reads the platform directly on every call.
 */
package com.xiaomi.billingclient.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.billingclient.config.ApiConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public class SystemUtils {
    private static final String TAG = "a";


    /**
     * debug log
     */
    public static void logDebug(String tag, String msg){
        Log.d(tag, msg);
    }

    /**
     * Logs only when one of the staging or preview build flags is set; otherwise the message is
     * dropped.
     */
    public static void logIfDebug(String tag, String msg) {
        if (ApiConstants.IS_STAGING || ApiConstants.IS_PREVIEW){
            logDebug(tag, msg);
        }
    }

    /**
     * 把状态栏颜色改为透明状态
     */
    public static void setTransparentStatusBar(Activity activity) {
        // From API 21 the app lays out under a transparent status bar. On API 19–20 it falls back
        // to the translucent flag, and on older versions nothing changes.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Clear translucent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Draw over the status bar
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (sdk >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * Null and "" both count as empty. Calling it with no arguments returns false.
     */
    public static boolean anyEmpty(String ... params) {
        for (String s : params) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 1：MIUI方式设置成功；3：Android M及以上方式设置；0：其他
     */
    public static int setStatusBarLightMode(Activity activity) {
        // The vendor reflection path is tried first. If it fails, API 23 and above sets the light
        // status bar flag and returns 3. On API 19–22 the bar is made translucent but 0 is still
        // returned, as it is below API 19. For example, a device on API 21 without the vendor
        // class gets the translucent flags and a result of 0.
        int sdk = Build.VERSION.SDK_INT;
        int targetResult = 0;
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiDarkStatusBar(activity, true)) {
                return 1;
            } else if (sdk >= Build.VERSION_CODES.M) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                return 3;
            } else {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        return targetResult;
    }

    /**
     * 判断Intent能否被解析到Activity
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // All three lookups must succeed; the first one that finds no activity returns false.
        PackageManager packageManager = context.getPackageManager();
        // 方法一：resolveActivity(intent, flags) != null
        if (packageManager.resolveActivity(intent, 0) == null) {
            return false;
        }

        // 方法二：intent.resolveActivity(packageManager) != null
        ComponentName componentName = intent.resolveActivity(packageManager);
        if (componentName == null) {
            return false;
        }

        // 方法三： packageManager.queryIntentActivities(intent)
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                0);
        if (list.size() == 0) {
            return false;
        }

        return true;
    }

    public static boolean isApplicationEnabled(Context context, String packageName) {
        if (context == null || anyEmpty(packageName)) {
            logDebug(TAG, "checkApplicationEnabled params is empty");
            return false;
        }
        boolean isEnabled = false;
        try {
            int enableState = context.getPackageManager().getApplicationEnabledSetting(packageName);
            logDebug(TAG, "enableState = " + enableState);
            // ENABLED and DEFAULT count as enabled, and any disabled state returns false.
            isEnabled = (enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || enableState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        } catch (IllegalArgumentException e) {
            logDebug(TAG, "enableState.exception = " + e.getMessage());
        }
        return isEnabled;
    }

    // MIUI：通过反射设置状态栏深色模式
    private static boolean setMiuiDarkStatusBar(Activity activity, boolean isDark) {
        // Uses reflection to read a flag constant from a vendor-specific window class and calls
        // setExtraFlags(value, mask). Dark mode sets the flag bits, and light mode clears them
        // with a value of 0. Any failure, such as the class being missing, returns false before
        // anything else is touched.
        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }
        Class windowClass = window.getClass();
        try {
            Class layOutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The field is static, so the object passed to getInt is ignored.
            int exFlagField = layOutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layOutParams);
            Method setExtraFlags = windowClass.getMethod("setExtraFlags", int.class, int.class);
            if (isDark) {
                setExtraFlags.invoke(window, exFlagField, exFlagField);
            } else {
                setExtraFlags.invoke(window, 0, exFlagField);
            }
        } catch (Exception e) {
            return false;
        }
        // Once the reflection call has succeeded, the API 23 system UI flags are applied as well.
        // A failure here is ignored and still counts as success.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isDark) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    public static boolean isExpired(long repeatPurchaseExpiredTime) {
        Date now = new Date();
        // The limit is 4 days, so 4*24*60*60*1000 = 345,600,000 ms, which still fits in an int.
        // The result is true only when strictly more than that has passed since the given
        // epoch-millisecond time.
        return (now.getTime() - repeatPurchaseExpiredTime) > 4 * 24 * 60 * 60 * 1000;
    }

    public static boolean hasExternalFile(String libFilename) {
        // The name is resolved relative to the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory(), libFilename);
        return file.exists();
    }

    /**
     * Zero arguments return false, and any single null element returns true.
     */
    public static boolean anyNull(Object ... params) {
        for (Object s : params) {
            if (s == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActivityFinishedOrDestroyed(Activity activity) {
        // A null activity counts as finished. isDestroyed needs API 17 or later.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 判断有没有Activity可以处理这个Intent
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY restricts matches to activities that accept the default category, as
        // startActivity requires for implicit intents.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos == null){
            return false;
        } else {
            return (infos.size() > 0);
        }
    }
}
