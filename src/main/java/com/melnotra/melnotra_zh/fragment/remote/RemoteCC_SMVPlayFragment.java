/*
 * Runs a remote-control screen with two channels, speed and vibration, each with a vertical bar, a
 * curve view, a draggable limit handle and a pop-up grid of preset modes. init fills both grids
 * from the product model and reads the current values from the device connected through
 * BleManager. setListener wires the clicks, the scroll arrows and the limit handles. Dragging a
 * handle turns its top margin into a 0–100 cap, stores it in RemoteDataManager and writes a lower
 * value to the device when the cap drops under the bar's secondary progress. isShowMode and inAnim
 * coordinate the scale animations, so opening one grid shrinks the other and a state change made
 * during an animation is replayed when it ends.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.manager.RemoteDataManager;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 遥控的功能显示
 */
public class RemoteCC_SMVPlayFragment extends RemoteControlFragment implements View.OnClickListener {
    private ImageView iplay_layout_bg;
    private PlayView_Four iplay_playView;
    private PlayView_Four iplay_playView_vibrate;
    private VerticalProgressBar iplay_progress_speed;
    private VerticalProgressBar iplay_progress_vibrate;
    private TextView iplay_txt_speed;
    private TextView iplay_txt_vibrate;
    private ImageView iplay_img_mode;
    private ImageView iplay_img_vibrate;
    private FrameLayout iplay_layout_mode;
    private FrameLayout iplay_layout_vibration;
    private LinearLayout iplay_layout_mode_border;
    private LinearLayout iplay_layout_vibration_border;
    private RecyclerView iplay_recycler_mode;
    private RecyclerView iplay_recycler_vibration;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;
    private FrameLayout iplay_layout_vibrate_arrow_up;
    private FrameLayout iplay_layout_vibrate_arrow_down;
    private ImageView iplay_img_close_mode;
    private ImageView iplay_img_close_vibration;
    /**
     * Limit handles: each one's top margin inside its bar area encodes the cap, so a margin of 0
     * means 100 and a margin equal to the bar height means 0.
     */
    private ViewGroup iplay_layout_speed_safe;
    private ViewGroup iplay_layout_vibrate_safe;
    private TextView iplay_txt_speed_safe;
    private TextView iplay_txt_vibrate_safe;//安全包显示数值

    private GridLayoutManager mLayoutManager;
    private GridLayoutManager mVibrationLayoutManager;
    private IplayModeAdapter mAdapter;
    private IplayModeAdapter mVibrationAdapter;

    /**
     * Holds the most recent animation set and is replaced on each start or stop, so only the
     * latest set is referenced.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * True from the first animator's start until its end; startAnimation and stopAnimation return
     * early while it is set, so a click during an animation is dropped instead of queued.
     */
    private boolean inAnim = false;
    /**
     * An animation captures this value when it starts, and its end handler calls initModeShow if
     * the value has changed since, so the newest state still wins.
     */
    private int isShowMode = 0;//0.没显示模式功能列表 1.模式功能列表显示 2.震动功能列表显示
    /**
     * Milliseconds per scale step; swapping one grid for the other runs a shrink then a grow, so
     * it takes twice this, 600 ms.
     */
    private int animationDuration = 300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_cc_smv, null);

        iplay_layout_bg = view.findViewById(R.id.iplay_layout_bg);
        iplay_playView = view.findViewById(R.id.iplay_playView);
        iplay_playView_vibrate = view.findViewById(R.id.iplay_playView_vibrate);
        iplay_progress_speed = view.findViewById(R.id.iplay_progress_speed);
        iplay_progress_vibrate = view.findViewById(R.id.iplay_progress_vibrate);
        iplay_txt_speed = view.findViewById(R.id.iplay_txt_speed);
        iplay_txt_vibrate = view.findViewById(R.id.iplay_txt_vibrate);
        iplay_img_mode = view.findViewById(R.id.iplay_img_mode);
        iplay_img_vibrate = view.findViewById(R.id.iplay_img_vibrate);
        iplay_layout_mode = view.findViewById(R.id.iplay_layout_mode);
        iplay_layout_vibration = view.findViewById(R.id.iplay_layout_vibration);
        iplay_layout_mode_border = view.findViewById(R.id.iplay_layout_mode_border);
        iplay_layout_vibration_border = view.findViewById(R.id.iplay_layout_vibration_border);
        iplay_recycler_mode = view.findViewById(R.id.iplay_recycler_mode);
        iplay_recycler_vibration = view.findViewById(R.id.iplay_recycler_vibration);
        iplay_layout_arrow_up = view.findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = view.findViewById(R.id.iplay_layout_arrow_down);
        iplay_layout_vibrate_arrow_up = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
        iplay_layout_vibrate_arrow_down = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
        iplay_img_close_mode = view.findViewById(R.id.iplay_img_close_mode);
        iplay_img_close_vibration = view.findViewById(R.id.iplay_img_close_vibration);
        iplay_layout_speed_safe = view.findViewById(R.id.iplay_layout_speed_safe);
        iplay_layout_vibrate_safe = view.findViewById(R.id.iplay_layout_vibrate_safe);
        iplay_txt_speed_safe = view.findViewById(R.id.iplay_txt_speed_safe);
        iplay_txt_vibrate_safe = view.findViewById(R.id.iplay_txt_vibrate_safe);

        iplay_playView.setProgressBar(iplay_progress_speed);
        iplay_playView.setTouch(false);

        iplay_playView_vibrate.setProgressBar(iplay_progress_vibrate);
        iplay_playView_vibrate.setTouch(false);

        return view;
    }

    @Override
    public void init() {
        super.init();

        // Both mode grids use two columns.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_vibration.setLayoutManager(mVibrationLayoutManager);

        // Fresh lists on each init, filled below from the product model after the adapters receive
        // them.
        mModes = new ArrayList<>();
        mVibrationModes = new ArrayList<>();

        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        iplay_recycler_mode.setAdapter(mAdapter);

        mVibrationAdapter = new IplayModeAdapter(baseActivity, mVibrationModes);
        iplay_recycler_vibration.setAdapter(mVibrationAdapter);

        // init expects a connected device, because the device object is dereferenced here and
        // below without a null check; its current speed seeds both the label and the bar.
        iplay_txt_speed.setText("" + BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed());
        iplay_progress_speed.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed());

        iplay_txt_vibrate.setText("" + BleManager.getInstance(baseActivity).getmConnBleDevice().getVibration());
        iplay_progress_vibrate.setProgress(BleManager.getInstance(baseActivity).getmConnBleDevice().getVibration());

        // The product model's slide value goes to both curve views only when a model exists;
        // otherwise they keep their own default.
        if (MyApplication.getApplication().getmProductModel() != null) {
            if (iplay_playView != null)
                iplay_playView.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
            if (iplay_playView_vibrate != null)
                iplay_playView_vibrate.setmScreenSpeed(MyApplication.getApplication().getmProductModel().getSlide());
        }

        // Each mode block is wrapped separately, so a failure reading speed modes only prints a
        // trace and vibration modes still load.
        try {
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getModes() != null) {
                List<ProductModel.Mode> modeStrings = Arrays.asList(MyApplication.getApplication().getmProductModel().getModes());
                mModes.addAll(modeStrings);
                // The device reports modes 1-based and uses 0 or less for none; for example, mode
                // 3 switches the icon to selected and highlights adapter position 2.
                int mode = BleManager.getInstance(baseActivity).getmConnBleDevice().getMode();
                if (mode > 0) {
                    iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
                    if (null != mAdapter) {
                        mAdapter.setClickPosition(mode - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getVibrations() != null) {
                List<ProductModel.Mode> modeStrings = Arrays.asList(MyApplication.getApplication().getmProductModel().getVibrations());
                mVibrationModes.addAll(modeStrings);
                // Same 1-based rule as speed modes, but here a mode below 1 also sets the
                // unselected icon explicitly.
                int mode = BleManager.getInstance(baseActivity).getmConnBleDevice().getVibrationMode();
                if (mode >= 1) {
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
                    if (null != mVibrationAdapter) {
                        mVibrationAdapter.setClickPosition(mode - 1);
                    }
                } else {
                    iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These stored caps are what the global-layout callbacks registered in setListener use to
        // place the handles.
        mSpeedSafeMax = RemoteDataManager.getInstance().getLimitMax();
        mVibrateSafeMax = RemoteDataManager.getInstance().getLimitVibrateMax();
        // Sets the initial arrow visibility from the grids' scroll state; the scroll listeners
        // keep it current afterwards.
        scrollModeHideImg();
        scrollVibrateHideImg();
    }


    @Override
    public void setListener() {
        super.setListener();

        // The handles get touch listeners that drag them and derive the caps; the other views
        // share onClick.
        iplay_layout_speed_safe.setOnTouchListener(speedSafeOnTouch);
        iplay_layout_vibrate_safe.setOnTouchListener(vibrateSafeOnTouch);
        iplay_img_mode.setOnClickListener(this);
        iplay_img_vibrate.setOnClickListener(this);
        iplay_layout_mode.setOnClickListener(this);
        iplay_layout_vibration.setOnClickListener(this);
        iplay_layout_arrow_up.setOnClickListener(this);
        iplay_layout_arrow_down.setOnClickListener(this);
        iplay_layout_vibrate_arrow_up.setOnClickListener(this);
        iplay_layout_vibrate_arrow_down.setOnClickListener(this);

        // Every scroll, by finger or by smoothScrollToPosition from the arrows, rechecks which
        // arrows to show.
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollModeHideImg();
            }
        });
        iplay_recycler_vibration.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollVibrateHideImg();
            }
        });

        // Handles can only be placed after layout, because refreshSafeUI scales by the bar height,
        // which is 0 before layout and would give a margin of 0 for any cap.
        iplay_layout_speed_safe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //移除监听器，防止重复监听
                iplay_layout_speed_safe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshSafeUI(mSpeedSafeMax);
            }
        });
        iplay_layout_vibrate_safe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //移除监听器，防止重复监听
                iplay_layout_vibrate_safe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshVibrateSafeUI(mVibrateSafeMax);
            }
        });
    }

    /**
     * Finger Y at ACTION_DOWN, in the handle's own coordinates.
     */
    private float downY;
    /**
     * Speed cap in the range 0–100, which stays 100 until init reads the stored value.
     */
    private int mSpeedSafeMax = 100;
    private View.OnTouchListener speedSafeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    LogUtil.e("onTouch Down:" + downY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // event.getY is relative to the handle, which moves with the finger, so this
                    // is the drag distance from the grab point; adding getTop gives the handle's
                    // new top in its parent.
                    float offsetMove = event.getY() - downY;

                    int offsetBottom = (int) (v.getTop() + offsetMove);
                    // Clamp to the bar's span; for example, with a bar height of 400 and a top of
                    // 100, a 50 px drag gives 150, and -200 is clamped to 0.
                    if (offsetBottom < 0) offsetBottom = 0;
                    else if (offsetBottom > iplay_progress_speed.getHeight())
                        offsetBottom = iplay_progress_speed.getHeight();

                    ViewGroup.LayoutParams layoutParams = iplay_layout_speed_safe.getLayoutParams();
                    if (iplay_layout_speed_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
                    } else if (iplay_layout_speed_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
                    }
                    iplay_layout_speed_safe.setLayoutParams(layoutParams);

                    // Maps the margin to a cap with 0 at the bottom and 100 at the top; for
                    // example, 150 of 400 gives 15000/400 = 37 after integer division, so the cap
                    // is 63.
                    int speedSafe = 100 - (int) (offsetBottom * 100.0) / iplay_progress_speed.getHeight();
                    iplay_txt_speed_safe.setText(speedSafe + "");
                    mSpeedSafeMax = speedSafe;
                    // Stored on every move event, so the last position persists even without an
                    // ACTION_UP branch.
                    RemoteDataManager.getInstance().setLimitMax(mSpeedSafeMax);

                    // The secondary progress is the value last given to refreshWebSpeedUI; a cap
                    // below it, such as 63 under 80, is written to the device as the new speed,
                    // and refreshSpeedUI also closes the mode grid and clears its selection.
                    if (speedSafe >= 0 && speedSafe < iplay_progress_speed.getSecondaryProgress()) {
                        //当滑动减速时，直接设置安全包的幅度值
                        BleManager.getInstance(baseActivity).writeSpeed(speedSafe);
                        refreshSpeedUI(speedSafe);
                    } else if (speedSafe >= iplay_progress_speed.getSecondaryProgress()) {
                        //安全包不低于次级进度时，将幅度恢复为次级进度的值
                        if (iplay_progress_speed.getProgress() != iplay_progress_speed.getSecondaryProgress()) {
                            int speed = iplay_progress_speed.getSecondaryProgress();
                            BleManager.getInstance(baseActivity).writeSpeed(speed);
                            refreshSpeedUI(speed);
                        }
                    }
                    break;
            }
            // Consuming every event, including ACTION_DOWN, is what keeps ACTION_MOVE events
            // coming to this handle.
            return true;
        }
    };

    private float vibrateDownY;
    /**
     * Vibration cap in the range 0–100, with the same default and source as mSpeedSafeMax.
     */
    private int mVibrateSafeMax = 100;
    /**
     * Same drag, clamp and cap logic as speedSafeOnTouch, applied to the vibration bar, handle and
     * device write.
     */
    private View.OnTouchListener vibrateSafeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateDownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float offsetMove = event.getY() - vibrateDownY;
                    int offsetBottom = (int) (v.getTop() + offsetMove);
                    if (offsetBottom < 0) offsetBottom = 0;
                    else if (offsetBottom > iplay_progress_vibrate.getHeight())
                        offsetBottom = iplay_progress_vibrate.getHeight();

                    ViewGroup.LayoutParams layoutParams = iplay_layout_vibrate_safe.getLayoutParams();
                    if (iplay_layout_vibrate_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
                    } else if (iplay_layout_vibrate_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
                    }
                    iplay_layout_vibrate_safe.setLayoutParams(layoutParams);

                    // Same mapping as the speed cap; for example, a margin of 100 on a 400 px bar
                    // gives 100 - 25 = 75.
                    int vibrateSafe = 100 - (int) (offsetBottom * 100.0) / iplay_progress_vibrate.getHeight();
                    iplay_txt_vibrate_safe.setText(vibrateSafe + "");
                    mVibrateSafeMax = vibrateSafe;
                    RemoteDataManager.getInstance().setLimitVibrateMax(mVibrateSafeMax);
                    // Lowers the device vibration to the cap while the cap is under the secondary
                    // progress, and restores the secondary value once the cap rises back to it.
                    if (vibrateSafe >= 0 && vibrateSafe < iplay_progress_vibrate.getSecondaryProgress()) {
                        //当滑动减速时，直接设置安全包的幅度值
                        BleManager.getInstance(baseActivity).writeVibrate(vibrateSafe);
                        refreshVibrateUI(vibrateSafe);
                    } else if (vibrateSafe >= iplay_progress_vibrate.getSecondaryProgress()) {
                        //安全包不低于次级进度时，将幅度恢复为次级进度的值
                        if (iplay_progress_vibrate.getProgress() != iplay_progress_vibrate.getSecondaryProgress()) {
                            int vibrate = iplay_progress_vibrate.getSecondaryProgress();
                            BleManager.getInstance(baseActivity).writeVibrate(vibrate);
                            refreshVibrateUI(vibrate);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Replays isShowMode after an animation ended with a changed state: 0 shrinks whichever grid
     * is visible, 1 grows the speed grid and 2 grows the vibration grid, each swapping out the
     * other.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
            if (iplay_layout_vibration != null && iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_vibration);
            }
        } else if (isShowMode == 1) {
            startAnimation(iplay_layout_mode, iplay_layout_vibration);
        } else if (isShowMode == 2) {
            startAnimation(iplay_layout_vibration, iplay_layout_mode);
        }
    }

    /**
     * Grows layout from scale 0 to 1. If stopLayout is visible, it first shrinks that one and sets
     * it GONE, then grows layout. If stopLayout is not visible, it grows layout only when it is
     * not already showing, and otherwise does nothing.
     */
    private void startAnimation(final FrameLayout layout, final FrameLayout stopLayout) {
        if (inAnim) return;

        // Snapshot compared in onAnimationEnd to detect a request made while inAnim blocked new
        // animations.
        final int currentShowMode = isShowMode;

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        scaleX.setDuration(animationDuration);
        scaleY.setDuration(animationDuration);
        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at start so the scale from 0 is seen, because a hidden grid starts
                // GONE or INVISIBLE.
                inAnim = true;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // For example, refreshSpeedUI may set isShowMode to 0 during the grow; its own
                // stopAnimation call returned early, so the close is performed here.
                if (currentShowMode != isShowMode) {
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

        // The other grid is shrunk first so the two grids never animate together.
        if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
            final ObjectAnimator stopScaleX = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1f, 0f);
            final ObjectAnimator stopScaleY = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1f, 0f);
            stopScaleX.setDuration(animationDuration);
            stopScaleY.setDuration(animationDuration);
            stopScaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The shrink sets inAnim and its end clears it; the grow that follows in the
                    // set then sets it again for its own run.
                    inAnim = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    inAnim = false;
                    // GONE rather than INVISIBLE, so the visibility checks in onClick and the
                    // refresh methods treat it as closed.
                    stopLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Sequence: shrink X with shrink Y, then grow X with grow Y, for two steps of
            // animationDuration.
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.play(stopScaleX).with(stopScaleY);
            mAnimatorSet.play(stopScaleX).before(scaleX);
            mAnimatorSet.play(scaleX).with(scaleY);

            mAnimatorSet.start();
        } else if (layout.getVisibility() != View.VISIBLE) {
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet.playTogether(scaleX, scaleY);

            mAnimatorSet.start();
        }
    }

    /**
     * Shrinks layout to scale 0, then sets it GONE; it does not change isShowMode, but it replays
     * isShowMode if it changed during the shrink.
     */
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) return;

        final int currentShowMode = isShowMode;

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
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
                layout.setVisibility(View.GONE);
                if (currentShowMode != isShowMode) {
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
        mAnimatorSet.playTogether(scaleX, scaleY);

        mAnimatorSet.start();
    }

    /**
     * Shows each arrow only where more content lies that way: canScrollVertically(1) is false at
     * the bottom and -1 is false at the top. INVISIBLE keeps the arrows' space, and only INVISIBLE
     * arrows are switched back, so an arrow set GONE elsewhere stays hidden.
     */
    private void scrollModeHideImg() {
        if (!iplay_recycler_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
        }

        if (!iplay_recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE)
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same arrow logic as scrollModeHideImg, applied to the vibration grid and its arrows.
     */
    private void scrollVibrateHideImg() {
        if (!iplay_recycler_vibration.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_vibrate_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_vibrate_arrow_down.getVisibility() == View.INVISIBLE)
                iplay_layout_vibrate_arrow_down.setVisibility(View.VISIBLE);
        }

        if (!iplay_recycler_vibration.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_vibrate_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_vibrate_arrow_up.getVisibility() == View.INVISIBLE)
                iplay_layout_vibrate_arrow_up.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inverse of the touch mapping: for a 400 px bar and a cap of 63, the margin is 400 - 4 × 63 =
     * 148, and dragging to 148 maps back to 63.
     */
    private void refreshSafeUI(int speedSafe) {
        iplay_txt_speed_safe.setText(speedSafe + "");
        double progressHeight = iplay_progress_speed.getHeight();
        int offsetBottom = (int) (progressHeight - progressHeight / 100.0 * speedSafe);
        ViewGroup.LayoutParams layoutParams = iplay_layout_speed_safe.getLayoutParams();
        if (iplay_layout_speed_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
        } else if (iplay_layout_speed_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
        }
        iplay_layout_speed_safe.setLayoutParams(layoutParams);
    }

    /**
     * Same placement as refreshSafeUI for the vibration handle; a cap of 100 gives margin 0, and a
     * cap of 0 gives the full bar height.
     */
    private void refreshVibrateSafeUI(int vibrateSafe) {
        iplay_txt_vibrate_safe.setText(vibrateSafe + "");
        double progressHeight = iplay_progress_vibrate.getHeight();
        int offsetBottom = (int) (progressHeight - progressHeight / 100.0 * vibrateSafe);
        ViewGroup.LayoutParams layoutParams = iplay_layout_vibrate_safe.getLayoutParams();
        if (iplay_layout_vibrate_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
        } else if (iplay_layout_vibrate_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, offsetBottom, 0, 0);//4个参数按顺序分别是左上右下
        }
        iplay_layout_vibrate_safe.setLayoutParams(layoutParams);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the speed grid: if it is visible it shrinks, otherwise isShowMode becomes 1
            // and it grows, replacing the vibration grid if that one is open; clicks are ignored
            // while animating.
            case R.id.iplay_img_mode:
                if (!inAnim) {
                    if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_mode);
                    } else {
                        isShowMode = 1;
                        if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                            startAnimation(iplay_layout_mode, iplay_layout_vibration);
                        } else {
                            startAnimation(iplay_layout_mode, null);
                        }
                    }
                }
                break;
            // Mirror of the speed toggle for the vibration grid, with isShowMode set to 2.
            case R.id.iplay_img_vibrate:
                if (!inAnim) {
                    if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                        stopAnimation(iplay_layout_vibration);
                    } else {
                        isShowMode = 2;
                        if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                            startAnimation(iplay_layout_vibration, iplay_layout_mode);
                        } else {
                            startAnimation(iplay_layout_vibration, null);
                        }
                    }
                }
                break;
            // A tap on either grid container shrinks whichever grids are visible, without changing
            // isShowMode.
            case R.id.iplay_layout_mode:
            case R.id.iplay_layout_vibration:
                if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_mode);
                }
                if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_vibration);
                }
                break;
            // The arrows smooth-scroll to the first or last item; a grid with fewer than two items
            // has nothing to scroll to.
            case R.id.iplay_layout_arrow_up:
                if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
                    iplay_recycler_mode.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_arrow_down:
                if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
                    iplay_recycler_mode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_up:
                if (iplay_recycler_vibration != null && mVibrationAdapter.getItemCount() > 1) {
                    iplay_recycler_vibration.smoothScrollToPosition(0);
                }
                break;
            case R.id.iplay_layout_vibrate_arrow_down:
                if (iplay_recycler_vibration != null && mVibrationAdapter.getItemCount() > 1) {
                    iplay_recycler_vibration.smoothScrollToPosition(mVibrationAdapter.getItemCount() - 1);
                }
                break;
        }
    }

    /**
     * The incoming value becomes the bar's secondary progress, which is the reference the speed
     * handle compares its cap against.
     */
    @Override
    public void refreshWebSpeedUI(int speed) {
        if (iplay_progress_speed != null)
            iplay_progress_speed.setSecondaryProgress(speed);
    }

    @Override
    public void refreshWebVibrateUI(int vibrate) {
        if (iplay_progress_vibrate != null)
            iplay_progress_vibrate.setSecondaryProgress(vibrate);
    }

    /**
     * A null map leaves the curve as it was.
     */
    @Override
    public void refreshLinePoints(Map<String, Point> pointList) {
        if (pointList != null && iplay_playView != null) {
            iplay_playView.setPointArr(pointList);
        }
    }

    @Override
    public void refreshVibrateLinePoints(Map<String, Point> pointList) {
        if (pointList != null && iplay_playView_vibrate != null) {
            iplay_playView_vibrate.setPointArr(pointList);
        }
    }

    /**
     * This screen has no heartbeat, auto, music, smoothness or position controls, so these
     * overrides are left empty.
     */
    @Override
    public void startHeart() {

    }

    @Override
    public void stopHeart() {

    }

    @Override
    public void refreshAutoUI(int auto) {

    }

    /**
     * A direct speed value ends mode playback in the UI: it shows the value, sets isShowMode to 0,
     * shrinks the speed grid and clears both the icon and the adapter selection. Errors are caught
     * so a callback never throws.
     */
    @Override
    public void refreshSpeedUI(int speed) {
        try {
            iplay_txt_speed.setText("" + speed);
            iplay_progress_speed.setProgress(speed);

            isShowMode = 0;
            if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }

            iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            if (null != mAdapter) {
                mAdapter.setClickPosition(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A mode of 0 or less shows the plain icon and passes -1 to the adapter to clear its
     * selection. For mode 4, it opens the grid, swapping out vibration, highlights position 3 and
     * scrolls to it.
     */
    @Override
    public void refreshSpeedModeUI(int mode) {
        try {
            if (mode <= 0) {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
            } else {
                isShowMode = 1;
                // If an animation is running, startAnimation returns early, but isShowMode = 1 is
                // replayed when that animation ends.
                if (iplay_layout_mode.getVisibility() != View.VISIBLE)
                    startAnimation(iplay_layout_mode, iplay_layout_vibration);
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);

            }

            if (null != mAdapter) {
                mAdapter.setClickPosition(mode - 1);
                if (mode > 0) iplay_recycler_mode.smoothScrollToPosition(mode - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibration counterpart of refreshSpeedUI: it shows the value, resets isShowMode to 0, shrinks
     * the vibration grid and clears its selection.
     */
    @Override
    public void refreshVibrateUI(int vibrate) {
        try {
            iplay_txt_vibrate.setText("" + vibrate);
            iplay_progress_vibrate.setProgress(vibrate);

            isShowMode = 0;
            if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_vibration);
            }

            iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            if (null != mVibrationAdapter) {
                mVibrationAdapter.setClickPosition(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For mode 1 or more, it sets isShowMode to 2, opens the vibration grid if closed, selects
     * position mode-1 and scrolls there; for 0 or less, the adapter gets a negative position,
     * which clears the highlight.
     */
    @Override
    public void refreshVibrateModeUI(int mode) {
        try {
            if (mode >= 1) {
                isShowMode = 2;
                if (iplay_layout_vibration.getVisibility() != View.VISIBLE)
                    startAnimation(iplay_layout_vibration, iplay_layout_mode);
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
            } else {
                iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
            }

            if (null != mVibrationAdapter) {
                mVibrationAdapter.setClickPosition(mode - 1);
                if (mode > 0) iplay_recycler_vibration.smoothScrollToPosition(mode - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshMusicUI(int music) {

    }

    @Override
    public void refreshSmoothnessUI(int smoothness) {

    }

    @Override
    public void refreshStartPositionUI(int position) {

    }

    @Override
    public void refreshStopPositionUi(int position) {

    }

    @Override
    public void refreshPositionUI(int position) {

    }

}
