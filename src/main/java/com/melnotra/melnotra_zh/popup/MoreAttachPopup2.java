/*
 * Shows a tooltip-style popup of a fixed text string just below an anchor view. The constructor
 * inflates and measures the content once, so its width is known before any show. showDownPop
 * builds a fresh CommonPopupWindow each time and uses that width to line the popup up with the
 * anchor's center; dismiss closes it and drops the reference.
 */
package com.melnotra.melnotra_zh.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

public class MoreAttachPopup2 {

    private Context mContext;
    private String mContent;

    private CommonPopupWindow popupWindow;
    private View viewGroup;
    private int windowWidth;

    private TextView mTxtContent;

    public MoreAttachPopup2(Context mContext, String content) {
        this.mContext = mContext;
        this.mContent = content;

        initView();
    }

    /**
     * Does nothing while a popup from this instance is still showing.
     */
    public void showDownPop(View parent) {
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popmenu_animation)
                .setBackGroundLevel(0.5F)
                .setOutsideTouchable(true)
                .create();

        int width = parent.getMeasuredWidth();

        int[] positions = new int[2];
        parent.getLocationOnScreen(positions);
        int x;
        // Places the popup's right edge 18dp right of the anchor's center. Example: anchor at x
        // 900 and 100px wide, content 300px wide, 18dp = 54px gives x = 900 − 300 + 50 + 54 = 704.
        x = positions[0] - windowWidth + width / 2 + MeasureUtil.dip2px(mContext, 18);

        LogUtil.e("positions[0]：" + positions[0] + ", windowWidth:" + windowWidth
                + ", viewWidth:" + width + " = " + x);

        // 弹出pop
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, positions[1] + parent.getHeight()
                - MeasureUtil.dip2px(mContext, 7));
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // Clearing the reference lets the isShowing guard in showDownPop pass again.
            popupWindow = null;
        }
    }

    private void initView() {
        viewGroup = LayoutInflater.from(mContext).inflate(R.layout.popup_more, null, false);
        mTxtContent = viewGroup.findViewById(R.id.popup_tip_txt_content);

        mTxtContent.setText(mContent);

        // Measured here with unspecified specs so that windowWidth matches the text's natural
        // width.
        viewGroup.measure(0, 0);
        windowWidth = viewGroup.getMeasuredWidth();
    }
}
