/*
 * Keeps one draggable ball window over an activity and moves it between a fully shown spot one
 * margin in from a side edge and a parked state where only an edge bar is on screen. show adds the
 * view once, posts the first hide, and wires the listeners: a ball click or the end of a drag runs
 * the snap-and-hide sequence, and an edge bar click brings the ball back and runs the caller's
 * Runnable. computeSnapTargets and computeSnapForDrop write the shared edgeX, offScreenX and
 * edgeBarX fields that the animators then read. Every frame passes through applyAnimatedPosition,
 * which also caps y. dismiss cancels animation and removes the view.
 */
package com.xiaomi.billingclient.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.billingclient.floating.FloatBallView;
import com.xiaomi.billingclient.floatview.FloatViewConfig.FloatPosition;
import com.xiaomi.billingclient.jsbridge.BillingClientImpl;
import com.xiaomi.billingclient.util.DeviceUtils;
import com.xiaomi.billingclient.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatBallManager {
    /**
     * Log tag for the message show writes when it is called again.
     */
    private static final String TAG = "a";

    /**
     * DeviceUtils.dpToPx converts these sizes once, when the class is loaded.
     */
    private static final int EDGE_MARGIN_PX = DeviceUtils.dpToPx(5.0F);
    private static final int BALL_SIZE_PX = DeviceUtils.dpToPx(60.0F);
    /**
     * The height reuses the width, so the y limits treat the ball as a square.
     */
    private static final int BALL_HEIGHT_PX = BALL_SIZE_PX;

    /**
     * Used both for the first hide after show and for the pause inside playEdgeHideSequence.
     */
    private static final int HIDE_DELAY_MS = 1000;
    private static final int MOVE_DURATION_MS = 200;
    private static final int HIDE_DURATION_MS = 200;

    private static final int SNAP_DURATION_MS = 200;

    /**
     * Set in show from the host activity; every add, update and remove of the ball goes through
     * it.
     */
    private WindowManager windowManager;
    /**
     * Application context from show, used to build the view and to read screen size and notch
     * state.
     */
    private Application application;
    private FloatPosition floatConfig;   //for deciding the position of the float ball
    private FloatBallView ballView;
    /**
     * The latest animation. Each new sequence replaces the reference, so cancelAnimation can only
     * stop the most recent one.
     */
    private AnimatorSet animatorSet;

    /**
     * Cached bounds of the first display cutout rect; a value of 0 or less makes adjustForNotch
     * query the cutout again.
     */
    private int mNotchTop;
    private int mNotchBottom;
    /**
     * Set by computeSnapTargets or computeSnapForDrop before each move. With a 180 px ball, a 15
     * px margin and a 1080 px screen: on the left edgeX=15, offScreenX=-180, edgeBarX=-120. On the
     * right edgeX=885, offScreenX=1080, edgeBarX=1020.
     */
    private int edgeX;
    private int edgeBarX;
    private int offScreenX;
    /**
     * Private, so the single instance comes only from InstanceHolder.
     */
    private FloatBallManager() { }

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first initialised, which the JVM
     * does once and thread-safely.
     */
    public static FloatBallManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Only a running set is cancelled; a finished or null set needs nothing.
     */
    private void cancelAnimation(){
        if(animatorSet!=null && animatorSet.isRunning()){
            animatorSet.cancel();
        }
    }
    /**
     * Three steps: slide from the current x to edgeX in 200 ms, then after a 1000 ms pause move
     * to offScreenX in 200 ms, then move to edgeBarX in 200 ms with the edge bar shown.
     */
    private void playEdgeHideSequence(){
        if(ballView == null) return;

        //重置：确保显示完整球面并隐藏边条
        ballView.setFloatBallVisibility(View.VISIBLE);
        ballView.setEdgeBarVisibility(View.GONE);
        int screenWidth = getScreenWidth();
        ImageView edgeBarView = ballView.getEdgeBarView();
        // The same LayoutParams object the view was added with, so animators edit it in place and
        // push it with updateViewLayout.
        WindowManager.LayoutParams wm = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edgeBarView.getLayoutParams();


        animatorSet = new AnimatorSet();

        /** 根据当前位置决定靠左/靠右 **/
        computeSnapTargets(screenWidth, edgeBarView, wm, lp);

        /**2. 靠到最近的左/右边缘（缩回边缘） **/
        ValueAnimator edgeAnim = ObjectAnimator.ofInt(wm.x, edgeX).setDuration(SNAP_DURATION_MS);
        // ofInt here is ValueAnimator's static factory reached through ObjectAnimator, so no
        // target property is set; the ball moves only through this update listener.
        edgeAnim.addUpdateListener(a ->applyAnimatedPosition(wm, a));

        /**3. 等待一段时间**/
        // startDelay 带来hiddenX -> visibleX的变化

        ValueAnimator delayAnim = ObjectAnimator.ofInt(edgeX,  offScreenX).setDuration(MOVE_DURATION_MS);
        // The start delay is the pause. During it the ball stays at edgeX.
        delayAnim.setStartDelay(HIDE_DELAY_MS);
        delayAnim.addUpdateListener(a ->applyAnimatedPosition(wm, a));

        /**4. 半隐藏（靠边上隐藏一半，仅显示边条）**/
        ValueAnimator hideAnim =  ObjectAnimator.ofInt(offScreenX, edgeBarX).setDuration(HIDE_DURATION_MS);

        // When the last step starts, the full ball is hidden and the edge bar refreshed and shown,
        // so only the bar slides to edgeBarX.
        hideAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ballView.setFloatBallVisibility(View.GONE);
                ballView.refreshEdgeBar();
                ballView.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        hideAnim.addUpdateListener(a ->applyAnimatedPosition(wm, a));

        // Played one after another. The 1000 ms start delay counts from the end of the first step,
        // so the whole run takes about 1600 ms.
        animatorSet.playSequentially(edgeAnim, delayAnim, hideAnim);
        animatorSet.start();
    }
    /**
     * Cancels any snap or hide first so an animator's update listener does not overwrite the
     * dragged position. The float deltas are added to int fields, and the compound assignment
     * truncates the sum.
     */
    private void dragBy(float deltaX, float deltaY) {
        cancelAnimation();
        if (ballView == null) {
            return;//ball已被释放
        }
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) ballView.getLayoutParams();
        layoutParams.x += deltaX;
        layoutParams.y += deltaY;

        //avoid drag float ball out of screen
        int screenWidth = getScreenWidth();
        int usableHeight = getUsableHeight();
        // The clamp keeps the whole ball on screen: with a 1080 px width and a 180 px ball, x =
        // 1000 becomes 900 and x = -20 becomes 0.
        if(layoutParams.x < 0) layoutParams.x = 0;
        if(layoutParams.y < 0) layoutParams.y = 0;
        if((layoutParams.x + ballView.getWidth() ) > screenWidth) layoutParams.x = (screenWidth - ballView.getWidth());
        if((layoutParams.y + ballView.getHeight()) > usableHeight) layoutParams.y = (usableHeight - ballView.getHeight());

        windowManager.updateViewLayout(ballView, layoutParams);
    }


    /**
     * Places the ball at edgeX without animation. While parked, x is edgeBarX, so the side test
     * keeps the parked side: on a 1080 px screen with a 180 px ball, -120 is below 450 and picks
     * the left, while 1020 picks the right.
     */
    public void showFloatBall(){
        if (ballView == null) return;
        cancelAnimation();
        //重置：确保显示完整球面并隐藏边条
        ballView.setFloatBallVisibility(View.VISIBLE);
        ballView.setEdgeBarVisibility(View.GONE);
        int screenWidth = getScreenWidth();
        ImageView edgeBarView = ballView.getEdgeBarView();
        WindowManager.LayoutParams wm = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edgeBarView.getLayoutParams();
        animatorSet = new AnimatorSet();
        computeSnapTargets(screenWidth, edgeBarView, wm, lp);
        // 直接显示出来: edgeX is the on-screen spot one margin in from the edge
        wm.x = edgeX;
        // updateViewLayout needs the view attached to this window manager, so a detached view is
        // left untouched.
        if (ballView.isAttachedToWindow()) {
            windowManager.updateViewLayout(ballView, wm);
        }
    }
    /** 从当前位置，吸附到左/右边靠边隐藏（仅露出边条）。 */
    public void hideToEdge() {
        if (ballView == null) return;

        // Unlike playEdgeHideSequence, this uses the fixed-threshold side choice and animates from
        // offScreenX rather than from the current x, so the ball jumps off screen before the bar
        // slides in.
        cancelAnimation();

        int screenWidth = getScreenWidth();
        ImageView edgeBarView = ballView.getEdgeBarView();
        WindowManager.LayoutParams wm = (WindowManager.LayoutParams) ballView.getLayoutParams();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)edgeBarView.getLayoutParams();

        animatorSet = new AnimatorSet();

        // 计算靠近左/右的目标位置
        computeSnapForDrop(screenWidth, edgeBarView, wm, lp);

        // 吸附动画
        ValueAnimator snap = ObjectAnimator.ofInt(
                offScreenX, edgeBarX);
        snap.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ballView.setFloatBallVisibility(View.GONE);
                ballView.setEdgeBarVisibility(View.VISIBLE);
            }
        });
        snap.addUpdateListener(a -> applyAnimatedPosition(wm, a));
        animatorSet.playSequentially(snap);
        animatorSet.start();
    }

    /** 以固定的 300 像素为界，决定吸附到左侧还是右侧。 */
    private void computeSnapForDrop(int screenWidth, ImageView edgeBarView, WindowManager.LayoutParams wm, FrameLayout.LayoutParams lp) {
        // With x = 299 the ball snaps left even on a wide screen; x = 300 snaps right.
        if (wm.x < 300) {
            edgeX = EDGE_MARGIN_PX;
            offScreenX = -BALL_SIZE_PX;
            edgeBarX = offScreenX * 2 / 3;

            // The bar's gravity moves to the side that stays on screen, END when parked left and
            // START when parked right. The bar image turns 180 degrees only when the gravity
            // actually changes, so repeated snaps to one side do not turn it again.
            if (lp.gravity == Gravity.START) {
                lp.gravity = Gravity.END;
                edgeBarView.animate().rotationBy(180f).start();
            }
        } else {
            edgeX = screenWidth - BALL_SIZE_PX - EDGE_MARGIN_PX;
            offScreenX = screenWidth ;
            edgeBarX = screenWidth - BALL_SIZE_PX / 3;

            if (lp.gravity == Gravity.END) {
                lp.gravity = Gravity.START;
                edgeBarView.animate().rotationBy(180f).start();
            }
        }
    }
    /** 根据松手时位置，决定吸附到左侧还是右侧，并配置隐藏/吸附的目标坐标。 */
    private void computeSnapTargets(int screenWidth, ImageView edgeBarView, WindowManager.LayoutParams wm, FrameLayout.LayoutParams lp) {
        // The split is half of the free width: with a 1080 px screen and a 180 px ball, x below
        // 450 goes left.
        if (wm.x < (screenWidth - BALL_SIZE_PX) / 2f) {
            edgeX = EDGE_MARGIN_PX;
            offScreenX = -BALL_SIZE_PX;
            edgeBarX = offScreenX*2/3;

            if (lp.gravity == Gravity.START) {
                lp.gravity = Gravity.END;
                edgeBarView.animate().rotationBy(180f).start();
            }
        } else {
            edgeX = (screenWidth - BALL_SIZE_PX - EDGE_MARGIN_PX);
            offScreenX = screenWidth;
            edgeBarX = screenWidth - BALL_SIZE_PX/3;

            if (lp.gravity == Gravity.END) {
                lp.gravity = Gravity.START;
                edgeBarView.animate().rotationBy(180f).start();
            }
        }
    }

    /**
     * On Android 10 and later the first cutout rect is read lazily and cached once both bounds are
     * positive. A y inside [top, bottom] is moved to 100 px above the top: with top 20 and bottom
     * 90, y = 50 returns -80.
     */
    public int adjustForNotch(WindowManager wm, int wmY) {
        //根据刘海屏的存在与否调整悬浮球的绘制起点位置
        if ((mNotchTop <= 0 || mNotchBottom <= 0)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<Rect> rects = wm.getDefaultDisplay().getCutout().getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    mNotchTop = rects.get(0).top;
                    mNotchBottom = rects.get(0).bottom;
                }
            }
        } else {
            SystemUtils.logIfDebug("TAG = ", "mNotchRectTop = " + mNotchTop + "\t" + "mNotchRectBottom = " + mNotchBottom);
        }
        if (wmY >= mNotchTop && wmY <= mNotchBottom) {
            //悬浮球位于刘海区域时移到刘海上方
            return mNotchTop - 100;
        }
        return wmY;
    }
    /**
     * Public nested holder; getInstance above is the usual way in.
     */
    public static class InstanceHolder {
        private static final FloatBallManager INSTANCE = new FloatBallManager();

        private InstanceHolder() { }

        public static FloatBallManager getInstance() {
            return INSTANCE;
        }
    }
    /**
     * Sends one cashier_item_exposure event with item_type Floating each time show adds the ball;
     * a JSONException is only printed.
     */
    private void reportExposure() {
        JSONObject extInfo = new JSONObject();
        try {
            extInfo.put("event_name", "cashier_item_exposure");
            extInfo.put("item_type", "Floating");
            BillingClientImpl.getInstance().sendJson("cashier_item_exposure", extInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the first call while a ball exists does anything; dismiss clears ballView so a later
     * show can run again. The view is added before initView and the listeners are set, and the
     * first hide sequence is posted on the view to run 1000 ms later.
     */
    public void show(WeakReference<Activity> weakActivity, FloatPosition floatConfig, Runnable run) {
        if (ballView != null) {
            SystemUtils.logIfDebug(TAG, "show 方法只能调用一次");
            return;
        }
        Activity activity = weakActivity.get();
        if (SystemUtils.isActivityFinishedOrDestroyed(activity)) {
            return;
        }
        // The window manager comes from the activity, but the view and the size lookups use the
        // application context.
        this.application = (Application) activity.getApplicationContext();
        this.floatConfig = floatConfig;
        this.windowManager = activity.getWindowManager();
        ballView = new FloatBallView(application);
        WindowManager.LayoutParams wm = createLayoutParams(floatConfig);
        windowManager.addView(ballView, wm);

        ballView.initView();
        ballView.postDelayed(this::playEdgeHideSequence, HIDE_DELAY_MS);
        ballView.setOnClickListener(new FloatBallView.OnFloatClickListener() {
            @Override
            public void onFloatBallClick(View view) {
                playEdgeHideSequence();
            }

            @Override
            public void onEdgeBarClick(View view) {
                // The edge bar brings the ball back first and then runs the caller's Runnable,
                // which may be null.
                showFloatBall();
                if (run != null) run.run();
            }
        });
        ballView.setOnDetectDragListener(new FloatBallView.OnDetectDragListener() {
            @Override
            public void onDrag(float deltaX, float deltaY) {
                // A drag starting from the parked state shows the full ball and hides the bar
                // before moving.
                if(ballView.getFloatBallVisibility() != View.VISIBLE) {
                    ballView.setFloatBallVisibility(View.VISIBLE);
                }
                if(ballView.getEdgeBarVisibility() == View.VISIBLE) {
                    ballView.setEdgeBarVisibility(View.GONE);
                }
                dragBy(deltaX, deltaY);
            }

            @Override
            public void onDragEnd() {
                // Releasing after a drag snaps to the nearer edge and parks again, the same as a
                // click on the ball.
                playEdgeHideSequence();
            }
        });
        reportExposure();
    }

    /**
     * 移除悬浮球
     */
    public void dismiss() {
        // Stops animation first so no update listener touches a view being removed. windowManager
        // is kept; only ballView is cleared.
        cancelAnimation();
        if (ballView != null) {
            if (ballView.isAttachedToWindow() && windowManager != null) {
                windowManager.removeViewImmediate(ballView);
            }
            ballView = null;
        }
    }

    // 获取屏幕可用高度
    private int getUsableHeight() {
        // Full screen height from DeviceUtils; callers subtract the navigation bar and the ball
        // size themselves where they need to.
        return DeviceUtils.getScreenHeight(application);
    }
    private int getScreenWidth() {
        return DeviceUtils.getScreenWidth(application);
    }

    /**
     * x comes from the animator. y is moved off the notch only when both DeviceUtils checks pass.
     */
    private void applyAnimatedPosition(WindowManager.LayoutParams wm, ValueAnimator a) {
        wm.x = (int) a.getAnimatedValue();
        if (DeviceUtils.hasNotch(application) && DeviceUtils.isMiuiDevice()) {
            wm.y = adjustForNotch(windowManager, wm.y);
        }
        // The y cap is screen height minus navigation bar minus ball height: 2400 - 120 - 180 =
        // 2100.
        int usableHeight = getUsableHeight() - DeviceUtils.getNavigationBarHeight() - BALL_HEIGHT_PX;
        if (wm.y > usableHeight) wm.y = usableHeight;
        if (ballView != null && ballView.isAttachedToWindow()) {
            windowManager.updateViewLayout(ballView, wm);
        }
    }
    /**
     * Converts the fractional FloatPosition to pixels. X at or below 0.5 is measured from the left
     * plus the margin; above 0.5 the ball and margin are subtracted, so X = 1.0 on a 1080 px
     * screen gives 1080 - 180 - 15 = 885, the right edgeX. Y at 0 or less sits under the status
     * bar, at 1 or more at the same bottom cap applyAnimatedPosition uses, and in between centres
     * the ball on that fraction: 0.5 of 2400 gives 1200 - 90 = 1110.
     */
    private WindowManager.LayoutParams createLayoutParams(FloatPosition floatPosition) {
        int screenWidth = getScreenWidth();
        WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
        wm.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wm.format = PixelFormat.TRANSLUCENT;
        // 以左上角为锚点，配合 x/y 像素坐标
        wm.gravity = Gravity.START | Gravity.TOP;
        if(floatPosition.getX() <= 0.5f){
            wm.x = (int) (screenWidth * floatPosition.getX() + EDGE_MARGIN_PX); //靠左
        }else{
            wm.x = (int) (screenWidth * floatPosition.getX() - BALL_SIZE_PX - EDGE_MARGIN_PX);//靠右
        }
        if(floatPosition.getY()<=0.0f){
            wm.y = DeviceUtils.getStatusBarHeight();
        }else if(floatPosition.getY()>=1.0f){
            wm.y = getUsableHeight() - DeviceUtils.getNavigationBarHeight() - BALL_HEIGHT_PX;
        }else {
            wm.y = (int) (getUsableHeight() * floatPosition.getY()) - BALL_HEIGHT_PX /2;
        }
        // These flags and the R and P settings below let the window extend over system bars and
        // cutout, so x and y are raw screen pixels.
        wm.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wm.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
             wm.setFitInsetsTypes(0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wm.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Not focusable, so key input stays with the activity under the ball.
        wm.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wm;
    }


}
