/*
 * Bottom popup, shown through XPopup, with year, month and day wheels limited to 1900 up to the
 * current date minus 18 years. onCreate fills and clamps the wheels from the constructor date,
 * then listens to the year and month wheels. Whenever either of those moves, onValueChange
 * recomputes the month and day limits, so the day wheel stays within the selected month and the
 * cap. Submitting passes the three wheel values to the subclass's btnSubmit and closes the popup.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.QNumberPicker;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class DatePickerDialog extends BottomPopupView implements View.OnClickListener, NumberPicker.OnValueChangeListener {


    private Context mContext;

    private int mYear;

    private int mMonth;

    private int mDay;

    private Calendar mCalendar;

    private Calendar mMaxCalendar;

    private TextView mTxtTitle;

    private TextView mTxtSubmit;

    private QNumberPicker mPickerYear;

    private QNumberPicker mPickerMonth;

    private QNumberPicker mPickerDay;

    /**
     * cMonth is zero-based like Calendar.MONTH, as onCreate shows by putting cMonth + 1 on the
     * month wheel; cYear and cDay are plain calendar values.
     */
    public DatePickerDialog(Context context, int cYear, int cMonth, int cDay) {
        super(context);
        this.mContext = context;
        this.mYear = cYear;
        this.mMonth = cMonth;
        this.mDay = cDay;

        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, mYear);
        mCalendar.set(Calendar.MONTH, mMonth);
        mCalendar.set(Calendar.DATE, mDay);
    }

    @Override
    protected void onCreate() {
        mTxtTitle = findViewById(R.id.dialog_txt_title);
        mTxtSubmit = findViewById(R.id.dialog_picker_txt_submit);
        mPickerYear = findViewById(R.id.dialog_picker_year);
        mPickerMonth = findViewById(R.id.dialog_picker_month);
        mPickerDay = findViewById(R.id.dialog_picker_day);

        LanguageUtil.setText(mContext, mTxtTitle, "defaultSelect");
        LanguageUtil.setText(mContext, mTxtSubmit, "submit");

        // The upper bound of the selectable range is today moved back 18 years, and the year,
        // month and day caps below are all read from it.
        mMaxCalendar = Calendar.getInstance();
        mMaxCalendar.add(Calendar.YEAR, -18);

        mPickerYear.setMinValue(1900);
        mPickerYear.setMaxValue(mMaxCalendar.get(Calendar.YEAR));

        // The year is clamped into the range from 1900 to the cap year before it goes on the
        // wheel.
        if (mYear < 1900) {
            mYear = 1900;
        } else if (mYear > mMaxCalendar.get(Calendar.YEAR)) {
            mYear = mMaxCalendar.get(Calendar.YEAR);
        }
        mPickerYear.setValue(mYear);

        // Wrapping is turned off so scrolling stops at the bounds instead of jumping from the cap
        // year back to 1900.
        mPickerYear.setWrapSelectorWheel(false);
        mPickerYear.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mPickerMonth.setMinValue(1);
        // In the cap year only months up to the cap month are offered; Calendar.MONTH is
        // zero-based, hence the + 1.
        if (mPickerYear.getValue() == mMaxCalendar.get(Calendar.YEAR)) {
            mPickerMonth.setMaxValue(mMaxCalendar.get(Calendar.MONTH) + 1);
        } else {
            mPickerMonth.setMaxValue(12);
        }
        mPickerMonth.setValue(mMonth + 1);

        mPickerMonth.setWrapSelectorWheel(false);
        mPickerMonth.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mPickerDay.setMinValue(1);
        // The day limit is the real length of the chosen month, for example 29 for February in a
        // leap year and 28 otherwise, cut to the cap day when both year and month equal the cap.
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.set(mPickerYear.getValue(), mPickerMonth.getValue() - 1, 1);
        int max = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (mPickerYear.getValue() == mMaxCalendar.get(Calendar.YEAR) &&
                mPickerMonth.getValue() == mMaxCalendar.get(Calendar.MONTH) + 1) {
            max = mMaxCalendar.get(Calendar.DAY_OF_MONTH);
        }
        mPickerDay.setMaxValue(max);
        mPickerDay.setValue(mDay);

        mPickerDay.setWrapSelectorWheel(false);
        mPickerDay.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        setNumberPickerDividerColor(mPickerYear);
        setNumberPickerDividerColor(mPickerMonth);
        setNumberPickerDividerColor(mPickerDay);

        // The day wheel gets no listener because changing the day never moves the other limits.
        mPickerYear.setOnValueChangedListener(this);
        mPickerMonth.setOnValueChangedListener(this);
        mTxtSubmit.setOnClickListener(this);
    }

    /**
     * Same reflection swap of the private mSelectionDivider drawable for one in the app style
     * colour. Failures are only printed, and in that case the default divider stays.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // 修改分割线的颜色
                    ColorDrawable colorDrawable = new ColorDrawable(
                            mContext.getResources().getColor(R.color.app_style_color));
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
     * Runs when the year or month wheel moves. The year and month are formatted and parsed back as
     * yyyy-MM to get a calendar on the first day of that month. If parsing fails, the calendar
     * keeps the current time, and that month's length is used instead.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        String startDateStr = String.format(Locale.CHINA, "%d-%d",
                mPickerYear.getValue(), mPickerMonth.getValue());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(startDateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Moving into the cap year lowers the month maximum and pulls a later month back to the
        // cap month. Any other year reopens all 12 months without changing the selected month.
        if (mPickerYear.getValue() == mMaxCalendar.get(Calendar.YEAR)) {
            mPickerMonth.setMaxValue(mMaxCalendar.get(Calendar.MONTH) + 1);
            mPickerMonth.setValue(Math.min(mPickerMonth.getValue(), mMaxCalendar.get(Calendar.MONTH) + 1));
        } else {
            mPickerMonth.setMaxValue(12);
        }

        // The day is read before the limit changes, then set to the smaller of it and the new
        // limit, so day 31 moving into a 30-day month becomes 30.
        int day = mPickerDay.getValue(); // 临时变量
        // The calendar was parsed before the month clamp above, so it can hold a later month than
        // the wheel. That happens only when the month was pulled back to the cap month, and then
        // the branch below replaces max with the cap day.
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (mPickerYear.getValue() == mMaxCalendar.get(Calendar.YEAR) &&
                mPickerMonth.getValue() == mMaxCalendar.get(Calendar.MONTH) + 1) {
            max = mMaxCalendar.get(Calendar.DAY_OF_MONTH);
        }

        mPickerDay.setMaxValue(max);
        mPickerDay.setValue(Math.min(day, max));
    }

    /**
     * Builds the XPopup host with automatic focus and soft keyboard turned off, then shows this
     * view as its custom content.
     */
    public void showDialog() {
        new XPopup.Builder(mContext)
                .autoFocusEditText(false)
                .autoOpenSoftInput(false)
                .asCustom(this)
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // month is the 1-based wheel value, unlike the zero-based cMonth the constructor
            // takes.
            case R.id.dialog_picker_txt_submit:
                btnSubmit(mPickerYear.getValue(), mPickerMonth.getValue(), mPickerDay.getValue());
                break;
            default:
                break;
        }
        // Any click routed here closes the popup, whether or not btnSubmit ran.
        dismiss();
    }

    /**
     * Layout inflated into the bottom popup; every id looked up in onCreate must exist in it.
     */
    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_date_picker;
    }

    public abstract void btnSubmit(int year, int month, int day);
}
