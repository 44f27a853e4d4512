/*
 * Defines the string names used in tracking data: field keys for item, card and page details,
 * event names for cashier page and item exposure, page end and click, and values such as floating,
 * fold, unfold, image, toast and close_button.
 */
package com.xiaomi.billingclient.tracking;

/**
 * 所有的常量Key
 */

public class TrackingKeys {
    /**
     * Private so the class serves only as a holder for these constants.
     */
    private TrackingKeys() {
    }

    public static final String ITEM_TYPE = "item_type";

    public static final String ITEM_STATUS = "item_status";

    public static final String CASHIER_PAGE_TYPE = "cashier_page_type";

    public static final String FLOAT_POPUP = "float_popup";

    public static final String CASHIER_PAGE_CATEGORY = "cashier_page_category";

    public static final String CASHIER_CARD_ID = "cashier_card_id";

    public static final String EVENT_NAME = "event_name";

    public static final String CASHIER_PAGE_EXPOSURE = "cashier_page_exposure";

    public static final String CASHIER_PAGE_END = "cashier_page_end";

    public static final String CASHIER_ITEM_EXPOSURE = "cashier_item_exposure";

    public static final String CASHIER_ITEM_CLICK = "cashier_item_click";

    public static final String DURATION = "duration";

    public static final String FLOATING = "Floating";

    public static final String UNFOLD = "unfold";

    public static final String FOLD = "fold";

    public static final String IMAGE = "image";

    public static final String TOAST = "toast";

    public static final String CLOSE_BUTTON = "close_button";
}
