/*
 * Shows a dialog built from the gender-selection layout with a localized title, a cancel button, a
 * confirm button and a wheel view. The protected constructors mean only this package or a subclass
 * can create it.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.WheelView;

public class GenderDialog extends Dialog implements View.OnClickListener {

    private Button mBtnCancel;
    private Button mBtnConfirm;
    private TextView mTxtTitle;
    private WheelView mWheel;

    protected GenderDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    protected GenderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    protected GenderDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    /**
     * Kept so onCreate can look up the localized title.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_gender);
        mBtnCancel = (Button) findViewById(R.id.dialog_gender_btn_cancel);
        mBtnConfirm = (Button) findViewById(R.id.dialog_gender_btn_confirm);
        mTxtTitle = (TextView) findViewById(R.id.dialog_gender_txt_title);
        mWheel = (WheelView) findViewById(R.id.dialog_gender_wheel);

        LanguageUtil.setText(mContext, mTxtTitle, "pleaseSelectDate");

        init();
        setListener();
    }

    private void setListener() {
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_gender_btn_cancel:
                dismiss();
                break;
        }
    }

    private void init() {
    }

    public interface OnSelectedListener {
        void onSelected(int index);
    }
}
