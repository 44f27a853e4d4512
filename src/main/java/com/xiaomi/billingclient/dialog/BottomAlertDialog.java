/*
 * A dialog pinned to the bottom centre of the screen that shows an optional title, a message and
 * up to two buttons, or a caller's own view in their place. The nested Builder fills an
 * AlertParams holder, and create() hands that holder to a new dialog through applyParams. When the
 * dialog is first created, onCreate inflates the layout and looks up its views. populateContent
 * then copies the held values into those views, and updateWindowLayout sizes the window. A dialog
 * built with one of the constructors must get its params through applyParams before it is shown,
 * because populateContent reads every value from that holder.
 */
package com.xiaomi.billingclient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.billingclient.R;

/**
 * 从底部弹起的Dialog
 */
public class BottomAlertDialog extends Dialog implements DialogInterface{

    /**
     * These view references stay null until onCreate has called setContentView and run the
     * lookups.
     */
    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    /**
     * The holder set by applyParams, read while the dialog is being created. The Builder keeps the
     * same object, so its later setter calls still reach a dialog that has not been created yet.
     */
    private AlertParams params;

    public BottomAlertDialog(Context context) {
        super(context);
    }

    public BottomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BottomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void setParams(AlertParams params) {
        this.params = params;
    }

    /**
     * Returns null until onCreate has run.
     */
    public TextView getMessageView() {
        return messageView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, because the framework
        // rejects feature requests once content is set.
        if (getWindow() != null) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.iap_alert_dialog_view);
        titleView = findViewById(R.id.alertTitle);
        messageView = findViewById(R.id.message);
        negativeButton = findViewById(R.id.button1);
        positiveButton = findViewById(R.id.button2);

        // Content is filled before the window is sized, and gravity and background are applied
        // last on the same window.
        populateContent();
        updateWindowLayout();

        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getWindow().setBackgroundDrawableResource(R.drawable.iap_alert_bottom_dialog_bg);
    }

    private void populateContent() {
        if (titleView != null) {
            // TextUtils.isEmpty treats null and "" alike, so either value hides the title.
            if (!TextUtils.isEmpty(AlertParams.getTitle(params))) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(AlertParams.getTitle(params));
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        // When a custom view is set, the message, link handling and both buttons are skipped, and
        // the view is added to the layout's custom container instead.
        if (AlertParams.getCustomView(params) == null) {
            // Only null is skipped here, unlike the title check, so an empty message still makes
            // the message view visible.
            if (AlertParams.getMessage(params) != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(AlertParams.getMessage(params));
            }
            // LinkMovementMethod lets clickable spans in the message react to taps, and the
            // transparent highlight stops a coloured box from flashing when a link is pressed.
            if (AlertParams.isMessageLinkable(params)) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setHighlightColor(Color.TRANSPARENT);
            }
            if (AlertParams.getNegativeText(params) != null) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(AlertParams.getNegativeText(params));
                // The listener is read once, at creation time. If it is null, a tap on this button
                // only dismisses the dialog.
                final OnClickListener listener = AlertParams.getNegativeListener(params);
                negativeButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClick(BottomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    // Dismissal always follows the listener call, so a listener cannot keep the
                    // dialog open by itself.
                    BottomAlertDialog.this.dismiss();
                });
            }
            if (AlertParams.getPositiveText(params) != null) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(AlertParams.getPositiveText(params));
                final OnClickListener listener = AlertParams.getPositiveListener(params);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(BottomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                        }
                        BottomAlertDialog.this.dismiss();
                    }
                });
            }
        } else {
            ((ViewGroup) findViewById(R.id.custom)).addView(AlertParams.getCustomView(params));
        }

        // A single flag drives both back-key cancelling and cancelling on outside touches. The
        // holder defaults to false, so the dialog cannot be cancelled unless the Builder enables
        // it.
        setCancelable(AlertParams.isCancelable(params));
        setCanceledOnTouchOutside(AlertParams.isCancelable(params));
    }

    /**
     * With the defaults, the window spans the full width and wraps its content's height. Nothing
     * happens when the dialog has no window.
     */
    public void updateWindowLayout() {
        if (getWindow() != null) {
            getWindow().setLayout(AlertParams.getWidth(params), AlertParams.getHeight(params));
        }
    }

    /**
     * A static route to the private setter, which lets the nested Builder attach its holder.
     */
    public static void applyParams(BottomAlertDialog dialog, AlertParams params) {
        dialog.setParams(params);
    }

    /**
     * Holds every display option. Its private constructor means only code inside BottomAlertDialog
     * can create one. Each field is read and written through static pairs that take the holder as
     * their first argument. Defaults are null texts, views and listeners, not cancelable, no link
     * handling, MATCH_PARENT width and WRAP_CONTENT height.
     */
    public static class AlertParams {
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private View customView;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private boolean cancelable;
        private int width = ViewGroup.LayoutParams.MATCH_PARENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean messageLinkable;

        private AlertParams() {

        }

        public static CharSequence getTitle(AlertParams alertParams) {
            return alertParams.title;
        }

        /**
         * This setter, like every setter below, returns the value it stored rather than the
         * holder, so calls cannot be chained.
         */
        public static CharSequence setTitle(AlertParams alertParams, CharSequence charSequence) {
            alertParams.title = charSequence;
            return charSequence;
        }

        public static CharSequence getMessage(AlertParams alertParams) {
            return alertParams.message;
        }

        public static CharSequence setMessage(AlertParams alertParams, CharSequence charSequence) {
            alertParams.message = charSequence;
            return charSequence;
        }

        public static OnClickListener getPositiveListener(AlertParams alertParams) {
            return alertParams.positiveListener;
        }

        public static OnClickListener setPositiveListener(AlertParams alertParams, OnClickListener onClickListener) {
            alertParams.positiveListener = onClickListener;
            return onClickListener;
        }

        public static OnClickListener getNegativeListener(AlertParams alertParams) {
            return alertParams.negativeListener;
        }

        public static OnClickListener setNegativeListener(AlertParams alertParams, OnClickListener onClickListener) {
            alertParams.negativeListener = onClickListener;
            return onClickListener;
        }

        public static CharSequence getPositiveText(AlertParams alertParams) {
            return alertParams.positiveText;
        }

        public static CharSequence setPositiveText(AlertParams alertParams, CharSequence charSequence) {
            alertParams.positiveText = charSequence;
            return charSequence;
        }

        public static CharSequence getNegativeText(AlertParams alertParams) {
            return alertParams.negativeText;
        }

        public static CharSequence setNegativeText(AlertParams alertParams, CharSequence charSequence) {
            alertParams.negativeText = charSequence;
            return charSequence;
        }

        public static boolean isCancelable(AlertParams alertParams) {
            return alertParams.cancelable;
        }

        public static boolean setCancelable(AlertParams alertParams, boolean cancelable) {
            alertParams.cancelable = cancelable;
            return cancelable;
        }

        public static boolean isMessageLinkable(AlertParams alertParams) {
            return alertParams.messageLinkable;
        }

        public static boolean setMessageLinkable(AlertParams alertParams, boolean linkable) {
            alertParams.messageLinkable = linkable;
            return linkable;
        }

        public static View getCustomView(AlertParams alertParams) {
            return alertParams.customView;
        }

        public static View setCustomView(AlertParams alertParams, View view) {
            alertParams.customView = view;
            return view;
        }

        public static int getWidth(AlertParams alertParams) {
            return alertParams.width;
        }

        public static int setWidth(AlertParams alertParams, int width) {
            alertParams.width = width;
            return width;
        }

        public static int getHeight(AlertParams alertParams) {
            return alertParams.height;
        }

        public static int setHeight(AlertParams alertParams, int height) {
            alertParams.height = height;
            return height;
        }
    }

    /**
     * Collects options into one AlertParams created with the builder. Every setter replaces the
     * earlier value for its field and returns the builder so calls can be chained.
     */
    public static class Builder {
        private Context context;
        private AlertParams params;
        public Builder(Context context) {
            this.context = context;
            params = new AlertParams();
        }

        public Builder setMessage(CharSequence message) {
            AlertParams.setMessage(params, message);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            AlertParams.setTitle(params, title);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            AlertParams.setCancelable(params, cancelable);
            return this;
        }

        /**
         * The string resource is resolved immediately through context.getText, which keeps any
         * styling in the text.
         */
        public Builder setPositiveButton(int positiveTextId, final OnClickListener listener) {
            AlertParams.setPositiveText(params, context.getText(positiveTextId));
            AlertParams.setPositiveListener(params, listener);
            return this;
        }

        public Builder setNegativeButton(int negativeTextId, final OnClickListener listener) {
            AlertParams.setNegativeText(params, context.getText(negativeTextId));
            AlertParams.setNegativeListener(params, listener);
            return this;
        }

        /**
         * Passing a null listener still shows the button, and a tap on it then just dismisses the
         * dialog.
         */
        public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
            AlertParams.setPositiveText(params, text);
            AlertParams.setPositiveListener(params, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
            AlertParams.setNegativeText(params, text);
            AlertParams.setNegativeListener(params, listener);
            return this;
        }

        public Builder setMessageLinkable(boolean linkable) {
            AlertParams.setMessageLinkable(params, linkable);
            return this;
        }

        public Builder setCustomView(View view) {
            AlertParams.setCustomView(params, view);
            return this;
        }

        public Builder setWidth(int width) {
            AlertParams.setWidth(params, width);
            return this;
        }

        public Builder setHeight(int height) {
            AlertParams.setHeight(params, height);
            return this;
        }

        /**
         * Uses the single-argument constructor, so the dialog takes the default theme. Dialogs
         * made by repeated create() calls share one holder with this builder.
         */
        public BottomAlertDialog create() {
            BottomAlertDialog dialog = new BottomAlertDialog(context);
            applyParams(dialog, params);
            return dialog;
        }
    }
}
