/*
 * Drives a remote-control screen for a connected BLE device, turning gestures into device writes
 * and device reports into view updates. It has a speed bar with a draggable safe-limit handle, a
 * position bar with draggable start and stop handles, a smoothness seek bar that snaps to steps of
 * 100, and an auto/manual toggle. A mode list opens and closes with a scale animation. Touch
 * listeners send values through BleManager, while the refresh* overrides redraw views from device
 * data. mPositionStart, mPositionEnd, mSafeMax, isShowMode and inAnim are shared between both
 * paths. Views are bound in onCreateView before init and setListener use them, and handle
 * placement waits for the first layout of the position bar.
 */
package com.melnotra.melnotra_zh.fragment.remote;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.manager.RemoteDataManager;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.view.CustomSeekbar;
import com.melnotra.melnotra_zh.view.PlayView_Four;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoteCC_SMSPlayFragment extends RemoteControlFragment implements View.OnClickListener {
    private RelativeLayout iplay_layout;
    private ImageView iplay_layout_bg;

    private ImageView img_run_mode;

    private FrameLayout iplay_layout_mic_btn;
    private ImageView iplay_img_mic;

    private FrameLayout iplay_layout_mode_btn;
    private ImageView iplay_img_mode;

    private TextView txt_speed_label, txt_speed;
    private ProgressBar progress_speed;
    private FrameLayout layout_speed_max;
    private TextView txt_speed_max;

    private TextView txt_position_label, txt_position;
    private ProgressBar progress_position;

    private ConstraintLayout layout_position_max;
    private TextView txt_position_max;

    private ConstraintLayout layout_position_min;
    private TextView txt_position_min;

    /**
     * Smallest allowed gap between start and stop positions, enforced in initBleDataUI and in both
     * position drag listeners.
     */
    private int start_stop_position_diff = Constans.start_stop_position_diff;

    private TextView txt_smooth_label, txt_smooth;
    private CustomSeekbar seek_smooth;

    private PlayView_Four iplay_playView;
    private FrameLayout iplay_layout_touch_position;
    private ImageView iplay_img_position;

    private FrameLayout iplay_layout_mode;
    private RecyclerView iplay_recycler_mode;
    private FrameLayout iplay_layout_arrow_up;
    private FrameLayout iplay_layout_arrow_down;

    private GridLayoutManager mLayoutManager;
    private IplayModeAdapter mAdapter;

    private AnimatorSet mAnimatorSet;
    /**
     * True from an animation's start until its end; while set, startAnimation and stopAnimation
     * return at once and onClick ignores the mode button.
     */
    private boolean inAnim = false;
    /**
     * Wanted panel state, which may change while an animation runs; each animation compares it at
     * its end with the value it started under and catches up through initModeShow.
     */
    private int isShowMode = 0;//0代表隐藏，1代表展示
    private int animationDuration = 300;//动画时长，单默认位ms

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_cc_sms, null);
        iplay_layout = (RelativeLayout) view.findViewById(R.id.iplay_layout);
        iplay_layout_bg = (ImageView) view.findViewById(R.id.iplay_layout_bg);

        //AUTO按钮
        img_run_mode = (ImageView) view.findViewById(R.id.img_run_mode);

        //话筒按钮--忽略
        iplay_layout_mic_btn = (FrameLayout) view.findViewById(R.id.iplay_layout_mic_btn);
        iplay_img_mic = (ImageView) view.findViewById(R.id.iplay_img_mic);

        //模式按钮
        iplay_layout_mode_btn = (FrameLayout) view.findViewById(R.id.iplay_layout_mode_btn);
        iplay_img_mode = (ImageView) view.findViewById(R.id.iplay_img_mode);

        //速度
        txt_speed_label = (TextView) view.findViewById(R.id.txt_speed_label);
        txt_speed = (TextView) view.findViewById(R.id.txt_speed);
        progress_speed = (ProgressBar) view.findViewById(R.id.progress_speed);
        layout_speed_max = (FrameLayout) view.findViewById(R.id.layout_speed_max);
        txt_speed_max = (TextView) view.findViewById(R.id.txt_speed_max);

        //头部辅助信息位置
        txt_position_label = (TextView) view.findViewById(R.id.txt_position_label);
        txt_position = (TextView) view.findViewById(R.id.txt_position);
        progress_position = (ProgressBar) view.findViewById(R.id.progress_position);
        layout_position_max = (ConstraintLayout) view.findViewById(R.id.layout_position_max);
        txt_position_max = (TextView) view.findViewById(R.id.txt_position_max);

        layout_position_min = (ConstraintLayout) view.findViewById(R.id.layout_position_min);
        txt_position_min = (TextView) view.findViewById(R.id.txt_position_min);

        //头部辅助信息平滑度
        txt_smooth_label = (TextView) view.findViewById(R.id.txt_smooth_label);
        txt_smooth = (TextView) view.findViewById(R.id.txt_smooth);
        seek_smooth = (CustomSeekbar) view.findViewById(R.id.seek_smooth);

        iplay_playView = (PlayView_Four) view.findViewById(R.id.iplay_playView);
        iplay_layout_touch_position = (FrameLayout) view.findViewById(R.id.iplay_layout_touch_position);
        iplay_img_position = (ImageView) view.findViewById(R.id.iplay_img_position);

        iplay_layout_mode = (FrameLayout) view.findViewById(R.id.iplay_layout_mode);
        iplay_recycler_mode = (RecyclerView) view.findViewById(R.id.iplay_recycler_mode);
        iplay_layout_arrow_up = (FrameLayout) view.findViewById(R.id.iplay_layout_arrow_up);
        iplay_layout_arrow_down = (FrameLayout) view.findViewById(R.id.iplay_layout_arrow_down);

        LanguageUtil.setText(baseActivity, txt_speed_label, "speedTitle");
        txt_position_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "position") + ":");
        txt_smooth_label.setText(LanguageUtil.getLanguageByKey(baseActivity, "smoothness") + ":");

        // The play view gets the speed bar, and its own touch input is switched off.
        iplay_playView.setProgressBar(progress_speed);
        iplay_playView.setTouch(false);


        // Only onStopTrackingTouch acts; the other two callbacks only log, so the setProgress
        // calls made by the snap animation cause no further writes.
        seek_smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.e("onProgressChanged:" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStartTrackingTouch:" + seek_smooth.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil.e("onStopTrackingTouch:" + seek_smooth.getProgress());
                //根据所在位置判断设置进度条到哪去
                int progress = seek_smooth.getProgress();
                int newProgress;
                //计算属于哪一个大格子中
                if (progress % 100 < 50) {
                    //小于50，落入上一个大格子中
                    newProgress = progress - (progress % 100);
                    LogUtil.e("newProgress:" + newProgress);
                } else {
                    //大于50，落入下一个大格子中
                    newProgress = (progress - (progress % 100)) + 100;
                    LogUtil.e("newProgress:" + newProgress);
                }
                //设置平滑度值
                txt_smooth.setText("" + newProgress / 100);

                //写入设备
                BleManager.getInstance(baseActivity).writeSmooth(newProgress / 100);

                //设置动画
                ValueAnimator animator = ValueAnimator.ofInt(progress, newProgress);
                //设置插补器，匀速的
                animator.setInterpolator(new LinearInterpolator());
                //设置持续时间
                animator.setDuration(300);
                //设置重复次数
                animator.setRepeatCount(0);
                //设置监听
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        seek_smooth.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                //开始动画
                animator.start();
            }
        });
        return view;
    }


    @Override
    public void init() {
        super.init();

        // Two-column grid for the mode list; initProductData refills mModes and notifies this
        // adapter.
        mLayoutManager = new GridLayoutManager(baseActivity, 2);
        iplay_recycler_mode.setLayoutManager(mLayoutManager);
        mModes = new ArrayList<>();
        mAdapter = new IplayModeAdapter(baseActivity, mModes);
        iplay_recycler_mode.setAdapter(mAdapter);

        // Reads the safe limit from the same store that safeOnTouch writes to, so the handle
        // starts at the last saved value.
        mSafeMax = RemoteDataManager.getInstance().getLimitMax();

        // Must come after the adapter is created, because initProductData calls
        // mAdapter.notifyDataSetChanged.
        initProductData();
    }

    @Override
    public void setListener() {
        super.setListener();

        // Handle margins are computed from bar widths, which stay 0 until layout. The listener
        // removes itself at once, so initBleDataUI runs only once, on the first layout pass.
        progress_position.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                progress_position.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LogUtil.e("onGlobalLayout " + progress_position.getWidth());
                initBleDataUI();
            }
        });

        iplay_layout_mode_btn.setOnClickListener(this);
        img_run_mode.setOnClickListener(this);

        layout_speed_max.setOnTouchListener(safeOnTouch);
        layout_position_max.setOnTouchListener(endOnTouch);
        layout_position_min.setOnTouchListener(startOnTouch);

        // Arrow visibility is checked again on every scroll step.
        iplay_recycler_mode.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollModeHideImg();
            }
        });
    }

    /**
     * X of the last ACTION_DOWN on the safe handle, in the handle's own coordinates; each move is
     * measured as an offset from it.
     */
    private float downX;

    /**
     * Places the start, stop and safe handles from the connected device's values, and does nothing
     * when no device is connected. If stop is less than the gap above start, stop is raised to
     * start plus the gap and capped at 100. That corrected value is written back to the device
     * before it is shown: with a gap of 10 and start at 95, stop becomes 105 and then 100.
     */
    private void initBleDataUI() {
        if (BleManager.getInstance(baseActivity).getmConnBleDevice() == null) {
            return;
        }

        int startPosition = BleManager.getInstance(baseActivity).getmConnBleDevice().getStartPosition();
        refreshStartPositionUI(startPosition);

        int stopPosition = BleManager.getInstance(baseActivity).getmConnBleDevice().getStopPosition();
        if (stopPosition - startPosition < start_stop_position_diff) {
            //需要重新判断结束位置
            stopPosition = startPosition + start_stop_position_diff;
            if (stopPosition > 100) {
                stopPosition = 100;
            }
            BleManager.getInstance(baseActivity).writeStopPosition(stopPosition);
            refreshStopPositionUi(stopPosition);
        } else {
            if (stopPosition <= 0) {
                stopPosition = startPosition + start_stop_position_diff;
            }
            refreshStopPositionUi(stopPosition);
        }

        // Safe handle placement also needs the laid-out speed bar width, which is why it runs here
        // rather than in init.
        refreshSafeUI(mSafeMax);
    }

    //初始化数据
    private void initProductData() {
        ProductModel mProductModel = MyApplication.getApplication().getmProductModel();
        LogUtil.e("BleManager 初始化：" + mProductModel);
        if (mProductModel == null) {
            return;
        }

        if (iplay_playView != null) {
            iplay_playView.setmScreenSpeed(mProductModel.getSlide());
        }

        // The mode button shows only when the product has a modes array; otherwise the list is
        // left empty and the button is GONE.
        mModes.clear();
        if (mProductModel.getModes() != null) {
            iplay_layout_mode_btn.setVisibility(View.VISIBLE);
            List listModes = Arrays.asList(mProductModel.getModes());
            mModes.addAll(listModes);
        } else {
            iplay_layout_mode_btn.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();

        // Sets the arrows to match the refreshed list.
        scrollModeHideImg();
    }

    /**
     * Direction 1 tests scrolling down and -1 tests scrolling up. Each arrow is INVISIBLE when the
     * list can't scroll further that way, so a list that fits entirely hides both arrows.
     */
    private void scrollModeHideImg() {
        if (!iplay_recycler_mode.canScrollVertically(1)) {
            LogUtil.e("direction 1: false 滑动到底部");
            iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction 1: true");
            if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_down.setVisibility(View.VISIBLE);
            }
        }
        if (!iplay_recycler_mode.canScrollVertically(-1)) {
            LogUtil.e("direction -1: false 滑动到顶部");
            iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
        } else {
            LogUtil.e("direction -1: true");
            if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE) {
                iplay_layout_arrow_up.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the panel in line with isShowMode. Hiding runs only if the panel is currently
     * VISIBLE, and values other than 0 or 1 do nothing.
     */
    private void initModeShow() {
        if (isShowMode == 0) {
            //关闭模式，隐藏
            if (iplay_layout_mode != null && iplay_layout_mode.getVisibility() == View.VISIBLE) {
                stopAnimation(iplay_layout_mode);
            }
        } else if (isShowMode == 1) {
            //显示模式
            startAnimation(iplay_layout_mode);
        }
    }

    //执行开启动画
    private void startAnimation(final FrameLayout layout) {
        if (inAnim) {
            return;
        }

        // Captured so the end callback can tell whether a request came in mid-animation. For
        // example, if refreshSpeedModeUI sets isShowMode to 0 while the panel is opening, the end
        // sees 1 != 0 and runs the closing animation.
        final int currentShowMode = isShowMode;

        ObjectAnimator oa_x = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
        ObjectAnimator oa_y = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
        oa_x.setDuration(animationDuration);
        oa_y.setDuration(animationDuration);

        oa_x.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
                // The panel is made VISIBLE as the scale starts from 0, so the growth can be seen.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;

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
        // A new set is created on every call; mAnimatorSet keeps only the most recent one.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(oa_x, oa_y);
        mAnimatorSet.start();
    }


    //执行关闭动画
    private void stopAnimation(final FrameLayout layout) {
        if (inAnim) {
            return;
        }

        final int currentShowMode = isShowMode;

        ObjectAnimator oa_x = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0f);
        ObjectAnimator oa_y = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);

        oa_x.setDuration(animationDuration);
        oa_y.setDuration(animationDuration);

        oa_x.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inAnim = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inAnim = false;
                // GONE is what onClick and refreshSpeedModeUI check to decide whether to open or
                // close next.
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
        mAnimatorSet.playTogether(oa_x, oa_y);
        mAnimatorSet.start();
    }

    /**
     * Puts the safe handle at safeMax percent of the speed bar by setting its right margin to
     * width - width * safeMax / 100. A 500 px bar with safeMax 80 gives 100 px, 100 gives 0 (the
     * right end), and 0 gives the full width.
     */
    private void refreshSafeUI(int safeMax) {
        txt_speed_max.setText("" + safeMax);
        double width = progress_speed.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
        params.setMargins(0, 0, (int) (width - width / 100.0 * safeMax), 0);
        layout_speed_max.setLayoutParams(params);
    }

    /**
     * Default safe limit until init reads the stored one.
     */
    private int mSafeMax = 100;
    /**
     * Drags the safe handle along the speed bar, converts its place to a percentage, stores it,
     * and clamps the device speed to it. It returns true on every event so that move events keep
     * arriving after ACTION_DOWN.
     */
    private View.OnTouchListener safeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                LogUtil.e("onTouch 按下X:" + event.getX());
            } else if (action == MotionEvent.ACTION_MOVE) {
                float moveX = event.getX() - downX;

                //按钮中心距进度条右端的距离，限定在 0 ~ 进度条宽度 内
                int right = (int) (progress_speed.getRight() + (layout_speed_max.getWidth() / 2) - (layout_speed_max.getRight() + moveX));
                LogUtil.e("getRight():" + layout_speed_max.getRight() + ", width:" + progress_speed.getRight() + ", " + layout_speed_max.getWidth());
                if (right < 0) {
                    right = 0;
                } else if (right > progress_speed.getWidth()) {
                    right = progress_speed.getWidth();
                }

                LogUtil.e("safe right:" + right);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_speed_max.getLayoutParams();
                params.setMargins(0, 0, right, 0);
                layout_speed_max.setLayoutParams(params);

                // Percentage taken from the distance to the right end: 90 px on a 500 px bar gives
                // 100 - 18 = 82.
                int safeMax = (int) (100.0 - right * 100.0 / progress_speed.getWidth());
                mSafeMax = safeMax;

                //设置安全线
                txt_speed_max.setText("" + safeMax);
                //设置保存安全线
                RemoteDataManager.getInstance().setLimitMax(mSafeMax);

                //判断最大安全值是否小于当前值
                int currentSpeed = 0;
                if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
                    currentSpeed = BleManager.getInstance(baseActivity).getmConnBleDevice().getSpeed();
                }
                // The secondary progress is the target speed from refreshWebSpeedUI. A limit below
                // it caps the running speed and writes that to the device; a limit at or above it
                // restores the target if the bar shows otherwise. With a target of 70, dragging to
                // 50 writes 50, and dragging back to 90 writes 70.
                if (safeMax >= 0 && safeMax < progress_speed.getSecondaryProgress()) {
                    currentSpeed = safeMax;
                    BleManager.getInstance(baseActivity).writeSpeed(currentSpeed);

                    //设置进度
                    progress_speed.setProgress(currentSpeed);
                    //设置数值显示
                    txt_speed.setText("" + currentSpeed);
                } else if (safeMax >= progress_speed.getSecondaryProgress()) {
                    // Skips the write when the bar already shows the target, so repeated moves
                    // above the target send nothing.
                    if (progress_speed.getProgress() != progress_speed.getSecondaryProgress()) {
                        currentSpeed = progress_speed.getSecondaryProgress();
                        BleManager.getInstance(baseActivity).writeSpeed(currentSpeed);

                        //设置进度
                        progress_speed.setProgress(currentSpeed);
                        //设置数值显示
                        txt_speed.setText("" + currentSpeed);
                    }
                }

            }
            return true;
        }
    };

    /**
     * Stop position, defaulting to 100; the start drag uses it as the upper bound.
     */
    private int mPositionEnd = 100;
    /**
     * Drags the stop handle, keeping it at least the gap above mPositionStart, and writes the stop
     * position to the device only when the whole percentage changes.
     */
    private View.OnTouchListener endOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Puts this handle above the start handle where the two overlap.
                view.bringToFront();

                endDownX = event.getX();
            } else if (action == MotionEvent.ACTION_MOVE) {
                float moveX = event.getX() - endDownX;

                int width = progress_position.getWidth();
                //按钮中心距进度条右端的距离，限定在 0 ~ 进度条宽度 内
                int right = (int) (progress_position.getRight() + (layout_position_max.getWidth() / 2) - (layout_position_max.getRight() + moveX));
                LogUtil.e("onTouch moveX:" + moveX + ", right():" + right);
                if (right < 0) {
                    right = 0;
                } else if (right > width) {
                    right = width;
                }

                //根据 right 算 mPositionEnd 开始
                int mPositionEndT = (int) (100 - ((right * 100.0) / width));
                //判断是否小于起跑线
                if (mPositionEndT <= (mPositionStart + start_stop_position_diff)) {
                    mPositionEndT = mPositionStart + start_stop_position_diff;
                    if (mPositionEndT > 100) {
                        mPositionEndT = 100;
                    }

                    right = (int) (width - (((width / 100.0) * mPositionEndT)));
                }

                //限定最大值
                if (mPositionEndT > 100) {
                    mPositionEndT = 100;
                } else if (mPositionEndT < 0) {
                    mPositionEndT = 0;
                }

                // The right margin is what places this handle, matching refreshStopPositionUi.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                params.setMargins(0, 0, right, 0);
                layout_position_max.setLayoutParams(params);

                // Comparing first avoids a BLE write on each move event that stays within the same
                // percentage.
                if (mPositionEnd != mPositionEndT) {
                    mPositionEnd = mPositionEndT;
                    LogUtil.e("结束位置：" + mPositionEnd + ", right:" + right);
                    txt_position_max.setText("" + mPositionEnd);

                    BleManager.getInstance(baseActivity).writeStopPosition(mPositionEnd);
                }

            }
            return true;
        }
    };


    /**
     * Down X for the stop and start handles, each kept apart so the two drags don't share an
     * origin.
     */
    private float endDownX;
    private float startDownX;
    /**
     * Start position, defaulting to 0; the stop drag uses it as the lower bound.
     */
    private int mPositionStart = 0;
    /**
     * Mirror of endOnTouch for the start handle, measured from the bar's left end and kept at
     * least the gap below mPositionEnd.
     */
    private View.OnTouchListener startOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                view.bringToFront();

                startDownX = event.getX();
                LogUtil.e("onTouch 按下X:" + event.getX());
                LogUtil.e("onTouch left:" + view.getLeft());
            } else if (action == MotionEvent.ACTION_MOVE) {
                float moveX = event.getX() - startDownX;
                LogUtil.e("抖动：" + event.getX() + ", " + startDownX + " = " + moveX);

                int width = progress_position.getWidth();
                //按钮中心距进度条左端的距离，限定在 0 ~ 进度条宽度 内
                int left = (int) (layout_position_min.getLeft() + moveX - (progress_position.getLeft() - (layout_position_min.getWidth() / 2)));
                LogUtil.e("onTouch moveX:" + moveX + ", left():" + left);
                if (left < 0) {
                    left = 0;
                } else if (left > width) {
                    left = width;
                }

                //根据 left 算 mPositionStart 开始
                int mPositionStartT = (int) ((left * 100.0) / width);
                //判断是否大于终点线
                if (mPositionStartT >= (mPositionEnd - start_stop_position_diff)) {
                    mPositionStartT = mPositionEnd - start_stop_position_diff;
                    if (mPositionStartT < 0) {
                        mPositionStartT = 0;
                    }

                    left = (int) (((width / 100.0) * mPositionStartT));
                }

                //限定最大值
                if (mPositionStartT > 100) {
                    mPositionStartT = 100;
                } else if (mPositionStartT < 0) {
                    mPositionStartT = 0;
                }

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                params.setMargins(left, 0, 0, 0);
                layout_position_min.setLayoutParams(params);

                // Written only on a change of whole percentage, as with the stop handle.
                if (mPositionStart != mPositionStartT) {
                    mPositionStart = mPositionStartT;
                    LogUtil.e("开始位置：" + mPositionStart + ", left:" + left);

                    txt_position_min.setText("" + mPositionStart);

                    BleManager.getInstance(baseActivity).writeStartPosition(mPositionStart);
                }

            }
            return true;
        }
    };

    /**
     * The run-mode button sends manual when the device reports run mode 0 and auto otherwise, or
     * auto when no device is connected. The icon itself changes only when refreshAutoUI is called.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_run_mode) {
            if (BleManager.getInstance(baseActivity).getmConnBleDevice() != null) {
                if (BleManager.getInstance(baseActivity).getmConnBleDevice().getRunMode() == 0) {
                    //自动 -> 手动
                    BleManager.getInstance(baseActivity).writeRunManual();
                } else {
                    //手动 -> 自动
                    BleManager.getInstance(baseActivity).writeRunAuto();
                }
            } else {
                //手动 -> 自动
                BleManager.getInstance(baseActivity).writeRunAuto();
            }
        } else if (v.getId() == R.id.iplay_layout_mode_btn) {
            // Taps are ignored while a panel animation runs. Opening sets isShowMode to 1 first,
            // while closing leaves it unchanged.
            if (!inAnim) {
                if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_mode);
                } else {
                    isShowMode = 1;
                    startAnimation(iplay_layout_mode);
                }
            }
        }
    }

    @Override
    public void startHeart() {

    }

    @Override
    public void stopHeart() {

    }

    /**
     * The secondary progress set here is the target that safeOnTouch compares with the safe limit.
     */
    @Override
    public void refreshWebSpeedUI(int alienDoseSetPointF) {
        if (progress_speed != null) {
            //设置二级进度
            progress_speed.setSecondaryProgress(alienDoseSetPointF);
        }
    }

    /**
     * A null map is ignored and the play view keeps its points.
     */
    @Override
    public void refreshLinePoints(Map<String, Point> mLinePointMap) {
        if (mLinePointMap != null) {
            if (iplay_playView != null) {
                iplay_playView.setPointArr(mLinePointMap);
            }
        }
    }

    /**
     * Every speed update also calls refreshSpeedModeUI(0), which resets the mode icon and closes
     * the mode panel.
     */
    @Override
    public void refreshSpeedUI(int currentSpeed) {
        if (progress_speed != null) {
            progress_speed.setProgress(currentSpeed);
        }
        if (txt_speed != null) {
            txt_speed.setText("" + currentSpeed);
        }

        refreshSpeedModeUI(0);
    }

    /**
     * Mode 0 or below shows the plain icon, sets isShowMode to 0 and closes the panel; a positive
     * mode shows the selected icon, sets it to 1 and opens the panel. If an animation is running,
     * the call returns early and the end callback catches up using isShowMode.
     */
    @Override
    public void refreshSpeedModeUI(int currentSpeedMode) {
        try {
            if (currentSpeedMode <= 0) {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);

                isShowMode = 0;
                if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
                    stopAnimation(iplay_layout_mode);
                }
            } else {
                iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);

                isShowMode = 1;
                if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
                    startAnimation(iplay_layout_mode);
                }
            }

            if (mAdapter != null) {
                // Modes are 1-based and adapter positions 0-based, so mode 3 selects item 2. A
                // non-positive mode passes a negative position and skips scrolling.
                int clickPosition = currentSpeedMode - 1;
                mAdapter.setClickPosition(clickPosition);
                if (currentSpeedMode > 0) {
                    iplay_recycler_mode.smoothScrollToPosition(clickPosition);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and ignored, and the steps after it in the block are
            // skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void refreshMusicUI(int volume) {

    }

    @Override
    public void refreshVibrateLinePoints(Map<String, Point> mVibrateLinePointMap) {

    }

    @Override
    public void refreshVibrateModeUI(int currentVibrateMode) {

    }

    @Override
    public void refreshVibrateUI(int currentVibrateP) {

    }

    @Override
    public void refreshWebVibrateUI(int webVibrate) {

    }

    /**
     * Run mode 0 shows the "on" icon and 1 the "off" icon; any other value leaves the icon as it
     * is.
     */
    @Override
    public void refreshAutoUI(int runMode) {

        if (runMode == 0) {
            if (img_run_mode != null) {
                img_run_mode.setImageResource(R.mipmap.ic_auto_switch_on);
            }
        } else if (runMode == 1) {
            if (img_run_mode != null) {
                img_run_mode.setImageResource(R.mipmap.ic_auto_switch_off);
            }
        }
    }

    /**
     * Sets the start field and puts the start handle at width * value / 100 as a left margin: 30
     * on a 500 px bar gives 150 px. This needs the bar laid out. The field is updated even when
     * the width is 0, and a later call with the same value skips positioning.
     */
    @Override
    public void refreshStartPositionUI(int mPositionStart) {
        try {
            if (this.mPositionStart != mPositionStart) {
                this.mPositionStart = mPositionStart;
                //设置文本内容
                txt_position_min.setText("" + this.mPositionStart);

                //确定位置
                int width = progress_position.getWidth();
                int leftAll = (int) (width / 100.0 * mPositionStart);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout_position_min.getLayoutParams();
                params.setMargins(leftAll, 0, 0, 0);
                layout_position_min.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Right margin is width minus the stop's offset from the left: 80 on a 500 px bar gives 500 -
     * 400 = 100 px. Like the start refresh, it acts only when the value changes.
     */
    @Override
    public void refreshStopPositionUi(int mPositionEnd) {
        try {
            if (this.mPositionEnd != mPositionEnd) {
                this.mPositionEnd = mPositionEnd;
                txt_position_max.setText("" + this.mPositionEnd);

                int width = progress_position.getWidth();

                //需要计算终点位置，用宽度 - 当前位置
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout_position_max.getLayoutParams();
                params.setMargins(0, 0, (int) (width - (((width / 100.0) * mPositionEnd))), 0);
                layout_position_max.setLayoutParams(params);


                LogUtil.e("refreshStopPositionUi " + width);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device reports a smoothness level, and the seek bar works in hundreds, so level 2
     * animates the thumb from its current value to 200 over 300 ms. The text shows the level.
     */
    @Override
    public void refreshSmoothnessUI(int smooth) {
        try {
            txt_smooth.setText("" + smooth);

            //设置动画
            ValueAnimator animator = ValueAnimator.ofInt(seek_smooth.getProgress(), smooth * 100);
            //设置插补器，匀速的
            animator.setInterpolator(new LinearInterpolator());
            //设置持续时间
            animator.setDuration(300);
            //设置重复次数
            animator.setRepeatCount(0);
            //设置监听
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LogUtil.e("refreshSmoothUI:" + (Integer) (animation.getAnimatedValue()));
                    seek_smooth.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            //开始动画
            animator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Live position from the device goes to the text and the bar; each is skipped while still
     * null.
     */
    @Override
    public void refreshPositionUI(int position) {
        if (txt_position != null) {
            txt_position.setText("" + position);
        }
        if (progress_position != null) {
            progress_position.setProgress(position);
        }
    }
}
