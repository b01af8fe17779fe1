/*
 * Abstract base for control screens. It turns Bluetooth data broadcasts into calls to UI refresh
 * hooks that subclasses implement. lazyLoad registers the receiver on the host activity and
 * onDestroy unregisters it. For "CA" or "CC" packets, data0 is parsed as hex into a message code
 * and data1 into a value. The main-thread handler then routes these to the matching refresh
 * method. Outgoing speed goes straight to BleManager.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LogUtil;

public abstract class ControlFragment extends LazyLoadFragment {

	private BaseActivity baseActivity;
	
	private int speedSafe = 100;//速度上限
	private int vibrateSafe = 100;//震动上限
	
	/**
	 * Codes compared with the hex-parsed data0; for example "01" parses to 1 and selects
	 * WHAT_SPEED.
	 */
	private final int WHAT_SPEED = 1;
	private final int WHAT_MODE = 2;
	private final int WHAT_VIBRATE = 3;
	private final int WHAT_VIBRATE_MODE = 4;
	private final int WHAT_MIC = 5;
	private final int WHAT_SHAKE = 6;

	/*********************************
	 * 一拖二new 更新UI
	 **********************************/
	// UI处理
	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages come only from initBleCCData, which always sets obj to an Integer, so this
			// unboxing holds. Codes outside the four cases are ignored.
			int value = (int) msg.obj;
			switch (msg.what) {
				case WHAT_SPEED:
					refreshSpeedUI(value);
					break;
				case WHAT_MODE:
					refreshSpeedModeUI(value);
					break;
				case WHAT_VIBRATE:
					refreshVibrateUI(value);
					break;
				case WHAT_VIBRATE_MODE:
					refreshVibrateModeUI(value);
					break;
			}
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseActivity = (BaseActivity)getActivity();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver is wrapped in a try because the receiver is registered only in
		// lazyLoad. If the fragment is destroyed before that, unregistering throws and the
		// exception is caught here.
		unregisterReceiver();
	}
	
	@Override
	protected void lazyLoad() {
		init();
		setListener();
	}
	
	private void init() {
		registerReceiver();
	}
	
	private void setListener() {
	}
	/**
	 * The value is written as given; speedSafe is not applied here.
	 */
	public void sendSpeed(int speed) {
		BleManager.getInstance(baseActivity).writeSpeed(speed);
	}
	
	/**
	 * Only forwards to the subclass hook; the speedSafe field is not updated.
	 */
	public void setSpeedSafe(int value) {
		refreshSpeedSafeUI(value);
	}

	/**
	 * 注销广播
	 */
	private void unregisterReceiver() {
		try {
			baseActivity.unregisterReceiver(mReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
		intentFilter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
		baseActivity.registerReceiver(mReceiver, intentFilter);
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions share one receiver and IntentFilter, so the action string decides the
			// handling.
			final String action = intent.getAction();
			if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
				String bleType = intent.getStringExtra("bleType");
				String bleData0 = intent.getStringExtra("bleData0");
				String bleData1 = intent.getStringExtra("bleData1");
				LogUtil.e("蓝牙广播数据接收：" + bleType + ", data0:" + bleData0 + ", data1:" + bleData1);
				if ("AA".equals(bleType)) {// 主机发送APP蓝牙广播数据
					initBleAAData(bleData0, bleData1);
				}else if ("CA".equals(bleType) || "CC".equals(bleType)) {// 主机返回，更新UI；APP发送指令，成功后更新设置
					initBleCCData(bleData0, bleData1);
				}
			}else if("com.melnotra.melnotra_zh.action.receiver_socket_notify".equals(action)){
			}
		}
	};

	/**
	 * 一拖一
	 */
	private void initBleCCData(String data0, String data1) {
		try {
			LogUtil.e("data0:" + data0 + ", data1:" + data1);

			Message msg = new Message();
			// Example: data0 "03" and data1 "1E" give what 3 and value 30, so refreshVibrateUI(30)
			// runs. A null or non-hex string throws NumberFormatException, which is caught, and
			// nothing is posted.
			msg.what = Integer.valueOf(data0,16);
			msg.obj = Integer.valueOf(data1,16);
			uiHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 一拖一
	 */
	private void initBleAAData(String data0, String data1) {

	}
	/**
	 * Hooks that subclasses implement to redraw controls. Here the handler calls the speed,
	 * speed-mode, vibrate and vibrate-mode hooks, and setSpeedSafe calls refreshSpeedSafeUI.
	 */
	public abstract void refreshPositionUI(int value);

	public abstract	void refreshSpeedUI(int value);

	public abstract	void refreshSpeedSafeUI(int value);

	public abstract	void refreshSpeedModeUI(int value);

	public abstract void refreshVibrateUI(int value);

	public abstract	void refreshVibrateModeUI(int value);

	public abstract	void refreshVibrateSafeUI(int value);

	public abstract	void refreshSmoothUI(int value);


	public abstract void refreshPositionMinUI(int value);

	public abstract	void refreshPositionMaxUI(int value);

	public abstract	void refreshAutoUI(boolean isAuto);

	public abstract	void refreshMicUI(boolean isMic);

	public abstract	void refreshShakeUI(boolean isShake);



	public abstract	void refreshMusicUI(boolean isMusic);

	public abstract	void refreshShowHeart(boolean isShow);
}
