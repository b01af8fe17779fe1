/*
 * Shows a single number wheel in a dialog and passes the chosen number to a subclass through
 * btnSubmit. The constructors only store the starting value and bounds, and onCreate builds the
 * wheel from them and sizes the window. When a label array is given, the range becomes 0 to the
 * last label index, so the wheel shows labels while the submitted value is the index. A tap on
 * submit reports the value and closes the dialog.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.QNumberPicker;

import java.lang.reflect.Field;
import java.util.List;

public abstract class CountPickerDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;

    private Integer mCount;

    private Integer mMin;

    private Integer mMax;

    private int mStart = 0;

    private int mEnd = -1;

    private QNumberPicker mPickerCount;

    private String[] mFormatArr;

    private List<Integer> mSingleSerialList;

    private TextView mTxtTitle;

    private TextView mTxtSubmit;

    /**
     * Bounds are used as given and reach the wheel only in onCreate; a count of 0 is read there as
     * no preset, so the wheel starts at minCount.
     */
    public CountPickerDialog(Activity activity, Integer count, Integer minCount, Integer maxCount) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
        this.mCount = count;
        this.mMin = minCount;
        this.mMax = maxCount;
    }

    public CountPickerDialog(Activity activity, Integer count, Integer minCount, Integer maxCount, String[] arr) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
        this.mCount = count;
        this.mMin = minCount;
        this.mMax = maxCount;
        this.mFormatArr = arr;
        // With labels, the wheel value is an index into arr, so the minimum is forced to 0 and the
        // maximum is cut to the last index; for example, five labels and maxCount 10 give the
        // range 0 to 4.
        if (mFormatArr != null) {
            this.mMin = 0;
            if (mMax >= mFormatArr.length) this.mMax = mFormatArr.length - 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_count_picker);

        mTxtTitle = findViewById(R.id.dialog_txt_title);
        mTxtSubmit = findViewById(R.id.dialog_txt_submit);
        mPickerCount = findViewById(R.id.dialog_picker_count);

        LanguageUtil.setText(mActivity, mTxtTitle, "defaultSelect");
        LanguageUtil.setText(mActivity, mTxtSubmit, "submit");

        // Labels replace the numbers on the wheel, and blocking descendant focus keeps the
        // picker's inner text field from taking focus.
        if (mFormatArr != null) {
            mPickerCount.setDisplayedValues(mFormatArr);
            mPickerCount.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        mPickerCount.setMaxValue(mMax);
        mPickerCount.setMinValue(mMin);
        // Zero doubles as "no preset", so a preset of 0 lands on mMin instead.
        if (mCount != 0) {
            mPickerCount.setValue(mCount);
        } else {
            mPickerCount.setValue(mMin);
        }
        setNumberPickerDividerColor(mPickerCount);
        mTxtSubmit.setOnClickListener(this);
        setViewLocation();
    }

    private void setInputText() {
        try {
//反射获得NumberPicker的属性变量
            Field mErrorIntputText = NumberPicker.class.getDeclaredField("mInputText");
//变量权限设置
            mErrorIntputText.setAccessible(true);
//获取属性值
            EditText editText = (EditText) mErrorIntputText.get(mPickerCount);
//清空输入过滤器
            editText.setFilters(new InputFilter[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the dialog window to full screen width with content height and sets its y offset
     * to the screen height in pixels, then applies the changed attributes to the window.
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

    /**
     * Uses reflection to replace NumberPicker's private selection divider drawable with one in the
     * app style colour. The loop stops at the first field with that name. If no such field exists,
     * nothing changes; if setting it throws, the exception is only printed and the default divider
     * stays.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // 修改分割线的颜色
                    ColorDrawable colorDrawable = new ColorDrawable(
                            mActivity.getResources().getColor(R.color.app_style_color));
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * mStart is 0 in the code here, so the reported count equals the wheel value, or the label
     * index when labels are shown. dismiss runs after the switch for any view routed here, so the
     * dialog closes even when btnSubmit is not called.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_txt_submit:
                btnSubmit(mPickerCount.getValue() + mStart);
                break;
            default:
                break;
        }
        dismiss();
    }

    /**
     * Called with the chosen value just before the dialog is dismissed.
     */
    public abstract void btnSubmit(int count);

}
