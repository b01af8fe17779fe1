/*
 * Subclasses NumberPicker so its text field is restyled as it is attached. Each of the three
 * overridden addView overloads passes the child through updateView before handing it to the parent
 * class. An EditText child gets a colour from resources, a 24 sp text size and fake bold text.
 */
package com.melnotra.melnotra_zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.melnotra.melnotra_zh.R;

/**
 * @Description: 修改NumberPicker的字体
 */
public class QNumberPicker extends NumberPicker {
    public QNumberPicker(Context context) {
        super(context);
    }

    public QNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        updateView(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        updateView(child);
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        updateView(child);
        super.addView(child, params);
    }

    public void updateView(View view) {
        // Only EditText children are changed; any other child is added unchanged.
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(getResources().getColor(R.color.number_picker_text_color));
            ((EditText) view).setTextSize(24);
            ((EditText) view).getPaint().setFakeBoldText(true);
        }
    }
}
