/*
 * Hosts the play-mode browser: five pages (top, new, my, history, collected) under a tab strip,
 * plus a Bluetooth status button, a side filter panel and a dialog for creating a mode. onCreate
 * binds the views, then init builds the pages, the filter panel, the Bluetooth enable launcher and
 * the connection-state receiver, then setListener wires clicks, touches and tab styling. Filter
 * choices flow from the panel to every page through onFilterChange. The Bluetooth icon is set once
 * in init from the manager's state, then kept current by broadcasts until onDestroy unregisters
 * the receiver.
 */
package com.melnotra.melnotra_zh;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.FilterModePopupDialog;
import com.melnotra.melnotra_zh.fragment.ModeCollectFragment;
import com.melnotra.melnotra_zh.fragment.ModeHistoryFragment;
import com.melnotra.melnotra_zh.fragment.ModeMyFragment;
import com.melnotra.melnotra_zh.fragment.ModeNewFragment;
import com.melnotra.melnotra_zh.fragment.ModeTopFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click, tab-touch and page-change listener. Clicks and touches are told apart
 * by view id, and paging arrives through the pager callbacks.
 */
public class PlayModeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {

    /**
     * Request code for both create-mode screens. onActivityResult also expects the create screen
     * to return this same value as its result code.
     */
    public static final int REQUEST_CREATE_MODE = 17;
    public static final int WHAT_NOTIFYDATA = 1;
    private TextView mTxtName;
    private TabLayout mTabsLayout;
    private ImageView mImgBack;
    private ImageView mImgBluetooth;
    private ImageView mImgTabsLeft;
    private ImageView mImgTabsRight;
    private ViewPager mViewPager;
    private List<Fragment> fragments;
    private ImageView mImgAdd;
    private Dialog mSelectDialog;
    private ImageView img_filter;
    /**
     * True until the pager reports its first scroll, so the scroll handler runs scrollHideImg only
     * on that first call.
     */
    private boolean isTabLayoutFirst = true;
    private FilterModePopupDialog filterModePopupDialog;

    /**
     * Created in init through registerForActivityResult, which has to happen before the activity
     * starts. bluetoothIsEnabled checks it for null before launching.
     */
    private ActivityResultLauncher mBluetoothLauncher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_mode);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration that makeFilter made during init.
        unRegisterReceiver();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.title_img_back);
        mImgBluetooth = (ImageView) findViewById(R.id.mode_img_bluetooth);
        mTxtName = (TextView) findViewById(R.id.title_txt_name);
        img_filter = (ImageView) findViewById(R.id.img_filter);
        mTabsLayout = (TabLayout) findViewById(R.id.mode_tabs);
        mImgTabsLeft = (ImageView) findViewById(R.id.mode_img_tabs_left);
        mImgTabsRight = (ImageView) findViewById(R.id.mode_img_tabs_right);
        mViewPager = (ViewPager) findViewById(R.id.mode_viewPager);
        mImgAdd = (ImageView) findViewById(R.id.mode_my_img_add);
        LanguageUtil.setText(this, mTxtName, "playMode");
    }

    private void init() {
        // Sets the starting icon from the manager's current state. Later changes arrive through
        // mReceiver.
        if (BleManager.getInstance(this).getStatus() == BluetoothProfile.STATE_CONNECTED) {
            mImgBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
        } else {
            mImgBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
        }

        List<String> mTitles = new ArrayList<>();
        mTitles.add(LanguageUtil.getLanguageByKey(this, "modeMenuTop"));
        mTitles.add(LanguageUtil.getLanguageByKey(this, "modeMenuNew"));
        mTitles.add(LanguageUtil.getLanguageByKey(this, "modeMenuMy"));
        mTitles.add(LanguageUtil.getLanguageByKey(this, "modeMenuHistory"));
        mTitles.add(LanguageUtil.getLanguageByKey(this, "modeMenuCollect"));
        // Tabs are added here by hand, then setupWithViewPager links tab selection and paging in
        // both directions.
        for (int i = 0; i < mTitles.size(); i++) {
            mTabsLayout.addTab(mTabsLayout.newTab().setText(mTitles.get(i)));
        }
        fragments = new ArrayList<>();
        fragments.add(new ModeTopFragment());
        fragments.add(new ModeNewFragment());
        fragments.add(new ModeMyFragment());
        fragments.add(new ModeHistoryFragment());
        fragments.add(new ModeCollectFragment());
        final FragmentAdapter mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, mTitles);
        // A limit equal to the page count (5) keeps every neighbouring page alive instead of
        // destroying it when it scrolls off screen.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setAdapter(mFragmentAdapter);
        mTabsLayout.setupWithViewPager(mViewPager);
        // The tab selection listener is only added in setListener, after this runs, so the first
        // tab is styled bold here directly.
        if(mTabsLayout.getTabCount()>0){
            changeTabTextView(mTabsLayout.getTabAt(0),true);
        }
        // The panel is built once and reused. It is shown with isDestroyOnDismiss(false), so the
        // same instance keeps its choices between openings.
        filterModePopupDialog = new FilterModePopupDialog(this, new FilterModePopupDialog.OnFilterChangeListener() {
            @Override
            public void onFilterChange(int filterOnlyThisProduct, String filterModeName, String filterModeTime, int filterModeSpeed, String filterModePlayCount, String filterPublishDate, String sortModeTime, String sortPlayCount) {
                LogUtil.e("filterOnlyThisProduct:" + filterOnlyThisProduct + ", filterModeNmae:" + filterModeName + ", filterModeTime:" + filterModeTime +
                        ", filterModeSpeed:" + filterModeSpeed + ", filterModePlayCount:" + filterModePlayCount + ", filterPublishDate:" + filterPublishDate +
                        ", sortModeTime:" + sortModeTime + ", sortPlayCount:" + sortPlayCount);

                // Counts as no filter only when every field holds its neutral value: product flag
                // 0, speed 100, and each text empty, with a dash also accepted for time and play
                // count. Any other value switches the icon to its selected form. For example,
                // speed 80 alone selects the highlighted icon.
                if (filterOnlyThisProduct == 0 && TextUtils.isEmpty(filterModeName) && filterModeSpeed == 100 &&
                        (TextUtils.isEmpty(filterModeTime)||"-".equals(filterModeTime)) && (TextUtils.isEmpty(filterModePlayCount)||"-".equals(filterModePlayCount)) && TextUtils.isEmpty(filterPublishDate) &&
                        TextUtils.isEmpty(sortModeTime) && TextUtils.isEmpty(sortPlayCount)) {
                    img_filter.setImageResource(R.mipmap.ic_mode_filter);
                } else {
                    img_filter.setImageResource(R.mipmap.ic_mode_filter_selected);
                }
                // Every page in the list gets the same filter values. Each page type has its own
                // onRefresh, so pages are matched by instanceof. An exception from one page ends
                // the loop for the rest and is only printed.
                try {
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment fragment = fragments.get(i);
                        if (fragment != null) {
                            if (fragment instanceof ModeTopFragment) {
                                ((ModeTopFragment) fragment).onRefresh(filterOnlyThisProduct, filterModeName, filterModeTime, filterModeSpeed, filterModePlayCount, filterPublishDate, sortModeTime, sortPlayCount);
                            } else if (fragment instanceof ModeNewFragment) {
                                ((ModeNewFragment) fragment).onRefresh(filterOnlyThisProduct, filterModeName, filterModeTime, filterModeSpeed, filterModePlayCount, filterPublishDate, sortModeTime, sortPlayCount);
                            } else if (fragment instanceof ModeMyFragment) {
                                ((ModeMyFragment) fragment).onRefresh(filterOnlyThisProduct, filterModeName, filterModeTime, filterModeSpeed, filterModePlayCount, filterPublishDate, sortModeTime, sortPlayCount);
                            } else if (fragment instanceof ModeHistoryFragment) {
                                ((ModeHistoryFragment) fragment).onRefresh(filterOnlyThisProduct, filterModeName, filterModeTime, filterModeSpeed, filterModePlayCount, filterPublishDate, sortModeTime, sortPlayCount);
                            } else if (fragment instanceof ModeCollectFragment) {
                                ((ModeCollectFragment) fragment).onRefresh(filterOnlyThisProduct, filterModeName, filterModeTime, filterModeSpeed, filterModePlayCount, filterPublishDate, sortModeTime, sortPlayCount);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The launcher is registered during onCreate, as the activity result API requires.
        // makeFilter then starts listening for connection-state broadcasts.
        initActivityResult();
        makeFilter();
    }

    private void setListener() {
        mImgBack.setOnClickListener(this);
        mImgBluetooth.setOnClickListener(this);
        img_filter.setOnClickListener(this);
        mTabsLayout.setOnTouchListener(this);
        mViewPager.addOnPageChangeListener(this);
        mImgAdd.setOnClickListener(this);
        mTabsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogUtil.e("onTabSelected");
                changeTabTextView(tab,true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogUtil.e("onTabUnselected");
                changeTabTextView(tab,false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initActivityResult() {
        // Handles the result of the system request to enable Bluetooth. An OK result means
        // Bluetooth was turned on, so the device list opens; a cancel is only logged.
        mBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    LogUtil.e("蓝牙打开");
                    Intent intent = new Intent(PlayModeActivity.this, BluetootListActivity.class);
                    startActivity(intent);
                } else if (result.getResultCode() == RESULT_CANCELED) {
                    LogUtil.e("蓝牙打不开");
                }
            }
        });
    }

    private boolean bluetoothIsEnabled() {
        // On API level 31 and above this skips the adapter check and reports enabled, so the
        // device list opens straight away.
        if (Build.VERSION.SDK_INT >= 31) {
            return true;
        }
        // With no adapter the method falls through to false and nothing is launched.
        if (BleManager.getInstance(this).getBluetoothAdapter() != null) {
            if (BleManager.getInstance(this).getBluetoothAdapter().isEnabled()) {
                return true;
            } else {
                // While Bluetooth is off this returns false and asks the system to enable it
                // instead. If the user agrees, the launcher callback opens the list screen.
                Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (null != mBluetoothLauncher)
                    mBluetoothLauncher.launch(bluetoothIntent);
            }
        }
        return false;
    }

    public void changeTabTextView(TabLayout.Tab tab, boolean isSelect) {
        // The custom view is inflated once per tab and reused. tab_layout_text must contain a
        // TextView with android.R.id.text1 for the lookup below.
        if(tab.getCustomView()==null){
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView view = tab.getCustomView().findViewById(android.R.id.text1);
        if(isSelect){
            // The selected tab gets the bold style and the others the normal one, switched from
            // init and from the tab selection listener.
            view.setTextAppearance(this,R.style.TabLayoutBoldTextSize);
        }else{
            view.setTextAppearance(this,R.style.TabLayoutNormalTextSize);
        }
    }

    private void showSelectDialog() {
        // A dialog already on screen is left as it is. Otherwise any old instance is dismissed and
        // a fresh one is built, so mSelectDialog holds at most one.
        if(mSelectDialog!=null&&mSelectDialog.isShowing()){
        }else{
            dissSelectDialog();
            mSelectDialog=new Dialog(this,R.style.MyDialog);
            View view= LayoutInflater.from(this).inflate(R.layout.dialog_select_mode,null,false);
            LinearLayout layout_professional=(LinearLayout)view.findViewById(R.id.layout_professional);
            LinearLayout layout_standard=(LinearLayout)view.findViewById(R.id.layout_standard);
            ImageView close=(ImageView)view.findViewById(R.id.img_close);
            TextView mTxtProfessional=(TextView)view.findViewById(R.id.txt_professional);
            LanguageUtil.setText(this,mTxtProfessional,"professional");
            TextView mTxtStandard=(TextView)view.findViewById(R.id.txt_standard);
            LanguageUtil.setText(this,mTxtStandard,"standard");
            // Both choices open a create screen with the same request code and close this dialog.
            // The professional row opens PlayModeCreateActivity and the standard row opens
            // PlayModeCreateActivity2.
            layout_professional.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(PlayModeActivity.this,PlayModeCreateActivity.class);
                    startActivityForResult(intent,REQUEST_CREATE_MODE);
                    dissSelectDialog();
                }
            });
            layout_standard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(PlayModeActivity.this,PlayModeCreateActivity2.class);
                    startActivityForResult(intent,REQUEST_CREATE_MODE);
                    dissSelectDialog();
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dissSelectDialog();
                }
            });
            mSelectDialog.setContentView(view);
            mSelectDialog.setCanceledOnTouchOutside(true);
            Window window = mSelectDialog.getWindow();
            if(window != null){
                WindowManager.LayoutParams params = window.getAttributes();
                // Makes the dialog 80% of the display width, for example 864 px on a screen 1080
                // px wide.
                params.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.8);
                window.setAttributes(params);
            }
            mSelectDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is held. Clearing the field lets showSelectDialog build a new
     * dialog next time.
     */
    private void dissSelectDialog(){
        if(mSelectDialog!=null){
            mSelectDialog.dismiss();
            mSelectDialog=null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.mode_img_bluetooth:
                // The device list opens here only when bluetoothIsEnabled reports true. Otherwise
                // the enable request's callback may open it.
                if (bluetoothIsEnabled()) {
                    startActivity(new Intent(PlayModeActivity.this, BluetootListActivity.class));
                }
                break;
            case R.id.img_filter:
                // Shows the shared filter panel from the right edge, without focusing its text
                // fields or opening the keyboard.
                new XPopup.Builder(PlayModeActivity.this)
                        .isDestroyOnDismiss(false)
                        .popupPosition(PopupPosition.Right)//手动指定弹窗的位置
                        .hasStatusBarShadow(true)
                        .autoFocusEditText(false)
                        .autoOpenSoftInput(false)
                        .asCustom(filterModePopupDialog)
                        .show();
                break;
            case R.id.mode_my_img_add:
                showSelectDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("模式界面返回requestCode：" + requestCode + ", resultCode:" + resultCode);
        // Refreshes only when the create screen returns 17 as its result code, not RESULT_OK. The
        // pager then jumps to index 2, the my-modes page in the order init built.
        if (requestCode == REQUEST_CREATE_MODE && resultCode == REQUEST_CREATE_MODE) {
            // The cast relies on index 2 holding ModeMyFragment. A mismatch is caught and printed.
            try {
                mViewPager.setCurrentItem(2);
                ((ModeMyFragment) fragments.get(2)).refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only move events on the tab strip itself trigger scrollHideImg.
        if (v.getId() == R.id.mode_tabs) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                scrollHideImg();
            }
        }
        // Returning false leaves the event unconsumed, so the tab strip still scrolls and selects
        // tabs as usual.
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The flag lets only the first scroll callback in the pager's lifetime reach
        // scrollHideImg.
        if (isTabLayoutFirst) {
            isTabLayoutFirst = false;
            scrollHideImg();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is the pager's idle state, reached when a swipe or settle ends.
        if (state == 0) {
            scrollHideImg();
        }
    }

    private void scrollHideImg() {
    }

    /**
     * Updates the Bluetooth icon from the connection-state broadcast, reading the state from the
     * ble_state extra.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melnotra.melnotra_zh.action.ble.conn.state")) {
                // A broadcast without the extra is treated as disconnected. Any value other than
                // connected shows the disconnected icon.
                int status = intent.getIntExtra("ble_state", BluetoothProfile.STATE_DISCONNECTED);
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    //蓝牙连接成功
                    mImgBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_connect));
                } else {
                    //蓝牙未连接
                    mImgBluetooth.setImageDrawable(getResources().getDrawable(R.mipmap.ic_play_bluetooth_disconnect));
                }

            }
        }
    };

    private void unRegisterReceiver()
    {
        try {
            // Unregistering twice, or before registering, throws IllegalArgumentException, which
            // this catch absorbs.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeFilter()
    {
        IntentFilter rxfilter = new IntentFilter();
        rxfilter.addAction("com.melnotra.melnotra_zh.action.ble.conn.state");
        // Registered here and released in onDestroy. The receiver runs on the main thread, so it
        // can change views directly.
        registerReceiver(mReceiver, rxfilter);
    }
}
