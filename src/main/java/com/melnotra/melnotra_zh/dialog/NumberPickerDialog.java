/*
 * Lets the user pick a value as up to two digits, a fixed dot and one more digit, using three
 * pickers in a full-width dialog placed with a y offset of the screen height. The constructor
 * stores the starting values, and onCreate builds the pickers, applies those values and tints each
 * picker's divider through reflection. A tap on submit reads the pickers as they stand and passes
 * the values to btnSubmit, which a subclass has to supply. Every handled click then dismisses the
 * dialog.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.QNumberPicker;

import java.lang.reflect.Field;

/**
 * Callers have to subclass this dialog to supply btnSubmit, which receives the picked values.
 */
public abstract class NumberPickerDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;

    private TextView mTxtTitle, mTxtSubmit;

    /**
     * Starting values, expected to fall within the picker ranges set in onCreate: 0–99 and 0–9.
     */
    private int mSeconds, mMilli;

    private QNumberPicker mPickerSeconds, mPickerDot, mPickerMilli;

    public NumberPickerDialog(Activity activity, int seconds, int milli) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.mActivity = activity;
        this.mSeconds = seconds;
        this.mMilli = milli;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_number_picker);

        mTxtTitle = findViewById(R.id.dialog_txt_title);
        mTxtSubmit = findViewById(R.id.dialog_txt_submit);

        mPickerSeconds = findViewById(R.id.dialog_picker_seconds);
        mPickerDot = findViewById(R.id.dialog_picker_dot);
        mPickerMilli = findViewById(R.id.dialog_picker_milli);

        LanguageUtil.setText(mActivity, mTxtTitle, "defaultSelect");
        LanguageUtil.setText(mActivity, mTxtSubmit, "submit");

        // The dot picker has one displayed value and a maximum of 0, so its only value is 0 and it
        // always shows "."; the displayed array needs max − min + 1 = 1 entry.
        mPickerDot.setDisplayedValues(new String[]{"."});
        mPickerDot.setMaxValue(0);
        mPickerDot.setValue(0);

        // The ranges start at NumberPicker's default minimum of 0. The maximums are set before
        // setValue because setValue is bound by the current range; a stored 45, for example, could
        // not be held while the maximum is still the default 0.
        mPickerSeconds.setMaxValue(99);
        mPickerMilli.setMaxValue(9);

        mPickerSeconds.setValue(mSeconds);
        mPickerMilli.setValue(mMilli);

        setNumberPickerDividerColor(mPickerSeconds);
        setNumberPickerDividerColor(mPickerDot);
        setNumberPickerDividerColor(mPickerMilli);

        mTxtSubmit.setOnClickListener(this);

        setViewLocation();
    }

    /**
     * Same placement as used by the action sheet: x 0, y equal to the screen height, full width
     * and content height, handed to onWindowAttributesChanged.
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
     * 设置NumberPicker分割线
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        NumberPicker picker = numberPicker;
        // Scans NumberPicker's declared fields for one named "mSelectionDivider", makes it
        // accessible and replaces it with a ColorDrawable of app_style_color. If no field has that
        // name, the loop ends and the picker is left as it was. The caught exceptions are printed
        // and swallowed, so the dialog still opens. The break stops at the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(mActivity.getResources().getColor(R.color.app_style_color)));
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

    @Override
    public void onClick(View v) {
        // Values are read at click time, so btnSubmit gets the pickers' final scroll positions;
        // dismissal follows either way.
        if (v.getId() == R.id.dialog_txt_submit) {
            btnSubmit(mPickerSeconds.getValue(), mPickerMilli.getValue());
        }
        dismiss();
    }

    public abstract void btnSubmit(int seconds, int milli);
}
