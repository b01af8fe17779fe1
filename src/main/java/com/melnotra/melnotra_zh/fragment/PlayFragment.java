/*
 * Displays a paged list of play modes fetched from a server, along with the current Bluetooth
 * connection state and a battery gauge for the connected device. onCreate registers the launcher
 * that asks the user to enable Bluetooth, and onCreateView binds the views and creates an empty
 * list shared with the adapter. When lazyLoad runs, init loads the background, reflects the BLE
 * status, starts a refresh, shows the one-time guide and registers the broadcast receiver;
 * setListener then wires pull-to-refresh and load-more to playModeList. The paging cursor
 * mRequestId is shared between those requests and their responses, and the receiver redraws the
 * battery whenever matching BLE data arrives.
 */
package com.melnotra.melnotra_zh.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.BluetootListActivity;
import com.melnotra.melnotra_zh.MainActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.PlayModeAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.PlayModeListModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.popup.MoreAttachPopup2;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.yhao.floatwindow.FloatWindow;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

public class PlayFragment extends LazyLoadFragment implements View.OnClickListener {

  private ImageView mImgBluetooth;
  private TextView mTxtBluetooth;
  private ImageView mImgDevice;
  private RetrofitRequest baseRequest;
  private SmartRefreshLayout mRefreshLayout;
  /**
   * Sent as the location of every list request and given to the adapter; the shown code never
   * changes it.
   */
  private String mRequestType = "top";
  /**
   * Paging cursor: null or empty asks for the first page and makes onSuccess clear the list. It is
   * replaced by each non-empty cursor the server returns.
   */
  private String mRequestId;
  private LinearLayoutManager mLayoutManager;
  private RecyclerView mRecyclerView;
  private List<PlayModeModel> mList;
  private PlayModeAdapter mAdapter;
  private MainActivity mainActivity;
  private ConstraintLayout mLayoutBattery;
  private View mViewBattery;
  private ImageView mImgBattery;
  private ImageView mBgBattery;
  private MoreAttachPopup2 moreAttachPopup2;
  /**
   * Registered in onCreate because registerForActivityResult must be called before the fragment is
   * started.
   */
  private ActivityResultLauncher mBluetoothLauncher;
  private OkHttpClient httpClient;
  private WebSocket mWebSocket;

  public static final int WHAT_HIDE_TIP = 3;
  /**
   * Only WHAT_HIDE_TIP is handled: it dismisses the guide popup when it is sent 8000 ms after
   * showBluetoothGuide shows it.
   */
  private Handler mHandler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(@NonNull Message message) {
      switch (message.what) {
        case WHAT_HIDE_TIP:
          if (moreAttachPopup2 != null) {
            moreAttachPopup2.dismiss();
          }
          break;
        default:
          break;
      }
      return false;
    }
  });

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainActivity = (MainActivity) getActivity();

    initActivityResult();
  }

  @Override public void onResume() {
    super.onResume();
    // While the "remote_float_window" floating window is showing, the list is hidden. It is
    // restored when that window is gone or missing.
    if (FloatWindow.get("remote_float_window") != null
        && FloatWindow.get("remote_float_window").isShowing()) {
      mRefreshLayout.setVisibility(View.GONE);
    } else {
      if (mRefreshLayout.getVisibility() == View.GONE) {
        mRefreshLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (moreAttachPopup2 != null) {
      moreAttachPopup2.dismiss();
    }
    // The receiver is registered only when lazyLoad has run. If it never ran, unregisterReceiver
    // throws and the exception is caught here.
    try {
      mainActivity.unregisterReceiver(mReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_play, null);
    mImgBluetooth = view.findViewById(R.id.play_img_bluetooth);
    mTxtBluetooth = view.findViewById(R.id.play_txt_bluetooth);
    mImgDevice = view.findViewById(R.id.play_img_device);
    mRefreshLayout = view.findViewById(R.id.play_refreshLayout);
    mRecyclerView = view.findViewById(R.id.play_recycler_view);
    mLayoutBattery = view.findViewById(R.id.layout_battery);
    mViewBattery = view.findViewById(R.id.view_battery);
    mImgBattery = view.findViewById(R.id.img_battery);
    mBgBattery = view.findViewById(R.id.bg_battery);

    // Shown until changeBluetooth(1) replaces it with the stored device name.
    LanguageUtil.setText(mainActivity, mTxtBluetooth, "deviceNotConnect");

    // Top padding equal to the status bar height keeps the content below the status bar.
    view.setPadding(0, MeasureUtil.getStatusBarHeight(mainActivity), 0, 0);

    baseRequest = new RetrofitRequest();
    mLayoutManager = new LinearLayoutManager(mainActivity);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mList = new ArrayList<>();
    // The adapter keeps this same mList instance, so clearing or adding to mList and then
    // notifying is how rows change.
    mAdapter = new PlayModeAdapter(mainActivity, mList, mRequestType);
    mRecyclerView.setAdapter(mAdapter);

    return view;
  }

  @Override protected void lazyLoad() {
    init();
    setListener();
  }

  private void init() {
    // 设置设备背景
    String backgroundUrl = (String) SharedPreferencesUtil.get(mainActivity, "mainBackgroundUrl");
    // Without a stored URL, mImgDevice keeps whatever image the layout gives it. Otherwise Glide
    // sets the drawable once it has loaded.
    if (!TextUtils.isEmpty(backgroundUrl)) {
      Glide.with(mainActivity).load(backgroundUrl).into(new SimpleTarget<Drawable>() {
        @Override public void onResourceReady(@NonNull Drawable resource,
            @Nullable Transition<? super Drawable> transition) {
          mImgDevice.setImageDrawable(resource);
        }
      });
    }
    DisplayMetrics dm = new DisplayMetrics();
    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;
    // The screen size in pixels is handed to the SocketManager singleton.
    SocketManager.getInstance().setScreenSize(screenWidth, screenHeight);
    // 获取蓝牙连接状态
    if (BleManager.getInstance(mainActivity).getStatus() == 2) {
      changeBluetooth(1);
    }
    // 刷新列表数据
    autoRefreshTop();

    showBluetoothGuide();
    // 广播监听
    makeFilter();
  }

  /**
   * 显示蓝牙没连接上的提示
   */
  private void showBluetoothGuide() {
    // This listener is never removed, so it runs on every layout pass. Clearing the application's
    // guide flag after the first show is what stops the popup from appearing again.
    mImgBluetooth.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            // 是否显示新手引导
            if (MyApplication.getApplication().isBluetoothShowGuide()) {
              String txt = LanguageUtil.getLanguageByKey(mainActivity, "bluetoothNotConnected");
              moreAttachPopup2 = new MoreAttachPopup2(mainActivity, txt);
              moreAttachPopup2.showDownPop(mImgBluetooth);
              MyApplication.getApplication().setBluetoothShowGuide(false);

              mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TIP, 8000);
            }
          }
        });
  }

  /**
   * 控件按键监听
   */
  private void setListener() {
    mImgBluetooth.setOnClickListener(this);
    // 下拉刷新事件
    mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
      // Load-more keeps the current cursor and passes clear = 0.
      @Override public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        playModeList(mRequestType, 0, mRequestId);
      }

      @Override public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Refresh resets the cursor and passes clear = 1, so onSuccess empties the list before
        // adding the first page.
        mRequestId = "";
        playModeList(mRequestType, 1, mRequestId);
      }
    });
  }

  /**
   * 改变蓝牙连接状态显示
   */
  public void changeBluetooth(int status) {
    LogUtil.e("changeBluetooth state:" + status);

    // A battery value of -1 hides the gauge. With no connected device, changeBatteryView is called
    // but does nothing, because it needs a device.
    if (BleManager.getInstance(mainActivity).getmConnBleDevice() != null && BleManager.getInstance(
        mainActivity).getmConnBleDevice().getBattery() == -1) {
      mLayoutBattery.setVisibility(View.GONE);
    } else {
      changeBatteryView();
    }
    // Status 1 means connected: it shows the connect icon and the name saved under
    // "bluetoothConnName", and dismisses the guide popup.
    if (status == 1) {
      mImgBluetooth.setImageDrawable(
          getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));

      String name = (String) SharedPreferencesUtil.get(mainActivity, "bluetoothConnName");
      mTxtBluetooth.setTextColor(getResources().getColor(R.color.white));
      mTxtBluetooth.setText(name);
      if (moreAttachPopup2 != null) {
        moreAttachPopup2.dismiss();
      }
    } else {
      mImgBluetooth.setImageDrawable(
          getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
      mTxtBluetooth.setTextColor(getResources().getColor(R.color.gray9));
      LanguageUtil.setText(mainActivity, mTxtBluetooth, "deviceNotConnect");
      // On disconnect the list is refreshed, because each list request carries the current device
      // code.
      autoRefreshTop();
    }
  }

  /**
   * 刷新列表
   */
  public void autoRefreshTop() {
    LogUtil.e("刷新界面：" + MyApplication.getApplication().getDeviceCode());
    // The null checks let this be called before onCreateView has created the adapter and the
    // refresh layout.
    if (mAdapter != null) {
      mAdapter.dissMorePopup();
    }
    if (mRefreshLayout != null) {
      mRefreshLayout.autoRefresh();
    }
  }

  /**
   * 结果回调
   */
  private void initActivityResult() {
    // 在初始化的时候，需要初始化launcher
    mBluetoothLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              // 回调需要做的事情，这种是一个接口回调
              @Override public void onActivityResult(ActivityResult result) {
                // Opens the device list only after the user has turned Bluetooth on. A cancel is
                // only logged.
                if (result.getResultCode() == Activity.RESULT_OK) {
                  LogUtil.e("蓝牙打开");
                  Intent intent = new Intent(mainActivity, BluetootListActivity.class);
                  startActivity(intent);
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                  LogUtil.e("蓝牙打不开");
                }
              }
            });
  }

  /**
   * 蓝牙是否可用
   */
  private boolean bluetoothIsEnabled() {
    // On API 31 and above this always returns true, skipping the adapter check and the enable
    // request. The device list then opens directly.
    if (Build.VERSION.SDK_INT >= 31) {
      return true;
    }
    BluetoothAdapter bluetoothAdapter =
        BleManager.getInstance(mainActivity).getBluetoothAdapter();
    // A null adapter returns false, so a click does nothing. A disabled adapter launches the
    // system enable dialog and returns false; the launcher callback then opens the list if the
    // dialog returns RESULT_OK.
    if (bluetoothAdapter != null) {
      if (bluetoothAdapter.isEnabled()) {  // 蓝牙打开状态
        return true;
      } else {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        //通过intent启动系统界面,回调在onActivityResult中
        if (mBluetoothLauncher != null) {
          mBluetoothLauncher.launch(enableBtIntent);
        }
      }
    }
    return false;
  }

  /**
   * 各个控件点击事件监听
   */
  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.play_img_bluetooth) {
      if (bluetoothIsEnabled()) {
        startActivity(new Intent(mainActivity, BluetootListActivity.class));
      }
    }
  }

  /**
   * 获取模式列表
   */
  private void playModeList(String location, int clear, String requestId) {
    String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
    String deviceCode = MyApplication.getApplication().getDeviceCode();

    // The network call runs on the io scheduler and the callbacks run on the main thread. Both
    // onError and onComplete stop the refresh and load-more animations, so neither spinner is left
    // running.
    baseRequest.getApi()
        .playModeList(token, location, deviceCode, clear, requestId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new RxSubscribe<PlayModeListModel>(mainActivity, null, false, false) {
          @Override public void onError(Throwable e) {
            super.onError(e);
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            if (mAdapter != null) {
              mAdapter.dissMorePopup();
            }
          }

          @Override public void onComplete() {
            super.onComplete();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            if (mAdapter != null) {
              mAdapter.dissMorePopup();
            }
          }

          @Override protected void onSuccess(PlayModeListModel entity) {
            // Responses whose success is not 1 leave the list and the cursor unchanged.
            if (entity.getSuccess() == 1) {
              // Uses the requestId captured when the call was made, not mRequestId as it is when
              // the response arrives. For example, a refresh sends "", so the list is cleared even
              // if the cursor has changed since.
              if (TextUtils.isEmpty(requestId)) {
                mList.clear();
                mAdapter.notifyDataSetChanged();
              }
              // An empty cursor in a response keeps the previous one. The next load-more then asks
              // for the same position again.
              if (!TextUtils.isEmpty(entity.getRequestId())) {
                mRequestId = entity.getRequestId();
              }
              // A null or empty playModes array adds nothing, so after a refresh the list stays
              // empty.
              if (entity.getPlayModes() != null && entity.getPlayModes().length > 0) {
                List<PlayModeModel> modeList = Arrays.asList(entity.getPlayModes());
                mList.addAll(modeList);
                mAdapter.notifyDataSetChanged();
              }
            }
          }
        });
  }

  /**
   * 广播监听
   */
  private void makeFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
    // Registered on the activity rather than on the view, so the receiver lives until onDestroy
    // unregisters it.
    mainActivity.registerReceiver(mReceiver, filter);
  }

  private void changeBatteryView() {
    // Only a connected device with a battery value above -1 is drawn. Otherwise the gauge is left
    // as it is.
    if (BleManager.getInstance(mainActivity).getmConnBleDevice() != null && BleManager.getInstance(
        mainActivity).getmConnBleDevice().getBattery() > -1) {

      if (mLayoutBattery.getVisibility() != View.VISIBLE) {
        LogUtil.e("电量：显示");
        mLayoutBattery.setVisibility(View.VISIBLE);
      }

      // The height is computed after layout so that mViewBattery has a real height. The listener
      // removes itself, so each call resizes the gauge once.
      mViewBattery.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
              mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);

              ViewGroup.LayoutParams ps = mImgBattery.getLayoutParams();
              LogUtil.e("电量view高度：" + mViewBattery.getHeight());
              // The battery value is divided by 10.0 and scaled to the container's height. For
              // example, a value of 7 on a 200-pixel view gives 140 pixels.
              int height = (int) (mViewBattery.getHeight() * (BleManager.getInstance(mainActivity)
                  .getmConnBleDevice()
                  .getBattery() / 10.0));

              // A zero height still shows the image; only a negative result hides it.
              if (height >= 0) {
                mImgBattery.setVisibility(View.VISIBLE);
              } else {
                mImgBattery.setVisibility(View.GONE);
              }
              ps.height = height;
              LogUtil.e("电量高度：" + ps.height);

              mImgBattery.setLayoutParams(ps);
            }
          });
    }
  }

  // 广播接收器
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only the custom BLE data action is handled here. A bleType of "CA" with bleData0 "00"
      // redraws the battery gauge.
      if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
        String type = intent.getStringExtra("bleType");
        String data0 = intent.getStringExtra("bleData0");
        intent.getStringExtra("bleData1");

        if ("CA".equals(type)) {
          if ("00".equals(data0)) {  // 电量显示
            changeBatteryView();
          }
        }
      }
    }
  };
}
