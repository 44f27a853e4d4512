package com.xiaomi.billingclient.floating;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.util.DeviceUtils;

/**
 * The floating ball and its edge bar, the part left showing when the ball hides at a screen edge.
 * It keeps the ball's size when only the bar shows, so the window's x keeps its meaning. A touch
 * that moves past the touch slop is a drag; any other touch is a tap on the part showing.
 */
public class FloatBallView extends FrameLayout {

    public interface OnFloatClickListener {
        void onFloatBallClick(View view);

        void onEdgeBarClick(View view);
    }

    public interface OnDetectDragListener {
        void onDrag(float deltaX, float deltaY);

        void onDragEnd();
    }

    private final ImageView ballView;
    private final ImageView edgeBarView;
    private final int touchSlop;
    private OnFloatClickListener clickListener;
    private OnDetectDragListener dragListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public FloatBallView(Context context) {
        super(context);
        int size = DeviceUtils.dpToPx(60f);
        setMinimumWidth(size);
        setMinimumHeight(size);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ballView = new ImageView(context);
        ballView.setImageResource(R.drawable.iap_float_ball);
        addView(ballView, new LayoutParams(size, size));
        edgeBarView = new ImageView(context);
        edgeBarView.setImageResource(R.drawable.iap_float_edge_bar);
        addView(edgeBarView, new LayoutParams(size / 3, size, Gravity.START));
    }

    /**
     * The starting state: the whole ball, the bar hidden at the start side.
     */
    public void initView() {
        ((LayoutParams) edgeBarView.getLayoutParams()).gravity = Gravity.START;
        setFloatBallVisibility(View.VISIBLE);
        setEdgeBarVisibility(View.GONE);
    }

    public ImageView getEdgeBarView() {
        return edgeBarView;
    }

    public void setFloatBallVisibility(int visibility) {
        ballView.setVisibility(visibility);
    }

    public int getFloatBallVisibility() {
        return ballView.getVisibility();
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBarView.setVisibility(visibility);
    }

    public int getEdgeBarVisibility() {
        return edgeBarView.getVisibility();
    }

    /**
     * Lays the bar out again, so a gravity set on its layout params takes effect.
     */
    public void refreshEdgeBar() {
        edgeBarView.setLayoutParams(edgeBarView.getLayoutParams());
    }

    public void setOnClickListener(OnFloatClickListener listener) {
        clickListener = listener;
    }

    public void setOnDetectDragListener(OnDetectDragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (dragListener != null) {
                        dragListener.onDrag(x - lastX, y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (dragListener != null) {
                        dragListener.onDragEnd();
                    }
                } else if (clickListener != null) {
                    if (edgeBarView.getVisibility() == View.VISIBLE) {
                        clickListener.onEdgeBarClick(edgeBarView);
                    } else {
                        clickListener.onFloatBallClick(ballView);
                    }
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }
}
