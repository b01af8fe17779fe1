/*
 * Shows a bottom action sheet with up to three text actions and a cancel entry. The constructor
 * takes the three labels and onCreate applies them, hiding any row whose label is null or empty.
 * Each tap goes to onClick, which forwards the three action rows to the listener registered with
 * setOnClickItemActionListener and then dismisses the dialog, cancel included. The listener has to
 * be set before a visible action row is tapped, because onClick calls it without a check.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

public class MoreDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private TextView mTxtActionOne, mTxtActionTwo, mTxtActionThree;
    private TextView mTxtCancel;

    private View mDeleteLine;

    private OnClickItemActionListener onClickItemActionListener;

    /**
     * Labels for the three action rows, kept until onCreate applies them; a null or empty label
     * hides its row.
     */
    private String mTxtOne, mTxtTwo, mTxtThree;

    public MoreDialog(Activity activity, String one, String two, String three) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
        this.mTxtOne = one;
        this.mTxtTwo = two;
        this.mTxtThree = three;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more);

        mTxtActionOne = findViewById(R.id.dialog_txt_action_one);
        mTxtActionTwo = findViewById(R.id.dialog_txt_action_two);
        mTxtActionThree = findViewById(R.id.dialog_txt_action_three);
        mTxtCancel = findViewById(R.id.dialog_action_cancel);

        mDeleteLine = findViewById(R.id.topic_action_delete_line);

        // TextUtils.isEmpty is true for both null and "", so either one hides the row with GONE,
        // which also removes the row's space from the layout.
        if (TextUtils.isEmpty(mTxtOne)) {
            mTxtActionOne.setVisibility(View.GONE);
        } else {
            mTxtActionOne.setVisibility(View.VISIBLE);
            mTxtActionOne.setText(mTxtOne);
        }
        if (TextUtils.isEmpty(mTxtTwo)) {
            mTxtActionTwo.setVisibility(View.GONE);
        } else {
            mTxtActionTwo.setVisibility(View.VISIBLE);
            mTxtActionTwo.setText(mTxtTwo);
        }
        if (TextUtils.isEmpty(mTxtThree)) {
            mTxtActionThree.setVisibility(View.GONE);
        } else {
            mTxtActionThree.setVisibility(View.VISIBLE);
            mTxtActionThree.setText(mTxtThree);
        }

        // The cancel label does not come from the constructor; it is set through LanguageUtil with
        // the key "cancel".
        LanguageUtil.setText(mActivity, mTxtCancel, "cancel");

        mTxtActionOne.setOnClickListener(this);
        mTxtActionTwo.setOnClickListener(this);
        mTxtActionThree.setOnClickListener(this);
        mTxtCancel.setOnClickListener(this);
        // Placement and outside-touch dismissal are applied each time onCreate runs, after the
        // content view exists.
        setViewLocation();
        setCanceledOnTouchOutside(true);
    }

    /**
     * Reads the screen height from the activity's default display and puts it into the window's y
     * offset, with x at 0. It then hands the edited attributes to onWindowAttributesChanged so the
     * window picks them up. For example, a 1920 px tall screen gives y = 1920.
     */
    private void setViewLocation() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        int screenHeight = metrics.heightPixels;

        // 获取属性
        WindowManager.LayoutParams wl = getWindow()
                .getAttributes();
        wl.x = 0;
        wl.y = screenHeight;
        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 设置属性
        onWindowAttributesChanged(wl);
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setOnClickItemActionListener(OnClickItemActionListener listener) {
        this.onClickItemActionListener = listener;
    }

    public interface OnClickItemActionListener {

        void btnClickOne();

        void btnClickTwo();

        void btnClickThree();
    }

    @Override
    public void onClick(View v) {
        // The cancel id matches but calls nothing, so cancel only reaches the dismiss below.
        switch (v.getId()) {
            case R.id.dialog_txt_action_one:
                onClickItemActionListener.btnClickOne();
                break;
            case R.id.dialog_txt_action_two:
                onClickItemActionListener.btnClickTwo();
                break;
            case R.id.dialog_txt_action_three:
                onClickItemActionListener.btnClickThree();
                break;
            case R.id.dialog_action_cancel:
                break;
        }
        // Dismissal runs after the callback for every row, so the listener's work starts while the
        // dialog is still showing.
        this.dismiss();
    }
}
