package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.widget.ImageView;

/**
 * The coupon pop-up: one image, fetched from the config's url.
 */
public class FloatCouponView extends ImageView {

    public FloatCouponView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }

    public void loadImage(String url) {
        ImageLoader.load(this, url);
    }
}
