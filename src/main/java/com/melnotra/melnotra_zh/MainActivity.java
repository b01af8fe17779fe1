/*
 * Runs the app's two-page home screen: a pager with a play page and a personal page, a bottom menu
 * that highlights the current page and can collapse, and a play button that opens remote,
 * interactive or mode-selection flows. During creation it restores the saved user, opens database
 * handles, fetches reference data (complaint reasons, topic categories, products) into
 * SharedPreferences, starts a BLE scan if permission is already held, and starts a message poll.
 * The poll runs through mHandler: each WHAT_MESSAGE_NEW message requests messages after the last
 * stored id, stores them, applies revokes and rejections, broadcasts the counts, and queues the
 * next poll messageDelayed ms later. An app-background observer stops the poll and restarts it,
 * and onDestroy tears down the handler, receiver, socket, floating window, database and Bluetooth
 * in turn.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DBMessageLastUtil;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.dialog.PlaySelecterDialog;
import com.melnotra.melnotra_zh.dialog.ShareDialog;
import com.melnotra.melnotra_zh.fragment.CommunityFragment2;
import com.melnotra.melnotra_zh.fragment.PersonalFragment;
import com.melnotra.melnotra_zh.fragment.PlayFragment;
import com.melnotra.melnotra_zh.fragment.SettingFragment;
import com.melnotra.melnotra_zh.fragment.ShopFragment;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.RemoteFloatingManager;
import com.melnotra.melnotra_zh.manager.UpgradeManager;
import com.melnotra.melnotra_zh.model.ComplaintReasonsModel;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.ProductsModel;
import com.melnotra.melnotra_zh.model.TopicCategoriesModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.observer.AppBackgroundUtil;
import com.melnotra.melnotra_zh.service.HuDongPlayService;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.NoScrollViewPager;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yhao.floatwindow.FloatWindow;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Response;

/**
 * Receives clicks on the two tabs and the play button, and touches on the pager. BLE connection
 * callbacks are registered only between onResume and onPause. Socket notifications arrive only
 * after the remote-play option in the selector popup connects the socket.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, BleManager.OnConnectStateListener, SocketManager.OnSocketNotifyListener {

    private ConstraintLayout mLayoutRoot;
    private NoScrollViewPager mViewPager;

    private LinearLayout mLayoutMenu;
    private LinearLayout mLayoutPlay;
    private LinearLayout mLayoutMy;

    private ImageView mImgPlay;
    private ImageView mImgMy;
    private TextView mTxtPlay;
    private TextView mTxtMy;

    private ImageView mImgMyDot;

    /**
     * Play button; onClick picks where it leads from the current socket and interactive-service
     * state.
     */
    private ImageView mPlayImgPlay;

    /**
     * Only mPlayFragment and mPersonalFragment are placed in the pager by initTab; the other three
     * are created or restored but not shown there.
     */
    private PersonalFragment mPersonalFragment;
    private PlayFragment mPlayFragment;
    private ShopFragment mShopFragment;
    private CommunityFragment2 mCommunityFragment;
    private SettingFragment mSettingFragment;

    private PlaySelecterDialog mPlaySelecterDialog;
    private BasePopupView mPlaySelecterPopupView;

    private FragmentAdapter mFragmentAdapter;

    private BluetoothGatt mBluetoothGatt;
    /**
     * Pager pages in order: index 0 is the play page and index 1 is the personal page. initTab
     * rebuilds the list, and selectTab, onClick and onBackPressed rely on these indexes.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Read by onTouch; when false the pager's touch events are consumed, so the page cannot be
     * swiped.
     */
    private boolean scrollable = true;

    /**
     * Handler message codes; WHAT_MESSAGE_NEW drives the message poll loop.
     */
    public static final int WHAT_USER_INFO = 1;
    public static final int WHAT_MESSAGE_NEW = 2;
    /**
     * Sum of the first-chat, interactive and notice counts from the latest successful poll.
     */
    private int lastInteractive = 0;

    /**
     * Delay in ms between the end of one poll and the next, so 5000 means one request about every
     * 5 s.
     */
    public int messageDelayed = 5000;
    /**
     * Wall-clock time when the last poll request completed or failed; the reschedule check in
     * messageNew reads it.
     */
    private long lastMessageTime = 0;

    private long mPressedTime = 0;
    /**
     * Built in initValue. Every network call in this class goes through it, so it must exist
     * before any request is made.
     */
    public RetrofitRequest baseRequest;

    /**
     * Parses the "date" field of incoming messages; initValue sets its zone to GMT so those
     * strings are read as UTC.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Created as an instance field, so it runs on the main thread that builds the activity; every
     * poll step therefore runs on the UI thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_USER_INFO: {
                    String did = (String) message.obj;
                    int accumulateTime = message.arg1;
                }
                break;
                case WHAT_MESSAGE_NEW: {
                    // Polls only while a user is logged in. When no user is set, nothing queues
                    // the next message, so the loop stays stopped until the foreground observer or
                    // initValue sends a new one.
                    if (MyApplication.getApplication().getmUserModel() != null) {
                        // Last message id known locally, or 0 when none is stored, which
                        // messageNew sends as the starting point.
                        int msgLastId = getMessageLastId();
                        messageNew(msgLastId);
                    }
                }
                break;
            }
            // Returning false lets Handler.handleMessage run afterwards, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    /**
     * Opened in initValue and closed in closeDB from onDestroy; the insert and update helpers
     * write through dbWrite.
     */
    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbWrite;
    private SQLiteDatabase dbRead;

    /**
     * initView must come before initValue, because initTab and selectTab use the views it finds.
     * setListener comes after them so the page listener attaches to a pager that already has its
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initValue(savedInstanceState);
        setListener();

        UpgradeManager.initUpgrade(this);
    }

    /**
     * Back on the personal page returns to the play page and keeps the activity. Back on the play
     * page runs the default handling and also finishes RemotePlayActivity if it is still in the
     * activity stack.
     */
    @Override
    public void onBackPressed() {
        boolean result = false;
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
            result = true;
        }
        if (!result) {
            super.onBackPressed();
            if (appManager.getActivity(RemotePlayActivity.class) != null) {
                appManager.finishActivity(RemotePlayActivity.class);
            }
        }
    }

    /**
     * If RemotePlayActivity is still alive but its floating window is missing or hidden, the
     * activity is brought back to the front so the remote session stays reachable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appManager.getActivity(RemotePlayActivity.class) != null) {
            // The null check short-circuits, so isShowing is called only on a window that exists.
            if (FloatWindow.get("remote_float_window") == null || !FloatWindow.get("remote_float_window").isShowing()) {
                Intent intent = new Intent(this, RemotePlayActivity.class);
                startActivity(intent);
            }
        }
        // Paired with the clearing in onPause, so BLE state callbacks reach this activity only
        // while it is in the foreground.
        BleManager.getInstance(this).setOnConnectStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the play selector popup whenever this screen leaves the foreground.
        dissPlaySelecterDialog();
        BleManager.getInstance(this).setOnConnectStateListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending poll message, so no poll fires on the destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        unRegisterReceiver();
        colseSocket();
        RemoteFloatingManager.getInstance().destroyFloatWindow();
        closeDB();
        // The Bluetooth teardown sends the shutdown write first, then stops scanning, then
        // releases the manager.
        BleManager.getInstance(this).writeShutdown();
        BleManager.getInstance(this).stopLeScan();
        BleManager.getInstance(this).release();
    }

    /**
     * Acts only when a websocket exists. The listener is cleared before closing, so close
     * callbacks no longer reach this activity.
     */
    private void colseSocket() {
        if (SocketManager.getInstance().getWebSocket() != null) {
            LogUtil.e("WebSocket 发送：关闭");
            SocketManager.getInstance().setOnSocketNotifyListener(null);
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    private void initView() {
        mLayoutRoot = (ConstraintLayout) findViewById(R.id.layout_root);
        mViewPager = (NoScrollViewPager) findViewById(R.id.main_viewpager);
        mLayoutMenu = (LinearLayout) findViewById(R.id.main_layout_menu);
        mLayoutPlay = (LinearLayout) findViewById(R.id.main_layout_play);
        mLayoutMy = (LinearLayout) findViewById(R.id.main_layout_my);
        mImgPlay = (ImageView) findViewById(R.id.main_img_play);
        mImgMy = (ImageView) findViewById(R.id.main_img_my);
        mTxtPlay = (TextView) findViewById(R.id.main_txt_play);
        mTxtMy = (TextView) findViewById(R.id.main_txt_my);
        mImgMyDot = (ImageView) findViewById(R.id.main_img_my_dot);
        mPlayImgPlay = (ImageView) findViewById(R.id.play_img_play);

        // Tab labels come from the language table under the keys "play" and "me".
        LanguageUtil.setText(this, mTxtPlay, "play");
        LanguageUtil.setText(this, mTxtMy, "me");
    }

    private void initValue(Bundle savedInstanceState) {
        // Created before any request method below runs.
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);

        dbHepler = new DatabaseHelper(this);
        dbWrite = dbHepler.getWritableDatabase();
        dbRead = dbHepler.getReadableDatabase();
        // Message dates are compared with System.currentTimeMillis, so they must be parsed as UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        /*已经登录过的处理*/
        UserModel userModel = null;
        try {
            // A missing or malformed saved JSON, or a non-String value, leaves userModel null. The
            // exception is caught, and the application keeps whatever user it already had.
            String userModelJson = (String) SharedPreferencesUtil.get(this, "userModel");
            userModel = gson.fromJson(userModelJson, UserModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (userModel != null) {
            MyApplication.getApplication().setmUserModel(userModel);
        }

        // After recreation the FragmentManager has already re-added the old fragments, so they are
        // matched by type and reused rather than created twice. A type that was not restored
        // leaves its field null.
        if (savedInstanceState != null) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment fragment = fragmentList.get(i);
                if (fragment instanceof PersonalFragment) {
                    mPersonalFragment = (PersonalFragment) fragment;
                } else if (fragment instanceof PlayFragment) {
                    mPlayFragment = (PlayFragment) fragment;
                } else if (fragment instanceof ShopFragment) {
                    mShopFragment = (ShopFragment) fragment;
                } else if (fragment instanceof CommunityFragment2) {
                    mCommunityFragment = (CommunityFragment2) fragment;
                } else if (fragment instanceof SettingFragment) {
                    mSettingFragment = (SettingFragment) fragment;
                }
            }
        } else {
            mPersonalFragment = new PersonalFragment();
            mPlayFragment = new PlayFragment();
            mShopFragment = new ShopFragment();
            mCommunityFragment = new CommunityFragment2();
            mSettingFragment = new SettingFragment();
        }

        // Initial menu height from resources; changeMenuHeight reads the measured height only if
        // this is 0.
        menuHeight = (int) getResources().getDimension(R.dimen.main_layout_menu_height);

        initTab();
        // The scan starts only when the permissions checked below are already granted; no request
        // dialog is shown from here.
        if (checkBluetoothPermission()) {
            BleManager.getInstance(this).startLeScan();
        }
        // Clearing any queued message before sending keeps a single poll chain running.
        if (mHandler.hasMessages(WHAT_MESSAGE_NEW)) {
            mHandler.removeMessages(WHAT_MESSAGE_NEW);
        }
        mHandler.sendEmptyMessage(WHAT_MESSAGE_NEW);
        // These requests run asynchronously and in parallel. Their results land in
        // SharedPreferences and broadcasts, not in return values.
        complaintReasons();
        topicCategories();
        getProducts();
        // Registers mReceiver; unRegisterReceiver in onDestroy undoes this.
        makeFilter();
        // Reads the launch intent extras to open the page that a notification points at.
        goViewToPush();

        requestNotificationPermission();
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
     * request. The outcome is only logged.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            RxPermissions rxPermissions = new RxPermissions(MainActivity.this);
            // requestEachCombined emits one combined result for all the permissions asked for.
            Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.POST_NOTIFICATIONS)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            LogUtil.e("获取权限成功");
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                        }
                    });
            // Added to the shared CompositeDisposable only while it is still open, so the
            // subscription is disposed with it.
            if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
                mCompositeDisposable.add(disposable);
            }
        }
    }

    /**
     * Builds the pager from the two titles and two fragments. The padding loop adds an empty
     * ListFragment for each title that has no fragment; with two of each, i starts at 2 and the
     * body does not run.
     */
    private void initTab() {
        List<String> listTitle = new ArrayList<>();
        listTitle.add(LanguageUtil.getLanguageByKey(this, "play"));
        listTitle.add(LanguageUtil.getLanguageByKey(this, "me"));

        //初始化fragment和fragment上方的标题
        fragments = new ArrayList<>();
        fragments.add(mPlayFragment);
        fragments.add(mPersonalFragment);

        for (int i = fragments.size(); i < listTitle.size(); i++) {
            fragments.add(new ListFragment());
        }
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, listTitle);
        // A limit equal to the page count (2) keeps both pages alive instead of destroying the one
        // off screen.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setAdapter(mFragmentAdapter);
        //设置默认选中的页
        mViewPager.setCurrentItem(0);
        // The page listener is added later in setListener, so the first page's icon and colour
        // must be set directly here.
        selectTab(0);
    }

    private void setListener() {
        mLayoutPlay.setOnClickListener(this);
        mLayoutMy.setOnClickListener(this);
        mPlayImgPlay.setOnClickListener(this);
        mViewPager.setOnTouchListener(this);
        // Swipes and programmatic setCurrentItem calls both reach onPageSelected, which keeps the
        // bottom menu in step with the visible page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        AppBackgroundUtil.clearObserver(); // 重新打开的首页（如切换语言后）接替旧首页的观察者
        if (AppBackgroundUtil.observeSize() == 0) {
            // On background, a queued poll is dropped. On foreground, one poll is sent only if
            // none is queued, so two chains do not run at once.
            AppBackgroundUtil.observe(new AppBackgroundUtil.Observer() {
                @Override
                public void onChange(boolean isBackground) {
                    if (isBackground) {//进入后台，停止拉取新消息
                        LogUtil.e("AppBackgroundUtil 后台");
                        if (mHandler.hasMessages(WHAT_MESSAGE_NEW)) {
                            mHandler.removeMessages(WHAT_MESSAGE_NEW);
                        }
                    } else {
                        LogUtil.e("AppBackgroundUtil 前台");
                        if (!mHandler.hasMessages(WHAT_MESSAGE_NEW)) {
                            mHandler.sendEmptyMessage(WHAT_MESSAGE_NEW);
                        }
                    }
                }
            });
        }
    }

    /**
     * Animators that change the bottom menu's layout height between menuHeight and 0 over 300 ms.
     */
    private ValueAnimator mHideValueAnimator;
    private ValueAnimator mShowValueAnimator;

    private int menuHeight = 0;
    /**
     * Set as soon as a hide animation starts and cleared as soon as a show starts, not when they
     * finish.
     */
    private boolean isHide = false;

    /**
     * Collapses or restores the bottom menu from a scroll offset. Example with menuHeight 150:
     * scrollY 200 on page 1 with the menu at 150 animates 150 to 0. A later scrollY 40, with the
     * menu at 0 and isHide true, calls showMenu. While an animation is running the height is
     * between 0 and 150, so neither branch fires and calls in that window are ignored.
     */
    public void changeMenuHeight(int scrollY) {
        LogUtil.e("changeMenuHeight scrollY:" + scrollY);
        if (menuHeight == 0) {
            // Falls back to the measured height when the dimension resource gave 0.
            menuHeight = mLayoutMenu.getHeight();
        }
        if (scrollY >= menuHeight) {
            if (mLayoutMenu.getHeight() == menuHeight && !isHide) {
                // The menu hides only while the personal page (index 1) is showing; on the play
                // page, scrolling past menuHeight changes nothing.
                if (mViewPager.getCurrentItem() == 1) {
                    mHideValueAnimator = ValueAnimator.ofInt(menuHeight
                            , 0);
                    mHideValueAnimator.setInterpolator(new LinearInterpolator());//匀速
                    mHideValueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Pins the final height exactly, in case the last update frame did not
                            // land on 0.
                            mLayoutMenu.getLayoutParams().height = 0;
                            mLayoutMenu.requestLayout();
                        }
                    });
                    mHideValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {//监听动画的过程
                            //取到当前的值，对view的高度进行动态改变
                            int top = (int) animation.getAnimatedValue();//获取当前高度
                            LogUtil.e("onAnimationUpdate:" + top);
                            mLayoutMenu.getLayoutParams().height = top;
                            mLayoutMenu.requestLayout();
                        }
                    });
                    mHideValueAnimator.setDuration(300);
                    mHideValueAnimator.start();
                    // Set right after start, so repeated scroll events during the 300 ms do not
                    // start a second hide.
                    isHide = true;
                    LogUtil.e("开始隐藏");
                }
            }
        } else {
            if (mLayoutMenu.getHeight() == 0 && isHide) {
                showMenu();
            }
        }
        LogUtil.e("changeMenuHeight:" + mLayoutMenu.getHeight());
    }

    /**
     * Mirror of the hide path, animating from 0 back to menuHeight. isHide is cleared at once, so
     * a later scroll past menuHeight on page 1 can hide the menu again once the height is back at
     * menuHeight.
     */
    private void showMenu() {
        mShowValueAnimator = ValueAnimator.ofInt(0
                , menuHeight);
        mShowValueAnimator.setInterpolator(new LinearInterpolator());//匀速
        mShowValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the height to exactly menuHeight at the end; the hide branch compares
                // against that value.
                mLayoutMenu.getLayoutParams().height = menuHeight;
                mLayoutMenu.requestLayout();
            }
        });
        mShowValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {//监听动画的过程
                //取到当前的值，对view的高度进行动态改变
                int top = (int) animation.getAnimatedValue();//获取当前高度
                LogUtil.e("onAnimationUpdate:" + top);
                mLayoutMenu.getLayoutParams().height = top;
                mLayoutMenu.requestLayout();
            }
        });
        mShowValueAnimator.setDuration(300);
        mShowValueAnimator.start();
        isHide = false;
        LogUtil.e("开始显示");
    }

    /**
     * Swaps icon and text colour between the two tabs. Any index other than 0 or 1 leaves both
     * unchanged.
     */
    private void selectTab(int index) {
        if (index == 0) {
            mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_main_play_select));
            mImgMy.setImageDrawable(getResources().getDrawable(R.mipmap.ic_main_my_unselect));
            mTxtPlay.setTextColor(getResources().getColor(R.color.app_style_color));
            mTxtMy.setTextColor(getResources().getColor(R.color.gray));
        } else if (index == 1) {
            mImgPlay.setImageDrawable(getResources().getDrawable(R.mipmap.ic_main_play_unselect));
            mImgMy.setImageDrawable(getResources().getDrawable(R.mipmap.ic_main_my_select));
            mTxtPlay.setTextColor(getResources().getColor(R.color.gray));
            mTxtMy.setTextColor(getResources().getColor(R.color.app_style_color));
        }
    }

    /**
     * Fetches the user by id with the saved token and, when success is 1, opens ChatActivity for
     * that user.
     */
    private void getUserInfoToChat(int userId) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().getUserInfo(token, userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserModel>(this, progressDialog, false) {
                    @Override
                    protected void onSuccess(UserModel userModel) {
                        if (userModel.getSuccess() == 1) {
                            // 进入聊天页面
                            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                            intent.putExtra("userModel", userModel);
                            // firstChat is 1 when no local messages exist for this user and 0
                            // otherwise; for example, 3 stored messages gives 0.
                            intent.putExtra("firstChat", DBMessageUtil.getMessageCountByUser(userModel.getUserId()) > 0 ? 0 : 1);
                            startActivity(intent);
                        }

                    }
                });
    }

    /**
     * Routes a notification launch by its "category" extra: a chat opens the sender's
     * conversation, "addfocus" opens the fans list, and "interactive" opens the actions page at
     * position 0. Any other or missing category opens nothing.
     */
    private void goViewToPush() {
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                String category = getIntent().getExtras().getString("category");
                String sourceId = getIntent().getExtras().getString("sourceId");
                String resultId = getIntent().getExtras().getString("resultId");
                String userId = getIntent().getExtras().getString("userId");
                LogUtil.e("category:" + category + ", sourceId:" + sourceId + ", resultId:" + resultId + ", userId:" + userId);
                if ("message".equals(category) || "firstChat".equals(category)) {//私聊

                    if (userId != null && !"".equals(userId)) {
                        // A non-numeric userId throws NumberFormatException, which the outer catch
                        // swallows, so no chat opens.
                        getUserInfoToChat(Integer.valueOf(userId));
                    }
                } else if ("addfocus".equals(category)) {
                    Intent intent = new Intent(this, FansFocusActivity.class);
                    intent.putExtra("fansMode", 1);
                    startActivity(intent);
                } else if ("interactive".equals(category)) {
                    Intent intent = new Intent(this, PersonalActionActivity.class);
                    intent.putExtra(PersonalActionActivity.EXTRA_POSITION, 0);
                    startActivity(intent);
                }
            } else {
                LogUtil.e("getIntent():" + "null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks without prompting. From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be
     * granted; below that, both coarse and fine location must be. It returns true only when both
     * in the pair are granted.
     */
    private boolean checkBluetoothPermission() {
        PackageManager pkgManager = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothScan = pkgManager.checkPermission(
                    Manifest.permission.BLUETOOTH_SCAN, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothConnect = pkgManager.checkPermission(
                    Manifest.permission.BLUETOOTH_CONNECT, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            return bluetoothScan && bluetoothConnect;
        }
        boolean locationCoarse = pkgManager.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean locationFine = pkgManager.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        return locationCoarse && locationFine;
    }

    /**
     * Asks for the same permission pair that checkBluetoothPermission checks. A combined grant
     * starts the BLE scan, and a denial is only logged.
     */
    private void initBluetoothPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        String[] permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            permission = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        Disposable disposable = rxPermissions.requestEachCombined(permission)
                .subscribe(permission1 -> {
                    if (permission1.granted) {
                        Log.e("Permissions", "获得权限成功");
                        BleManager.getInstance(MainActivity.this).startLeScan();
                    } else if (permission1.shouldShowRequestPermissionRationale) {
                        Log.e("Permissions", "获取权限失败，但是用户没有勾选“不再询问”");
                    } else {
                        Log.e("Permissions", "权限申请失败，用户勾选了“不再询问”");
                    }
                });
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * One poll step. msgLastId is sent with the saved token, and the reply is written to the local
     * tables and broadcast. Both onComplete and onError queue the next step, so a failed request
     * does not end the loop.
     */
    private void messageNew(int msgLastId) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().messageNew_v1(token, msgLastId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<MessageModel>(this, null, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Removes any queued poll first, so this path always leaves exactly one
                        // queued. Example: a poll finishing at time t queues the next for t + 5000
                        // ms.
                        if (System.currentTimeMillis() - lastMessageTime < 2000 || mHandler.hasMessages(WHAT_MESSAGE_NEW)) {
                            mHandler.removeMessages(WHAT_MESSAGE_NEW);
                        }
                        mHandler.sendEmptyMessageDelayed(WHAT_MESSAGE_NEW, messageDelayed);
                        lastMessageTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (System.currentTimeMillis() - lastMessageTime < 2000 || mHandler.hasMessages(WHAT_MESSAGE_NEW)) {
                            mHandler.removeMessages(WHAT_MESSAGE_NEW);
                        }
                        mHandler.sendEmptyMessageDelayed(WHAT_MESSAGE_NEW, messageDelayed);
                        lastMessageTime = System.currentTimeMillis();
                    }

                    @Override
                    protected void onSuccess(MessageModel messageModel) {
                        // newMessage counts every message in the reply, even when no user is set
                        // and nothing is stored.
                        if (messageModel.getSuccess() == 1) {
                            int newMessage = 0;
                            if (messageModel.getMessage() != null) {
                                newMessage = messageModel.getMessage().length;
                                for (int i = 0; i < messageModel.getMessage().length; i++) {
                                    // 插入数据库
                                    if (MyApplication.getApplication().getmUserModel() != null) {
                                        insertDBMessage(messageModel.getMessage()[i]);// 好友聊天内容
                                        insertDBMessageUser(messageModel.getMessage()[i]); // 对方信息
                                        // Written for each message in array order, so the last
                                        // message's id is the one the next poll starts from.
                                        insertDBMessageLast(messageModel.getMessage()[i]); // 数据库的查询位置
                                    }
                                    // A remote-play message that is not revoked starts
                                    // HuDongPlayService only if its UTC date is under 60 000 ms
                                    // old and ControlAcceptActivity2 is not open. For example, 30
                                    // 000 ms old passes and 90 000 ms old does not. A date that
                                    // fails to parse skips only this step for that message.
                                    if (messageModel.getMessage()[i].getRevoke() == 0 && "remoteplay".equals(messageModel.getMessage()[i].getType())) {
                                        // 夫妻遥控互动 数据推送弹窗
                                        try {
                                            Date date = sdf.parse(messageModel.getMessage()[i].getDate());
                                            if (date != null) {
                                                LogUtil.e("消息时间：" + date.toString() + ", 和现在相差" + (System.currentTimeMillis() - date.getTime()));
                                                if (System.currentTimeMillis() - date.getTime() < 60 * 1000 && AppManager.getInstance().getActivity(ControlAcceptActivity2.class) == null) {
                                                    HuDongPlayService.startService(MainActivity.this, 1, messageModel.getMessage()[i].getMsgId(), messageModel.getMessage()[i].getName(),
                                                            messageModel.getMessage()[i].getHeadIcon(), messageModel.getMessage()[i].getContent());
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // sb and spb collect the revoked and rejected ids joined by commas;
                            // ids 7 and 9 give "7,9" with no trailing comma.
                            StringBuilder sb = new StringBuilder();
                            StringBuilder spb = new StringBuilder();
                            try {
                                // 撤回
                                if (messageModel.getRevokeIds() != null) {
                                    for (int i = 0; i < messageModel.getRevokeIds().length; i++) {
                                        // Each revoked id is acknowledged to the server with
                                        // action 3. A remote-play revoke is stored as reject "2";
                                        // any other revoke sets revoke to "1".
                                        msgAction(Integer.parseInt(messageModel.getRevokeIds()[i].getMsgId()), 3);
                                        // 好友聊天数据撤回
                                        if ("remoteplay".equals(messageModel.getRevokeIds()[i].getType())) {//夫妻遥控 互动数据撤回
                                            insertDBReject(messageModel.getRevokeIds()[i].getMsgId(), "2");
                                        } else {
                                            insertDBRevoke(messageModel.getRevokeIds()[i].getMsgId());
                                        }
                                        sb.append(messageModel.getRevokeIds()[i].getMsgId());
                                        if (i < messageModel.getRevokeIds().length - 1) {
                                            sb.append(",");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // 拒绝推送
                                if (messageModel.getRejectIds() != null) {
                                    for (int i = 0; i < messageModel.getRejectIds().length; i++) {
                                        // Each rejected id is acknowledged with action 5 and
                                        // stored as reject "1"; the same catch-around-the-loop
                                        // behaviour applies.
                                        msgAction(Integer.parseInt(messageModel.getRejectIds()[i].getMsgId()), 5);
                                        // 好友聊天数据拒绝
                                        insertDBReject(messageModel.getRejectIds()[i].getMsgId(), "1");
                                        spb.append(messageModel.getRejectIds()[i].getMsgId());
                                        if (i < messageModel.getRejectIds().length - 1) {
                                            spb.append(",");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The unread total comes from the local table after this reply's
                            // inserts. The application's chat unread count adds the server's
                            // first-chat count to it.
                            int unReadCount = DBMessageUtil.getMessageUnReadCount();
                            int newFirstChat = messageModel.getFirstChatCount();
                            int newInteractive = messageModel.getInteractiveCount();
                            int newNotice = messageModel.getNoticeCount();
                            lastInteractive = newFirstChat + newInteractive + newNotice;
                            MyApplication.getApplication().setUnReadMelnotraChat(newFirstChat + unReadCount);
                            LogUtil.w("消息 " + "Message:" + "newMessage:" + newMessage + ", unReadCount:" + unReadCount
                                    + ", newFirstChat:" + newFirstChat + ". newInteractive" + newInteractive
                                    + ", newNotice:" + newNotice);
                            // Broadcast to listeners with this reply's counts and the joined
                            // revoke and reject ids. newMessageTotal is the local unread count,
                            // not the count of this reply.
                            Intent intent = new Intent("com.melnotra.melnotra_zh.action.message.new");
                            intent.putExtra("revokeId", sb.toString());
                            intent.putExtra("rejectId", spb.toString());
                            intent.putExtra("newMessage", newMessage);
                            intent.putExtra("newMessageTotal", unReadCount);
                            intent.putExtra("newFirstChat", messageModel.getFirstChatCount());
                            intent.putExtra("newInteractive", messageModel.getInteractiveCount());
                            intent.putExtra("newNotice", messageModel.getNoticeCount());
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    /**
     * Maps actionType to the server action name: 1 delete, 2 revoke, 3 revoked, 4 rejectRP, 5
     * rejected. Any other value returns without sending a request.
     */
    private void msgAction(int msgId, int actionType) {
        String action = "delete";
        String token = (String) SharedPreferencesUtil.get(this, "token");
        if (actionType == 1) {
            action = "delete";
        } else if (actionType == 2) {
            action = "revoke";
        } else if (actionType == 3) {
            action = "revoked";
        } else if (actionType == 4) {
            action = "rejectRP";
        } else if (actionType == 5) {
            action = "rejected";
        } else {
            return;
        }
        baseRequest.getApi().msgAction(token, msgId, action).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, null, false) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        try {
                            int code = httpModel.getSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * On success, the whole model is saved as JSON under the key "topicCategpries", as spelled.
     * The topic_menu broadcast is sent even if serialising or saving failed.
     */
    private void topicCategories() {
        String token = (String) SharedPreferencesUtil.get(this, "token");

        baseRequest.getApi().topicCategories(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicCategoriesModel>(this, null, false) {
                    @Override
                    protected void onSuccess(TopicCategoriesModel topicCategoriesModel) {
                        if (topicCategoriesModel.getSuccess() == 1) {
                            try {
                                String result = gson.toJson(topicCategoriesModel);
                                LogUtil.e("topicCategories jsonStr:" + result);
                                SharedPreferencesUtil.put(MainActivity.this, "topicCategpries", result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent("com.melnotra.melnotra_zh.action.topic_menu");
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    /**
     * Saves the complaint reasons object as a JSON string under "complaintReasons", but only when
     * the field is a JSON object; the loop only logs each key and value.
     */
    public void complaintReasons() {
        String token = (String) SharedPreferencesUtil.get(this, "token");

        baseRequest.getApi().complaintReasons(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ComplaintReasonsModel>(this, null, false) {
                    @Override
                    protected void onSuccess(ComplaintReasonsModel complaintReasonsModel) {
                        if (complaintReasonsModel.getSuccess() == 1) {
                            if (complaintReasonsModel.getComplaintReasons() != null && complaintReasonsModel.getComplaintReasons().isJsonObject()) {
                                SharedPreferencesUtil.put(MainActivity.this, "complaintReasons", complaintReasonsModel.getComplaintReasons().getAsJsonObject().toString());
                                Set<String> keySets = complaintReasonsModel.getComplaintReasons().getAsJsonObject().keySet();
                                for (String key : keySets) {
                                    String value = complaintReasonsModel.getComplaintReasons().getAsJsonObject().get(key).getAsString();
                                    LogUtil.e("举报理由：key:" + key + ", value:" + value);
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Saves every product as JSON under "product_all_data". When BLE status is 2, the connected
     * state used by the receiver below, it stores as current the first product whose code equals
     * the device code. The product_info broadcast is then sent whether or not a match was found.
     */
    private void getProducts() {
        String token = (String) SharedPreferencesUtil.get(this, "token");

        baseRequest.getApi().getProducts(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ProductsModel>(this, null, false) {
                    @Override
                    protected void onSuccess(ProductsModel productsModel) {
                        LogUtil.e("ProductsModel:" + productsModel.toString());
                        if (productsModel.getSuccess() == 1) {
                            String productsStr = gson.toJson(productsModel);
                            SharedPreferencesUtil.put(MainActivity.this, "product_all_data", productsStr);
                            if (BleManager.getInstance(MainActivity.this).getStatus() == 2) {
                                try {
                                    if (productsModel.getProducts() != null && productsModel.getProducts().length > 0) {
                                        for (int i = 0; i < productsModel.getProducts().length; i++) {
                                            if (productsModel.getProducts()[i].getCode().equals(MyApplication.getApplication().getDeviceCode())) {
                                                MyApplication.getApplication().setmProductModel(productsModel.getProducts()[i]);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent("com.melnotra.melnotra_zh.action.product_info");
                                sendBroadcast(intent);
                            }
                        }

                    }
                });
    }

    /**
     * Marks a stored message as revoked; a msgId with no stored row updates nothing.
     */
    private void insertDBRevoke(String msgId) {
        ContentValues cv = new ContentValues();
        cv.put("revoke", "1");
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, cv, "msgId = ?", new String[]{msgId});
    }

    /**
     * reject is "1" for a rejected push and "2" for a revoked remote-play message, as called from
     * messageNew.
     */
    private void insertDBReject(String messageId, String reject) {
        ContentValues cv = new ContentValues();
        cv.put("reject", reject);
        dbWrite.update(DatabaseHelper.TABLE_MESSAGE, cv, "msgId = ?", new String[]{messageId});
    }

    /**
     * A new message from a user whose session was marked deleted removes that user's ",id," entry
     * from "deleteSession". For example, ",5," becomes "" for userId 5. A missing preference
     * throws on toString, which is caught, and the insert still runs.
     */
    private void insertDBMessage(MessageModel.Message message) {
        try {
            String deleteSession = SharedPreferencesUtil.get(this, "deleteSession").toString();
            if (!TextUtils.isEmpty(deleteSession) && deleteSession.contains("," + message.getUserId() + ",")) { //删除记录userId存在，去除数据
                deleteSession = deleteSession.replace("," + message.getUserId() + ",", "");
                SharedPreferencesUtil.put(this, "deleteSession", deleteSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        ContentValues cv = new ContentValues();// 内容值对象

        cv.put("msgId", message.getMsgId());
        cv.put("userId", message.getUserId());
        // Needs a logged-in user, or getUserId is called on null; messageNew checks for a user
        // before calling.
        cv.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        cv.put("type", message.getType());
        cv.put("voiceLength", message.getVoiceLength());
        cv.put("content", message.getContent());
        cv.put("date", message.getDate());
        cv.put("revoke", message.getRevoke());
        // New rows start as unread ("0"), and getMessageUnReadCount counts them.
        cv.put("androidRead", "0");
        // replace is SQLite INSERT OR REPLACE, so a row colliding on a unique key defined by the
        // table is overwritten, not duplicated.
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE, null, cv);
    }

    /**
     * Caches the sender's profile fields with each message. replace keeps a single row per unique
     * key, so the latest message's profile replaces earlier ones.
     */
    private void insertDBMessageUser(MessageModel.Message message) {
        ContentValues cv = new ContentValues();// 内容值对象
        cv.put("userId", message.getUserId());
        cv.put("king", message.getKing());
        cv.put("gradeIcon", message.getGradeIcon());
        cv.put("name", message.getName());
        cv.put("gender", message.getGender());
        cv.put("age", message.getAge());
        cv.put("constellation", message.getConstellation());
        cv.put("headIcon", message.getHeadIcon());
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, cv);
    }

    /**
     * Stores the current user's last seen message id; getMessageLastId reads it to start the next
     * poll.
     */
    private void insertDBMessageLast(MessageModel.Message message) {
        ContentValues cv = new ContentValues();// 内容值对象
        cv.put("sendUserId", MyApplication.getApplication().getmUserModel().getUserId());
        cv.put("msgLastId", message.getMsgId());
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_LAST, null, cv);
    }

    /**
     * Prefers the stored last id and falls back to the message table when it is 0. Any exception
     * returns 0, so the poll then starts from the beginning.
     */
    private int getMessageLastId() {
        int msgLastId = 0;
        try {
            msgLastId = DBMessageLastUtil.getMessageLastId();
            if (msgLastId == 0) {//没有记录时从消息表获取
                msgLastId = DBMessageUtil.getMessageLastId();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgLastId;
    }

    /**
     * Each handle is null-checked, so this also works if initValue did not finish opening them.
     */
    private void closeDB() {
        if (dbRead != null) {
            dbRead.close();
        }
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    /**
     * Builds a new selector popup on each call. Each option needs BLE status 2 and a non-empty
     * device code; otherwise it shows the localized "noConnectedDevice" toast. Option 0 opens solo
     * play and leaves the popup open. Option 1 connects the socket as type 1, shows progress and
     * closes the popup, and the reply arrives in OnNotify. Option 2 opens play modes and closes
     * the popup.
     */
    private void initPlaySelecterDialog() {
        mPlaySelecterDialog = new PlaySelecterDialog(this);
        mPlaySelecterDialog.setOnItemClickListener(new PlaySelecterDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        if (BleManager.getInstance(MainActivity.this).getStatus() == 2 && !TextUtils.isEmpty(MyApplication.getApplication().getDeviceCode())) {
                            Intent intent = new Intent(MainActivity.this, PlaySoloActivity.class);
                            startActivity(intent);
                        } else {
                            String unConnected = LanguageUtil.getLanguageByKey(MainActivity.this, "noConnectedDevice");
                            ToastUtil.showShortToastCenter(MainActivity.this, unConnected);
                        }
                        break;
                    case 1:
                        if (BleManager.getInstance(MainActivity.this).getStatus() == 2 && !TextUtils.isEmpty(MyApplication.getApplication().getDeviceCode())) {
                            SocketManager.getInstance().connSocket(1);
                            // The listener is set right after connSocket, and OnNotify, onClosed
                            // or onFailure then dismiss the progress dialog shown below.
                            SocketManager.getInstance().setOnSocketNotifyListener(MainActivity.this);
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            dissPlaySelecterDialog();
                        } else {
                            String unConnected = LanguageUtil.getLanguageByKey(MainActivity.this, "noConnectedDevice");
                            ToastUtil.showShortToastCenter(MainActivity.this, unConnected);
                        }
                        break;
                    case 2:
                        if (BleManager.getInstance(MainActivity.this).getStatus() == 2 && !TextUtils.isEmpty(MyApplication.getApplication().getDeviceCode())) {
                            Intent intent = new Intent(MainActivity.this, PlayModeActivity.class);
                            startActivity(intent);
                            dissPlaySelecterDialog();
                        } else {
                            String unConnected = LanguageUtil.getLanguageByKey(MainActivity.this, "noConnectedDevice");
                            ToastUtil.showShortToastCenter(MainActivity.this, unConnected);
                        }
                        break;
                }
            }
        });
        mPlaySelecterDialog.setOnCloseListener(new PlaySelecterDialog.OnCloseListener() {
            @Override
            public void onClose() {
                dissPlaySelecterDialog();
            }
        });
        mPlaySelecterPopupView = new XPopup.Builder(this)
                .asCustom(mPlaySelecterDialog);
        mPlaySelecterPopupView.show();
    }

    /**
     * Safe to call with no popup yet or one already closed; onPause and the option handlers rely
     * on that.
     */
    private void dissPlaySelecterDialog() {
        if (mPlaySelecterPopupView != null && mPlaySelecterPopupView.isShow()) {
            mPlaySelecterPopupView.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_layout_play:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.main_layout_my:
                mViewPager.setCurrentItem(1);
                break;
            // Checks in order: an active remote connection reopens RemotePlayActivity. An
            // interactive connection opens the sponsor side when the client connection is 1, or
            // the accept side when the server connection is 1, and otherwise opens nothing.
            // Failing both, the selector popup opens. The floating window is destroyed in every
            // branch.
            case R.id.play_img_play:
                if (SocketManager.getInstance().isRemoteConnect()) {
                    Intent intent = new Intent(this, RemotePlayActivity.class);
                    startActivity(intent);
                } else if (SocketManager.getInstance().isHuDongConnect()) {
                    if (HuDongPlayService.getClientConnection() == 1) {
                        Intent intent = new Intent(MainActivity.this, ControlSponsorActivity2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (HuDongPlayService.getServerConnection() == 1) {
                        Intent intent = new Intent(MainActivity.this, ControlAcceptActivity2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    initPlaySelecterDialog();
                }
                FloatWindow.destroy("remote_float_window");
                break;
        }
    }

    /**
     * Returning true consumes the pager's touch, so swiping is blocked while scrollable is false;
     * other views are passed through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.main_viewpager:
                return !scrollable;
        }
        return false;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the catch lets onDestroy carry on.
     */
    private void unRegisterReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the three actions registered in makeFilter: a user info change refreshes the
     * personal page, and the two BLE actions update the play page. Calls to the play page are made
     * only while that fragment is added.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.melnotra.melnotra_zh.action.user.info.change")) {
                if (mPersonalFragment != null) {
                    mPersonalFragment.initUserInfo(MyApplication.getApplication().getmUserModel());
                    mPersonalFragment.getMyInfo();
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.conn.state".equals(action)) {
                // A missing extra defaults to 0 and is treated as disconnected; only 2 counts as
                // connected, which maps to changeBluetooth(1).
                final int blueState = intent.getIntExtra("ble_state", 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (blueState == 2) {//已连接
                            if (mPlayFragment != null && mPlayFragment.isAdded()) {
                                mPlayFragment.changeBluetooth(1);
                            }
                        } else {//未连接，显示初始图片

                            if (mPlayFragment != null && mPlayFragment.isAdded()) {
                                mPlayFragment.changeBluetooth(0);
                            }
                        }
                    }
                });
            } else if ("com.melnotra.melnotra_zh.action.ble.code.state".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayFragment != null && mPlayFragment.isAdded()) {
                            mPlayFragment.autoRefreshTop();
                        }
                    }
                });
            }
        }
    };

    private void makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.user.info.change");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.conn.state");
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.code.state");
        registerReceiver(mReceiver, intentFilter);
    }


    /**
     * Reply from the socket opened by selector option 1. It always dismisses the progress dialog
     * first. A non-empty reply with success 1 and a "remoteUrl" opens ShareDialog with that URL.
     * Malformed JSON or a missing "success" field throws and is caught, so no dialog appears.
     */
    @Override
    public void OnNotify(String notification) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (TextUtils.isEmpty(notification)) {
            return;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(notification).getAsJsonObject();
            if (1 == json.get("success").getAsInt()) {
                if (json.get("remoteUrl") != null) {
                    new ShareDialog(this, json.get("remoteUrl").getAsString()).showDialog();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing or failing the socket also ends the wait, so the progress dialog does not stay on
     * screen.
     */
    @Override
    public void onClosed(int code, String reason) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFailure(Throwable t, Response response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onCodeNull() {

    }

    /**
     * These BLE callbacks do nothing; the play page instead follows connection changes through the
     * ble.conn.state broadcast handled by mReceiver.
     */
    @Override
    public void onConnected(int type) {

    }

    @Override
    public void onDisconnected(int type) {

    }
}
