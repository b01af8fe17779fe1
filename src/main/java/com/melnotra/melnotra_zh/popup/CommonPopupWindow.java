/*
 * A PopupWindow assembled through Builder. The builder collects the view, size, animation, dim
 * level and outside-touch flag, and create() applies them. When the dim level is below 1 and the
 * context is an Activity, create() also darkens that activity's window immediately, before the
 * popup is shown. The popup keeps that Window so that dismiss() can set its alpha back to 1.
 */
package com.melnotra.melnotra_zh.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 通用 PopupWindow，用 Builder 创建；背景变暗时弹出期间调暗所在窗口
 */
public class CommonPopupWindow extends PopupWindow {

    /**
     * Set only by create() when dimming is in effect; when null, setWindowAlpha and therefore
     * dismiss leave the window alone.
     */
    private Window mWindow;

    private CommonPopupWindow(View view, int width, int height) {
        super(view, width, height);
    }

    /**
     * 设置所在窗口的透明度，1 为不变暗
     */
    private void setWindowAlpha(float level) {
        if (mWindow != null) {
            WindowManager.LayoutParams params = mWindow.getAttributes();
            // Alpha applies to the whole activity window: 1 is opaque and 0 is fully transparent.
            params.alpha = level;
            mWindow.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Always restores alpha 1.0, not whatever alpha the window had before create(), and runs
        // after the popup is gone.
        setWindowAlpha(1.0F);
    }

    public static class Builder {

        private Context mContext;
        private View mView;
        /**
         * Width and height default to 0 when setWidthAndHeight is not called. They are passed
         * straight to the PopupWindow constructor, so PopupWindow's layout constants such as
         * WRAP_CONTENT are accepted.
         */
        private int mWidth;
        private int mHeight;
        private int mAnimationStyle;
        /**
         * A default of 1 means no dimming.
         */
        private float mBackGroundLevel = 1.0F;
        private boolean mOutsideTouchable;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            mAnimationStyle = animationStyle;
            return this;
        }

        /**
         * 弹出时背景变暗程度，0 ~ 1
         */
        public Builder setBackGroundLevel(float level) {
            mBackGroundLevel = level;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            mOutsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            CommonPopupWindow popupWindow = new CommonPopupWindow(mView, mWidth, mHeight);
            // 有背景时点击外部才能关闭
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(mOutsideTouchable);
            // 0, the default, keeps PopupWindow's own animation.
            if (mAnimationStyle != 0) {
                popupWindow.setAnimationStyle(mAnimationStyle);
            }
            // For example, level 0.5 with an Activity context sets window alpha to 0.5 until
            // dismiss. The same level with a non-Activity context dims nothing, because no window
            // is known.
            if (mBackGroundLevel < 1.0F && mContext instanceof Activity) {
                popupWindow.mWindow = ((Activity) mContext).getWindow();
                popupWindow.setWindowAlpha(mBackGroundLevel);
            }
            return popupWindow;
        }
    }
}
