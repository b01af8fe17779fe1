/*
 * Lets the user build, edit, preview and save a play mode as an ordered list of single, reversal
 * and cycle steps, shown in a drag-sortable RecyclerView. The activity, its PlayModeCreateAdapter
 * and its ItemDragCallback all share mList, so adds, deletes and reorders flow straight into
 * getModeData. getModeData encodes the list as hex fields with a "G" after each step, and
 * initEditMode parses that same format back. The encoded string goes either to a BLE preview
 * dialog or, through playModeSave, to the server. For "CC_SMS" products, a receiver,
 * initProductData and the handler keep the position and smooth controls in step with the device.
 */
package com.melnotra.melnotra_zh;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.PlayModeCreateAdapter;
import com.melnotra.melnotra_zh.adapter.callback.ItemDragCallback;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.PreviewDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.ModeSettingModel;
import com.melnotra.melnotra_zh.model.PlayModeCreateModel;
import com.melnotra.melnotra_zh.model.PlayModeItemModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.plug.PlugSMSPosition;
import com.melnotra.melnotra_zh.view.plug.PlugSMSSmooth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PlayModeCreateActivity extends BaseActivity implements View.OnClickListener, PlayModeCreateAdapter.OnDeleteEmptyListener {

    /**
     * Message codes for mHandler, which writes an edited mode's stored start position, stop
     * position and smoothness to the device one at a time.
     */
    private static final int WHAT_PLAY_MODE_START_PIS = 3;
    private static final int WHAT_PLAY_MODE_STOP_PIS = 4;
    private static final int WHAT_PLAY_MODE_SMOOTH = 5;

    /**
     * Taken from the intent's "action" extra; only the value "edit" makes the complete button
     * overwrite the existing mode instead of asking for a new name.
     */
    private String action;

    private ImageView mTitleBack;//主页面title-返回
    private TextView mTitleName;//主页面title-名称
    private ImageView mTitleBluetooth;//主页面title-蓝牙
    private NestedScrollView mScrollView;//滑动
    private RecyclerView mRecyclerView;//自定义列表
    private ImageView mImgCreate;//图片-新增模式
    private ImageView mImgPreview;//图片-模式预览
    private TextView mTxtCreate;//文字-新增模式
    private TextView mTxtPreview;//文字-模式预览
    private TextView mTxtComplete;//文字-完成
    private LinearLayout mLayoutCreate;//布局-新增模式
    private LinearLayout mLayoutPreview;//布局-模式预览
    private LinearLayout mLayoutComplete;//布局-完成
    private LinearLayout mLayoutPopup;//布局-新增时弹出

    private LinearLayout mLayoutSingle;//布局-单行程
    private LinearLayout mLayoutReversal;//布局-反
    private LinearLayout mLayoutLoop;//布局-循环
    private TextView mTxtSingle;//文字-单行程
    private TextView mTxtReversal;//文字-反
    private TextView mTxtLoop;//文字-循环

    private LinearLayout mLayoutPlug;//布局-插件

    private LinearLayoutManager mLayoutManager;
    private ItemTouchHelper mHelper;
    private PlayModeCreateAdapter mAdapter;
    private List<PlayModeItemModel> mList;

    /**
     * Mode passed in the "editMode" extra; when set, its data fills the list and its parsed
     * settings seed the plug controls and the delayed device writes.
     */
    private PlayModeModel mEditMode = null;//编辑的模式

    private PlugSMSPosition plugSMSPosition; //行程 控件
    private PlugSMSSmooth plugSMSSmooth; //平滑 控件
    /**
     * Offset for the next delayed handler message, raised by 200 ms for each write scheduled. It
     * is never reset, so every later call to initProductData schedules its writes after the
     * earlier ones.
     */
    private int delayMillis = 0;

    private RetrofitRequest baseRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView must run first because init reads the views it finds, and
        // setListener runs last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_mode_create);

        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in makeFilter during init.
        unRegisterReceiver();
    }

    private void initView(){
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleName = findViewById(R.id.title_txt_name);
        mTitleBluetooth = findViewById(R.id.title_img_bluetooth);
        mScrollView = findViewById(R.id.scroll_view);
        mRecyclerView = findViewById(R.id.mode_create_recycler_view);
        mImgCreate = findViewById(R.id.mode_create_img_create);
        mImgPreview = findViewById(R.id.mode_create_img_preview);
        mTxtCreate = findViewById(R.id.mode_create_txt_create);
        mTxtPreview = findViewById(R.id.mode_create_txt_preview);
        mTxtComplete = findViewById(R.id.mode_create_txt_complete);
        mLayoutCreate = findViewById(R.id.mode_create_layout_create);
        mLayoutPreview = findViewById(R.id.mode_create_layout_preview);
        mLayoutComplete = findViewById(R.id.mode_create_layout_complete);
        mLayoutPopup = findViewById(R.id.mode_create_layout_popup);

        mLayoutSingle = findViewById(R.id.layout_single);
        mLayoutReversal = findViewById(R.id.layout_reversal);
        mLayoutLoop = findViewById(R.id.layout_loop);
        mTxtSingle = findViewById(R.id.txt_single);
        mTxtReversal = findViewById(R.id.txt_reversal);
        mTxtLoop = findViewById(R.id.txt_loop);

        mLayoutPlug = findViewById(R.id.layout_plug);

        LanguageUtil.setText(this,mTitleName,"addMode");
        LanguageUtil.setText(this,mTxtCreate,"add");
        LanguageUtil.setText(this,mTxtPreview,"preview");
        LanguageUtil.setText(this,mTxtComplete,"complete");

        LanguageUtil.setText(this,mTxtSingle,"addSingle");
        LanguageUtil.setText(this,mTxtReversal,"rotate");
        LanguageUtil.setText(this,mTxtLoop,"addCycle");
    }

    private void init(){
        baseRequest = new RetrofitRequest();

        // Status 2 selects the connected icon and any other status the disconnected one; the
        // receiver keeps the icon current after this.
        if (BleManager.getInstance(this).getStatus() == 2) {
            mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
        } else {
            mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
        }

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mList = new ArrayList<PlayModeItemModel>();
        // The adapter gets the same list instance the activity reads and validates, and the
        // activity is its listener, so onEmpty runs when the adapter reports an empty list.
        mAdapter = new PlayModeCreateAdapter(this, mList,this);
        mRecyclerView.setAdapter(mAdapter);

        // The drag callback also gets mList, so reordering by drag changes the order in which
        // getModeData encodes the steps.
        mHelper = new ItemTouchHelper(new ItemDragCallback(this, mAdapter, mList));
        mHelper.attachToRecyclerView(mRecyclerView);

        // registerForActivityResult must be called before the activity is started, so the launcher
        // is created here. initEditMode must precede initProductData, because initProductData
        // reads the settings model that initEditMode parses.
        initActivityResult();
        makeFilter();
        initEditMode();
        initProductData();
    }

    private void setListener(){
        mTitleBack.setOnClickListener(this);
        mTitleBluetooth.setOnClickListener(this);
        // Preview and complete get no listener here; hasData attaches them only once the list has
        // items.
        mLayoutCreate.setOnClickListener(this);

        mLayoutSingle.setOnClickListener(new OnSingleClickListener());//单行程
        mLayoutReversal.setOnClickListener(new OnReversalClickListener());//反
        mLayoutLoop.setOnClickListener(new OnCycleClickListener());//循环
    }

    /**
     * 编辑模式
     */
    private void initEditMode() {
        try {
            if (getIntent() != null) {
                action = getIntent().getStringExtra("action");
                mEditMode = getIntent().getParcelableExtra("editMode");
                if (mEditMode != null) {
                    String modeData = mEditMode.getModeData();
                    // Each step is one hex record, and records are split on "G". A trailing "G"
                    // yields no empty last piece, because Java's split drops trailing empty
                    // strings. Example: "10A14052G0010203G" gives "10A14052" and "0010203".
                    String[] modes = modeData.toUpperCase().split("G");
                    int serialId = 0;
                    for (int i = 0; i < modes.length; i++) {
                        // The first hex digit is the step type: 0 is a cycle, 1 is a single step
                        // and 2 is a reversal step.
                        int type = Integer.valueOf(modes[i].substring(0, 1), 16);

                        PlayModeItemModel playModeItemModel;
                        // Every non-zero type is held as a model of type 1, so reversal steps live
                        // in the list as single items that also carry start2 and end2. A first
                        // digit other than 0, 1 or 2 matches no branch below, and that record is
                        // dropped.
                        if (type != 0){
                            playModeItemModel = new PlayModeItemModel(1);
                        }else{
                            playModeItemModel = new PlayModeItemModel(type);
                        }

                        if (type == 2) {
                            // 判断编辑的数据是否是反转

                            int start = Integer.valueOf(modes[i].substring(1, 3), 16);
                            int end = Integer.valueOf(modes[i].substring(3, 5), 16);
                            int start2 = Integer.valueOf(modes[i].substring(5, 7), 16);
                            int end2 = Integer.valueOf(modes[i].substring(7, 9), 16);
                            int seconds = Integer.valueOf(modes[i].substring(9, 11), 16);
                            int milli = Integer.valueOf(modes[i].substring(11, 12), 16);

                            playModeItemModel.setStart(start);
                            playModeItemModel.setEnd(end);
                            playModeItemModel.setStart2(start2);
                            playModeItemModel.setEnd2(end2);
                            playModeItemModel.setSeconds(seconds);
                            playModeItemModel.setMilli(milli);
                            // serialId counts only single and reversal steps, numbering them 1, 2,
                            // 3 in file order; cycle records get no serial id here.
                            serialId++;
                            playModeItemModel.setSerialId(serialId);
                            mAdapter.addSingle(playModeItemModel);

                        } else if (type == 1) {
                            // 判断编辑的数据是否是单程

                            int start = Integer.valueOf(modes[i].substring(1, 3), 16);
                            int end = Integer.valueOf(modes[i].substring(3, 5), 16);
                            int seconds = Integer.valueOf(modes[i].substring(5, 7), 16);
                            int milli = Integer.valueOf(modes[i].substring(7, 8), 16);

                            playModeItemModel.setStart(start);
                            playModeItemModel.setEnd(end);
                            playModeItemModel.setSeconds(seconds);
                            playModeItemModel.setMilli(milli);
                            serialId++;
                            playModeItemModel.setSerialId(serialId);
                            mAdapter.addSingle(playModeItemModel);
                        } else if (type == 0) {
                            // 判断编辑的数据是否是循环

                            int start = Integer.valueOf(modes[i].substring(1, 3), 16);
                            int end = Integer.valueOf(modes[i].substring(3, 5), 16);
                            int count = Integer.valueOf(modes[i].substring(5, 7), 16);

                            playModeItemModel.setStart(start);
                            playModeItemModel.setEnd(end);
                            playModeItemModel.setCount(count);

                            mAdapter.addCycle(playModeItemModel);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                    // The buttons are enabled only if at least one record was parsed.
                    if (mList.size() > 0){
                        hasData();
                    }

                    // Turns the JSON setting string into the settings model that initProductData
                    // and mHandler read through getModeSettingsModel.
                    if (!TextUtils.isEmpty(mEditMode.getModeSetting())) {
                        //JSON转Model
                        mEditMode.initModeSettingsModel();
                    }
                }
            }
        }catch (Exception e){
            // A record that is too short or holds a non-hex character, or a null modeData, stops
            // parsing here. Records added before the failure stay in the list and the rest are
            // lost.
            e.printStackTrace();
        }
    }


    private ActivityResultLauncher mBluetoothLauncher;

    private void initActivityResult() {
        mBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // On RESULT_OK the user has turned Bluetooth on, so the device list opens now;
                // bluetoothIsEnabled returned false and did not open it.
                if (result.getResultCode() == RESULT_OK) {
                    LogUtil.e("蓝牙打开");

                    Intent intent = new Intent(PlayModeCreateActivity.this,BluetootListActivity.class);
                    startActivity(intent);

                } else if (result.getResultCode() == RESULT_CANCELED){
                    LogUtil.e("蓝牙打不开");
                }
            }
        });
    }

    /**
     * 判断蓝牙是否打开
     */
    private boolean bluetoothIsEnabled() {
        // On Android 12 and above it returns true without checking the adapter or asking to enable
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//Android 12
            return true;
        }
        if (BleManager.getInstance(this).getBluetoothAdapter() != null) {
            if (BleManager.getInstance(this).getBluetoothAdapter().isEnabled()) {
                return true;
            }
            // Asks the user to enable Bluetooth, then returns false; the launcher callback opens
            // the device list if the user agrees. With no adapter the method returns false and
            // nothing is shown.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (mBluetoothLauncher != null) {
                mBluetoothLauncher.launch(intent);
            }
        }
        return false;
    }

    /**
     * Checks the fields each step needs, in list order: single steps need start, end, seconds and
     * milli, and cycles need start, end and count. At the first step with a missing field, it
     * flags that row, refreshes it and returns false, leaving later rows unchecked. Rows passed
     * before it have any old error flag cleared. An exception in a row makes the result false but
     * does not stop the loop. An empty list returns true.
     */
    private boolean isNotNullData(){
        boolean flag = false;
        boolean allValid = true;
        for (int i = 0; i < mList.size(); i++) {
            try {
                if (mList.get(i).getSingle() == 1) {//单次

                    Integer start = mList.get(i).getStart();
                    Integer end = mList.get(i).getEnd();
                    Integer seconds = mList.get(i).getSeconds();
                    Integer milli = mList.get(i).getMilli();

                    if (start == null || end == null || seconds == null || milli == null) {
                        mList.get(i).setError(true);
                        mAdapter.notifyItemChanged(i, "");
                        return flag;
                    }else{
                        if (mList.get(i).isError()){
                            mList.get(i).setError(false);
                            mAdapter.notifyItemChanged(i, "");
                        }
                    }
                } else {

                    Integer start = mList.get(i).getStart();
                    Integer end = mList.get(i).getEnd();
                    Integer count = mList.get(i).getCount();

                    if (start == null || end == null || count == null) {
                        mList.get(i).setError(true);
                        mAdapter.notifyItemChanged(i, "");
                        return flag;
                    }else{
                        if (mList.get(i).isError()){
                            mList.get(i).setError(false);
                            mAdapter.notifyItemChanged(i, "");
                        }
                    }
                }

                mList.get(i).setError(false);
            }catch (Exception e){
                e.printStackTrace();
                allValid = false;
            }
        }
        flag = allValid;
        return flag;
    }

    /**
     * Encodes mList in the format initEditMode parses. Each step is the type digit, then two-digit
     * hex fields, and for single steps a one-digit milli; then "G". Example: a single with start
     * 10, end 20, seconds 5 and milli 2 becomes "10A14052G". Fields are padded only when below 16,
     * so values must stay within 0 to 255, and milli within 0 to 15, to fit the fixed widths the
     * parser reads.
     */
    private String getModeData(){
        StringBuilder modeData = new StringBuilder();

        for (int i = 0; i < mList.size(); i++) {
            int single = mList.get(i).getSingle();
            int smartStart = 1;
            // For "CC_SMV" products every single step is written as type 2, so start2 and end2 are
            // added. For "CC_SMS" products single steps take their start from the step before. For
            // any other product type, or none, steps are written as they are stored.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null
                    && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV") && single == 1) {
                //CC_SMV 单程按双行程格式写入
                single = 2;
                smartStart = 1;
            }else if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null
                    && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")){
                //CC_SMS
                smartStart = 2;
            }

            modeData.append(single);
            // Under "CC_SMS", a single step after the first takes its start from the end of the
            // nearest earlier single step, skipping cycles. Example: singles ending at 0x14 and
            // then 0x32 make the second single's start field "14". If only cycles come before it,
            // no start field is written for that step.
            if (single == 1 && smartStart == 2 && i > 0) {//智能行程：起点取上一个单程的终点
                for (int j = i - 1; j >= 0; j--) {
                    if (mList.get(j).getSingle() == 1) {
                        if (mList.get(j).getEnd() < 16) {
                            modeData.append("0" + Integer.toHexString(mList.get(j).getEnd()).toUpperCase());
                        } else {
                            modeData.append(Integer.toHexString(mList.get(j).getEnd()).toUpperCase());
                        }
                        break;
                    }
                }
            }else {
                if (mList.get(i).getStart() < 16) {
                    modeData.append("0" + Integer.toHexString(mList.get(i).getStart()).toUpperCase());
                } else {
                    modeData.append(Integer.toHexString(mList.get(i).getStart()).toUpperCase());
                }
            }

            if (mList.get(i).getEnd() < 16) {
                modeData.append("0" + Integer.toHexString(mList.get(i).getEnd()).toUpperCase());
            } else {
                modeData.append(Integer.toHexString(mList.get(i).getEnd()).toUpperCase());
            }

            // Only reached under "CC_SMV", because items in the list never hold type 2 themselves.
            if (single == 2){
                if (mList.get(i).getStart2() < 16) {
                    modeData.append("0" + Integer.toHexString(mList.get(i).getStart2()).toUpperCase());
                } else {
                    modeData.append(Integer.toHexString(mList.get(i).getStart2()).toUpperCase());
                }
                if (mList.get(i).getEnd2() < 16) {
                    modeData.append("0" + Integer.toHexString(mList.get(i).getEnd2()).toUpperCase());
                } else {
                    modeData.append(Integer.toHexString(mList.get(i).getEnd2()).toUpperCase());
                }
            }

            if (single == 1 || single == 2) {
                if (mList.get(i).getSeconds() < 16) {
                    modeData.append("0" + Integer.toHexString(mList.get(i).getSeconds()).toUpperCase());
                } else {
                    modeData.append(Integer.toHexString(mList.get(i).getSeconds()).toUpperCase());
                }
                modeData.append(Integer.toHexString(mList.get(i).getMilli()).toUpperCase());
            } else if (single == 0) {
                if (mList.get(i).getCount() < 16) {
                    modeData.append("0" + Integer.toHexString(mList.get(i).getCount()).toUpperCase());
                } else {
                    modeData.append(Integer.toHexString(mList.get(i).getCount()).toUpperCase());
                }
            }

            // Every step ends with "G", including the last, and the parser relies on this
            // separator.
            modeData.append("G");
        }

        return modeData.toString();
    }

    /**
     * modeId is null when creating a mode, and is the existing id when editing one.
     */
    private void playModeSave(String modeId,String modeName,String modeData){
        String token = (String) SharedPreferencesUtil.get(PlayModeCreateActivity.this, "token");
        String deviceCode = MyApplication.getApplication().getDeviceCode();
        // Without a device code it shows a toast and sends nothing.
        if (TextUtils.isEmpty(deviceCode)) {
            //请先连接设备
            String obj = LanguageUtil.getLanguageByKey(this, "deviceNotConnect");
            ToastUtil.showShortToast(PlayModeCreateActivity.this, obj);
            return;
        }

        String setting = null;
        // A setting is sent only for "CC_SMS" products with a connected device. It is the device's
        // current start position, stop position and smoothness as JSON. Otherwise it stays null,
        // as it does if building it throws.
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS") && BleManager.getInstance(this).getmConnBleDevice() != null) {
            try {
                setting = gson.toJson(new ModeSettingModel(BleManager.getInstance(this).getmConnBleDevice().getStartPosition(), BleManager.getInstance(this).getmConnBleDevice().getStopPosition(), BleManager.getInstance(this).getmConnBleDevice().getSmoothness()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtil.e("setting:" + setting);

        baseRequest.getApi().playModeSave(token,modeId, modeName, deviceCode, setting, modeData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeCreateModel>(PlayModeCreateActivity.this, progressDialog, true) {
                    @Override
                    protected void onSuccess(PlayModeCreateModel model) {
                        // Only success == 1 shows the saved message, sets result code 17 and
                        // closes the screen; any other value leaves the user here with nothing
                        // shown by this code.
                        if (model.getSuccess() == 1) {
                            String message = LanguageUtil.getLanguageByKey(PlayModeCreateActivity.this, "saveed");
                            ToastUtil.showShortToastCenter(PlayModeCreateActivity.this, message);

                            setResult(17);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back://主页面title-返回
                finish();
                break;
            case R.id.title_img_bluetooth://主页面title-蓝牙
                // bluetoothIsEnabled may start the enable request itself, and that path opens the
                // device list from the launcher callback.
                if (bluetoothIsEnabled()) {
                    Intent bluetoothIntent = new Intent(PlayModeCreateActivity.this, BluetootListActivity.class);
                    startActivity(bluetoothIntent);
                }
                break;
            case R.id.mode_create_layout_create://布局-新增模式
                // The popup holds the single, reversal and cycle buttons, and each of those hides
                // it again after adding a step.
                if (mLayoutPopup.getVisibility() == View.VISIBLE) {
                    mLayoutPopup.setVisibility(View.INVISIBLE);
                } else {
                    mLayoutPopup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.mode_create_layout_preview://布局-模式预览
                if (isNotNullData()) {

                    // Preview needs both valid steps and a connected device (status 2), and it
                    // sends the encoded string to PreviewDialog.
                    if (BleManager.getInstance(this).getStatus() == 2) {
                        String modeData = getModeData();
                        LogUtil.e("modeData:" + modeData);
                        PreviewDialog previewDialog = new PreviewDialog(PlayModeCreateActivity.this, modeData);
                        previewDialog.show();
                    } else {
                        String message = LanguageUtil.getLanguageByKey(PlayModeCreateActivity.this, "noConnectedDevice");
                        ToastUtil.showShortToastCenter(PlayModeCreateActivity.this, message);
                    }


                }
                break;
            case R.id.mode_create_layout_complete://布局-完成
                if (isNotNullData()) {

                    String modeData = getModeData();
                    LogUtil.e("modeData:" + modeData);
                    // An edited mode reached with the "edit" action is saved under its old id and
                    // name with no name prompt. An edited mode reached with any other action goes
                    // through the prompt and is saved with a null id.
                    if (mEditMode != null && "edit".equals(action)) {
                        playModeSave(mEditMode.getModeId() + "", mEditMode.getModeName(), modeData);
                        return;
                    }
                    DialogUtil.showEditDialog2(PlayModeCreateActivity.this, LanguageUtil.getLanguageByKey(this, "modeName"), "", null, null, new DialogUtil.OnEditContentCallback() {
                        @Override
                        public void onEditContent(String s) {
                            // An empty name only shows a toast; the dialog callback does not save.
                            if (!TextUtils.isEmpty(s)) {
                                playModeSave(null, s, modeData);
                            } else {
                                String message = LanguageUtil.getLanguageByKey(PlayModeCreateActivity.this, "pleaseEnterModeName");
                                ToastUtil.showShortToastCenter(PlayModeCreateActivity.this, message);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 有数据时
     */
    private void hasData() {
        // Also attaches the click listeners, so preview and complete become active as well as
        // recoloured.
        mTxtPreview.setTextColor(getResources().getColor(R.color.play_mode_create_preview_enable_text_color));
        mTxtComplete.setTextColor(getResources().getColor(R.color.play_mode_create_enable_text_color));
        mLayoutPreview.setOnClickListener(this);
        mLayoutComplete.setOnClickListener(this);
    }

    /**
     * 无数据时
     */
    @Override
    public void onEmpty() {
        // Called by the adapter through OnDeleteEmptyListener; removing the listeners makes the
        // preview and complete buttons do nothing until hasData runs again.
        mTxtPreview.setTextColor(getResources().getColor(R.color.play_mode_create_preview_disable_text_color));
        mTxtComplete.setTextColor(getResources().getColor(R.color.play_mode_create_disable_text_color));
        mLayoutPreview.setOnClickListener(null);
        mLayoutComplete.setOnClickListener(null);
    }

    class OnSingleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The buttons are enabled just before the first item is added, because afterwards size
            // 0 no longer marks the change.
            if (mList.size() == 0) {
                hasData();
            }
            if (mLayoutPopup.getVisibility() == View.VISIBLE) {
                mLayoutPopup.setVisibility(View.INVISIBLE);
            }
            PlayModeItemModel item = new PlayModeItemModel(1);
            mAdapter.addSingle(item);
            mAdapter.notifyDataSetChanged();

            // Scrolls to the new last row so the added step is visible.
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    class OnReversalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mList.size() == 0) {
                hasData();
            }
            if (mLayoutPopup.getVisibility() == View.VISIBLE) {
                mLayoutPopup.setVisibility(View.INVISIBLE);
            }
            // A reversal is stored as a single step (type 1), marked by start and start2 both set
            // to 255. That is 0xFF, or -1 as a signed byte, as the existing note says, and both
            // are written as "FF".
            PlayModeItemModel item = new PlayModeItemModel(1);
            item.setStart(255);//负1
            item.setStart2(255);
            mAdapter.addSingle(item);
            mAdapter.notifyDataSetChanged();

            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    class OnCycleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A cycle is refused on an empty list, so it never becomes the first step; because of
            // this, hasData is not needed here.
            if (mList.size() == 0) {
                return;
            }
            if (mLayoutPopup.getVisibility() == View.VISIBLE) {
                mLayoutPopup.setVisibility(View.INVISIBLE);
            }
            PlayModeItemModel item = new PlayModeItemModel(0);
            item.setStart(1);
            // The cycle's end is set to the adapter's current serial counter, and its start and
            // count both default to 1.
            item.setEnd(mAdapter.getmSerialId());
            item.setCount(1);

            mAdapter.addCycle(item);
            mAdapter.notifyDataSetChanged();

            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    private void unRegisterReceiver() {

        // unregisterReceiver throws if the receiver is not registered, for example when onCreate
        // failed before makeFilter ran; that error is caught here.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeFilter() {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.melnotra.melnotra_zh.action.ble.conn.state");
        myFilter.addAction("com.melnotra.melnotra_zh.action.product_info");
        myFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        registerReceiver(mReceiver, myFilter);
    }

    /**
     * Handles three app broadcasts: connection state updates the title icon, product info rebuilds
     * the plug controls, and received data is forwarded when its type is "CA".
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This local variable hides the field of the same name, which is left unchanged.
            String action = intent.getAction();
            if (action.equals("com.melnotra.melnotra_zh.action.ble.conn.state")) {
                // A missing "ble_state" counts as 0, which shows the disconnected icon.
                int status = intent.getIntExtra("ble_state", 0);
                if (status == 2) {
                    mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
                } else {
                    mTitleBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
                }
            } else if (action.equals("com.melnotra.melnotra_zh.action.product_info")) {
                initProductData();

                // Refreshes the rows, since the product may have changed.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {

                String bleType = intent.getStringExtra("bleType");
                String data0 = intent.getStringExtra("bleData0");
                String data1 = intent.getStringExtra("bleData1");

                if ("CA".equals(bleType)) {
                    initBleCCData(bleType, data0, data1);
                }

            }
        }
    };

    /**
     * Both strings are parsed as hex and must be non-null valid hex. Command 7 sets the start
     * position, 8 the end position and 9 the smoothness; other commands are ignored. Example:
     * data0 "07" and data1 "1E" set the start to 30. Nothing happens when the plug controls are
     * null, which is the case for non-"CC_SMS" products.
     */
    private void initBleCCData(String bleType, String data0, String data1) {
        int command = Integer.valueOf(data0, 16);
        int index = Integer.valueOf(data1, 16);

        if (command == 7) {
            if (plugSMSPosition != null) {
                plugSMSPosition.setmPositionStart(index);
            }
        } else if (command == 8) {
            if (plugSMSPosition != null) {
                plugSMSPosition.setmPositionEnd(index);
            }
        } else if (command == 9) {
            if (plugSMSSmooth != null) {
                plugSMSSmooth.setSmooth(index);
            }
        }
    }

    /**
     * Created while the activity is being built on the main thread, so messages are handled on
     * that thread. Each case rereads the edit mode's settings when it runs, and writes nothing if
     * they are missing.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PLAY_MODE_START_PIS: {
                    //start pis
                    if (mEditMode != null && mEditMode.getModeSettingsModel() != null) {
                        BleManager.getInstance(PlayModeCreateActivity.this).writeStartPosition(mEditMode.getModeSettingsModel().getStrokeMin());
                    }
                    break;
                }
                case WHAT_PLAY_MODE_STOP_PIS: {
                    //stop pos
                    if (mEditMode != null && mEditMode.getModeSettingsModel() != null) {
                        BleManager.getInstance(PlayModeCreateActivity.this).writeStopPosition(mEditMode.getModeSettingsModel().getStrokeMax());
                    }
                    break;
                }

                case WHAT_PLAY_MODE_SMOOTH: {
                    if (mEditMode != null && mEditMode.getModeSettingsModel() != null) {
                        BleManager.getInstance(PlayModeCreateActivity.this).writeSmooth(mEditMode.getModeSettingsModel().getSmooth());
                    }
                    break;
                }
            }
            return false;
        }
    });

    /**
     * For "CC_SMS" products it shows the position and smooth controls, filled from the edited
     * mode's settings if there are any, or else from the connected device, or else 0. For other
     * products it removes them. Either way it then sets whether the reversal button is shown.
     */
    private void initProductData() {

        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null
                && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {//CC_SMS
            int startPosition = 0;
            int stopPosition = 0;
            // With stored settings, their positions are also written to the device. On the first
            // call the start is written at 0 ms and the stop at 200 ms, which leaves delayMillis
            // at 400 for the smooth write.
            if (mEditMode != null && mEditMode.getModeSettingsModel() != null) {
                startPosition = mEditMode.getModeSettingsModel().getStrokeMin();
                stopPosition = mEditMode.getModeSettingsModel().getStrokeMax();

                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_START_PIS, delayMillis);
                delayMillis += 200;
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_STOP_PIS, delayMillis);
                delayMillis += 200;
            } else {
                if (BleManager.getInstance(this).getmConnBleDevice() != null) {
                    startPosition = BleManager.getInstance(this).getmConnBleDevice().getStartPosition();
                    stopPosition = BleManager.getInstance(this).getmConnBleDevice().getStopPosition();
                }
            }

            // The controls are built once and reused when product info arrives again.
            if (plugSMSPosition == null) {
                plugSMSPosition = new PlugSMSPosition(this);
                mLayoutPlug.addView(plugSMSPosition.getBaseView());
            }

            plugSMSPosition.setmPositionStart(startPosition);
            // If the stop position, or the start plus the required gap, is above 100, the end is
            // capped at 100. Example: stop 120 gives end 100. Otherwise the stop position is used
            // as it is, even when it lies less than the gap above the start.
            int min = Math.max(stopPosition, startPosition + Constans.start_stop_position_diff);
            if (min > 100) {
                plugSMSPosition.setmPositionEnd(100);
            } else {
                plugSMSPosition.setmPositionEnd(stopPosition);
            }

            int smoothness = 0;
            if (mEditMode != null && mEditMode.getModeSettingsModel() != null) {
                smoothness = mEditMode.getModeSettingsModel().getSmooth();

                // On the first call this write runs at 400 ms, after both position writes.
                mHandler.sendEmptyMessageDelayed(WHAT_PLAY_MODE_SMOOTH, delayMillis);
                delayMillis += 200;
            } else {
                if (BleManager.getInstance(this).getmConnBleDevice() != null) {
                    smoothness = BleManager.getInstance(this).getmConnBleDevice().getSmoothness();
                }
            }

            if (plugSMSSmooth == null) {
                plugSMSSmooth = new PlugSMSSmooth(this, mLayoutPlug);
                mLayoutPlug.addView(plugSMSSmooth.getBaseView());
            }

            plugSMSSmooth.setSmooth(smoothness);

            mLayoutPlug.setVisibility(View.VISIBLE);

        } else {//其他

            // The controls are cleared and set to null so that a later "CC_SMS" product info
            // builds new ones, and initBleCCData ignores device data while they are null.
            mLayoutPlug.removeAllViews();
            mLayoutPlug.setVisibility(View.GONE);
            plugSMSPosition = null;
            plugSMSSmooth = null;

        }

        // The reversal option is shown only when the current product's reversal flag is 1, and is
        // hidden when there is no product.
        if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getReversal() == 1){
            mLayoutReversal.setVisibility(View.VISIBLE);
        }else {
            mLayoutReversal.setVisibility(View.GONE);
        }
    }
}
