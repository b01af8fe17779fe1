// Stand-in for XPopup (com.lxj:xpopup), which no registry serves: the popup is a full-screen FrameLayout overlay added to
// the activity's content view; it inflates getImplLayoutId() into itself, calls onCreate once before the first show, then
// onShow/onDismiss, and dismisses on a touch outside its content.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.enums.PopupPosition;

public abstract class BasePopupView extends FrameLayout {

    /** Builder 设置的选项 */
    public static class PopupInfo {
        public boolean hasShadowBg = true;
        public PopupPosition popupPosition = PopupPosition.Left;
    }

    public PopupInfo popupInfo = new PopupInfo();
    private boolean mCreated;
    private boolean mShow;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return 0;
    }

    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    /** 内容在遮罩中的位置，由子类决定 */
    abstract void applyContentParams(LayoutParams lp);

    /**
     * Shows at once in this stub, with no show animation and no fading of the shadow; onShow runs
     * before returning, while the library calls it when its show animation ends.
     */
    public BasePopupView show() {
        if (mShow) {
            return this;
        }
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        setBackgroundColor(popupInfo.hasShadowBg ? 0x80000000 : 0);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (!mCreated) {
            mCreated = true;
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            }
            onCreate();
        }
        View child = getChildAt(0);
        if (child != null) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            applyContentParams(lp);
            if (getPopupWidth() > 0) lp.width = getPopupWidth();
            if (getPopupHeight() > 0) lp.height = getPopupHeight();
            child.setLayoutParams(lp);
        }
        mShow = true;
        onShow();
        return this;
    }

    /**
     * Removes the overlay at once and calls onDismiss straight after, unlike the library, which
     * plays a dismiss animation first and calls onDismiss when it ends.
     */
    public void dismiss() {
        if (!mShow) {
            return;
        }
        mShow = false;
        ((ViewGroup) getParent()).removeView(this);
        onDismiss();
    }

    public void delayDismiss(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, delay);
    }

    public boolean isShow() {
        return mShow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        if (getMaxWidth() > 0) w = Math.min(w, getMaxWidth());
        if (getMaxHeight() > 0) h = Math.min(h, getMaxHeight());
        if (w != child.getMeasuredWidth() || h != child.getMeasuredHeight()) {
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    /** 点击内容以外的遮罩区域时关闭 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View child = getChildAt(0);
        if (event.getAction() == MotionEvent.ACTION_UP && (child == null || event.getX() < child.getLeft()
                || event.getX() > child.getRight() || event.getY() < child.getTop() || event.getY() > child.getBottom())) {
            dismiss();
        }
        return true;
    }
}
