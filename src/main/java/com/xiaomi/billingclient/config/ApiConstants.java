/*
 * Static constants shared across the SDK: intent actions and package names, JSON and bundle keys,
 * numeric mode, result, state and action codes, and the server endpoints. The endpoints are the
 * only computed values. A static initializer picks BASE_URL from the IS_STAGING and IS_PREVIEW
 * flags when the class is first loaded, then builds MESSAGE_URL and COUPON_POP_URL from it.
 * Several fields are non-final public statics, so any code can reassign them at runtime.
 */
package com.xiaomi.billingclient.config;

public class ApiConstants {

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    /**
     * Same strings as BillingClient.SkuType.INAPP and SUBS.
     */
    public static final String SKU_TYPE_INAPP = "inapp";
    public static final String SKU_TYPE_SUBS = "subs";

    /**
     * Read once by the static initializer; changing either after class load leaves BASE_URL and
     * its derived URLs as they were. If both are true, staging wins because it is tested first.
     */
    public static       boolean IS_STAGING    = false;
    public static       boolean IS_PREVIEW    = false;
    /**
     * Assigned only in the static block; reassigning it later does not update MESSAGE_URL or
     * COUPON_POP_URL, which were built from the earlier value.
     */
    public static String BASE_URL;
    public static String COUPON_POP_URL;
    public static String LOAD_CONFIG_PATH = "sdk/v1/loadConfig";
    /**
     * 1 is the value of BillingClient.OrientationType.PORTRAIT, that is
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
     */
    public static int    SCREEN_ORIENTATION = 1;
    public static String MESSAGE_URL;


    static {
        if (IS_STAGING) {
            BASE_URL = "https://iap-staging.payment.example";
        } else if (IS_PREVIEW) {
            BASE_URL = "https://iap-preview.payment.example";
        } else {
            BASE_URL = "https://iap.payment.example";
        }
        // Built after BASE_URL is chosen, so both derived URLs share whichever host the flags
        // selected and append a fixed path to it.
        MESSAGE_URL = BASE_URL + "/message";
        COUPON_POP_URL = BASE_URL + "/iappop/couponpop";
    }

    public static final String BIND_SERVICE_ACTION = "com.xiaomi.global.payment.BIND_SERVICE";

    public static final String KEY_USER_ID        = "userId";
    public static final String KEY_SKU = "sku";

    public static final String KEY_DEV_VERSION_CODE = "devVersionCode";

    public static final String KEY_DEV_VERSION_NAME = "devVersionName";

    public static final String KEY_SDK_VERSION_CODE = "sdkVersionCode";

    public static final int RESULT_TWO = 2;

    public static final int RESULT_ONE = 1;

    public static final String KEY_POP_UP_ID = "popUpId";

    public static final String KEY_POP_UP_TIME = "popUpTime";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String PAYMENT_ACTION =
            "com.xiaomi.global.payment.PAYMENT";
    public static final String PAYMENT_DISCOVER_ACTION =
            "com.xiaomi.global.payment.PAYMENT_DISCOVER";
    public static final String MI_PAYMETHOD_ACTION =
            "com.xiaomi.global.payment.MI_PAYMETHOD";
    /**
     * Concatenating two literals is folded at compile time, so this and
     * MI_ORDERSLIST_DISCOVER_ACTION below are ordinary constants equal to the joined literal.
     */
    public static final String MI_PAYMETHOD_DISCOVER_ACTION =
            "com.xiaomi.global.payment." + "MI_PAYMETHOD_DISCOVER";
    public static final String MI_ORDERSLIST_ACTION =
            "com.xiaomi.global.payment.MI_ORDERSLIST";
    public static final String MI_ORDERSLIST_DISCOVER_ACTION =
            "com.xiaomi.global.payment" + ".MI_ORDERSLIST_DISCOVER";

    public static final String PAYMENT_INTENT_ACTION =
            "android.intent.action.PAYMENT";

    public static final String MIPICKS_PACKAGE = "com.xiaomi.mipicks";
    public static final String DISCOVER_PACKAGE = "com.xiaomi.discover";

    public static final String KEY_RESULT = "result";
    public static final String KEY_PAY_INFO = "payInfo";

    public static final String KEY_CODE = "code";

    public static final String KEY_OBFUSCATED_ACCOUNT_ID = "obfuscatedAccountId";
    public static final String KEY_OBFUSCATED_PROFILE_ID = "obfuscatedProfileId";

    public static final String KEY_WEBHOOK = "webhook";

    public static final String KEY_TYPE = "type";
    public static final String KEY_EXTRA_URL = "extra_url";

    public static final String DISCOVER_FLAG_VALUE = "discover";
    public static final String KEY_FLAG = "flag";
    public static final String PROCESS_CASHIER = "cashier_process";
    public static final int STATUS_OK = 200;
    public static final int STATUS_REDIRECT = 300;
    /**
     * The STATE_ codes run 0 to 9 and the ACTION_ codes continue at 10 to 14, so the two groups
     * never share a value.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELED = 4;
    public static final int STATE_TIMEOUT = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_PENDING = 7;
    public static final int STATE_DONE = 8;
    public static final int STATE_UNKNOWN = 9;
    public static final int ACTION_SHOW = 10;
    public static final int ACTION_HIDE = 11;
    public static final int ACTION_CLICK = 12;
    public static final int ACTION_DRAG = 13;
    public static final int ACTION_SWIPE = 14;
    /**
     * Used by FloatCouponManager as the window dimAmount, on the platform's scale from 0 (no dim)
     * to 1 (fully dark), together with FLAG_DIM_BEHIND.
     */
    public static final float DIM_AMOUNT = 0.6f;
    public static final boolean IS_TEST = false;


    public static final String KEY_DESC                = "desc";
    public static final String KEY_DATA                = "data";

    /**
     * Each hex literal equals the decimal in its name, from 0xf as 15 up to 0x1e as 30.
     */
    public static final int    CODE_15                 = 0xf;
    public static final int    CODE_16                 = 0x10;
    public static final int    CODE_17                 = 0x11;
    public static final int    CODE_18                 = 0x12;
    public static final int    CODE_19                 = 0x13;
    public static final int    CODE_20                 = 0x14;
    public static final int    CODE_21                 = 0x15;
    public static final int    CODE_22                 = 0x16;
    public static final int    CODE_23                 = 0x17;
    public static final int    CODE_24                 = 0x18;
    public static final int    CODE_25                 = 0x19;
    public static final int    CODE_26                 = 0x1a;
    public static final int    CODE_27                 = 0x1b;
    public static final int    CODE_28                 = 0x1c;
    public static final int    CODE_29                 = 0x1d;
    public static final int    CODE_30                 = 0x1e;
    public static final String ACTION_GET_APPS        = "getApps";
    public static final String KEY_URL                = "url";


}
