/*
 * Shows a top-anchored dialog whose title is the "permissionTitle" template filled with the
 * translated titleKey text, and whose body is the translated contentKey text. onCreate applies the
 * layout, runs setViewWidth, sets the texts and then runs setViewLocation. Both window methods
 * edit the same attributes object, so the later MATCH_PARENT width replaces the half-screen width
 * while the TOP gravity remains.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

public class TopNotificationDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private TextView dialog_txt_title;
    private TextView dialog_txt_content;
    private String titleKey;
    private String contentKey;


    public TopNotificationDialog(Activity activity, String titleKey, String contentKey) {
        super(activity, R.style.ActionTopSheetDialogStyle);
        this.mActivity = activity;
        this.titleKey = titleKey;
        this.contentKey = contentKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);
        setViewWidth();
        dialog_txt_title = findViewById(R.id.dialog_txt_title);
        dialog_txt_content = findViewById(R.id.dialog_txt_content);
        // String.format puts the titleKey translation into the template's format specifier; if the
        // template has none, that text is dropped.
        String title = String.format(LanguageUtil.getLanguageByKey(mActivity, "permissionTitle"), LanguageUtil.getLanguageByKey(mActivity, titleKey));

        dialog_txt_title.setText(title);
        LanguageUtil.setText(mActivity, dialog_txt_content, contentKey);

        // 设置点击外部区域可关闭dialog
        setViewLocation();
        setCanceledOnTouchOutside(true);
    }

    private void setViewWidth() {
        Window dialogWindow = this.getWindow();
        if (dialogWindow == null) return;
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The int cast truncates, so a 1081-pixel-wide screen gives 540.
        lp.width = (int) (MeasureUtil.getScreenSize(mActivity).x * 0.5); // 宽度为屏幕宽度的一半
        lp.gravity = Gravity.TOP;
        dialogWindow.setAttributes(lp);
    }

    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.x = 0;// 设置x坐标
        layoutParams.y = 0;// 设置y坐标
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pushes the edited attributes to the window; x and y stay 0, so the window sits flush at
        // the edge chosen by the TOP gravity.
        this.onWindowAttributesChanged(layoutParams);
    }


    @Override
    public void onClick(View view) {
        // Dismisses on any click, whatever view it came from.
        switch (view.getId()) {

        }
        dismiss();
    }


}
