/*
 * Fragment for a remote speed screen that reflects a connected device's state and lets the user
 * pick a play mode, a vibration mode and a safe speed limit. init reads the connected device and
 * the application's product model to fill two two-column grids, set the selected items, show or
 * hide the vibration and reversal controls, and load the stored limit. The parent's refresh
 * callbacks then update the speed bar, the selected modes and the reversal icon. The mode and
 * vibration panels open and close through scale animations that share the inAnim and isShowMode
 * flags, so only one panel is shown at a time. Dragging the safe-speed marker stores a new limit
 * and writes a capped speed to the device.
 */
package com.melnotra.melnotra_zh.fragment.remote;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.manager.RemoteDataManager;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.PlayView_Four;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoteSMPlayFragment extends RemoteControlFragment implements View.OnClickListener {

    private ImageView mLayoutBg,mImgMode,mImgVibrate,mImgHeart;
    private PlayView_Four mPlayView;
    private TextView mTxtSpeed,mTxtMinSpeed,mTxtSafeSpeed;
    private ProgressBar mProgressSpeed;
    private ViewGroup mLayoutSafeSpeed;
    private int remoteSpeed = 0;
    /**
     * True while a panel scale animation is running. startAnimation and stopAnimation return at
     * once while it is set, so clicks and refresh requests made during an animation do not start
     * another one.
     */
    private boolean inAnim = false;
    /**
     * Holds the panel state the latest request asked for. It is set to 1 or 2 when a panel is
     * opened and reset to 0 by refreshSpeedUI. Animation end listeners compare it with the value
     * captured at start and replay initModeShow if it changed while inAnim blocked new animations.
     */
    private int isShowMode = 0;// 0 都关闭 1 mode  2 Vibrate
    private FrameLayout mLayoutMode,mLayoutVibration;
    private GridLayoutManager mLayoutManager;
    private IplayModeAdapter mAdapter;
    private FrameLayout mLayoutArrowUp,mLayoutArrowDown;
    private FrameLayout mLayoutVibrateArrowUp,mLayoutVibrateArrowDown;
    private RecyclerView mRecyclerMode,mRecyclerVibration;
    private LinearLayout mLayoutModeBorder;
    private FrameLayout mLayoutVibrateBtn;
    private ConstraintLayout layout_action;
    private ImageView img_reversal;
    private FrameLayout mLayoutModeBtn;
    private LinearLayout mLayoutVibrationBorder;
    private GridLayoutManager mVibrationLayoutManager;
    private IplayModeAdapter mVibrationAdapter;
    /**
     * Length in milliseconds of each scale animator. A swap of panels runs hide and then show, so
     * it takes twice this, 600 ms.
     */
    private int animationDuration = 300;
    /**
     * Holds the set most recently started by startAnimation or stopAnimation; each call replaces
     * it with a new set.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Y of the finger at ACTION_DOWN, relative to the safe-speed marker, used as the base for drag
     * offsets.
     */
    private float downY;
    /**
     * Safe speed limit on the 0–100 progress scale. init loads it from RemoteDataManager, the
     * marker drag writes it back, and refreshSafeUI positions the marker from it.
     */
    private int mSafeMax = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so views are looked up on the returned root and cached in
        // fields for init, setListener and the refresh callbacks.
        View view = inflater.inflate(R.layout.fragment_remote_sm, null);
        mLayoutBg = view.findViewById(R.id.iplay_layout_bg);
        mPlayView = view.findViewById(R.id.iplay_playView);
        mProgressSpeed = view.findViewById(R.id.iplay_progress_speed);
        mLayoutSafeSpeed = view.findViewById(R.id.iplay_layout_speed_safe);
        mTxtSafeSpeed = view.findViewById(R.id.iplay_txt_speed_safe);
        mTxtMinSpeed = view.findViewById(R.id.iplay_txt_min_speed);
        mTxtSpeed = view.findViewById(R.id.iplay_txt_speed);
        mLayoutModeBtn = view.findViewById(R.id.iplay_layout_mode_btn);
        mLayoutVibrateBtn = view.findViewById(R.id.iplay_layout_vibrate_btn);
        mImgMode = view.findViewById(R.id.iplay_img_mode);
        mImgVibrate = view.findViewById(R.id.iplay_img_vibrate);
        mLayoutMode = view.findViewById(R.id.iplay_layout_mode);
        mLayoutModeBorder = view.findViewById(R.id.iplay_layout_mode_border);
        mRecyclerMode = view.findViewById(R.id.iplay_recycler_mode);
        mLayoutVibration = view.findViewById(R.id.iplay_layout_vibration);
        mLayoutVibrationBorder = view.findViewById(R.id.iplay_layout_vibration_border);
        mRecyclerVibration = view.findViewById(R.id.iplay_recycler_vibration);
        mImgHeart = view.findViewById(R.id.iplay_img_heart);
        mLayoutArrowUp = view.findViewById(R.id.iplay_layout_arrow_up);
        mLayoutArrowDown = view.findViewById(R.id.iplay_layout_arrow_down);
        mLayoutVibrateArrowUp = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        mLayoutVibrateArrowDown = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        layout_action = view.findViewById(R.id.layout_action);
        img_reversal = view.findViewById(R.id.img_reversal);

        // The play view is given the speed progress bar and has touch turned off.
        mPlayView.setProgressBar(mProgressSpeed);
        mPlayView.setTouch(false);
        return view;
    }

    @Override
    public void init() {
        super.init();

        // Both panels use a two-column grid.
        mLayoutManager = new GridLayoutManager(baseActivity,2);
        mRecyclerMode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity,2);
        mRecyclerVibration.setLayoutManager(mVibrationLayoutManager);

        // The inherited mode lists are created fresh here and handed to the adapters; they are
        // filled further down only if a device is connected and the product model has entries.
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(baseActivity,mModes);
        mRecyclerMode.setAdapter(mAdapter);
        mVibrationAdapter = new IplayModeAdapter(baseActivity,mVibrationModes);
        mRecyclerVibration.setAdapter(mVibrationAdapter);

        // Everything that reads device state is skipped when no device is connected, leaving the
        // empty grids and default icons; the safe limit and arrow visibility below are still set.
        if (BleManager.getInstance(baseActivity).getmConnBleDevice()!=null){
            mTxtSpeed.setText(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed()+"");
            mProgressSpeed.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed());
            if (MyApplication.getApplication().getmProductModel()!=null){
                if (mPlayView!=null){
                    mPlayView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
                }
            }
            try {
                // Each block has its own try so a failure reading modes does not stop the
                // vibration and reversal setup.
                if (MyApplication.getApplication().getmProductModel()!=null&&MyApplication.getApplication().getmProductModel().getModes()!=null){
                    List<ProductModel.Mode> ss = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                    mModes.addAll(ss);
                    // Device modes are 1-based and adapter positions 0-based, so mode 3 selects
                    // grid item 2; mode 0 leaves nothing selected and the icon unchanged.
                    int mode = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
                    if (mode>0){
                        mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
                        if (mAdapter!=null){
                            mAdapter.setClickPosition(mode-1);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                // The vibrate button is shown only when the product model lists vibrations;
                // otherwise it is GONE.
                if (MyApplication.getApplication().getmProductModel()!=null&&MyApplication.getApplication().getmProductModel().getVibrations()!=null){
                    mLayoutVibrateBtn.setVisibility(View.VISIBLE);
                    List<ProductModel.Mode> ss = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                    mVibrationModes.addAll(ss);
                    int model = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
                    // Same 1-based to 0-based mapping as the play mode; a value below 1 resets the
                    // icon to unselected.
                    if (model>=1){
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                        if (mVibrationAdapter!=null){
                            mVibrationAdapter.setClickPosition(model-1);
                        }
                    }else {
                        mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                    }
                } else {
                    mLayoutVibrateBtn.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                // The reversal icon appears only for products whose reversal flag is 1. Its
                // direction follows the device's reversal value: 1 mirrors it with a 180° Y
                // rotation and rotation direction 1, any other value restores 0°. clearAnimation
                // stops any rotation already running before a new one starts.
                if (MyApplication.getApplication().getmProductModel()!=null&&MyApplication.getApplication().getmProductModel().getReversal() == 1){
                    img_reversal.clearAnimation();
                    img_reversal.setVisibility(View.VISIBLE);
                    if (BleManager.getInstance(baseActivity).getmConnBleDevice().getReversal() == 1){ //反转
                        AnimUtil.rotate(img_reversal,1);
                        img_reversal.setRotationY(180f);
                    }else { //正转
                        AnimUtil.rotate(img_reversal,0);
                        img_reversal.setRotationY(0f);
                    }
                } else {
                    img_reversal.clearAnimation();
                    img_reversal.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Loaded even without a connected device, so the marker can be positioned from the stored
        // limit after layout.
        mSafeMax = RemoteDataManager.getInstance().getLimitMax();

        // Sets the four arrows from the lists' current scroll range before the user scrolls.
        scrollModeHideImg();
        scrollVibrateHideImg();
    }

    @Override
    public void setListener() {
        super.setListener();

        // The marker is dragged, not clicked, so it gets a touch listener; the buttons, the panel
        // containers and the arrows share onClick.
        mLayoutSafeSpeed.setOnTouchListener(safeOnTouch);
        mLayoutModeBtn.setOnClickListener(this);
        mLayoutVibrateBtn.setOnClickListener(this);
        mLayoutMode.setOnClickListener(this);
        mLayoutVibration.setOnClickListener(this);
        mLayoutArrowUp.setOnClickListener(this);
        mLayoutArrowDown.setOnClickListener(this);
        mLayoutVibrateArrowUp.setOnClickListener(this);
        mLayoutVibrateArrowDown.setOnClickListener(this);
        // Every scroll, including the smooth scrolls started by the arrows and by the refresh
        // methods, re-evaluates which arrows to show.
        mRecyclerMode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollModeHideImg();
            }
        });
        mRecyclerVibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollVibrateHideImg();
            }
        });

        // The progress bar has no height until it is laid out, and refreshSafeUI depends on that
        // height. The listener removes itself on its first call, so the marker is positioned only
        // once, from mSafeMax.
        mLayoutSafeSpeed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { // 刷新安全速度位置
            @Override
            public void onGlobalLayout() {
                mLayoutSafeSpeed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshSafeUI(mSafeMax);
            }
        });
    }

    /**
     * Moves the safe-speed marker to match a limit on the 0–100 scale by setting its top margin.
     * The margin is bar height minus the limit's share of it: for a 400 px bar and limit 75,
     * height = 300.0 and v = 100, so the marker sits 100 px from the top.
     */
    private void refreshSafeUI(int sspeed){
        mTxtSafeSpeed.setText(sspeed+"");
        double height = mProgressSpeed.getHeight()/100.0 * (sspeed);
        int v = (int) (mProgressSpeed.getHeight() - height);
        ViewGroup.LayoutParams layoutParams = mLayoutSafeSpeed.getLayoutParams();
        // Only LinearLayout and FrameLayout parameters get a new margin; any other parameter type
        // keeps its old margin.
        if (mLayoutSafeSpeed.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, v, 0, 0);
        }else if (mLayoutSafeSpeed.getLayoutParams() instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, v, 0, 0);
        }
        mLayoutSafeSpeed.setLayoutParams(layoutParams);
    }

    @Override
    public void refreshMusicUI(int volume) {

    }

    @Override
    public void refreshLinePoints(Map<String, Point> points) {
        if (points!=null&&mPlayView!=null){
            mPlayView.setPointArr(points);
        }
    }

    @Override
    public void refreshVibrateLinePoints(Map<String, Point> points) {

    }

    /**
     * Shows the device speed and then clears the play-mode selection. It sets isShowMode to 0,
     * closes the mode panel if open, resets the mode icon and deselects the grid. The vibration
     * panel and selection are left as they are.
     */
    @Override
    public void refreshSpeedUI(int speed) {
        try {
            LogUtil.e("refreshSpeedUI:"+speed);
            mTxtSpeed.setText(speed+"");
            // The primary progress is the current speed; the secondary progress set by
            // refreshWebSpeedUI is the ceiling used by the marker drag.
            mProgressSpeed.setProgress(speed);
        isShowMode = 0;
        if (mLayoutMode.getVisibility()==View.VISIBLE){
            stopAnimation(mLayoutMode);
        }
        mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
        if (mAdapter!=null){
            mAdapter.setClickPosition(-1);
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void refreshWebSpeedUI(int speed) {
        if (mProgressSpeed!=null){
            mProgressSpeed.setSecondaryProgress(speed);
        }
    }

    /**
     * Mirrors a play-mode change from the device. A mode of 0 or less resets the icon, and
     * setClickPosition(mode - 1) becomes -1, clearing the selection. A positive mode sets
     * isShowMode to 1, opens the mode panel over the vibration panel if it is not already shown,
     * selects item mode - 1 and scrolls to it.
     */
    @Override
    public void refreshSpeedModeUI(int mode) {
        try {
        if (mode<=0){
            mImgMode.setImageResource(R.mipmap.ic_iplay_mode);
        }else{
            isShowMode = 1;
            if (mLayoutMode.getVisibility()!=View.VISIBLE){
                // If an animation is running this call returns without effect. The running
                // animation's end listener then sees that isShowMode changed and opens the panel
                // through initModeShow.
                startAnimation(mLayoutMode,mLayoutVibration);
            }
            mImgMode.setImageResource(R.mipmap.ic_iplay_mode_select);
        }
        if (mAdapter!=null){
            mAdapter.setClickPosition(mode - 1);
            if (mode>0){
                mRecyclerMode.smoothScrollToPosition(mode - 1);
            }
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void refreshVibrateUI(int vibrate) {

    }

    /**
     * Vibration counterpart of refreshSpeedModeUI: it uses isShowMode 2, opens the vibration panel
     * over the mode panel and selects item mode - 1.
     */
    @Override
    public void refreshVibrateModeUI(int mode) {
        try {
            if (mode<=0){
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            }else{
                isShowMode = 2;
                if (mLayoutVibration.getVisibility()!=View.VISIBLE){
                    startAnimation(mLayoutVibration,mLayoutMode);
                }
                mImgVibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
            }
            if (mVibrationAdapter!=null){
                mVibrationAdapter.setClickPosition(mode - 1);
                if (mode>0){
                    mRecyclerVibration.smoothScrollToPosition(mode - 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void refreshAutoUI(int action) {

    }

    @Override
    public void refreshSmoothnessUI(int smoothness) {

    }

    @Override
    public void refreshStartPositionUI(int start) {

    }

    @Override
    public void refreshStopPositionUi(int stop) {

    }

    @Override
    public void refreshPositionUI(int position) {

    }

    @Override
    public void refreshWebVibrateUI(int vibrate) {

    }

    /**
     * Acts only when init made the icon visible, which happens only for products whose reversal
     * flag is 1. It applies the same 1 versus other mapping as init.
     */
    @Override
    public void refreshReversalRotation(int reversal) {
        if (img_reversal.getVisibility() == View.VISIBLE){
            if (reversal == 1){
                AnimUtil.rotate(img_reversal,1);
                img_reversal.setRotationY(180f);
            }else {
                AnimUtil.rotate(img_reversal,0);
                img_reversal.setRotationY(0f);
            }
        }
    }

    /**
     * Shows the heart and pulses it between full size and 70% around its centre. Each half-cycle
     * takes 250 ms and reverses forever, so one full pulse lasts 500 ms, until stopHeart clears
     * it.
     */
    @Override
    public void startHeart(){
        if (mImgHeart!=null){
            mImgHeart.setVisibility(View.VISIBLE);
            ScaleAnimation  mAlphaAnimation = new ScaleAnimation(1f,0.7f,1f,0.7f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            mAlphaAnimation.setDuration(250);
            mAlphaAnimation.setFillAfter(true);
            mAlphaAnimation.setRepeatCount(Animation.INFINITE);
            mAlphaAnimation.setRepeatMode(Animation.REVERSE);
            mImgHeart.startAnimation(mAlphaAnimation);
        }
    }

    @Override
    public void stopHeart(){
        // The visibility check makes repeated stop calls do nothing once the heart is hidden.
        if (mImgHeart!=null&&mImgHeart.getVisibility() == View.VISIBLE){
            mImgHeart.clearAnimation();
            mImgHeart.setVisibility(View.GONE);
        }
    }

    /**
     * Drags the safe-speed marker along the progress bar and turns its position into a speed
     * limit. Every action returns true so the view keeps receiving MOVE events after DOWN.
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:  //手指按下
                     // The event Y is relative to the marker, and the marker moves with the
                     // finger, so this stays the grab point within the marker for the whole drag.
                     downY = event.getY();
                    LogUtil.e("onTouch \u6309\u4e0bY:" + event.getY());
                    LogUtil.e("onTouch top:" + v.getTop());
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:   //手指松开
                    LogUtil.e("onTouch \u677e\u5f00Y:" + event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:  //手指移动
                    // The new top is the marker's current top plus how far the finger has moved
                    // from its grab point. It is clamped to 0 through the bar height, so the limit
                    // stays in the range 0–100.
                    float offsetY = event.getY() - downY;
                    int top = (int)(v.getTop() + offsetY);
                    if(top < 0){
                        top = 0;
                    }else if(top > mProgressSpeed.getHeight()){
                        top = mProgressSpeed.getHeight();
                    }
                    // bottom is only used in the log line.
                    int bottom = v.getHeight()+top;
                    LogUtil.e("onTouch  t:"+top+", b:"+bottom+", offset:"+(bottom-top));
                        ViewGroup.LayoutParams layoutParams = mLayoutSafeSpeed.getLayoutParams();
                        if (mLayoutSafeSpeed.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, top, 0, 0);
                        } else if (mLayoutSafeSpeed.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, top, 0, 0);
                        }
                        mLayoutSafeSpeed.setLayoutParams(layoutParams);
                        // Converts the top offset back to a limit with integer division. For a 400
                        // px bar, top 100 gives 10000 / 400 = 25, so the limit is 75; top 101
                        // gives 10100 / 400 = 25 as well. Top 0 is 100 and top 400 is 0.
                        int sspeed = 100 - ( (int)(top*100.0) / mProgressSpeed.getHeight() );
                        mTxtSafeSpeed.setText(sspeed+"");
                        mSafeMax = sspeed;
                        // The new limit is stored on each MOVE event, so it holds even if the drag
                        // ends without reaching the code below.
                        RemoteDataManager.getInstance().setLimitMax(mSafeMax);
                    // The speed written is the lower of the limit and the secondary progress. With
                    // secondary 60, dragging to 40 writes 40 on each MOVE. Dragging to 75 writes
                    // 60, but only when the progress is not already 60, so repeated moves above
                    // the ceiling send nothing. refreshSpeedUI also clears any selected play mode.
                    if (sspeed>=0&&sspeed<mProgressSpeed.getSecondaryProgress()){
                        BleManager.getInstance(baseActivity).writeSpeed(sspeed);
                        refreshSpeedUI(sspeed);
                    }else if (sspeed>=mProgressSpeed.getSecondaryProgress()){
                        if (mProgressSpeed.getProgress()!=mProgressSpeed.getSecondaryProgress()){
                            int speed = mProgressSpeed.getSecondaryProgress();
                            BleManager.getInstance(baseActivity).writeSpeed(speed);
                            refreshSpeedUI(speed);
                        }

                    }
                    return true;
            }
            return true;
        }
    };


    /**
     * All branches that animate check inAnim first, so taps during a running animation are dropped
     * rather than queued.
     */
    @Override
    public void onClick(View v) {
        // The mode button toggles its panel. If the vibration panel is open, the two are swapped
        // in one hide-then-show sequence.
        if (v.getId()==R.id.iplay_layout_mode_btn){
            if(!inAnim){
                if (mLayoutMode.getVisibility()==View.VISIBLE){
                    stopAnimation(mLayoutMode);
                }else {
                    isShowMode = 1;
                    if (mLayoutVibration.getVisibility()==View.VISIBLE){
                        startAnimation(mLayoutMode,mLayoutVibration);
                    }else {
                        startAnimation(mLayoutMode,null);
                    }

                }
            }
        }else if (v.getId()==R.id.iplay_layout_vibrate_btn){
            if(!inAnim){
                if (mLayoutVibration.getVisibility()==View.VISIBLE){
                    stopAnimation(mLayoutVibration);
                }else {
                    isShowMode = 2;
                    if (mLayoutMode.getVisibility()==View.VISIBLE){
                        startAnimation(mLayoutVibration,mLayoutMode);
                    }else {
                        startAnimation(mLayoutVibration,null);
                    }

                }
            }
        }else if (v.getId() == R.id.iplay_layout_mode||v.getId() == R.id.iplay_layout_vibration){
            if (mLayoutMode.getVisibility()==View.VISIBLE) {
                stopAnimation(mLayoutMode);
            }
            if (mLayoutVibration.getVisibility()==View.VISIBLE) {
                stopAnimation(mLayoutVibration);
            }
        }
        else if (v.getId() == R.id.iplay_layout_arrow_up){
            // The arrows jump to the first or last item and need at least two items. The scroll
            // listener then hides the arrow for the end that was reached.
            if (mRecyclerMode!=null&&mAdapter.getItemCount()>1){
                mRecyclerMode.smoothScrollToPosition(0);
            }
        }else if (v.getId() == R.id.iplay_layout_arrow_down){
            if (mRecyclerMode!=null&&mAdapter.getItemCount()>1){
                mRecyclerMode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
            }
        }else if (v.getId() == R.id.iplay_layout_vibrate_arrow_up){
            if (mRecyclerVibration!=null&&mVibrationAdapter.getItemCount()>1){
                mRecyclerVibration.smoothScrollToPosition(0);
            }
        }else if (v.getId() == R.id.iplay_layout_vibrate_arrow_down){
            if (mRecyclerVibration!=null&&mVibrationAdapter.getItemCount()>1){
                mRecyclerVibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Shows or hides the mode list's up and down arrows from whether the list can scroll further
     * that way. INVISIBLE keeps the arrow's space in the layout, and an arrow is switched back on
     * only from INVISIBLE, so one set GONE elsewhere stays GONE.
     */
    private void scrollModeHideImg(){
        boolean direction = mRecyclerMode.canScrollVertically(1);
        if (!direction) {//触达底部
            LogUtil.e("direction 1: false \u6ed1\u52a8\u5230\u5e95\u90e8");
            mLayoutArrowDown.setVisibility(View.INVISIBLE);
        }else {
            LogUtil.e("direction 1: true");
            if (mLayoutArrowDown.getVisibility()==View.INVISIBLE) {
                mLayoutArrowDown.setVisibility(View.VISIBLE);
            }
        }
        boolean topdirection = mRecyclerMode.canScrollVertically(-1);
        if (!topdirection) {//触达顶部
            LogUtil.e("direction -1: false \u6ed1\u52a8\u5230\u9876\u90e8");
            mLayoutArrowUp.setVisibility(View.INVISIBLE);
        }else {
            LogUtil.e("direction -1: true");
            if (mLayoutArrowUp.getVisibility()==View.INVISIBLE) {
                mLayoutArrowUp.setVisibility(View.VISIBLE);
            }
        }

    }
    /**
     * Same rule as scrollModeHideImg, applied to the vibration list and its arrows.
     */
    private void scrollVibrateHideImg(){
        boolean direction = mRecyclerVibration.canScrollVertically(1);
        if (!direction) {//触达底部
            LogUtil.e("direction 1: false \u6ed1\u52a8\u5230\u5e95\u90e8");
            mLayoutVibrateArrowDown.setVisibility(View.INVISIBLE);
        }else {
            LogUtil.e("direction 1: true");
            if (mLayoutVibrateArrowDown.getVisibility()==View.INVISIBLE) {
                mLayoutVibrateArrowDown.setVisibility(View.VISIBLE);
            }
        }
        boolean topdirection = mRecyclerVibration.canScrollVertically(-1);
        if (!topdirection) {//触达顶部
            LogUtil.e("direction -1: false \u6ed1\u52a8\u5230\u9876\u90e8");
            mLayoutVibrateArrowUp.setVisibility(View.INVISIBLE);
        }else {
            LogUtil.e("direction -1: true");
            if (mLayoutVibrateArrowUp.getVisibility()==View.INVISIBLE) {
                mLayoutVibrateArrowUp.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Brings the panels in line with isShowMode after an animation ends: 0 closes any open panel,
     * 1 and 2 open the requested panel and hide the other. It is called only from animation end
     * listeners, when inAnim has just been cleared.
     */
    private void initModeShow(){
        if (isShowMode == 0){
            if (mLayoutMode!=null&&mLayoutMode.getVisibility() == View.VISIBLE){
                stopAnimation(mLayoutMode);
            }
            if (mLayoutVibration!=null&&mLayoutVibration.getVisibility() == View.VISIBLE){
                stopAnimation(mLayoutVibration);
            }
        }else if (isShowMode == 1){
            startAnimation(mLayoutMode,mLayoutVibration);
        }else if (isShowMode==2){
            startAnimation(mLayoutVibration,mLayoutMode);
        }
    }

    /**
     *  开始动画
     */
    private void startAnimation(FrameLayout show,FrameLayout hide){
        if(inAnim){
            return;
        }
        // Captured so the end listener can tell whether a request changed isShowMode while this
        // animation blocked new ones.
        final int showMode = isShowMode;
        ObjectAnimator showX = ObjectAnimator.ofFloat(show,"scaleX",(float) 0.0,(float) 1.0);
        ObjectAnimator showY = ObjectAnimator.ofFloat(show,"scaleY",(float) 0.0,(float) 1.0);
        showX.setDuration(animationDuration);
        showY.setDuration(animationDuration);
        showX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                show.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                if (showMode!=isShowMode){
                    initModeShow();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        if (hide!=null&&hide.getVisibility()==View.VISIBLE){
            ObjectAnimator hideX = ObjectAnimator.ofFloat(hide,"scaleX",(float) 1.0,(float) 0.0);
            ObjectAnimator hideY = ObjectAnimator.ofFloat(hide,"scaleY",(float) 1.0,(float) 0.0);
            hideX.setDuration(animationDuration);
            hideY.setDuration(animationDuration);
            hideX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
                    // The hidden panel is set GONE only after it has shrunk to 0, so its
                    // visibility check in onClick stays true until the animation finishes.
                    hide.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimatorSet = new AnimatorSet();
            // The three play calls build one sequence: hide X and Y together, then show X and Y
            // together. Only the X animators carry listeners, because each pair runs with the same
            // duration.
            mAnimatorSet.play(hideX).with(hideY);//两个隐藏动画同时播放
            mAnimatorSet.play(hideX).before(showX);//隐藏动画在显示动画前播放
            mAnimatorSet.play(showX).with(showY);//两个显示动画同时播放
            mAnimatorSet.start();
        }else {
            if ( show.getVisibility()!=View.VISIBLE){
                mAnimatorSet = new AnimatorSet();
                mAnimatorSet.playTogether(showX,showY);
                mAnimatorSet.start();
            }

        }

    }

    /**
     * Shrinks the panel to scale 0 and sets it GONE when done. It uses the same inAnim guard and
     * isShowMode replay as startAnimation, so a request that arrives mid-close is applied
     * afterwards.
     */
    private void stopAnimation(FrameLayout view){
        if(inAnim){
            return;
        }
        final int showMode = isShowMode;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view,"scaleX",(float) 1.0,(float) 0.0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view,"scaleY",(float) 1.0,(float) 0.0);
        scaleX.setDuration(animationDuration);
        scaleY.setDuration(animationDuration);
        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                view.setVisibility(View.GONE);
                if (showMode!=isShowMode){
                    initModeShow();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(scaleX,scaleY);
        mAnimatorSet.start();
    }

}
