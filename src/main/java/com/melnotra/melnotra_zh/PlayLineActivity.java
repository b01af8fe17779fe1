/*
 * Runs the online game lobby screen: it opens a socket connection through the SocketManager
 * singleton, then keeps a two-column grid of rooms, a lobby user list, an online count and a world
 * chat list in step with the socket traffic. Socket results reach the screen as broadcasts with
 * the receiver_socket_notify action. mReceiver hands successful payloads to OnNotify, which parses
 * the JSON and switches on its "action" field, and routes error payloads to onFailure or onClosed.
 * User actions go out as SocketManager calls: pull to refresh, load more, sending chat text,
 * creating a room from a dialog and entering a room after confirmation. A connectivity receiver,
 * registered in onResume and unregistered in onPause, reconnects when the network type changes,
 * and the room, user and message lists are shared with the adapters and the user dialog, so
 * changes are made in place and then signalled to the views.
 */
package com.melnotra.melnotra_zh;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.adapter.LineRoomAdapter;
import com.melnotra.melnotra_zh.adapter.LineRoomMessageAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.LineUserDialog;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.socket.PlayLineSocketModel;
import com.melnotra.melnotra_zh.model.socket.SocketRoomModel;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.popup.MoreAttachPopup2;
import com.melnotra.melnotra_zh.receiver.NetBroadcastReceiver;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click handler for the title bar, the people icon and the network error view, as
 * the room adapter's item listener and as the connectivity listener for NetBroadcastReceiver.
 */
public class PlayLineActivity extends BaseActivity implements View.OnClickListener, LineRoomAdapter.OnItemClickListener, NetBroadcastReceiver.NetChangeListener {

    private NetBroadcastReceiver mNetBroadcastReceiver;
    /**
     * Last network type seen by onChangeListener (2 WIFI, 1 mobile, 0 none, per its codes); -1
     * means no report yet, so the first report only records the type and never triggers a
     * reconnect. The field survives pause and resume even though a new receiver is made each time.
     */
    private int mLastNetStatus = -1;
    private ImageView mTitleBack;
    private FrameLayout mTitleMore;
    private TextView mTitleTxtName;
    private View mViewNetworkError;
    private ImageView mImgNetworkError;
    private TextView mTxtNetworkError;
    private TextView mTxtPeoples;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * Backs mAdapter directly; OnNotify clears, removes from and appends to this list and then
     * notifies the adapter.
     */
    private List<SocketRoomModel> mRoomList;
    /**
     * Lobby users built from worldUsers messages; the same list is handed to LineUserDialog, whose
     * entries OnNotify also updates by index.
     */
    private List<SocketUserModel> mUserList;
    private LineRoomAdapter mAdapter;
    private LineUserDialog mLineUserDialog;
    private LinearLayout mLayoutLoading;
    private TextView mTvLoading;
    private BasePopupView loadPopupView;

    /**
     * Index into the create dialog's limitTitle array, 0 to 3 for limits 2 to 5; reset to 0 each
     * time the dialog opens.
     */
    private int limitIndex = 0;
    /**
     * Room visibility sent with createRoom, 1 for public and 0 for private; reset to 1 each time
     * the dialog opens.
     */
    private int isPublic = 1;

    private MoreAttachPopup2 moreAttachPopup2;

    private final int WHAT_HIDE_TIP = 1;
    /**
     * Dismisses the create-room guide popup when the WHAT_HIDE_TIP message posted by showGuide
     * arrives, 8 seconds after the popup was shown; returning false lets the message go on to the
     * Handler's own handleMessage.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_HIDE_TIP:
                    if (moreAttachPopup2 != null) {
                        moreAttachPopup2.dismiss();
                    }
                    break;
            }
            return false;
        }
    });

    private boolean isFirst = false;

    /**
     * Chat messages kept as whole parsed socket models in arrival order; mWorldMessageAdapter
     * renders this list.
     */
    private List<PlayLineSocketModel> mWorldMessages;
    private LinearLayoutManager mWorldMessageLayoutManager;
    private LineRoomMessageAdapter mWorldMessageAdapter;
    private EditText mEditMessage;
    private RecyclerView mRecyclerWorldMessage;
    private ImageView mImgPeopleBg;

    /**
     * True while showLoading's overlay is up, cleared by hideLoading.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_line);

        // initView must run first because init and setListener use the views it looks up, and
        // setListener must follow init because it attaches to mAdapter created there.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("onResume");

        // A new NetBroadcastReceiver is created and registered on every resume and unregistered in
        // onPause, so connectivity changes are only acted on while the screen is in the
        // foreground.
        registerNetReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("onPause");
        // Releases input focus from the chat field when leaving; the try block keeps an unregister
        // failure, such as the receiver not being registered, from escaping onPause.
        try {
            if (mEditMessage.hasFocus()) {
                mEditMessage.clearFocus();
            }
            if (mNetBroadcastReceiver != null) {
                unregisterReceiver(mNetBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calls the SocketManager teardown methods for the connection opened in init, then removes
        // the socket-notify receiver inside a try block so an unregister failure cannot crash
        // onDestroy.
        SocketManager.getInstance().clearHandler();
        SocketManager.getInstance().close();
        SocketManager.getInstance().closeSocket();

        unRegisterReceiver();
    }

    private void initView() {
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleMore = findViewById(R.id.title_img_more);
        mTitleTxtName = findViewById(R.id.title_txt_name);

        mViewNetworkError = findViewById(R.id.view_network_error);
        // The banner's icon and text are looked up inside the included error view, not from the
        // activity root.
        mImgNetworkError = mViewNetworkError.findViewById(R.id.img_network_error);
        mTxtNetworkError = mViewNetworkError.findViewById(R.id.txt_network_error);

        mTxtPeoples = findViewById(R.id.play_line_txt_peoples);

        mRefreshLayout = findViewById(R.id.play_line_refreshLayout);
        mRecyclerView = findViewById(R.id.play_line_recycler_view);

        mLayoutLoading = findViewById(R.id.play_line_layout_loading);
        mTvLoading = findViewById(R.id.play_line_tv_loading);

        mImgPeopleBg = findViewById(R.id.img_peoples_bg);

        mRecyclerWorldMessage = findViewById(R.id.play_line_recycler_message);
        mEditMessage = (EditText) findViewById(R.id.play_line_edit_message);

        // Visible strings come from LanguageUtil by key rather than from Android string resources.
        LanguageUtil.setText(this, mTitleTxtName, "gamesLobby");
        LanguageUtil.setText(this, mTvLoading, "isLoading");
        LanguageUtil.setText(this, mTxtNetworkError, "notNetwork");
    }

    private void init() {
        // Rooms are laid out two per row.
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRoomList = new ArrayList<>();
        mUserList = new ArrayList<>();
        mWorldMessages = new ArrayList<>();

        // The adapters get the list objects themselves, so OnNotify edits these lists in place and
        // then notifies.
        mAdapter = new LineRoomAdapter(this, mRoomList);
        mRecyclerView.setAdapter(mAdapter);

        mWorldMessageLayoutManager = new LinearLayoutManager(this);
        mRecyclerWorldMessage.setLayoutManager(mWorldMessageLayoutManager);

        mWorldMessageAdapter = new LineRoomMessageAdapter(this, mWorldMessages);

        mRecyclerWorldMessage.setAdapter(mWorldMessageAdapter);

        // Opens the socket connection; lobby results come in through the broadcasts mReceiver
        // listens for.
        SocketManager.getInstance().connSocket(2);
        showGuide();

        // mReceiver is registered here and unregistered only in onDestroy, so socket results keep
        // updating the lists while the screen is paused.
        registerReceiver();
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mTitleMore.setOnClickListener(this);
        mImgPeopleBg.setOnClickListener(this);

        mViewNetworkError.setOnClickListener(this);
        mAdapter.setOnItemClickListener(this);

        // Load more asks for further users and rooms with false; refresh asks again with true when
        // connected, or reconnects otherwise. The 2000 ms finish calls close the spinner even if
        // no reply comes; an onlinePlay reply or a socket error closes it sooner.
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                SocketManager.getInstance().worldUsers(false);
                SocketManager.getInstance().worldRooms(false);
                mRefreshLayout.finishLoadMore(2000);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (SocketManager.getInstance().isConnect()) {
                    SocketManager.getInstance().worldUsers(true);
                    SocketManager.getInstance().worldRooms(true);
                } else {
                    SocketManager.getInstance().connSocket(2);
                }

                mRefreshLayout.finishRefresh(2000);
            }
        });

        mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action is handled; returning false for others leaves them to
                // the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = textView.getText().toString();
                    // Text over 128 characters is neither sent nor cleared, and true consumes the
                    // action without hiding the keyboard. Example: a 129-character message stays
                    // in the field for editing.
                    if (content.length() > 128) {
                        return true;
                    }
                    // The field is cleared before the empty check, so sending an empty field just
                    // hides the keyboard.
                    textView.setText("");
                    if (!TextUtils.isEmpty(content)) {
                        SocketManager.getInstance().worldMessage(content);
                    }
                    //隐藏软键盘
                    SoftKeyboardUtil.hideSoftKeyboard(PlayLineActivity.this, textView);
                    return true;
                }
                return false;
            }
        });
    }

    private void showLoading() {
        isLoading = true;
        mLayoutLoading.setVisibility(View.VISIBLE);
        // The touch listener returning true swallows all touches on the overlay, so views beneath
        // it cannot be used while loading.
        mLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private void hideLoading() {
        isLoading = false;
        mLayoutLoading.setVisibility(View.GONE);
        mLayoutLoading.setOnTouchListener(null);
    }

    private void showGuide() {
        // The popup is shown from a global layout callback so the title button has been laid out
        // and can anchor it. The listener stays attached and runs on every layout pass, so showing
        // the popup once depends on the guide flag being turned off right after; exceptions are
        // caught so a failing popup cannot break layout.
        mTitleMore.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (MyApplication.getApplication().isLineCreateShowGuide()) {
                        String msg = LanguageUtil.getLanguageByKey(PlayLineActivity.this, "createRoom");
                        moreAttachPopup2 = new MoreAttachPopup2(PlayLineActivity.this, msg);
                        moreAttachPopup2.showDownPop(mTitleMore);
                        MyApplication.getApplication().setLineCreateShowGuide(false);
                        // Schedules the WHAT_HIDE_TIP message that makes mHandler dismiss the
                        // popup after 8 * 1000 = 8000 ms.
                        mHandler.sendEmptyMessageDelayed(WHAT_HIDE_TIP, 8 * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerNetReceiver() {
        IntentFilter mNetWorkFilter = new IntentFilter();
        // Listens for the platform connectivity broadcast, with this activity set as the
        // receiver's change listener.
        mNetWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetBroadcastReceiver = new NetBroadcastReceiver();
        mNetBroadcastReceiver.setNetChangeListener(this);
        registerReceiver(mNetBroadcastReceiver, mNetWorkFilter);
    }

    /**
     * 创建房间对话框
     */
    private void showCreateDialog() {
        // Resets the selection so every new dialog starts as public with the first limit.
        isPublic = 1;
        limitIndex = 0;

        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutView = inflater.inflate(R.layout.dialog_line_create, null, false);

        TextView titleTxt = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_title);
        LanguageUtil.setText(this, titleTxt, "createRoom");

        TextView txtRoomName = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_room_name);
        LanguageUtil.setText(this, txtRoomName, "roomName");

        final EditText editRoomName = (EditText) layoutView.findViewById(R.id.dialog_line_create_edit_room_name);
        LanguageUtil.setHint(this, editRoomName, "pleaseEnterRoomName");

        TextView txtRoomUserLimit = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_user_limit);
        LanguageUtil.setText(this, txtRoomUserLimit, "roomUserLimit");
        final TextView txtLimit2 = (TextView) layoutView.findViewById(R.id.txt_limit2);
        final TextView txtLimit3 = (TextView) layoutView.findViewById(R.id.txt_limit3);
        final TextView txtLimit4 = (TextView) layoutView.findViewById(R.id.txt_limit4);
        final TextView txtLimit5 = (TextView) layoutView.findViewById(R.id.txt_limit5);

        // Display labels for the limit options; limitIndex picks one and btnComplete parses it, so
        // index 2 gives "4" and a limit of 4.
        final String[] limitTitle = new String[]{"2", "3", "4", "5"};
        txtLimit2.setText(limitTitle[0]);
        txtLimit3.setText(limitTitle[1]);
        txtLimit4.setText(limitTitle[2]);
        txtLimit5.setText(limitTitle[3]);

        // One shared listener: the tapped option sets limitIndex and gets the highlight drawable
        // while the other three lose their background, so only one option looks selected.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.txt_limit2: {
                        limitIndex = 0;
                        txtLimit2.setBackgroundResource(R.drawable.bg_edit_style_18);
                        txtLimit3.setBackground(null);
                        txtLimit4.setBackground(null);
                        txtLimit5.setBackground(null);
                    }
                    break;
                    case R.id.txt_limit3: {
                        limitIndex = 1;
                        txtLimit2.setBackground(null);
                        txtLimit3.setBackgroundResource(R.drawable.bg_edit_style_18);
                        txtLimit4.setBackground(null);
                        txtLimit5.setBackground(null);
                    }
                    break;
                    case R.id.txt_limit4: {
                        limitIndex = 2;
                        txtLimit2.setBackground(null);
                        txtLimit3.setBackground(null);
                        txtLimit4.setBackgroundResource(R.drawable.bg_edit_style_18);
                        txtLimit5.setBackground(null);
                    }
                    break;
                    case R.id.txt_limit5: {
                        limitIndex = 3;
                        txtLimit2.setBackground(null);
                        txtLimit3.setBackground(null);
                        txtLimit4.setBackground(null);
                        txtLimit5.setBackgroundResource(R.drawable.bg_edit_style_18);
                    }
                    break;
                }
            }
        };

        txtLimit2.setOnClickListener(onClickListener);
        txtLimit3.setOnClickListener(onClickListener);
        txtLimit4.setOnClickListener(onClickListener);
        txtLimit5.setOnClickListener(onClickListener);

        TextView txtRoomTypeTitle = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_room_type);
        LanguageUtil.setText(this, txtRoomTypeTitle, "roomType");
        final TextView txtRoomPublic = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_room_public);
        LanguageUtil.setText(this, txtRoomPublic, "isPublic");
        final TextView txtRoomPrivate = (TextView) layoutView.findViewById(R.id.dialog_line_create_txt_room_private);
        LanguageUtil.setText(this, txtRoomPrivate, "isPrivate");

        Button btnComplete = (Button) layoutView.findViewById(R.id.dialog_line_create_btn_complete);
        LanguageUtil.setText(this, btnComplete, "confirm");
        Button btnCancel = (Button) layoutView.findViewById(R.id.dialog_line_create_btn_cancel);
        LanguageUtil.setText(this, btnCancel, "cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        txtRoomPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips work when the tapped type is already selected; only the chosen
                // type keeps the highlight drawable.
                if (isPublic != 1) {
                    isPublic = 1;
                    txtRoomPublic.setBackground(getResources().getDrawable(R.drawable.bg_edit_style_18));
                    txtRoomPrivate.setBackground(null);
                }
            }
        });
        txtRoomPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPublic != 0) {
                    isPublic = 0;
                    txtRoomPublic.setBackground(null);
                    txtRoomPrivate.setBackground(getResources().getDrawable(R.drawable.bg_edit_style_18));
                }
            }
        });


        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String roomName = editRoomName.getText().toString();
                // Falls back to 2 if the chosen label is empty; with the fixed labels this parses
                // "2" to "5".
                int userLimit = TextUtils.isEmpty(limitTitle[limitIndex]) ? 2 : Integer.valueOf(limitTitle[limitIndex]);

                // An empty name shows a toast and keeps the dialog open. With a name but no
                // WebSocket object, nothing is sent and the dialog also stays open, with no
                // message.
                if (!TextUtils.isEmpty(roomName)) {
                    if (SocketManager.getInstance().getWebSocket() != null) {
                        SocketManager.getInstance().createRoom(roomName, userLimit, isPublic);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                } else {
                    ToastUtil.showShortToast(PlayLineActivity.this, LanguageUtil.getLanguageByKey(PlayLineActivity.this, "pleaseEnterRoomName"));
                }
            }
        });

        // Tapping outside closes the dialog without creating a room.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layoutView);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // Width is 90 percent of the display width, for example 1080 px gives 972 px.
        lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        win.setAttributes(lp);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.title_img_more:
                showCreateDialog();
                break;
            case R.id.img_peoples_bg:
                // The dialog receives mUserList itself and is kept in mLineUserDialog so later
                // worldUsers updates can mirror removals and additions into it.
                mLineUserDialog = new LineUserDialog(this, mUserList, "大厅用户列表", 1);
                mLineUserDialog.show();
                break;
            case R.id.view_network_error:
                // Tapping the network error banner reconnects and shows the reconnecting popup.
                showLoadingConnLine();
                break;
        }
    }

    @Override
    public void onItemClick(final int position) {
        // The room is captured at click time so the confirm handler uses the tapped room. Public
        // rooms (isPublic 1) get the join label and others the application label; confirming only
        // requests entry, and the room screen opens later when an enterRoom reply reaches
        // OnNotify.
        final SocketRoomModel room = mRoomList.get(position);
        String sureTxt = mRoomList.get(position).getIsPublic() == 1 ? LanguageUtil.getLanguageByKey(this, "joinButton") : LanguageUtil.getLanguageByKey(this, "applicationButton");
        DialogUtil.showConfirmDialog(this, "joinRoom", LanguageUtil.getLanguageByKey(this, "roomName") + mRoomList.get(position).getRoomName(), null, sureTxt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room != null) {
                    SocketManager.getInstance().enterRoom(room.getRoomId());
                }
                DialogUtil.dismissDialog();
            }
        });
    }

    /**
     * Status 0 in socket_error means success and the payload goes to OnNotify; any other value,
     * including -1 when the extra is missing, shows the error banner and closes the reconnecting
     * popup after 300 ms. Then "onFailure" and "onClosed" only stop the refresh spinners, "NULL"
     * goes to onClosed, which also reconnects, and any other error payload just leaves the banner
     * shown.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnotra.melnotra_zh.action.receiver_socket_notify".equals(action)) {
                int status = intent.getIntExtra("socket_error", -1);
                String data = intent.getStringExtra("socket_data");
                if (0 == status) {
                    mViewNetworkError.setVisibility(View.GONE);
                    OnNotify(data);
                } else {
                    mViewNetworkError.setVisibility(View.VISIBLE);
                    if (loadPopupView != null && loadPopupView.isShow()) {
                        loadPopupView.delayDismiss(300);
                    }

                    if ("onFailure".equals(data)) {
                        onFailure();
                    } else if ("onClosed".equals(data)) {
                        onFailure();
                    } else if ("NULL".equals(data)) {
                        onClosed(data);
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.receiver_socket_notify");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterReceiver() {
        try {
            // Catches the exception unregisterReceiver throws when the receiver is not registered.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one socket payload and acts only when its "success" field is 1. A payload without
     * "success", or malformed JSON, throws an exception that the catch at the end swallows, so the
     * message is dropped. The payload is also mapped to PlayLineSocketModel up front for the
     * worldUsers, worldRooms and worldMessage branches.
     */
    public void OnNotify(String data) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject socketDataObj = jsonParser.parse(data).getAsJsonObject();
            JsonElement successJson = socketDataObj.get("success");
            int success = successJson.getAsInt();
            if (1 == success) {
                PlayLineSocketModel model = gson.fromJson(data, PlayLineSocketModel.class);
                JsonElement jsonElement = socketDataObj.get("action");
                // action
                String action = jsonElement == null ? "" : socketDataObj.get("action").getAsString();
                if ("onlinePlay".equals(action)) {
                    if (loadPopupView != null && loadPopupView.isShow()) {
                        loadPopupView.delayDismiss(300);
                    }
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                    // A missing userNum shows 0.
                    int userNum = socketDataObj.get("userNum") == null ? 0 : socketDataObj.get("userNum").getAsInt();
                    mTxtPeoples.setText(userNum + "");
                    // new
                    int newNum = socketDataObj.get("new") == null ? 0 : socketDataObj.get("new").getAsInt();
                    // new equal to 1 replaces the room list; any other value, or a missing field,
                    // appends to the current rooms. Example: 4 rooms listed and a reply with new 0
                    // and 2 rooms gives 6.
                    if (1 == newNum) {
                        mRoomList.clear();
                    }
                    // A reply without a "room" array throws here and is caught below, after the
                    // count was already updated and the list possibly cleared.
                    JsonArray roomArr = socketDataObj.getAsJsonArray("room");
                    for (JsonElement element : roomArr) {
                        SocketRoomModel roomModel = gson.fromJson(element, SocketRoomModel.class);
                        mRoomList.add(roomModel);
                    }
                    mAdapter.notifyDataSetChanged();
                } else if ("createRoom".equals(action)) {
                    //..无处理
                } else if ("roomInfo".equals(action)) {
                    //..无处理
                } else if ("enterRoom".equals(action)) {
                    // The room screen opens only on this server reply, not when the user confirms
                    // in onItemClick.
                    Intent intent = new Intent(this, LineRoomActivity.class);
                    startActivity(intent);
                } else if ("enterRoomWait".equals(action)) {
                    //..无处理
                } else if ("enterRoomApply".equals(action)) {
                    //..无处理
                } else if ("inviteUserRoom".equals(action)) {
                    // A missing roomId becomes 0, which the check below treats as no invite.
                    final int inviteRoomId = socketDataObj.get("roomId") == null ? 0 : socketDataObj.get("roomId").getAsInt();
                    // By operator precedence the invite text is appended only when userName is
                    // present; without it the dialog text is empty. Example: userName "abc" gives
                    // "abc " followed by the inviteJoin text.
                    String userName = socketDataObj.get("userName") == null ? "" : socketDataObj.get("userName").getAsString() + " " +
                            LanguageUtil.getLanguageByKey(this, "inviteJoin");
                    if (inviteRoomId > 0) {
                        // Accepting sends enterRoom for the invited room; the room screen then
                        // opens on the enterRoom reply.
                        DialogUtil.showInviteDialog(this, userName, "cancel", "agreeButton", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SocketManager.getInstance().enterRoom(inviteRoomId);
                            }
                        });
                    }
                } else if ("worldUsers".equals(action)) {
                    // home equal to 1 starts the user list over before removals and additions are
                    // applied.
                    if (model.getHome() == 1) {
                        if (mUserList != null) {
                            mUserList.clear();
                        }
                    }
                    // 去除退出的用户
                    if (model.getDelUser() != null && model.getDelUser().length > 0) {
                        // For each removed id, the first user with that id is taken out and the
                        // same index is removed from the dialog, so the dialog's list must keep
                        // the same order as mUserList. Example: ids [5, 8, 9] with delUser [8]
                        // remove index 1, leaving [5, 9]; ids not found are ignored.
                        for (int i = 0; i < model.getDelUser().length; i++) {
                            for (int j = 0; j < mUserList.size(); j++) {
                                if (model.getDelUser()[i] == mUserList.get(j).getUserId()) {
                                    mUserList.remove(j);
                                    if (mLineUserDialog != null) {
                                        mLineUserDialog.removeUser(j);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // 新用户加入
                    if (model.getUsers() != null && model.getUsers().length > 0) {
                        // New users are appended in payload order to both this list and the
                        // dialog, without checking for ids already present.
                        List<SocketUserModel> userList = Arrays.asList(model.getUsers());
                        mUserList.addAll(userList);
                        if (mLineUserDialog != null) {
                            mLineUserDialog.addUser(userList);
                        }
                    }
                    // 更新人数
                    int userNum = socketDataObj.get("userNum") == null ? 0 : socketDataObj.get("userNum").getAsInt();
                    mTxtPeoples.setText(userNum + "");
                } else if ("worldRooms".equals(action)) {
                    // Same scheme as worldUsers: home 1 clears, each delRoom id removes the first
                    // matching room, then rooms are appended. An incoming room whose id is already
                    // listed is added as another entry unless its id is also in delRoom.
                    if (model.getHome() == 1) {
                        if (mRoomList != null) {
                            mRoomList.clear();
                        }
                    }
                    // 去除删除的房间
                    if (model.getDelRoom() != null && model.getDelRoom().length > 0) {
                        for (int i = 0; i < model.getDelRoom().length; i++) {
                            for (int j = 0; j < mRoomList.size(); j++) {
                                if (model.getDelRoom()[i] == mRoomList.get(j).getRoomId()) {
                                    mRoomList.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    // 房间加入或更新
                    if (model.getRooms() != null && model.getRooms().length > 0) {
                        List<SocketRoomModel> roomModels = Arrays.asList(model.getRooms());
                        mRoomList.addAll(roomModels);
                    }
                    // One full notify covers the clear, the removals and the additions together.
                    mAdapter.notifyDataSetChanged();
                } else if ("worldMessage".equals(action)) {
                    // The message is added as the last item and the list scrolls to it; with three
                    // messages already shown, the new one lands at index 3.
                    mWorldMessages.add(model);
                    mWorldMessageAdapter.notifyItemInserted(mWorldMessages.size() - 1);
                    mRecyclerWorldMessage.smoothScrollToPosition(mWorldMessages.size() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClosed(final String data) {
        // Only the "NULL" payload reconnects; both paths stop any running refresh or load-more
        // spinner.
        if ("NULL".equals(data)) {
            SocketManager.getInstance().connSocket(2);
        }
        try {
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the refresh spinners without reconnecting; the user can reconnect from the error
     * banner, or by pulling to refresh, which reconnects when not connected.
     */
    public void onFailure() {
        try {
            if (mRefreshLayout != null) {
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadingConnLine() {
        // Every call reconnects, but a new popup is built only when none is showing, so repeated
        // taps do not stack popups. The popup is dismissed by an onlinePlay reply or by an error
        // broadcast.
        SocketManager.getInstance().connSocket(2);
        if (loadPopupView == null || !loadPopupView.isShow()) {
            String msg = LanguageUtil.getLanguageByKey(this, "isReconnecting");
            loadPopupView = new XPopup.Builder(this).asLoading(msg).show();
        }
    }

    @Override
    public void onChangeListener(int status) {
        // 2: WIFI, 1: 移动网络, 0: 没网络
        if (status == 2) {
            LogUtil.e("SocketManager 网络状态：WIFI");
            if (mLastNetStatus != -1 && mLastNetStatus != 2) {
                showLoadingConnLine();
            }
            mLastNetStatus = 2;
        } else if (status == 1) {
            LogUtil.e("SocketManager 网络状态：移动网络");
            if (mLastNetStatus != -1 && mLastNetStatus != 1) {
                showLoadingConnLine();
            }
            mLastNetStatus = 1;
        } else if (status == 0) {
            LogUtil.e("SocketManager 网络状态：没网络");
            mLastNetStatus = 0;
        }
    }
}
