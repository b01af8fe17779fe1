/*
 * Shows an action sheet with report, not-interested, delete and cancel rows for one list item, and
 * forwards the first three rows' taps to a caller's listener together with the item's position.
 * Callers set the listener and position through setOnClickItemActionListener, choose delete
 * visibility with showDelete or hideDelete, and then show the dialog. onCreate applies the
 * visibility flag when the views are built; if the flag changes afterwards, initDelete must be
 * called to apply it. Every click ends in dismiss().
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

public class TopicActionDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private TextView mTxtReport;
    private TextView mTxtNotInterested;
    private TextView mTxtDelete;
    private TextView mTxtCancel;
    private View mDeleteLine;

    private OnClickItemActionListener onClickItemActionListener;
    /**
     * Item index stored with the listener and passed back unchanged to each callback.
     */
    private int position;
    /**
     * Controls whether the delete row and its divider are shown; it is true unless hideDelete was
     * called.
     */
    private boolean isShow = true;

    public TopicActionDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_topic_action);

        mTxtReport = findViewById(R.id.topic_action_report);
        mTxtNotInterested = findViewById(R.id.topic_action_notInterested);
        mTxtDelete = findViewById(R.id.topic_action_delete);
        mTxtCancel = findViewById(R.id.topic_action_cancel);
        mDeleteLine = findViewById(R.id.topic_action_delete_line);
        LanguageUtil.setText(mActivity, mTxtReport, "report");
        LanguageUtil.setText(mActivity, mTxtNotInterested, "notInterested");
        LanguageUtil.setText(mActivity, mTxtDelete, "delete");
        LanguageUtil.setText(mActivity, mTxtCancel, "cancel");

        // Same logic as initDelete, applied here because the views did not yet exist when
        // showDelete or hideDelete ran.
        if (isShow) {
            mTxtDelete.setVisibility(View.VISIBLE);
            mDeleteLine.setVisibility(View.VISIBLE);
        } else {
            mTxtDelete.setVisibility(View.GONE);
            mDeleteLine.setVisibility(View.GONE);
        }
        mTxtReport.setOnClickListener(this);
        mTxtNotInterested.setOnClickListener(this);
        mTxtDelete.setOnClickListener(this);
        mTxtCancel.setOnClickListener(this);

        setViewLocation();
        // 设置点击外部区域可关闭dialog
        setCanceledOnTouchOutside(true);
    }

    /**
     * Only sets the flag and returns this for chaining; before onCreate the flag is read there,
     * and afterwards initDelete is needed to apply it.
     */
    public TopicActionDialog showDelete() {
        isShow = true;
        return this;
    }

    public TopicActionDialog hideDelete() {
        isShow = false;
        return this;
    }

    /**
     * Returns early while mTxtDelete is null, that is, before onCreate, which then applies the
     * flag itself.
     */
    public TopicActionDialog initDelete() {
        if (mTxtDelete == null) return this;
        if (isShow) {
            mTxtDelete.setVisibility(View.VISIBLE);
            mDeleteLine.setVisibility(View.VISIBLE);
        } else {
            mTxtDelete.setVisibility(View.GONE);
            mDeleteLine.setVisibility(View.GONE);
        }
        return this;
    }

    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.x = 0;// 设置x坐标
        // y is the full screen height in pixels, for example 2340 on a 2340-pixel-tall display;
        // where that places the sheet depends on the gravity from ActionSheetDialogStyle.
        layoutParams.y = screenHeight;// 设置y坐标
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        this.onWindowAttributesChanged(layoutParams);
    }

    public interface OnClickItemActionListener {
        void btnClickReport(int position);

        void btnClickNotInterested(int position);

        void btnClickDelete(int position);
    }

    /**
     * Must be called before a report, not-interested or delete row is tapped, since onClick calls
     * the listener without a null check.
     */
    public void setOnClickItemActionListener(OnClickItemActionListener onClickItemActionListener, int position) {
        this.onClickItemActionListener = onClickItemActionListener;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The cancel row has no case, so it only dismisses; the other three rows dismiss after
        // their callback returns.
        switch (view.getId()) {
            case R.id.topic_action_report:
                onClickItemActionListener.btnClickReport(position);
                break;
            case R.id.topic_action_notInterested:
                onClickItemActionListener.btnClickNotInterested(position);
                break;
            case R.id.topic_action_delete:
                onClickItemActionListener.btnClickDelete(position);
                break;
        }
        dismiss();
    }
}
