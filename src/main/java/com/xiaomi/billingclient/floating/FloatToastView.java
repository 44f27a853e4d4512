package com.xiaomi.billingclient.floating;

import android.content.Context;

import com.xiaomi.billingclient.util.DeviceUtils;

/**
 * The toast pop-up: a narrow image with a close button, shown at the top of the screen.
 */
public class FloatToastView extends FloatImageView {
    private static final float TOAST_WIDTH_DP = 280f;

    public FloatToastView(Context context) {
        super(context, DeviceUtils.dpToPx(TOAST_WIDTH_DP));
    }
}
