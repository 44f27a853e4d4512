/*
 * Prepares the Robolectric environment for tests of the billing library. installStore registers a
 * package and routes a bind for BIND_ACTION aimed at it to a new StoreBillingService binder, while
 * noStore makes that action unbindable so the bind fails. Callbacks posted to the main looper,
 * which Robolectric keeps paused, arrive only when a test calls idle or idleFor. resetLibrary
 * clears static and singleton state by reflection, and the tests call it before setting up the
 * store or building a client.
 */
package com.xiaomi.billingclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.xiaomi.billingclient.config.ApiConstants;
import com.xiaomi.billingclient.floatview.FloatViewManager;
import com.xiaomi.billingclient.floatwindow.FloatBallManager;
import com.xiaomi.billingclient.floatwindow.FloatCouponManager;
import com.xiaomi.billingclient.floatwindow.ImagePopupManager;
import com.xiaomi.billingclient.floatwindow.PanelPopupManager;
import com.xiaomi.billingclient.floatwindow.ToastPopupManager;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.jsbridge.BillingSession;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;

import standin.store.StoreBillingService;

/**
 * The host's part under Robolectric: installs the store stand-in or leaves the store out, and
 * gives every test a library as a freshly started process would have it.
 */
public final class TestHost {
    /**
     * installStore and noStore both key on this action, so a bind that uses any other action meets
     * neither setup.
     */
    public static final String BIND_ACTION = "com.xiaomi.global.payment.BIND_SERVICE";

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the store package and hands the stand-in's binder to its BIND_SERVICE intent. */
    public static StoreBillingService installStore(String storePackage) {
        Application app = app();
        PackageInfo info = new PackageInfo();
        info.packageName = storePackage;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = storePackage;
        // Without this entry the package manager knows no such package, even though the bind below
        // is wired.
        shadowOf(app.getPackageManager()).installPackage(info);
        StoreBillingService store = new StoreBillingService();
        // A bindService call whose intent matches this one, with the same action and package,
        // connects to the given binder under the component storePackage + ".BillingService".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage(storePackage),
                new ComponentName(storePackage, storePackage + ".BillingService"), store);
        return store;
    }

    /** A device without the store: no app serves the BIND_SERVICE action. */
    public static void noStore() {
        shadowOf(app()).declareActionUnbindable(BIND_ACTION);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // The paused clock moves by millis and only tasks due by then run: a task posted with a
        // 300 ms delay is skipped by idleFor(299) and runs on a following idleFor(1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Puts the library's process-wide state back to that of a new process. */
    public static void resetLibrary() throws Exception {
        // getDeclaredField throws NoSuchFieldException if a field is renamed, so a mismatch fails
        // the test here instead of leaving old state behind.
        setStatic(BillingClientImpl.class, "instance", null);
        setStatic(BillingSession.class, "instance", null);
        setStatic(ClientPaymentWebActivity.class, "purchaseListener", null);
        setStatic(ProxyBillingActivity.class, "purchaseCallback", null);
        // Restored to 1 so that an orientation set by an earlier test does not carry into the
        // next.
        ApiConstants.SCREEN_ORIENTATION = 1;
        // These singletons are reset in place, field by field, rather than replaced with new
        // instances.
        for (Object singleton : new Object[]{FloatViewManager.getInstance(), FloatBallManager.getInstance(),
                FloatCouponManager.getInstance(), ImagePopupManager.getInstance(),
                PanelPopupManager.getInstance(), ToastPopupManager.getInstance()}) {
            clearFields(singleton);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Non-final fields back to their defaults, final collections emptied. */
    private static void clearFields(Object target) throws Exception {
        // getDeclaredFields covers only fields declared by the instance's own class, so inherited
        // fields keep their values.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (Modifier.isFinal(field.getModifiers())) {
                // A final field keeps its reference; only a Collection is emptied, so a final map
                // or array is left as it was.
                if (field.get(target) instanceof Collection) {
                    ((Collection<?>) field.get(target)).clear();
                }
            } else if (!field.getType().isPrimitive()) {
                field.set(target, null);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(target, false);
            } else {
                // Other primitive types get a boxed zero: 0L for long, 0f for float and Integer 0
                // for the rest.
                field.set(target, field.getType() == long.class ? (Object) 0L
                        : field.getType() == float.class ? (Object) 0f : (Object) 0);
            }
        }
    }
}
