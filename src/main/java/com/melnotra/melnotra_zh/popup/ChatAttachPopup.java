/*
 * Shows a copy, revoke and delete action menu next to a chat item and reports the tapped action
 * with the item position the caller passed in. The constructor inflates the menu view once, and
 * that same view is reused by a new CommonPopupWindow built on each showPop call.
 * calculatePopWindowPos chooses whether the menu opens above or below the anchor based on the
 * space left under it. onClick closes the menu first and then forwards the stored position to the
 * registered OnActionClickListener, if there is one.
 */
package com.melnotra.melnotra_zh.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

public class ChatAttachPopup implements View.OnClickListener {

    private Context mContext;
    private View viewGroup;

    private CommonPopupWindow popupWindow;
    private int windowWidth;

    private OnActionClickListener onActionClickListener;

    private TextView mTxtCopy, mTxtRevoke, mTxtDelete;
    private View mLineRevoke, mLineDelete;

    private int mPosition;

    /**
     * Defaults for which actions are visible: copy and delete start shown and revoke starts
     * hidden.
     */
    private boolean isShowCopy = true;
    private boolean isShowRevoke = false;
    private boolean isShowDelete = true;

    /**
     * The order matters: initView must create the child views before setListener attaches click
     * handlers to them.
     */
    public ChatAttachPopup(Context mContext) {
        this.mContext = mContext;

        initView();
        initData();
        setListener();
    }

    /**
     * The divider mLineDelete is also toggled by setShowDelete, so whichever of the two setters
     * runs last decides whether it is shown.
     */
    public void setShowCopy(boolean showCopy) {
        isShowCopy = showCopy;

        if (isShowCopy) {
            mTxtCopy.setVisibility(View.VISIBLE);
            mLineDelete.setVisibility(View.VISIBLE);
        } else {
            mTxtCopy.setVisibility(View.GONE);
            mLineDelete.setVisibility(View.GONE);
        }
    }

    public void setShowRevoke(boolean showRevoke) {
        isShowRevoke = showRevoke;

        if (isShowRevoke) {
            mTxtRevoke.setVisibility(View.VISIBLE);
            mLineRevoke.setVisibility(View.VISIBLE);
        } else {
            mTxtRevoke.setVisibility(View.GONE);
            mLineRevoke.setVisibility(View.GONE);
        }
    }

    public void setShowDelete(boolean showDelete) {
        isShowDelete = showDelete;

        if (isShowDelete) {
            mTxtDelete.setVisibility(View.VISIBLE);
            mLineDelete.setVisibility(View.VISIBLE);
        } else {
            mTxtDelete.setVisibility(View.GONE);
            mLineDelete.setVisibility(View.GONE);
        }
    }

    public void dissPop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * The position is stored before the already-showing check, so calling this while the menu is
     * open changes the position reported by later clicks but does not move the menu.
     */
    public void showPop(int position, View parent, int offset) {
        mPosition = position;

        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .create();

        int[] is = calculatePopWindowPos(parent, viewGroup);
        LogUtil.e("positions[0]:" + is[0] + ", positions[1]:" + is[1] + ", positions[2]:" + is[2]);
        // Type 1 means there was too little room below, so the menu sits above the anchor and is
        // nudged 5dp down toward it; below the anchor it is nudged 5dp up.
        if (is[2] == 1) {
            // 上方
            popupWindow.setAnimationStyle(R.style.AnimUp);
            is[1] += MeasureUtil.dip2px(mContext, 5);
        } else {
            // 下方
            popupWindow.setAnimationStyle(R.style.popmenu_animation);
            is[1] -= MeasureUtil.dip2px(mContext, 5);
        }

        // The x position is the anchor's left edge, moved 13dp left, plus the caller's offset in
        // pixels.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, is[0] - MeasureUtil.dip2px(mContext, 13) + offset, is[1]);
    }

    /**
     * Returns {x, y, type}. Example: on a 1920px-high screen, an anchor at y 1700 and 150px high
     * leaves 70px below it; a 200px-high menu does not fit, so y = 1700 − 200 = 1500 and type = 1.
     */
    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        int[] windowPos = new int[3];
        final int windowPos_x = 0;
        final int windowPos_y = 1;
        final int windowPos_type = 2;

        final int[] anchorLoc = new int[2];
        anchorView.getLocationOnScreen(anchorLoc);

        final int anchorHeight = anchorView.getHeight();

        // 获得屏幕的高宽
        final int screenHeight = MeasureUtil.getScreenHeight(anchorView.getContext());
        final int screenWidth = MeasureUtil.getScreenWidth(anchorView.getContext());

        // 计算contentView的高宽
        contentView.measure(0, 0);
        final int popHeight = contentView.getMeasuredHeight();
        final int popWidth = contentView.getMeasuredWidth();
        final int offsetY = anchorLoc[1];

        // 判断需要向上弹出还是向下弹出显示
        final boolean isNeedShowUp = (screenHeight - offsetY - anchorHeight < popHeight);

        if (isNeedShowUp) {
            windowPos[windowPos_x] = anchorLoc[0];
            windowPos[windowPos_y] = offsetY - popHeight;
            windowPos[windowPos_type] = 1;
        } else {
            windowPos[windowPos_x] = anchorLoc[0];
            windowPos[windowPos_y] = offsetY + anchorHeight;
            windowPos[windowPos_type] = 0;
        }
        return windowPos;
    }

    private void initView() {
        // Inflated without a parent, so the popup window becomes the view's container on each
        // show.
        viewGroup = LayoutInflater.from(mContext).inflate(R.layout.popup_chat, null, false);
        mTxtCopy = viewGroup.findViewById(R.id.txt_copy);
        mTxtDelete = viewGroup.findViewById(R.id.txt_delete);
        mTxtRevoke = viewGroup.findViewById(R.id.txt_revoke);
        mLineDelete = viewGroup.findViewById(R.id.line_delete);
        mLineRevoke = viewGroup.findViewById(R.id.line_revoke);

        LanguageUtil.setText(mContext, mTxtCopy, "copy");
        LanguageUtil.setText(mContext, mTxtDelete, "delete");
        LanguageUtil.setText(mContext, mTxtRevoke, "revoke");
    }

    private void initData() {

    }

    private void setListener() {
        mTxtCopy.setOnClickListener(this);
        mTxtDelete.setOnClickListener(this);
        mTxtRevoke.setOnClickListener(this);
    }

    /**
     * Dismissing before the switch closes the menu on every tap, even when no listener is set.
     */
    @Override
    public void onClick(View v) {
        dissPop();

        switch (v.getId()) {
            case R.id.txt_copy:
                if (onActionClickListener != null) {
                    onActionClickListener.onCopy(mPosition);
                }
                break;
            case R.id.txt_delete:
                if (onActionClickListener != null) {
                    onActionClickListener.onDelete(mPosition);
                }
                break;
            case R.id.txt_revoke:
                if (onActionClickListener != null) {
                    onActionClickListener.onRevoke(mPosition);
                }
                break;
        }
    }

    public interface OnActionClickListener {
        void onCopy(int position);

        void onRevoke(int position);

        void onDelete(int position);
    }

    public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }

}
