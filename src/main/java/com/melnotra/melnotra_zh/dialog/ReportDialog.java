/*
 * Abstract dialog that collects a free-text report reason. onCreate sizes it to 80% of the screen
 * width from MeasureUtil and sets localized texts. Pressing submit passes the field text to
 * btnSubmit, and any click handled here then dismisses.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

/**
 * 举报原因
 */
public abstract class ReportDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    private TextView mTxtTitle;
    private EditText mEditReason;
    private Button mBtnSubmit;

    public ReportDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (MeasureUtil.getScreenWidth(mContext) * 0.8);
        window.setAttributes(params);
        mTxtTitle = findViewById(R.id.report_txt_title);
        mEditReason = findViewById(R.id.report_edit_reason);
        mBtnSubmit = findViewById(R.id.report_btn_submit);
        LanguageUtil.setText(mContext,mTxtTitle,"reportReason");
        LanguageUtil.setText(mContext,mBtnSubmit,"submit");
        mBtnSubmit.setOnClickListener(this);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_btn_submit:
                String reason = mEditReason.getText().toString();
                // The reason is passed as typed, so it can be empty or whitespace.
                btnSubmit(reason);
                break;

            default:
                break;
        }
        dismiss();
    }

    /**
     * Called before dismiss, so the dialog is still showing during the callback.
     */
    public abstract void btnSubmit(String reason);

}
