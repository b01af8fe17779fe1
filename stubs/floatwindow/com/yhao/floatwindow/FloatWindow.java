// Stand-in for FloatWindow (yhao, com.yhao.floatwindow), which no registry serves: with(context)...build() makes a floating
// window kept by tag; show() adds its view to the WindowManager (TYPE_APPLICATION_OVERLAY) once the overlay permission is
// granted, the window can be dragged (MoveType.slide snaps to the nearer edge), is hidden while a filtered activity is
// resumed (setFilter), and destroy(tag) removes it. Desktop display is the default here, so setDesktopShow is not needed.
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatWindow {

    private static final Map<String, FloatWindow> sWindows = new HashMap<>();

    private final B mB;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private boolean mAdded;
    private boolean mShowing;

    public static B with(Context context) {
        return new B(context);
    }

    public static FloatWindow get(String tag) {
        return sWindows.get(tag);
    }

    public static void destroy(String tag) {
        FloatWindow window = sWindows.remove(tag);
        if (window == null) {
            return;
        }
        ((Application) window.mB.mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(window.mFilter);
        if (window.mAdded) {
            window.mWindowManager.removeView(window.mB.mView);
        }
        if (window.mB.mViewStateListener != null) window.mB.mViewStateListener.onDismiss();
    }

    private FloatWindow(B b) {
        mB = b;
        mWindowManager = (WindowManager) b.mContext.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams(b.mWidth, b.mHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = b.mX;
        mParams.y = b.mY;
        if (b.mMoveType == MoveType.slide) {
            b.mView.setOnTouchListener(new DragListener());
        }
        if (b.mFilterActivities != null) {
            ((Application) b.mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mFilter);
        }
    }

    public void show() {
        if (!mAdded) {
            if (!Settings.canDrawOverlays(mB.mContext)) {
                if (mB.mPermissionListener != null) mB.mPermissionListener.onFail();
                mB.mContext.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mB.mContext.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            mWindowManager.addView(mB.mView, mParams);
            mAdded = true;
            if (mB.mPermissionListener != null) mB.mPermissionListener.onSuccess();
        }
        mB.mView.setVisibility(View.VISIBLE);
        mShowing = true;
        if (mB.mViewStateListener != null) mB.mViewStateListener.onShow();
    }

    private void hide() {
        mB.mView.setVisibility(View.GONE);
        mShowing = false;
        if (mB.mViewStateListener != null) mB.mViewStateListener.onHide();
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void updateY(int y) {
        mParams.y = y;
        updatePosition();
    }

    private void updatePosition() {
        if (mAdded) {
            mWindowManager.updateViewLayout(mB.mView, mParams);
        }
        if (mB.mViewStateListener != null) mB.mViewStateListener.onPositionUpdate(mParams.x, mParams.y);
    }

    /** 过滤页面：mFilterShow 为 false 时在这些页面隐藏，为 true 时只在这些页面显示 */
    private final Application.ActivityLifecycleCallbacks mFilter = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (!mAdded) {
                return;
            }
            boolean show = mB.mFilterActivities.contains(activity.getClass()) == mB.mFilterShow;
            if (show && !mShowing) {
                show();
            } else if (!show && mShowing) {
                hide();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /** 拖动浮窗，松手后贴到较近的一侧 */
    private class DragListener implements View.OnTouchListener {
        private float mDownX, mDownY, mLastX, mLastY;
        private boolean mMoved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = mLastX = event.getRawX();
                    mDownY = mLastY = event.getRawY();
                    mMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mMoved && Math.hypot(event.getRawX() - mDownX, event.getRawY() - mDownY)
                            < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        break;
                    }
                    mMoved = true;
                    mParams.x += (int) (event.getRawX() - mLastX);
                    mParams.y += (int) (event.getRawY() - mLastY);
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    updatePosition();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mMoved) {
                        v.setPressed(false);
                        slideToEdge();
                        return true;
                    }
                    break;
            }
            return mMoved;
        }

        private void slideToEdge() {
            int screenWidth = mB.mContext.getResources().getDisplayMetrics().widthPixels;
            int width = mB.mView.getWidth();
            int endX = mParams.x + width / 2 < screenWidth / 2 ? mB.mSlideLeftMargin : screenWidth - width - mB.mSlideRightMargin;
            ValueAnimator animator = ValueAnimator.ofInt(mParams.x, endX).setDuration(mB.mDuration);
            if (mB.mInterpolator != null) animator.setInterpolator(mB.mInterpolator);
            animator.addUpdateListener(animation -> {
                mParams.x = (int) animation.getAnimatedValue();
                updatePosition();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mB.mViewStateListener != null) mB.mViewStateListener.onMoveAnimStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mB.mViewStateListener != null) mB.mViewStateListener.onMoveAnimEnd();
                }
            });
            animator.start();
        }
    }

    public static class B {
        private final Context mContext;
        private View mView;
        private String mTag;
        private int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        private int mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        private int mX;
        private int mY;
        private int mMoveType;
        private int mSlideLeftMargin;
        private int mSlideRightMargin;
        private long mDuration = 300;
        private TimeInterpolator mInterpolator;
        private boolean mFilterShow;
        private List<Class<?>> mFilterActivities;
        private ViewStateListener mViewStateListener;
        private PermissionListener mPermissionListener;

        private B(Context context) {
            mContext = context;
        }

        public B setView(View view) {
            mView = view;
            return this;
        }

        public B setTag(String tag) {
            mTag = tag;
            return this;
        }

        public B setWidth(int width) {
            mWidth = width;
            return this;
        }

        public B setHeight(int height) {
            mHeight = height;
            return this;
        }

        public B setX(int x) {
            mX = x;
            return this;
        }

        /** 按屏幕宽或高（Screen.width / Screen.height）的比例设置 y */
        public B setY(int screenType, float ratio) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            mY = (int) ((screenType == Screen.width ? dm.widthPixels : dm.heightPixels) * ratio);
            return this;
        }

        public B setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            mMoveType = moveType;
            mSlideLeftMargin = slideLeftMargin;
            mSlideRightMargin = slideRightMargin;
            return this;
        }

        public B setMoveStyle(long duration, TimeInterpolator interpolator) {
            mDuration = duration;
            mInterpolator = interpolator;
            return this;
        }

        public B setFilter(boolean show, Class<?>... activities) {
            mFilterShow = show;
            mFilterActivities = Arrays.asList(activities);
            return this;
        }

        public B setDesktopShow(boolean show) {
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            mViewStateListener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener listener) {
            mPermissionListener = listener;
            return this;
        }

        /**
         * In this stub, building again with a tag already in use silently replaces the earlier
         * entry in the map, and a missing view is not checked. The FloatWindow library throws
         * IllegalArgumentException when the tag is already taken and when no view has been set.
         */
        public void build() {
            sWindows.put(mTag, new FloatWindow(this));
        }
    }
}
