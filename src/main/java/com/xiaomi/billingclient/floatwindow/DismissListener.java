/*
 * Callback that the image and toast popup managers call once when their popup is dismissed.
 */
package com.xiaomi.billingclient.floatwindow;

public interface DismissListener {

    void onDismiss();

}
