package com.xiaomi.billingclient.floating;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.xiaomi.billingclient.util.SystemUtils;
import com.xiaomi.billingclient.util.ThreadPoolHelper;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a pop-up's image off the main thread and sets it on the main thread. A failed fetch
 * leaves the view as it was.
 */
final class ImageLoader {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    static void load(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ThreadPoolHelper.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    mainHandler.post(() -> view.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                SystemUtils.logDebug("ImageLoader", "load image fail = " + e.getMessage());
            }
        });
    }
}
