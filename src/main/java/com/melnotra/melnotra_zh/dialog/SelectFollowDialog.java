/*
 * Bottom action sheet offering nickname, follow, block, report and cancel entries for a user. The
 * follow and block labels are picked from flags read once in onCreate, so setFollow and
 * setIsBlocked must be called before the dialog is first shown. Each of the four actions calls its
 * abstract callback and then the dialog dismisses, while cancel only dismisses. setViewLocation
 * pins the window to the bottom edge at full width.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

public abstract class SelectFollowDialog extends Dialog implements View.OnClickListener {

    private TextView mTxtNickName, mTxtFollow, mTxtBlack, mTxtReport, mTxtCancel;

    private Activity mActivity;

    /**
     * 1 shows the "unsubscribe" label; any other value shows "followCount". isBlocked works the
     * same way with the block labels.
     */
    private int follow = 0;//关注标志
    private int isBlocked = 0;//拉黑标志

    public SelectFollowDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_follow);
        mTxtNickName = findViewById(R.id.dialog_follow_txt_nickName);
        mTxtFollow = findViewById(R.id.dialog_follow_txt_follow);
        mTxtBlack = findViewById(R.id.dialog_follow_txt_black);
        mTxtReport = findViewById(R.id.dialog_follow_txt_report);
        mTxtCancel = findViewById(R.id.dialog_follow_txt_cancel);

        LanguageUtil.setText(mActivity, mTxtNickName, "remarks");
        LogUtil.e("follow:" + follow);
        if (follow == 1) {
            LanguageUtil.setText(mActivity, mTxtFollow, "unsubscribe");
        } else {
            LanguageUtil.setText(mActivity, mTxtFollow, "followCount");
        }
        if (isBlocked == 1) {
            LanguageUtil.setText(mActivity, mTxtBlack, "removeFromBlocklist");
        } else {
            LanguageUtil.setText(mActivity, mTxtBlack, "addToBlackList");
        }
        LanguageUtil.setText(mActivity, mTxtReport, "report");
        LanguageUtil.setText(mActivity, mTxtCancel, "cancel");

        mTxtNickName.setOnClickListener(this);
        mTxtFollow.setOnClickListener(this);
        mTxtBlack.setOnClickListener(this);
        mTxtReport.setOnClickListener(this);
        mTxtCancel.setOnClickListener(this);
        setViewLocation();
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Only affects the label if called before onCreate runs.
     */
    public void setFollow(int follow) {
        this.follow = follow;
    }

    public void setIsBlocked(int isBlocked) {
        this.isBlocked = isBlocked;
    }

    /**
     * Puts y at the screen height in pixels so the window sits at the bottom, with width -1
     * (MATCH_PARENT) and height -2 (WRAP_CONTENT), then applies the params through
     * onWindowAttributesChanged.
     */
    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int cxScreen = dm.heightPixels;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = cxScreen; // 新位置Y坐标
        lp.width = -1; // 宽度
        lp.height = -2; // 高度

        this.onWindowAttributesChanged(lp);
    }

    public abstract void btnClickNickName();

    public abstract void btnClickFollow();

    public abstract void btnClickBlack();

    public abstract void btnClickReport();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_follow_txt_nickName:
                btnClickNickName();
                break;

            case R.id.dialog_follow_txt_follow:
                btnClickFollow();
                break;

            case R.id.dialog_follow_txt_black:
                btnClickBlack();
                break;

            case R.id.dialog_follow_txt_report:
                btnClickReport();
                break;

        }
        // Runs after every click, including cancel, so callbacks fire while the dialog is still
        // showing.
        dismiss();

    }
}
