/*
 * Shows a side drawer where the user builds a filter and sort choice for a list of modes, then
 * reports it through OnFilterChangeListener. onCreate binds the views, sets localized labels and
 * attaches listeners, in that order. Clicks and a drag on the max-speed handle update private
 * state fields and repaint the matching controls through the refresh methods. Confirm reads the
 * text fields into range strings, and Reset clears everything. Both then pass all eight values to
 * the listener and close the drawer.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.lxj.xpopup.core.DrawerPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.regex.Pattern;

public class FilterModePopupDialog extends DrawerPopupView implements View.OnClickListener {

    /**
     * Kept so LanguageUtil can look up localized strings in initData.
     */
    private Context mContext;
    /**
     * May be null; both places that report results check for null before calling it.
     */
    private OnFilterChangeListener onFilterChangeListener;

    public FilterModePopupDialog(Context context, OnFilterChangeListener onFilterChangeListener) {
        super(context);
        this.mContext = context;
        this.onFilterChangeListener = onFilterChangeListener;
    }

    private ScrollView scroll_view;
    private TextView txt_filter_title;
    // 筛选条件
    private TextView txt_device_label, txt_filter_all, txt_filter_this;
    private TextView txt_name_label, txt_time_label, txt_speed_label, txt_play_count_label, txt_release_time_label;
    private TextView txt_24_hours, txt_3_days, txt_1_week;

    private EditText edit_name, edit_start_time, edit_end_time, edit_play_count_start, edit_play_count_end;

    private ProgressBar progress_speed;
    private TextView txt_max_speed;
    private ConstraintLayout layout_max_speed;
    private ImageView img_max_speed;
    private Guideline line_max_start;
    // 排序
    private TextView txt_sort_title, txt_sort_time, txt_sort_play_count;
    private ConstraintLayout layout_sort_time, layout_sort_play_count;
    private ImageView img_sort_time, img_sort_play_count;
    // 底部按钮
    private TextView txt_reset;
    private TextView txt_confirm;

    /**
     * With a 1080 px wide screen this gives (int)(1080 * 0.88) = 950 px, the same value
     * getPopupWidth returns.
     */
    @Override
    protected int getMaxWidth() {
        return (int) (XPopupUtils.getScreenWidth(getContext()) * 0.88f); //内容宽度
    }

    @Override
    protected int getPopupWidth() {
        return (int) (XPopupUtils.getScreenWidth(getContext()) * 0.88f);//弹窗宽度
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        initView();
        initData();
        setListener();
    }

    private void initView(){
        scroll_view = findViewById(R.id.scroll_view);
        txt_filter_title = findViewById(R.id.txt_filter_title);

        txt_device_label = findViewById(R.id.txt_device_label);
        txt_name_label = findViewById(R.id.txt_name_label);
        txt_time_label = findViewById(R.id.txt_time_label);
        txt_speed_label = findViewById(R.id.txt_speed_label);
        txt_play_count_label = findViewById(R.id.txt_play_count_label);
        txt_release_time_label = findViewById(R.id.txt_release_time_label);

        txt_sort_title = findViewById(R.id.txt_sort_title);
        txt_sort_time = findViewById(R.id.txt_sort_time);
        txt_sort_play_count = findViewById(R.id.txt_sort_play_count);

        //  筛选ui
        txt_filter_all = findViewById(R.id.txt_filter_all);
        txt_filter_this = findViewById(R.id.txt_filter_this);
        txt_24_hours = findViewById(R.id.txt_24_hours);
        txt_3_days = findViewById(R.id.txt_3_days);
        txt_1_week = findViewById(R.id.txt_1_week);

        edit_name = findViewById(R.id.edit_name);
        edit_start_time = findViewById(R.id.edit_start_time);
        edit_end_time = findViewById(R.id.edit_end_time);
        edit_play_count_start = findViewById(R.id.edit_play_count_start);
        edit_play_count_end = findViewById(R.id.edit_play_count_end);

        progress_speed = findViewById(R.id.progress_speed);
        txt_max_speed = findViewById(R.id.txt_max_speed);
        layout_max_speed = findViewById(R.id.layout_max_speed);
        img_max_speed = findViewById(R.id.img_max_speed);
        line_max_start = findViewById(R.id.line_max_start);

        layout_sort_time = findViewById(R.id.layout_sort_time);
        layout_sort_play_count = findViewById(R.id.layout_sort_play_count);
        img_sort_time = findViewById(R.id.img_sort_time);
        img_sort_play_count = findViewById(R.id.img_sort_play_count);

        // 底部重置、确定按钮
        txt_reset = findViewById(R.id.txt_reset);
        txt_confirm = findViewById(R.id.txt_confirm);
    }

    /**
     * Label strings get ":" appended here, while button texts and hints are set straight from
     * their keys.
     */
    private void initData() {
        LanguageUtil.setText(mContext, txt_filter_title, "modeFilter");

        String deviceStr = LanguageUtil.getLanguageByKey(mContext, "device");
        txt_device_label.setText(deviceStr + ":");
        LanguageUtil.setText(mContext, txt_filter_all, "all");
        LanguageUtil.setText(mContext, txt_filter_this, "current");

        String modeNameStr = LanguageUtil.getLanguageByKey(mContext, "modeName");
        txt_name_label.setText(modeNameStr + ":");

        String timeStr = LanguageUtil.getLanguageByKey(mContext, "duration");
        txt_time_label.setText(timeStr + ":");

        String speedStr = LanguageUtil.getLanguageByKey(mContext, "maxSpeed");
        txt_speed_label.setText(speedStr + ":");

        String playCountStr = LanguageUtil.getLanguageByKey(mContext, "playCount");
        txt_play_count_label.setText(playCountStr + ":");

        String releaseTimeStr = LanguageUtil.getLanguageByKey(mContext, "releaseTime");
        txt_release_time_label.setText(releaseTimeStr + ":");
        LanguageUtil.setText(mContext, txt_24_hours, "oneDay");
        LanguageUtil.setText(mContext, txt_3_days, "threeDays");
        LanguageUtil.setText(mContext, txt_1_week, "oneWeek");

        LanguageUtil.setText(mContext, txt_sort_title, "sortBy");
        LanguageUtil.setText(mContext, txt_sort_time, "duration");
        LanguageUtil.setText(mContext, txt_sort_play_count, "playCount");

        LanguageUtil.setHint(mContext, edit_start_time, "min");
        LanguageUtil.setHint(mContext, edit_end_time, "max");
        LanguageUtil.setHint(mContext, edit_play_count_start, "min");
        LanguageUtil.setHint(mContext, edit_play_count_end, "max");

        LanguageUtil.setText(mContext, txt_reset, "reset");
        LanguageUtil.setText(mContext, txt_confirm, "confirm");
    }

    private void setListener(){
        txt_filter_all.setOnClickListener(this);
        txt_filter_this.setOnClickListener(this);
        txt_24_hours.setOnClickListener(this);
        txt_3_days.setOnClickListener(this);
        txt_1_week.setOnClickListener(this);
        layout_sort_time.setOnClickListener(this);
        layout_sort_play_count.setOnClickListener(this);

        layout_max_speed.setOnTouchListener(SpeedMaxOnTouch);

        txt_reset.setOnClickListener(this);
        txt_confirm.setOnClickListener(this);
    }

    /**
     * 0 means all devices and 1 means only the current one; refreshFilterAllOrThis treats any
     * non-zero value as "current".
     */
    private int filterOnlyThisProduct = 0;  // 列表筛选当前设备
    private String filterModeNmae = null;
    private String filterModeTime = null;
    /**
     * Max speed from 0 to 100 as set by the drag handle; 100 is the default and the value Reset
     * restores.
     */
    private int filterModeSpeed = 100;
    private String filterModePlayCount = "";
    /**
     * Starts as "" and stays so until a release-time button is clicked; from then on it holds
     * "24Hour", "3Day", "1Week" or null.
     */
    private String filterPublishDate = "";
    /**
     * Both sort fields start as "" and become "up", "down" or null later; onClick treats "" and
     * null alike as unsorted.
     */
    private String sortModeTime = "";
    private String sortPlayCount = "";
    /**
     * Stores the choice and highlights exactly one of the two device buttons, giving the other the
     * plain color and no background.
     */
    private void refreshFilterAllOrThis(int isOnlyThisProduct) {
        filterOnlyThisProduct = isOnlyThisProduct;
        if(filterOnlyThisProduct == 0) {
            txt_filter_all.setTextColor(getResources().getColor(R.color.app_style_color));
            txt_filter_all.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_filter_this.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_filter_this.setBackground(null);
        } else {
            txt_filter_all.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_filter_all.setBackground(null);
            txt_filter_this.setTextColor(getResources().getColor(R.color.app_style_color));
            txt_filter_this.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
        }
    }

    /**
     * Matches the value case-insensitively, and any other value, null included, clears the field
     * to null and shows all three buttons as unselected.
     */
    private void refreshFilterReleaseTime(String publishDate) {
        // 24Hour，3Day，1Week,
        filterPublishDate = publishDate;
        if("24Hour".equalsIgnoreCase(filterPublishDate)) {
            txt_24_hours.setTextColor(getResources().getColor(R.color.app_style_color));
            txt_24_hours.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_3_days.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_3_days.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_1_week.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_1_week.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
        } else if("3Day".equalsIgnoreCase(filterPublishDate)) {
            txt_24_hours.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_24_hours.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_3_days.setTextColor(getResources().getColor(R.color.app_style_color));
            txt_3_days.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_1_week.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_1_week.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
        } else if("1Week".equalsIgnoreCase(filterPublishDate)){
            txt_24_hours.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_24_hours.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_3_days.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_3_days.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_1_week.setTextColor(getResources().getColor(R.color.app_style_color));
            txt_1_week.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
        } else {
            filterPublishDate = null;
            txt_24_hours.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_24_hours.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_3_days.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_3_days.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_1_week.setTextColor(getResources().getColor(R.color.filter_text_color));
            txt_1_week.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
        }
    }

    /**
     * "up" and "down" highlight the button with the matching arrow icon; any other value shows the
     * plain style and the neutral icon.
     */
    private void refreshSortTime(String timeSort) {
        sortModeTime = timeSort;
        if("up".equalsIgnoreCase(sortModeTime)) {
            layout_sort_time.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_sort_time.setTextColor(getResources().getColor(R.color.app_style_color));
            img_sort_time.setImageResource(R.mipmap.ic_sort_up);
        } else if("down".equalsIgnoreCase(sortModeTime)) {
            layout_sort_time.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_sort_time.setTextColor(getResources().getColor(R.color.app_style_color));
            img_sort_time.setImageResource(R.mipmap.ic_sort_down);
        } else {
            layout_sort_time.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_sort_time.setTextColor(getResources().getColor(R.color.filter_text_color));
            img_sort_time.setImageResource(R.mipmap.ic_sort_normal);
        }
    }

    /**
     * Works the same way as refreshSortTime, but for the play-count sort button.
     */
    private void refreshSortPlayCount(String playcountSort) {
        sortPlayCount = playcountSort;
        if("up".equalsIgnoreCase(sortPlayCount)) {
            layout_sort_play_count.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_sort_play_count.setTextColor(getResources().getColor(R.color.app_style_color));
            img_sort_play_count.setImageResource(R.mipmap.ic_sort_up);
        } else if("down".equalsIgnoreCase(sortPlayCount)) {
            layout_sort_play_count.setBackgroundResource(R.drawable.bg_corners_filter_button_style_18);
            txt_sort_play_count.setTextColor(getResources().getColor(R.color.app_style_color));
            img_sort_play_count.setImageResource(R.mipmap.ic_sort_down);
        } else {
            layout_sort_play_count.setBackgroundResource(R.drawable.bg_corners_1affffff_18);
            txt_sort_play_count.setTextColor(getResources().getColor(R.color.filter_text_color));
            img_sort_play_count.setImageResource(R.mipmap.ic_sort_normal);
        }
    }

    /**
     * X position of the finger at ACTION_DOWN, in the handle's own coordinates; each MOVE measures
     * its offset from here.
     */
    private float downX;
    /**
     * Moves the max-speed handle by changing its end margin and turns that margin into a speed
     * from 0 to 100.
     */
    private View.OnTouchListener SpeedMaxOnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(scroll_view != null) {
                        // Stops the ScrollView from taking over the gesture, so a horizontal drag
                        // keeps moving the handle and does not scroll the drawer.
                        scroll_view.requestDisallowInterceptTouchEvent(true);
                    }
                    downX = event.getX();
                    LogUtil.e("SpeedMaxOnTouch ACTION_DOWN:" + downX);
                    break;
                //触摸移动时,重新设置控件的位置
                case MotionEvent.ACTION_MOVE:

                    // Positive when the finger has moved right since ACTION_DOWN.
                    float moveX = event.getX() - downX;
                    final int ProgressLength = progress_speed.getWidth();
                    // Distance between the guideline's right edge and the handle's right edge
                    // after the move; it becomes the handle's end margin, so a larger value puts
                    // the handle further left.
                    int leftMargin = (int) (line_max_start.getRight() - (layout_max_speed.getRight() + moveX));
                    LogUtil.e("SpeedMaxOnTouch ACTION_MOVE:" + leftMargin);
                    // Clamping keeps the handle within the bar's width, which keeps the derived
                    // speed between 0 and 100.
                    if(leftMargin < 0) {
                        leftMargin = 0;
                    } else if(leftMargin > ProgressLength) {
                        leftMargin = ProgressLength;
                    }
                    ConstraintLayout.LayoutParams speedPageParam = (ConstraintLayout.LayoutParams) layout_max_speed.getLayoutParams();
                    // The third argument of setMargins is the right margin, so the handle is
                    // placed from the bar's right end.
                    speedPageParam.setMargins(0, 0, leftMargin, 0);
                    layout_max_speed.setLayoutParams(speedPageParam);

                    //根据偏移量移动进度
                    int startSpeedMax = (int) (100 - (leftMargin * 100.0) / ProgressLength);
                    filterModeSpeed = startSpeedMax;
                    txt_max_speed.setText("" + filterModeSpeed);
                    progress_speed.setProgress(startSpeedMax);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(scroll_view != null) {
                        // Gives scroll handling back to the ScrollView once the drag ends or is
                        // cancelled.
                        scroll_view.requestDisallowInterceptTouchEvent(false);
                    }
                    break;
            }
            // Returning true for every event, ACTION_DOWN included, makes sure the later MOVE and
            // UP events reach this listener.
            return true;
        }
    };

    /**
     * Sets the speed from code and places the handle by the reverse of the touch formula; it does
     * nothing if the value is unchanged.
     */
    private void refreshSpeedMaxUI(int progress) {
        if(filterModeSpeed != progress) {
            filterModeSpeed = progress;
            txt_max_speed.setText("" + filterModeSpeed);
            progress_speed.setProgress(filterModeSpeed);

            double ProgressLength = progress_speed.getWidth();
            // For a 400 px bar and a speed of 75, the margin is (int)(400 - 4.0 * 75) = 100, the
            // same margin the drag formula maps to 75.
            int leftMargin = (int) (ProgressLength - (ProgressLength / 100 * filterModeSpeed));
            ConstraintLayout.LayoutParams speedPageParam = (ConstraintLayout.LayoutParams) layout_max_speed.getLayoutParams();
            speedPageParam.setMargins(0, 0, leftMargin, 0);
            layout_max_speed.setLayoutParams(speedPageParam);
        }
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_filter_mode;
    }


    @Override
    public void onClick(View v) {
        // Release-time buttons switch on and off, sort buttons cycle through three states, and
        // Reset and Confirm report the result and close the drawer.
        switch (v.getId()) {
            case R.id.txt_filter_all:
                refreshFilterAllOrThis(0);
                break;
            case R.id.txt_filter_this:
                refreshFilterAllOrThis(1);
                break;
            case R.id.txt_24_hours:
                // Clicking the selected release-time button again clears it, while clicking
                // another one replaces it.
                if(!"24Hour".equalsIgnoreCase(filterPublishDate)) {
                    refreshFilterReleaseTime("24Hour");
                } else {
                    refreshFilterReleaseTime(null);
                }
                break;
            case R.id.txt_3_days:
                if(!"3Day".equalsIgnoreCase(filterPublishDate)) {
                    refreshFilterReleaseTime("3Day");
                } else {
                    refreshFilterReleaseTime(null);
                }
                break;
            case R.id.txt_1_week:
                if(!"1Week".equalsIgnoreCase(filterPublishDate)) {
                    refreshFilterReleaseTime("1Week");
                } else {
                    refreshFilterReleaseTime(null);
                }
                break;
            case R.id.layout_sort_time:
                // The cycle goes from unset ("" or null) to "up", then "down", then back to null.
                if (TextUtils.isEmpty(sortModeTime)) {
                    refreshSortTime("up");
                }else if("up".equalsIgnoreCase(sortModeTime)){
                    refreshSortTime("down");
                } else if("down".equalsIgnoreCase(sortModeTime)) {
                    refreshSortTime(null);
                }
                break;
            case R.id.layout_sort_play_count:
                if (TextUtils.isEmpty(sortPlayCount)) {
                    refreshSortPlayCount("up");
                }else if("up".equalsIgnoreCase(sortPlayCount)){
                    refreshSortPlayCount("down");
                } else if("down".equalsIgnoreCase(sortPlayCount)) {
                    refreshSortPlayCount(null);
                }
                break;

            case R.id.txt_reset:
                // The listener is called before dismiss, so the caller gets the cleared values
                // while the drawer is still closing.
                clickResetFilter();
                dismiss();
                break;
            case R.id.txt_confirm:
                clickConfirmFilter();
                dismiss();
                break;
        }
    }

    /**
     * Reads the text fields into filter strings and reports them together with the state already
     * set by clicks.
     */
    private void clickConfirmFilter() {
        filterModeNmae = edit_name.getText().toString();
        try {
            String timeStart = "";
            String timeEnd = "";
            if(isNumeric(edit_start_time.getText().toString())) {
                timeStart = edit_start_time.getText().toString();
            } else {
                timeStart = edit_start_time.getText().toString();
            }
            if(isNumeric(edit_end_time.getText().toString())) {
                timeEnd = edit_end_time.getText().toString();
            } else {
                timeEnd = edit_end_time.getText().toString();
            }
            // The result is always "start-end": inputs 10 and 30 give "10-30", and two empty boxes
            // give "-".
            filterModeTime = timeStart + "-" + timeEnd;
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            String playCountStart = "";
            String playCountEnd = "";
            if (isNumeric(edit_play_count_start.getText().toString())) {
                playCountStart = edit_play_count_start.getText().toString();
            } else {
                playCountStart = edit_play_count_start.getText().toString();
            }
            if (isNumeric(edit_play_count_end.getText().toString())) {
                playCountEnd = edit_play_count_end.getText().toString();
            } else {
                playCountEnd = edit_play_count_end.getText().toString();
            }
            filterModePlayCount = playCountStart + "-" + playCountEnd;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name is the raw field text, so it is "" rather than null when the box is empty.
        if(onFilterChangeListener != null) onFilterChangeListener.onFilterChange(filterOnlyThisProduct, filterModeNmae, filterModeTime,
            filterModeSpeed, filterModePlayCount, filterPublishDate,
            sortModeTime, sortPlayCount);
    }

    /**
     * "[0-9]*" must match the whole string, so "" and "120" return true and "12a" or "-5" return
     * false.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Resets the state and the controls to their defaults, then reports the defaults to the
     * listener.
     */
    private void clickResetFilter() {
        // 筛选条件
        refreshFilterAllOrThis(0);
        filterModeNmae = null;
        edit_name.setText("");
        filterModeTime = null;
        edit_start_time.setText("");
        edit_end_time.setText("");
        // When the speed is already 100 this call changes nothing, so the handle keeps its current
        // margin.
        refreshSpeedMaxUI(100);
        filterModePlayCount = null;
        edit_play_count_start.setText("");
        edit_play_count_end.setText("");
        refreshFilterReleaseTime(null);
        // 排序
        refreshSortTime(null);
        refreshSortPlayCount(null);

        // Sends device 0, speed 100 and null for every other value.
        if(onFilterChangeListener != null) onFilterChangeListener.onFilterChange(filterOnlyThisProduct, filterModeNmae, filterModeTime,
                filterModeSpeed, filterModePlayCount, filterPublishDate,
                sortModeTime, sortPlayCount);
    }

    public interface OnFilterChangeListener{
        /**
         * The time and play-count values come as "start-end" strings, or null after a reset; the
         * release time and sort values are the strings kept in the state fields.
         */
        void onFilterChange(int onlyThisProduct, String modeName, String modeTime, int speedMax, String modePlayCount, String modeReleaseTime, String sortTime, String sortPlayCount);
    }
}
