/*
 * Stacks a url-loaded image and a close button in one frame; the caller wires both click
 * listeners, and subclasses pick the image width.
 */
package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.util.DeviceUtils;

/**
 * The image pop-up: an image fetched from a url, and a close button at its top end.
 */
public class FloatImageView extends FrameLayout {
    private final ImageView imageView;
    private final ImageView closeView;

    public FloatImageView(Context context) {
        this(context, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * imageWidth is the image's layout width: MATCH_PARENT from the public constructor, a fixed
     * pixel width from FloatToastView. The close button is added second, so the frame draws it
     * over the image.
     */
    protected FloatImageView(Context context, int imageWidth) {
        super(context);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(imageWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.iap_float_close);
        int closeSize = DeviceUtils.dpToPx(24f);
        addView(closeView, new LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
    }

    /**
     * The image loads on a worker thread; an empty url or a failed fetch leaves the current image
     * in place.
     */
    public void setImageUrl(String url) {
        ImageLoader.load(imageView, url);
    }

    public void setOnImageClickListener(OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
