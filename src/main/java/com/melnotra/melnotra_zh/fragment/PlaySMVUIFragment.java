/*
 * Drives a two-channel control screen, speed and vibration, for a connected device. It mirrors
 * levels and modes reported by the device and by a socket peer, lets the user cap each channel
 * with a draggable safe-limit handle, and opens a mode list or vibration list in an animated
 * panel. Device data arrives as broadcasts decoded by initBleAAData and initBleCCData, and peer
 * data arrives as JSON in onNotify; both post Messages to mHandler, whose callback changes the
 * level text, progress bars, mode icons and list selection. Setup runs in stages: onCreateView
 * binds views, lazyLoad fills the lists, restores the connected device's state and registers the
 * receiver, and onDestroy unregisters it. Panel animations share inAnim and isShowMode, so a
 * request made mid-animation is replayed when the animation ends.
 */
package com.melnotra.melnotra_zh.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ControlAcceptActivity2;
import com.melnotra.melnotra_zh.ControlSponsorActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.IplayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.SocketSpeedModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.PlayView_Four;
import com.melnotra.melnotra_zh.view.VerticalProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides the parent's hooks initProductData, initBleAAData, initBleCCData and onNotify; taps on
 * the mode, vibration and music icons, the panel layouts and the list arrows all arrive in
 * onClick.
 */
public class PlaySMVUIFragment extends SocketPlayFragment implements View.OnClickListener {
	/**
	 * Host activity, cached in onCreate. It serves as the Context for BLE calls, adapters and
	 * toasts, and is the route to exit() on the two control activities.
	 */
	private BaseActivity baseActivity;

	/**
	 * Each PlayView is paired with its channel's progress bar in initView and receives point maps
	 * from onNotify.
	 */
	private PlayView_Four iplay_playView, iplay_playView_vibrate;
	private VerticalProgressBar iplay_progress_speed, iplay_progress_vibrate;
	private TextView iplay_txt_max_speed, iplay_txt_max_vibrate;
	private TextView iplay_txt_min_speed, iplay_txt_min_vibrate;
	private TextView iplay_txt_speed, iplay_txt_vibrate;

	private FrameLayout iplay_layout_mode, iplay_layout_vibration;
	private LinearLayout iplay_layout_mode_border, iplay_layout_vibration_border;
	private RecyclerView iplay_recycler_mode, iplay_recycler_vibration;
	private FrameLayout iplay_layout_arrow_up, iplay_layout_arrow_down;
	private FrameLayout iplay_layout_vibrate_arrow_up, iplay_layout_vibrate_arrow_down;
	private ImageView iplay_img_close_mode, iplay_img_close_vibration;
	private ImageView iplay_img_mode, iplay_img_music, iplay_img_vibrate;
	private ImageView iplay_img_close_left, iplay_img_close_right;
	/**
	 * Draggable handles marking each channel's safe maximum. A handle's top margin encodes the
	 * limit as the unfilled share of its progress bar's height.
	 */
	private ViewGroup iplay_layout_speed_safe, iplay_layout_vibrate_safe;
	private TextView iplay_txt_vibrate_safe, iplay_txt_speed_safe;

	private AnimatorSet mAnimatorSet;
	private Gson mGson;

	private GridLayoutManager mLayoutManager, mVibrationLayoutManager;
	private List<ProductModel.Mode> mModes, mVibrationModes;
	private IplayModeAdapter mAdapter, mVibrationAdapter;

	/**
	 * Last reported mode number. It is -1 until a report arrives and 0 after a speed change clears
	 * it; values from 1 map to adapter position value minus 1.
	 */
	private int mode = -1;
	private int vibrationMode = -1;
	private int music = 0;
	/**
	 * Caps applied to incoming speed and vibration levels in onNotify, default 100. Dragging the
	 * safe handles updates them.
	 */
	private int mSafeMax = 100;
	private int mVibrateSafeMax = 100;

	/**
	 * Touch-down y inside the handle; later move events subtract it to get the drag distance.
	 */
	private float downY;
	private float vibrateDownY;

	private int leftAction = 1;//1=抬起，0=按下事件
	private int rightAction = 1;//1=抬起，0=按下事件

	/**
	 * Message codes for mHandler; each message carries an Integer level or mode in obj.
	 */
	private final int WHAT_SPEED = 0x01;
	private final int WHAT_MODE = 0x02;
	private final int WHAT_VIBRATION_MODE = 0x05;
	private final int WHAT_MUSIC = 0x06;
	private final int WHAT_VIBRATE = 0x07;

	/**
	 * Bound to the looper of the thread that constructs the fragment. The broadcast decoders and
	 * onNotify hand all level and mode display changes to it instead of touching those views
	 * directly.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// A manual speed level ends any running mode: the mode panel closes, the icon
				// reverts to unselected, mode becomes 0 and the list selection is cleared.
				case WHAT_SPEED:
					int speed = (int) msg.obj;
					iplay_txt_speed.setText(speed + "");
					iplay_progress_speed.setProgress(speed);
					// Resetting isShowMode first means that if a panel animation is already
					// running, its end handler sees the change and closes the panels through
					// initModeShow.
					isShowMode = 0;
					if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
						stopAnimation(iplay_layout_mode);
					}
					iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
					mode = 0;
					if (mAdapter != null) {
						mAdapter.setClickPosition(-1);
					}
					break;
				// Vibration counterpart of WHAT_SPEED. It clears the vibration mode, its icon, its
				// selection and its panel.
				case WHAT_VIBRATE:
					int vibrate = (int) msg.obj;
					iplay_txt_vibrate.setText(vibrate + "");
					iplay_progress_vibrate.setProgress(vibrate);
					isShowMode = 0;
					if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
						stopAnimation(iplay_layout_vibration);
					}
					iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
					vibrationMode = 0;
					if (mVibrationAdapter != null) {
						mVibrationAdapter.setClickPosition(-1);
					}
					break;
				// Mode 0 or below deselects. Mode n from 1 opens the mode panel if it is hidden,
				// swapping out the vibration panel, then highlights the icon and selects and
				// scrolls to list position n-1. Example: mode 3 selects position 2, and mode 0
				// passes -1 to the adapter.
				case WHAT_MODE:
					mode = (int) msg.obj;
					if (mode <= 0) {
						iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
					} else {
						isShowMode = 1;
						if (iplay_layout_mode.getVisibility() != View.VISIBLE) {
							startAnimation(iplay_layout_mode, iplay_layout_vibration);
						}
						iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
					}
					if (mAdapter != null) {
						mAdapter.setClickPosition(mode - 1);
						if (mode > 0) {
							iplay_recycler_mode.smoothScrollToPosition(mode - 1);
						}
					}
					break;
				// Vibration mode from 1 opens the vibration panel in place of the mode panel. The
				// adapter gets vibrationMode minus 1 as its selected position.
				case WHAT_VIBRATION_MODE:
					vibrationMode = (int) msg.obj;
					if (vibrationMode >= 1) {
						isShowMode = 2;
						if (iplay_layout_vibration.getVisibility() != View.VISIBLE) {
							startAnimation(iplay_layout_vibration, iplay_layout_mode);
						}
						iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
					} else {
						iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
					}
					if (mVibrationAdapter != null) {
						mVibrationAdapter.setClickPosition(vibrationMode - 1);
						if (vibrationMode != 0) {
							iplay_recycler_vibration.smoothScrollToPosition(vibrationMode);
						}
					}
					break;
				// Any positive music value shows the selected voice icon and 0 shows the plain
				// one. The music click in onClick reads this field to choose open or close.
				case WHAT_MUSIC:
					music = (int) msg.obj;
					if (music > 0) {
						iplay_img_music.setImageResource(R.mipmap.ic_iplay_voice_select);
					} else {
						iplay_img_music.setImageResource(R.mipmap.ic_iplay_voice);
					}
					break;
			}
			return false;
		}
	});

	public PlaySMVUIFragment() {
	}

	/**
	 * Sets the starting safe limits. If the system recreates the fragment it uses the no-argument
	 * constructor, so both limits start at 100 again.
	 */
	public PlaySMVUIFragment(int safeMax, int vibrateSafeMax) {
		this.mSafeMax = safeMax;
		this.mVibrateSafeMax = vibrateSafeMax;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host is not a BaseActivity; every later step depends on
		// this reference.
		this.baseActivity = (BaseActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with registerReceiver in init; the helper also copes with the case where init
		// never ran and nothing was registered.
		unregisterReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only binds views here; data, listeners and the receiver wait for lazyLoad.
		View view = inflater.inflate(R.layout.fragment_iplay_smv_ui, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		iplay_playView = view.findViewById(R.id.iplay_playView);
		iplay_playView_vibrate = view.findViewById(R.id.iplay_playView_vibrate);
		iplay_progress_speed = view.findViewById(R.id.iplay_progress_speed);
		iplay_txt_max_speed = view.findViewById(R.id.iplay_txt_max_speed);
		iplay_txt_min_speed = view.findViewById(R.id.iplay_txt_min_speed);
		iplay_txt_speed = view.findViewById(R.id.iplay_txt_speed);
		iplay_progress_vibrate = view.findViewById(R.id.iplay_progress_vibrate);
		iplay_txt_max_vibrate = view.findViewById(R.id.iplay_txt_max_vibrate);
		iplay_txt_min_vibrate = view.findViewById(R.id.iplay_txt_min_vibrate);
		iplay_txt_vibrate = view.findViewById(R.id.iplay_txt_vibrate);

		iplay_layout_mode = view.findViewById(R.id.iplay_layout_mode);
		iplay_layout_mode_border = view.findViewById(R.id.iplay_layout_mode_border);
		iplay_recycler_mode = view.findViewById(R.id.iplay_recycler_mode);
		iplay_layout_arrow_up = view.findViewById(R.id.iplay_layout_arrow_up);
		iplay_layout_arrow_down = view.findViewById(R.id.iplay_layout_arrow_down);
		iplay_img_close_mode = view.findViewById(R.id.iplay_img_close_mode);
		iplay_layout_vibration = view.findViewById(R.id.iplay_layout_vibration);
		iplay_layout_vibration_border = view.findViewById(R.id.iplay_layout_vibration_border);
		iplay_recycler_vibration = view.findViewById(R.id.iplay_recycler_vibration);
		iplay_layout_vibrate_arrow_up = view.findViewById(R.id.iplay_layout_vibrate_arrow_up);
		iplay_layout_vibrate_arrow_down = view.findViewById(R.id.iplay_layout_vibrate_arrow_down);
		iplay_img_close_vibration = view.findViewById(R.id.iplay_img_close_vibration);
		iplay_img_mode = view.findViewById(R.id.iplay_img_mode);
		iplay_img_music = view.findViewById(R.id.iplay_img_music);
		iplay_img_vibrate = view.findViewById(R.id.iplay_img_vibrate);

		iplay_img_close_left = view.findViewById(R.id.iplay_img_close_left);
		iplay_img_close_right = view.findViewById(R.id.iplay_img_close_right);

		iplay_layout_speed_safe = view.findViewById(R.id.iplay_layout_speed_safe);
		iplay_layout_vibrate_safe = view.findViewById(R.id.iplay_layout_vibrate_safe);
		iplay_txt_speed_safe = view.findViewById(R.id.iplay_txt_speed_safe);
		iplay_txt_vibrate_safe = view.findViewById(R.id.iplay_txt_vibrate_safe);

		iplay_playView.setProgressBar(iplay_progress_speed);
		iplay_playView.setTouch(false);
		iplay_playView_vibrate.setProgressBar(iplay_progress_vibrate);
		iplay_playView_vibrate.setTouch(false);
	}

	/**
	 * Runs init before setListener. onClick reads mAdapter and mVibrationAdapter, which init
	 * creates, so no click can reach a null adapter.
	 */
	@Override
	protected void lazyLoad() {
		super.lazyLoad();
		init();
		setListener();
	}

	private void init() {
		mGson = new Gson();

		// Two-column grids for both lists. Whether these grids can still scroll decides which
		// arrows are shown.
		mLayoutManager = new GridLayoutManager(baseActivity, 2);
		iplay_recycler_mode.setLayoutManager(mLayoutManager);
		mVibrationLayoutManager = new GridLayoutManager(baseActivity, 2);
		iplay_recycler_vibration.setLayoutManager(mVibrationLayoutManager);

		mModes = new ArrayList<>();
		mVibrationModes = new ArrayList<>();

		// The adapters hold mModes and mVibrationModes themselves. initProductData refills those
		// same lists in place and calls notifyDataSetChanged instead of building new adapters.
		mAdapter = new IplayModeAdapter(baseActivity, mModes);
		iplay_recycler_mode.setAdapter(mAdapter);

		mVibrationAdapter = new IplayModeAdapter(baseActivity, mVibrationModes);
		iplay_recycler_vibration.setAdapter(mVibrationAdapter);

		// Must follow adapter creation because initProductData calls notifyDataSetChanged on both
		// adapters.
		initProductData();

		// Restores the connected device's last known speed, mode, vibration mode and music so the
		// screen starts in step with it. With no connected device this step is skipped and the
		// fields keep their initial values.
		BleDeviceModel bleDeviceModel = BleManager.getInstance(baseActivity).getmConnBleDevice();
		if (bleDeviceModel != null) {
			iplay_txt_speed.setText(bleDeviceModel.getSpeed() + "");
			iplay_progress_speed.setProgress(bleDeviceModel.getSpeed());

			if (bleDeviceModel.getMode() > 0) {
				iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode_select);
				if (mAdapter != null) {
					// Device mode n selects adapter position n-1, the same mapping WHAT_MODE uses.
					mAdapter.setClickPosition(bleDeviceModel.getMode() - 1);
				}
			} else {
				iplay_img_mode.setImageResource(R.mipmap.ic_iplay_mode);
			}
			if (bleDeviceModel.getVibrationMode() > 0) {
				iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration_select);
				if (mVibrationAdapter != null) {
					mVibrationAdapter.setClickPosition(bleDeviceModel.getVibrationMode() - 1);
				}
			} else {
				iplay_img_vibrate.setImageResource(R.mipmap.ic_iplay_vibration);
			}
			music = bleDeviceModel.getMusic();
			if (music > 0) {
				iplay_img_music.setImageResource(R.mipmap.ic_iplay_voice_select);
			} else {
				iplay_img_music.setImageResource(R.mipmap.ic_iplay_voice);
			}
		}

		// Sets arrow visibility for the freshly filled lists before any scroll event has fired.
		scrollModeHideImg();
		scrollVibrateHideImg();
		// Registered last, once views, adapters and mGson-independent state are ready, because the
		// receiver's handlers touch the lists and views.
		registerReceiver();
	}

	private void setListener() {
		iplay_img_close_left.setOnTouchListener(leftOnTouch);
		iplay_img_close_right.setOnTouchListener(rightOnTouch);
		// Progress bar height is 0 before layout, so the handles are placed once after the first
		// global layout. Each listener removes itself so the placement is not redone on every
		// layout pass.
		iplay_layout_speed_safe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				iplay_layout_speed_safe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				refreshSafeUI(mSafeMax);
			}
		});
		iplay_layout_vibrate_safe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				iplay_layout_vibrate_safe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				refreshVibrateSafeUI(mVibrateSafeMax);
			}
		});
		// Dragging a handle changes that channel's safe limit and may push a new level to the
		// device.
		iplay_layout_speed_safe.setOnTouchListener(speedSafeOnTouch);
		iplay_layout_vibrate_safe.setOnTouchListener(vibrateSafeOnTouch);

		iplay_img_mode.setOnClickListener(this);
		iplay_img_vibrate.setOnClickListener(this);
		iplay_img_music.setOnClickListener(this);

		iplay_layout_mode.setOnClickListener(this);
		iplay_layout_vibration.setOnClickListener(this);
		iplay_layout_mode_border.setOnClickListener(this);
		iplay_layout_vibration_border.setOnClickListener(this);

		iplay_layout_arrow_up.setOnClickListener(this);
		iplay_layout_arrow_down.setOnClickListener(this);
		iplay_layout_vibrate_arrow_up.setOnClickListener(this);
		iplay_layout_vibrate_arrow_down.setOnClickListener(this);

		// Each scroll re-checks whether the up and down arrows still have somewhere to go.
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
	}

	/**
	 * Places the speed handle so its top margin equals the unfilled part of the bar for
	 * safeProgress percent. Example: height 400 and safeProgress 75 give 400 - 4 * 75 = 100. Only
	 * LinearLayout and FrameLayout params receive the margin; with any other parent type the
	 * handle keeps its old position.
	 */
	private void refreshSafeUI(int safeProgress) {
		iplay_txt_speed_safe.setText(safeProgress + "");

		double height = iplay_progress_speed.getHeight();
		int margin = (int) (height - height / 100 * safeProgress);
		ViewGroup.LayoutParams layoutParams = iplay_layout_speed_safe.getLayoutParams();
		if (iplay_layout_speed_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) layoutParams).setMargins(0, margin, 0, 0);
		} else if (iplay_layout_speed_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) layoutParams).setMargins(0, margin, 0, 0);
		}
		iplay_layout_speed_safe.setLayoutParams(layoutParams);
	}

	/**
	 * Same placement as refreshSafeUI, for the vibration bar and its handle.
	 */
	private void refreshVibrateSafeUI(int safeProgress) {
		iplay_txt_vibrate_safe.setText(safeProgress + "");

		double height = iplay_progress_vibrate.getHeight();
		int margin = (int) (height - height / 100 * safeProgress);
		ViewGroup.LayoutParams layoutParams = iplay_layout_vibrate_safe.getLayoutParams();
		if (iplay_layout_vibrate_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) layoutParams).setMargins(0, margin, 0, 0);
		} else if (iplay_layout_vibrate_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) layoutParams).setMargins(0, margin, 0, 0);
		}
		iplay_layout_vibrate_safe.setLayoutParams(layoutParams);
	}

	/**
	 * Refills both lists from the application's product model and shows the music icon only when
	 * the product's music value is 1. Returns without any change when no model is loaded. Called
	 * from init and again on each product_info broadcast.
	 */
	@Override
	public void initProductData() {
		ProductModel productModel = MyApplication.getApplication().getmProductModel();
		if (productModel == null) return;

		// 模式
		mModes.clear();
		if (MyApplication.getApplication().getmProductModel().getModes() != null) {
			// Arrays.asList wraps the product's array, and addAll copies its elements into the
			// list the adapter holds.
			List<ProductModel.Mode> lt = Arrays.asList(productModel.getModes());
			mModes.addAll(lt);
		}
		mAdapter.notifyDataSetChanged();
		scrollModeHideImg();

		// 震动
		mVibrationModes.clear();
		if (productModel.getVibrations() != null) {
			List<ProductModel.Mode> lt = Arrays.asList(productModel.getVibrations());
			mVibrationModes.addAll(lt);
		}
		mVibrationAdapter.notifyDataSetChanged();
		scrollVibrateHideImg();

		// 音乐
		if (productModel.getMusic() == 1) {
			iplay_img_music.setVisibility(View.VISIBLE);
		} else {
			iplay_img_music.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the down arrow when the list cannot scroll further down and the up arrow when it is
	 * already at the top. An arrow is shown again only if it is INVISIBLE, so one set to GONE
	 * stays hidden.
	 */
	private void scrollModeHideImg() {
		if (!iplay_recycler_mode.canScrollVertically(1)) {
			iplay_layout_arrow_down.setVisibility(View.INVISIBLE);
		} else {
			if (iplay_layout_arrow_down.getVisibility() == View.INVISIBLE) {
				iplay_layout_arrow_down.setVisibility(View.VISIBLE);
			}
		}
		if (!iplay_recycler_mode.canScrollVertically(-1)) {
			iplay_layout_arrow_up.setVisibility(View.INVISIBLE);
		} else {
			if (iplay_layout_arrow_up.getVisibility() == View.INVISIBLE) {
				iplay_layout_arrow_up.setVisibility(View.VISIBLE);
			}
		}
	}

	private void scrollVibrateHideImg() {
		if (!iplay_recycler_vibration.canScrollVertically(1)) {
			iplay_layout_vibrate_arrow_down.setVisibility(View.INVISIBLE);
		} else {
			if (iplay_layout_vibrate_arrow_down.getVisibility() == View.INVISIBLE) {
				iplay_layout_vibrate_arrow_down.setVisibility(View.VISIBLE);
			}
		}
		if (!iplay_recycler_vibration.canScrollVertically(-1)) {
			iplay_layout_vibrate_arrow_up.setVisibility(View.INVISIBLE);
		} else {
			if (iplay_layout_vibrate_arrow_up.getVisibility() == View.INVISIBLE) {
				iplay_layout_vibrate_arrow_up.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * inAnim blocks new panel animations while one runs. isShowMode records the wanted panel: 0
	 * none, 1 the mode list, 2 the vibration list.
	 */
	private boolean inAnim = false;
	private int isShowMode = 0;
	private int animationDuration = 300;

	/**
	 * Brings the panels in line with isShowMode after an animation ends with a different value
	 * than it started with. 0 shrinks whichever panel is visible; 1 or 2 grows that panel and
	 * shrinks the other.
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
	 * Grows layout from scale 0 to 1, first shrinking stopLayout if it is visible. Returns at once
	 * while another animation runs. The snapshot of isShowMode lets onAnimationEnd replay a change
	 * made meanwhile through initModeShow.
	 */
	private void startAnimation(FrameLayout layout, FrameLayout stopLayout) {
		if (inAnim) return;

		final int currentShowMode = isShowMode;
		ObjectAnimator scale_x = ObjectAnimator.ofFloat(layout, "scaleX", 0, 1);
		ObjectAnimator scale_y = ObjectAnimator.ofFloat(layout, "scaleY", 0, 1);
		scale_x.setDuration(animationDuration);
		scale_y.setDuration(animationDuration);
		scale_x.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				// inAnim is set when the grow actually starts; during a preceding shrink it is
				// held by the shrink's own listener.
				inAnim = true;
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				inAnim = false;
				if (currentShowMode != isShowMode) {
					initModeShow();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		// Chained set: the old panel shrinks on both axes, and only after that does the new one
		// grow, so both panels are never fully shown together. Only the x animators carry
		// listeners, since each pair runs for the same duration.
		if (stopLayout != null && stopLayout.getVisibility() == View.VISIBLE) {
			ObjectAnimator prevScaleX = ObjectAnimator.ofFloat(stopLayout, "scaleX", 1, 0);
			ObjectAnimator prevScaleY = ObjectAnimator.ofFloat(stopLayout, "scaleY", 1, 0);
			prevScaleX.setDuration(animationDuration);
			prevScaleY.setDuration(animationDuration);
			prevScaleX.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					inAnim = true;
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					inAnim = false;
					// GONE after the shrink, so the hidden panel stops taking layout space and
					// clicks.
					stopLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			mAnimatorSet = new AnimatorSet();
			mAnimatorSet.play(prevScaleX).with(prevScaleY);
			mAnimatorSet.play(prevScaleX).before(scale_x);
			mAnimatorSet.play(scale_x).with(scale_y);
			mAnimatorSet.start();
		} else {
			// With nothing to swap out, an already visible panel is left as it is and no animation
			// runs.
			if (layout.getVisibility() != View.VISIBLE) {
				mAnimatorSet = new AnimatorSet();
				mAnimatorSet.playTogether(scale_x, scale_y);
				mAnimatorSet.start();
			}
		}
	}

	/**
	 * Shrinks one panel to scale 0 and sets it GONE at the end. It is skipped entirely while
	 * another animation runs; the caller's change is then picked up only if isShowMode differs
	 * when that animation ends.
	 */
	private void stopAnimation(FrameLayout layout) {
		if (inAnim) return;

		final int currentShowMode = isShowMode;
		// 自身缩放
		ObjectAnimator self_scale_x = ObjectAnimator.ofFloat(layout, "scaleX", 1, 0);
		ObjectAnimator self_scale_y = ObjectAnimator.ofFloat(layout, "scaleY", 1, 0);
		self_scale_x.setDuration(animationDuration);
		self_scale_y.setDuration(animationDuration);
		self_scale_x.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				inAnim = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				inAnim = false;
				layout.setVisibility(View.GONE);
				if (currentShowMode != isShowMode) {
					initModeShow();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(self_scale_x, self_scale_y);
		mAnimatorSet.start();
	}

	/**
	 * Plays the iplay_exit_anim resource on a close button. clearAnimation and reset restart it
	 * from the beginning even if it was still running, and setFillAfter keeps its final frame.
	 */
	public void shakeAnimation(View view) {
		view.clearAnimation();
		Animation shakeAnim = AnimationUtils.loadAnimation(baseActivity, R.anim.iplay_exit_anim);
		shakeAnim.reset();
		shakeAnim.setFillAfter(true);
		view.startAnimation(shakeAnim);
	}

	/**
	 * Exits only when both close buttons are held at once. Each button whose flag is still 1 (not
	 * held) shakes and shows the exitGameNote hint, so holding only the left button shakes the
	 * right one.
	 */
	private void exitIPlay() {
		if (leftAction == 0 && rightAction == 0) {
			if (baseActivity instanceof ControlSponsorActivity2) {
				((ControlSponsorActivity2) baseActivity).exit();
			} else if (baseActivity instanceof ControlAcceptActivity2) {
				((ControlAcceptActivity2) baseActivity).exit();
			}
		}

		if (leftAction == 1) {
			LogUtil.e("onTouch 左抖动");
			shakeAnimation(iplay_img_close_left);

			String exitGameNote = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
			ToastUtil.showShortToastCenter(baseActivity, exitGameNote);
		}

		if (rightAction == 1) {
			LogUtil.e("onTouch 右抖动");
			shakeAnimation(iplay_img_close_right);

			String exitGameNote = LanguageUtil.getLanguageByKey(baseActivity, "exitGameNote");
			ToastUtil.showShortToastCenter(baseActivity, exitGameNote);
		}
	}

	/**
	 * Records the press state of the left close button and checks for exit on every press. Only
	 * DOWN and UP change the flag. Returning true keeps the whole gesture on this view so its UP
	 * event arrives here.
	 */
	private View.OnTouchListener leftOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					leftAction = 0;
					exitIPlay();
					break;

				case MotionEvent.ACTION_UP:
					leftAction = 1;
					break;
			}
			LogUtil.e("left action:" + event.getAction());
			return true;
		}
	};

	/**
	 * Mirror of leftOnTouch for the right close button.
	 */
	private View.OnTouchListener rightOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					rightAction = 0;
					exitIPlay();
					break;

				case MotionEvent.ACTION_UP:
					rightAction = 1;
					break;
			}
			LogUtil.e("right action:" + event.getAction());
			return true;
		}
	};

	/**
	 * Drags the speed handle vertically. The new top is the current top plus the finger's movement
	 * since DOWN, clamped to 0..bar height, then turned back into a limit. (int)(marginTop *
	 * 100.0) is divided by the height as integers and subtracted from 100. Example: height 400 and
	 * marginTop 100 give 10000 / 400 = 25, so the limit is 75.
	 */
	private View.OnTouchListener speedSafeOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// getY is relative to the handle, which moves with the finger, so each move
					// adds only the movement since the last layout to getTop.
					downY = event.getY();
					LogUtil.e("onTouch Down:" + downY);
					break;

				case MotionEvent.ACTION_MOVE:
					float y = event.getY();
					float distance = y - downY;
					int marginTop = (int) (v.getTop() + distance);
					if (marginTop < 0) {
						marginTop = 0;
					} else if (marginTop > iplay_progress_speed.getHeight()) {
						marginTop = iplay_progress_speed.getHeight();
					}

					ViewGroup.LayoutParams layoutParams = iplay_layout_speed_safe.getLayoutParams();
					if (iplay_layout_speed_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
						((LinearLayout.LayoutParams) layoutParams).setMargins(0, marginTop, 0, 0);
					} else if (iplay_layout_speed_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						((FrameLayout.LayoutParams) layoutParams).setMargins(0, marginTop, 0, 0);
					}
					iplay_layout_speed_safe.setLayoutParams(layoutParams);

					int safeProgress = 100 - (int) (marginTop * 100.0) / iplay_progress_speed.getHeight();
					iplay_txt_speed_safe.setText(safeProgress + "");
					mSafeMax = safeProgress;
					// onSetSafeMax receives every new limit during the drag, not only at release.
					onSetSafeMax(mSafeMax);

					// Secondary progress holds the level the peer last requested in onNotify. A
					// limit below it is written to the device as the new speed; a limit at or
					// above it restores the requested level, unless the bar already shows that
					// level. Example: requested 80 and shown 60; dragging to 50 writes 50,
					// dragging to 90 writes 80.
					if (safeProgress >= 0 && safeProgress < iplay_progress_speed.getSecondaryProgress()) {
						BleManager.getInstance(baseActivity).writeSpeed(safeProgress);
					} else if (safeProgress >= iplay_progress_speed.getSecondaryProgress() && iplay_progress_speed.getSecondaryProgress() != iplay_progress_speed.getProgress()) {
						BleManager.getInstance(baseActivity).writeSpeed(iplay_progress_speed.getSecondaryProgress());
					}
					break;
			}
			return true;
		}
	};

	/**
	 * Vibration counterpart of speedSafeOnTouch, writing vibration levels instead of speed.
	 */
	private View.OnTouchListener vibrateSafeOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					vibrateDownY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					float y = event.getY();
					float distance = y - vibrateDownY;
					int marginTop = (int) (v.getTop() + distance);
					if (marginTop < 0) {
						marginTop = 0;
					} else if (marginTop > iplay_progress_vibrate.getHeight()) {
						marginTop = iplay_progress_vibrate.getHeight();
					}

					ViewGroup.LayoutParams layoutParams = iplay_layout_vibrate_safe.getLayoutParams();
					if (iplay_layout_vibrate_safe.getLayoutParams() instanceof LinearLayout.LayoutParams) {
						((LinearLayout.LayoutParams) layoutParams).setMargins(0, marginTop, 0, 0);
					} else if (iplay_layout_vibrate_safe.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						((FrameLayout.LayoutParams) layoutParams).setMargins(0, marginTop, 0, 0);
					}
					iplay_layout_vibrate_safe.setLayoutParams(layoutParams);

					int safeProgress = 100 - (int) (marginTop * 100.0) / iplay_progress_vibrate.getHeight();
					iplay_txt_vibrate_safe.setText(safeProgress + "");
					mVibrateSafeMax = safeProgress;
					onSetVibrateSafeMax(mVibrateSafeMax);

					if (safeProgress >= 0 && safeProgress < iplay_progress_vibrate.getSecondaryProgress()) {
						BleManager.getInstance(baseActivity).writeVibrate(safeProgress);
					} else if (safeProgress >= iplay_progress_vibrate.getSecondaryProgress() && iplay_progress_vibrate.getSecondaryProgress() != iplay_progress_vibrate.getProgress()) {
						BleManager.getInstance(baseActivity).writeVibrate(iplay_progress_vibrate.getSecondaryProgress());
					}
					break;
			}
			return true;
		}
	};

	/**
	 * Android throws when unregistering a receiver that was never registered, so the exception is
	 * caught and logged.
	 */
	private void unregisterReceiver() {
		try {
			baseActivity.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listens on the host activity for product info updates and for data relayed from the BLE
	 * layer.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melnotra.melnotra_zh.action.product_info");
		filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
		baseActivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * Routes by action. product_info reloads the lists; BLE data is dispatched by bleType, with AA
	 * going to initBleAAData, CA or CC going to initBleCCData, and any other type ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melnotra.melnotra_zh.action.product_info".equals(action)) {
				initProductData();

			} else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
				String bleType = intent.getStringExtra("bleType");
				String data0 = intent.getStringExtra("bleData0");
				String data1 = intent.getStringExtra("bleData1");
				LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + data0 + ", data1:" + data1);
				if ("AA".equals(bleType)) {// 接收
					initBleAAData(data0, data1);

				} else if ("CA".equals(bleType) || "CC".equals(bleType)) {// 返回
					initBleCCData(bleType, data0, data1);
				}
			}
		}
	};

	/**
	 * Decodes reports the device sends unprompted. data0 picks the command and data1 carries a hex
	 * value parsed with radix 16. Parse failures are caught and logged, and unknown commands are
	 * ignored.
	 */
	@Override
	public void initBleAAData(String data0, String data1) {
		switch (data0) {
			case "02":// 速度、震动、音乐全部归零
				try {
					int value = 0;
					Message msg = new Message();
					msg.what = WHAT_SPEED;
					msg.obj = value;
					mHandler.sendMessage(msg);

					Message msgVibrate = new Message();
					msgVibrate.what = WHAT_VIBRATE;
					msgVibrate.obj = 0;
					mHandler.sendMessage(msgVibrate);

					Message msgMusic = new Message();
					msgMusic.what = WHAT_MUSIC;
					msgMusic.obj = 0;
					mHandler.sendMessage(msgMusic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "03"://设置速度
			case "04":
				try {
					// Hex value clamped to 0..100. For example "32" parses to 50, while "C8"
					// parses to 200 and is clamped to 100.
					int speedProgress = Integer.valueOf(data1, 16);
					if (speedProgress > 100) {
						speedProgress = 100;
					} else if (speedProgress < 0) {
						speedProgress = 0;
					}
					Message msg = new Message();
					msg.what = WHAT_SPEED;
					msg.obj = speedProgress;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "05"://设置模式
				try {
					int mode = Integer.valueOf(data1, 16);
					Message msg = new Message();
					msg.what = WHAT_MODE;
					msg.obj = mode;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "06"://设置震动模式
				try {
					// Applied only when a product model is loaded, its climax value is not 1 and
					// its type is "sm2"; otherwise the report is dropped.
					ProductModel productModel = MyApplication.getApplication().getmProductModel();
					if (productModel != null && productModel.getClimax() != 1) {
						if ("sm2".equals(productModel.getType())) {
							int mode = Integer.valueOf(data1, 16);
							Message msg = new Message();
							msg.what = WHAT_VIBRATION_MODE;
							msg.obj = mode;
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "07"://设置音乐
				try {
					ProductModel productModel = MyApplication.getApplication().getmProductModel();
					// Applied only when the product's music value is 1; otherwise the report is
					// dropped.
					if (productModel != null && productModel.getMusic() == 1) {
						Message msg = new Message();
						msg.what = WHAT_MUSIC;
						msg.obj = Integer.valueOf(data1, 16);
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Decodes replies to commands sent to the device, with the same data0/data1 layout as
	 * initBleAAData. Here "04" is a vibration level, whereas in AA reports "04" is a speed level;
	 * mode and vibration mode are applied with no product checks.
	 */
	@Override
	public void initBleCCData(String bleType, String data0, String data1) {
		switch (data0) {
			case "01"://音乐
				try {
					Message msgMusic = new Message();
					// B0 turns music off and B1 turns it on; any other value sends nothing.
					if ("B0".equals(data1)) {
						msgMusic.what = WHAT_MUSIC;
						msgMusic.obj = 0;
						mHandler.sendMessage(msgMusic);
					} else if ("B1".equals(data1)) {
						msgMusic.what = WHAT_MUSIC;
						msgMusic.obj = 1;
						mHandler.sendMessage(msgMusic);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "02":// 速度、震动、音乐全部归零
				try {
					int value = 0;
					Message msg = new Message();
					msg.what = WHAT_SPEED;
					msg.obj = value;
					mHandler.sendMessage(msg);

					Message msgVibrate = new Message();
					msgVibrate.what = WHAT_VIBRATE;
					msgVibrate.obj = 0;
					mHandler.sendMessage(msgVibrate);

					Message msgMusic = new Message();
					msgMusic.what = WHAT_MUSIC;
					msgMusic.obj = 0;
					mHandler.sendMessage(msgMusic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "03"://设置速度
				try {
					int speedProgress = Integer.valueOf(data1, 16);
					if (speedProgress > 100) {
						speedProgress = 100;
					} else if (speedProgress < 0) {
						speedProgress = 0;
					}
					Message msg = new Message();
					msg.what = WHAT_SPEED;
					msg.obj = speedProgress;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "04"://设置震动
				try {
					// Clamped to 0..100 like the speed value.
					int vibrateProgress = Integer.valueOf(data1, 16);
					if (vibrateProgress > 100) {
						vibrateProgress = 100;
					} else if (vibrateProgress < 0) {
						vibrateProgress = 0;
					}
					Message msg = new Message();
					msg.what = WHAT_VIBRATE;
					msg.obj = vibrateProgress;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "05":
				try {
					int mode = Integer.valueOf(data1, 16);
					Message msg = new Message();
					msg.what = WHAT_MODE;
					msg.obj = mode;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "06":
				try {
					int vibrationMode = Integer.valueOf(data1, 16);
					Message msg = new Message();
					msg.what = WHAT_VIBRATION_MODE;
					msg.obj = vibrationMode;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Handles JSON from the socket peer; only messages with success 1 are used. setSpeed carries a
	 * level and optional line points for one channel, and setMode carries a mode for either list.
	 * It uses mGson from init, and any exception is caught and logged.
	 */
	@Override
	public void onNotify(String message) {
		try {
			LogUtil.e("PlaySMFragment onNotify:" + message);
			SocketSpeedModel model = mGson.fromJson(message, SocketSpeedModel.class);
			if (model == null || model.getSuccess() != 1) return;

			if ("setSpeed".equals(model.getAction())) {
				// When lines is a JSON object, it maps keys to {x, y} objects. Each becomes a
				// Point, and the whole map goes to the vibrate view for type V or the speed view
				// otherwise.
				if (model.getLines() != null) {
					if (model.getLines().isJsonObject()) {
						JsonObject locationJson = (JsonObject) model.getLines();
						Map<String, Point> linkedHashMap = new HashMap<>();
						for (String key : locationJson.keySet()) {
							JsonObject elementJson = locationJson.getAsJsonObject(key);
							int x = elementJson.get("x").getAsInt();
							int y = elementJson.get("y").getAsInt();
							linkedHashMap.put(key, new Point(x, y));
							LogUtil.e("WebSocket line key:" + key + ", value:" + elementJson);
						}

						if (("V").equals(model.getType())) {
							iplay_playView_vibrate.setPointArr(linkedHashMap);
						} else {
							iplay_playView.setPointArr(linkedHashMap);
						}
					}
				}

				// Clamps the requested level to 0..100. The secondary bar shows the full request,
				// while the applied level is further capped at the channel's safe limit. Example:
				// a request of 90 with mSafeMax 70 sets secondary progress 90 and speed 70.
				int speed = model.getSpeed();
				int finalSpeed = speed;
				if (speed > 100) {
					finalSpeed = 100;
				} else if (speed < 0) {
					finalSpeed = 0;
				}

				if ("V".equals(model.getType())) {
					final int speedProgress = finalSpeed;
					// Posted to the UI thread rather than set here. The safe-handle drag later
					// compares the limit against this value.
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iplay_progress_vibrate.setSecondaryProgress(speedProgress);
						}
					});

					if (finalSpeed > mVibrateSafeMax) finalSpeed = mVibrateSafeMax;
					Message msg = new Message();
					msg.what = WHAT_VIBRATE;
					msg.obj = finalSpeed;
					mHandler.sendMessage(msg);

				} else {
					final int speedProgress = finalSpeed;
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iplay_progress_speed.setSecondaryProgress(speedProgress);
						}
					});

					if (finalSpeed > mSafeMax) finalSpeed = mSafeMax;
					Message msg = new Message();
					msg.what = WHAT_SPEED;
					msg.obj = finalSpeed;
					mHandler.sendMessage(msg);
				}

			} else if ("setMode".equals(model.getAction())) {
				// Type modes goes to WHAT_MODE and vibrations to WHAT_VIBRATION_MODE; other types
				// are ignored.
				if ("modes".equals(model.getType())) {
					Message msg = new Message();
					msg.what = WHAT_MODE;
					msg.obj = model.getMode();
					mHandler.sendMessage(msg);

				} else if ("vibrations".equals(model.getType())) {
					Message msg = new Message();
					msg.what = WHAT_VIBRATION_MODE;
					msg.obj = model.getMode();
					mHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 选择模式、震动
			case R.id.iplay_img_mode:
				// Toggles the mode panel: closes it when visible, otherwise sets isShowMode to 1
				// and opens it, shrinking the vibration panel first if that is showing. Taps are
				// ignored while an animation runs.
				if (!inAnim) {
					if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
						stopAnimation(iplay_layout_mode);
					} else {
						// Set before the call so the animation's snapshot of isShowMode matches
						// it.
						isShowMode = 1;
						if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
							startAnimation(iplay_layout_mode, iplay_layout_vibration);
						} else {
							startAnimation(iplay_layout_mode, null);
						}
					}
				}
				break;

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

			// 音量
			case R.id.iplay_img_music:
				// Sends the opposite of the current music state. music and the icon change only
				// when the device's report comes back through WHAT_MUSIC.
				if (music > 0) {
					BleManager.getInstance(baseActivity).writeCloseVoice();
				} else {
					BleManager.getInstance(baseActivity).writeOpenVoice();
				}
				break;

			// A tap on either panel layout itself closes every visible panel.
			case R.id.iplay_layout_mode:
			case R.id.iplay_layout_vibration:
				if (iplay_layout_mode.getVisibility() == View.VISIBLE) {
					stopAnimation(iplay_layout_mode);
				}
				if (iplay_layout_vibration.getVisibility() == View.VISIBLE) {
					stopAnimation(iplay_layout_vibration);
				}
				break;

			// 边框点击不做处理，避免关闭面板
			case R.id.iplay_layout_mode_border:
			case R.id.iplay_layout_vibration_border:
				break;

			// 上下切换
			case R.id.iplay_layout_arrow_up:
				// With more than one item, the arrows jump straight to the first or last item
				// rather than scrolling a page; the same applies to the vibration arrows below.
				if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
					iplay_recycler_mode.smoothScrollToPosition(0);
				}
				break;

			case R.id.iplay_layout_arrow_down:
				if (iplay_recycler_mode != null && mAdapter.getItemCount() > 1) {
					iplay_recycler_mode.smoothScrollToPosition(mAdapter.getItemCount() - 1);
				}
				break;

			// 震动切换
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
}
