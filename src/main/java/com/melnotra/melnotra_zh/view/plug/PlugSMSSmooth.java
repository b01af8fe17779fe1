/*
 * Builds, in code, a horizontal row with a label, the current smoothness value and a seek bar, and
 * returns it through getBaseView for the caller to add. The bar spans 0–1000, so dragging is
 * fine-grained. Only when the finger lifts is the position rounded to a whole level from 0 to 10,
 * shown as text, snapped back onto the bar and written through BleManager. setSmooth only updates
 * the display and can be called without writing to the device.
 */
package com.melnotra.melnotra_zh.view.plug;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;

/**
 * 平滑度控件（行程设备）：拖动后按整数档写入设备，进度 = 平滑度 * 100
 */
public class PlugSMSSmooth {
    // 平滑度 0~10
    private static final int MAX_SMOOTH = 10;

    private Context mContext;
    private View baseView;

    public View getBaseView() {
        return baseView;
    }

    /**
     * @param parent 调用方随后 addView(getBaseView()) 的插件容器，布局参数按 LinearLayout 生成
     */
    public PlugSMSSmooth(Context mContext, LinearLayout parent) {
        this.mContext = mContext;
        baseView = createView();
        // createView has to run first, because setListener uses the seek bar it creates.
        setListener();
    }

    private TextView txt_smooth_label, txt_smooth;
    private CustomSeekbar seek_smooth;

    private View createView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = MeasureUtil.dip2px(mContext, 15);
        // The vertical padding is a third of the horizontal padding: 15 dp sideways, about 5 dp
        // top and bottom.
        layout.setPadding(padding, padding / 3, padding, padding / 3);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 平滑度
        txt_smooth_label = new TextView(mContext);
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(mContext, "smoothness") + ":");
        txt_smooth = new TextView(mContext);
        // A minimum width of two ems keeps the row from shifting when the value grows from one
        // digit to 10.
        txt_smooth.setMinEms(2);
        txt_smooth.setGravity(Gravity.CENTER);
        seek_smooth = new CustomSeekbar(mContext, null);
        seek_smooth.setMax(MAX_SMOOTH * 100);
        layout.addView(txt_smooth_label);
        layout.addView(txt_smooth);
        // A zero width with weight 1 makes the seek bar take all the space left after the two text
        // views.
        layout.addView(seek_smooth, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return layout;
    }

    private void setListener() {
        seek_smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 四舍五入到整数档
                int smooth = (seekBar.getProgress() + 50) / 100;
                LogUtil.e("平滑度：" + smooth);
                // The UI snaps first, then the level is written. A write happens on every release,
                // even when the level has not changed.
                setSmooth(smooth);
                BleManager.getInstance(mContext).writeSmooth(smooth);
            }
        });
    }

    /**
     * 按给定平滑度刷新UI
     */
    public void setSmooth(int smooth) {
        txt_smooth.setText(smooth + "");
        // Multiplying by 100 matches the 0–1000 bar range. No clamping is done, so a value outside
        // 0–10 shows as given in the text, while SeekBar pins the bar at its ends.
        seek_smooth.setProgress(smooth * 100);
    }
}
