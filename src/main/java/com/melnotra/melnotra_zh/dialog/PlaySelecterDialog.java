/*
 * A bottom popup that offers three play choices and a close button. Clicks on the three choice
 * images report indexes 0, 1 and 2 to an OnItemClickListener, and the close image calls an
 * OnCloseListener. onCreate looks up the views, sets their labels through LanguageUtil with
 * mContext, and then wires the clicks, so the label context must be set before the popup is
 * created. Both listeners are optional; a click with none set does nothing.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class PlaySelecterDialog extends BottomPopupView implements View.OnClickListener {

    private OnItemClickListener onItemClickListener;
    private Context mContext;
    private ImageView mImgIPlay;
    private ImageView mImgRemotePlay;
    private ImageView mImgModePlay;
    private ImageView mImgClose;
    private TextView mTxtIPlay;
    private TextView mTxtRemotePlay;
    private TextView mTxtModePlay;
    private OnCloseListener onCloseListener;

    /**
     * With this constructor, the same context serves the popup and the label text; an item
     * listener must be set through setOnItemClickListener.
     */
    public PlaySelecterDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * The first context goes to the popup base class; the second is used only for LanguageUtil
     * label lookups.
     */
    public PlaySelecterDialog(Context context, Context mContext, OnItemClickListener onItemClickListener) {
        super(context);
        this.mContext = mContext;
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    public interface OnCloseListener {
        void onClose();
    }

    @Override
    protected int getMaxHeight() {
        // Caps the popup at 40% of the screen height, e.g. 800 px on a 2000 px screen.
        return (int) (XPopupUtils.getScreenHeight(getContext()) * .4f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_drawer_play_selecter;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initView();
        setListener();
    }

    private void initView() {
        mImgIPlay = (ImageView) findViewById(R.id.play_img_iPlay);
        mImgRemotePlay = (ImageView) findViewById(R.id.play_img_remotePlay);
        mImgModePlay = (ImageView) findViewById(R.id.play_img_modePlay);
        mImgClose = (ImageView) findViewById(R.id.play_img_close);

        mTxtIPlay = (TextView) findViewById(R.id.play_txt_iPlay);
        mTxtRemotePlay = (TextView) findViewById(R.id.play_txt_remotePlay);
        mTxtModePlay = (TextView) findViewById(R.id.play_txt_modePlay);

        // Each label is set from a string key through LanguageUtil, using mContext.
        LanguageUtil.setText(mContext, mTxtIPlay, "iPlay");
        LanguageUtil.setText(mContext, mTxtRemotePlay, "remotePlay");
        LanguageUtil.setText(mContext, mTxtModePlay, "playMode");
    }

    private void setListener() {
        mImgIPlay.setOnClickListener(this);
        mImgRemotePlay.setOnClickListener(this);
        mImgModePlay.setOnClickListener(this);
        mImgClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_img_iPlay:
                // Index order is fixed: 0 for iPlay, 1 for remotePlay, 2 for playMode.
                if (onItemClickListener == null) return;
                onItemClickListener.onItemClick(0);
                break;
            case R.id.play_img_remotePlay:
                if (onItemClickListener == null) return;
                onItemClickListener.onItemClick(1);
                break;
            case R.id.play_img_modePlay:
                if (onItemClickListener == null) return;
                onItemClickListener.onItemClick(2);
                break;
            case R.id.play_img_close:
                // Close does not dismiss the popup here; only the registered onClose callback
                // reacts.
                if (onCloseListener == null) return;
                onCloseListener.onClose();
                break;

        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }
}
