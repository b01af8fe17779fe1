/*
 * Shows a bottom action sheet with shoot, photo, optional delete and cancel entries, leaving the
 * first three actions to subclasses. onCreate inflates the layout, sets localized labels through
 * LanguageUtil and routes every click to this dialog's onClick. It hides the delete entry unless
 * setHideDelete(false) came first, then stretches the window across the screen at its lower edge.
 * Each click runs at most one callback and then closes the dialog.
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

public abstract class ChoosePhotoDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;

    private TextView mTxtShoot;

    private TextView mTxtPhoto;

    private TextView mTxtDelete;

    private TextView mTxtCancel;

    /**
     * Defaults to true, so delete stays hidden unless a caller opts in; only onCreate reads it.
     */
    private boolean isHideDelete = true;

    public ChoosePhotoDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_pic);

        mTxtShoot = findViewById(R.id.pic_txt_shoot);
        mTxtPhoto = findViewById(R.id.pic_txt_photo);
        mTxtDelete = findViewById(R.id.pic_txt_delete);
        mTxtCancel = findViewById(R.id.pic_txt_cancel);

        LanguageUtil.setText(mActivity, mTxtShoot, "shoot");
        LanguageUtil.setText(mActivity, mTxtPhoto, "photo");
        LanguageUtil.setText(mActivity, mTxtDelete, "delete");
        LanguageUtil.setText(mActivity, mTxtCancel, "cancel");

        mTxtShoot.setOnClickListener(this);
        mTxtPhoto.setOnClickListener(this);
        mTxtDelete.setOnClickListener(this);
        mTxtCancel.setOnClickListener(this);

        if (isHideDelete) {
            mTxtDelete.setVisibility(View.GONE);
        } else {
            mTxtDelete.setVisibility(View.VISIBLE);
        }

        setViewLocation();
        setCanceledOnTouchOutside(true);
    }

    /**
     * Takes effect only if called before the dialog is first shown, because visibility is applied
     * once in onCreate.
     */
    public void setHideDelete(boolean isHideDelete) {
        this.isHideDelete = isHideDelete;
    }

    /**
     * Uses the full screen height as the vertical offset to push the sheet to the bottom, with
     * full width and height fitted to its content.
     */
    private void setViewLocation() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        android.view.WindowManager.LayoutParams params = getWindow()
                .getAttributes();
        params.x = 0;
        params.y = screenHeight;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        this.onWindowAttributesChanged(params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pic_txt_shoot:
                btnClickShoot();
                break;
            case R.id.pic_txt_photo:
                btnClickPhoto();
                break;
            case R.id.pic_txt_delete:
                btnClickDelete();
                break;
            // Cancel lands here and only dismisses.
            default:
                break;
        }
        // Dismissing here means the subclass callbacks never need to close the dialog themselves.
        dismiss();
    }

    public abstract void btnClickShoot();

    public abstract void btnClickPhoto();

    public abstract void btnClickDelete();

}
