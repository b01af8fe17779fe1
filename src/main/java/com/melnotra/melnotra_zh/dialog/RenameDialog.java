/*
 * Abstract dialog for editing a name. onCreate sizes the window to 80% of the display width, sets
 * the localized title and button texts, and prefills the field with the name from the constructor.
 * Cancel just dismisses. Confirm hands non-empty text to the subclass's btnSubmit and then
 * dismisses.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

/**
 * 修改名称
 */
public abstract class RenameDialog extends Dialog implements View.OnClickListener {

    private TextView mTxtTitle, mTxtCancel, mTxtConfirm;
    private EditText mEditName;

    private Activity mActivity;
    private String mName;

    public RenameDialog(Activity context, String name) {
        super(context);
        mActivity = context;
        mName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (mActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        window.setAttributes(params);
        mTxtTitle = findViewById(R.id.rename_txt_title);
        mEditName = findViewById(R.id.rename_edit_name);
        mTxtCancel = findViewById(R.id.rename_txt_cancel);
        mTxtConfirm = findViewById(R.id.rename_txt_confirm);
        LanguageUtil.setText(mActivity, mTxtTitle, "ModeName");
        LanguageUtil.setText(mActivity,mTxtCancel,"cancel");
        LanguageUtil.setText(mActivity,mTxtConfirm,"confirm");
        mEditName.setText(mName);
        mTxtCancel.setOnClickListener(this);
        mTxtConfirm.setOnClickListener(this);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rename_txt_cancel:
                dismiss();
                break;

            case R.id.rename_txt_confirm:
                String newName = mEditName.getText().toString();
                // Empty text leaves the dialog open without calling btnSubmit; TextUtils.isEmpty
                // does not trim, so spaces alone pass.
                if (!TextUtils.isEmpty(newName)) {
                    btnSubmit(newName);
                    dismiss();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives the untrimmed, non-empty text just before the dialog closes.
     */
    public abstract void btnSubmit(String name);

}
