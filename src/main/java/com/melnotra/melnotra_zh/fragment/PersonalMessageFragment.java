package com.melnotra.melnotra_zh.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ChatActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.ChatUpAdapter;
import com.melnotra.melnotra_zh.adapter.MessageAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class PersonalMessageFragment extends LazyLoadFragment {
    public static final int REQUEST_MESSAGE_NEW = 114;
    private BaseActivity baseActivity;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private MessageAdapter mAdapter;
    private List<MessageModel.Message> mList;
    private int pageCount = 0;
    private int page = 1;
    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbRead;
    private SQLiteDatabase dbWrite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDB();
        unRegisterReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_message, null);
        initView(view);
        registerReceiver();
        return view;
    }

    @Override
    protected void lazyLoad() {
        init();
        setListener();
    }

    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.personal_message_refreshLayout);
        mRecyclerView = view.findViewById(R.id.personal_message_recycler_view);
    }

    private void init() {
        dbHepler = new DatabaseHelper(baseActivity);
        dbRead = dbHepler.getReadableDatabase();
        dbWrite = dbHepler.getWritableDatabase();
        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mList = new ArrayList<>();
        mAdapter = new MessageAdapter(baseActivity, mList);
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (MyApplication.getApplication().getmUserModel() != null) {
                    mList.clear();
                    getDBMessage();
                } else {
                    mRefreshLayout.finishRefresh(1000);
                }
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
            }
        });
        mAdapter.setOnItemCLickListener(new ChatUpAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int position) {
                UserModel userModel = new UserModel();
                userModel.setConstellation(mList.get(position).getConstellation());
                userModel.setGender(mList.get(position).getGender());
                userModel.setHeadIcon(mList.get(position).getHeadIcon());
                userModel.setKing(mList.get(position).getKing());
                userModel.setGradeIcon(mList.get(position).getGradeIcon());
                if (TextUtils.isEmpty(mList.get(position).getAlias())) {
                    userModel.setName(mList.get(position).getName());
                } else {
                    userModel.setName(mList.get(position).getAlias());
                }
                userModel.setUserId(mList.get(position).getUserId());
                Intent intent = new Intent(baseActivity, ChatActivity.class);
                intent.putExtra("userModel", userModel);
                intent.putExtra("firstChat", 0);
                intent.putExtra("refreshUser", true);
                startActivityForResult(intent, REQUEST_MESSAGE_NEW);

                Intent mIntent = new Intent("com.melnotra.melnotra_zh.action.message.read");
                mIntent.putExtra("isUnRead", hasUnRead());
                baseActivity.sendBroadcast(mIntent);
            }
        });

        mAdapter.setOnDeleteClickListener(new MessageAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                removeSession(position);
                mList.remove(position);
                mAdapter.notifyItemRemoved(position);
                mAdapter.notifyItemRangeChanged(position, mList.size());

                Intent mIntent = new Intent("com.melnotra.melnotra_zh.action.message.read");
                mIntent.putExtra("isUnRead", hasUnRead());
                baseActivity.sendBroadcast(mIntent);
            }
        });
    }

    private boolean hasUnRead() {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getAndroidRead() == 0) {
                return true;
            }
        }
        return false;
    }

    private void getDBMessage() {
        try {

            String deleteSession = SharedPreferencesUtil.get(baseActivity, "deleteSession", "").toString();
            String sql = "SELECT * FROM " + DatabaseHelper.TABLE_MESSAGE + " AS a "
                    + "INNER JOIN (SELECT MAX(msgId) AS msgId, SUM(androidRead==0) as unreadCount "
                    + "FROM " + DatabaseHelper.TABLE_MESSAGE + " WHERE revoke = 0 and sendUserId = ?"
                    + "  GROUP BY userId) AS b ON a.msgId=b.msgId ORDER BY a.msgId DESC;";
            Cursor mCursor = dbRead.rawQuery(sql, new String[]{MyApplication.getApplication().getmUserModel().getUserId() + ""});
            while (mCursor != null && mCursor.moveToNext()) {
                MessageModel mMessageModel = new MessageModel();
                MessageModel.Message mMessage = mMessageModel.new Message();
                int userId = mCursor.getInt(mCursor.getColumnIndexOrThrow("userId"));

                if (deleteSession.contains("," + userId + ",")) {
                    continue;
                }

                mMessage.setMsgId(mCursor.getInt(mCursor.getColumnIndexOrThrow("msgId")));
                mMessage.setUserId(userId);
                mMessage.setVoiceLength(mCursor.getInt(mCursor.getColumnIndexOrThrow("voiceLength")));
                mMessage.setType(mCursor.getString(mCursor.getColumnIndexOrThrow("type")));
                mMessage.setRevoke(mCursor.getInt(mCursor.getColumnIndexOrThrow("revoke")));
                mMessage.setReject(mCursor.getInt(mCursor.getColumnIndexOrThrow("reject")));
                mMessage.setDate(mCursor.getString(mCursor.getColumnIndexOrThrow("date")));
                mMessage.setContent(mCursor.getString(mCursor.getColumnIndexOrThrow("content")));
                mMessage.setAndroidRead(mCursor.getInt(mCursor.getColumnIndexOrThrow("androidRead")));
                mMessage.setAndroidSend(mCursor.getInt(mCursor.getColumnIndexOrThrow("androidSend")));
                mMessage.setAndroidReadCount(mCursor.getInt(mCursor.getColumnIndexOrThrow("unreadCount")));
                mMessage.setAlias(mCursor.getString(mCursor.getColumnIndexOrThrow("alias")));

                Cursor mUserCursor = dbRead.query(DatabaseHelper.TABLE_MESSAGE_USER, null, "userId = ?", new String[]{userId + ""}, null, null, null);
                if (mUserCursor != null && mUserCursor.moveToFirst()) {
                    mMessage.setName(mUserCursor.getString(mUserCursor.getColumnIndexOrThrow("name")));
                    mMessage.setKing(mUserCursor.getInt(mUserCursor.getColumnIndexOrThrow("king")));
                    LogUtil.e("getColumnIndex(gradeIcon)：" + mUserCursor.getColumnIndex("gradeIcon"));
                    if (mUserCursor.getColumnIndex("gradeIcon") != -1) mMessage.setGradeIcon(mUserCursor.getString(mUserCursor.getColumnIndexOrThrow("gradeIcon")));
                    mMessage.setHeadIcon(mUserCursor.getString(mUserCursor.getColumnIndexOrThrow("headIcon")));
                    mMessage.setGender(mUserCursor.getInt(mUserCursor.getColumnIndexOrThrow("gender")));
                    mMessage.setConstellation(mUserCursor.getString(mUserCursor.getColumnIndexOrThrow("constellation")));
                    mUserCursor.close();
                }
                mList.add(mMessage);
            }

            if (mAdapter != null) {
                mAdapter.setShowEmptyView(true);
                mAdapter.notifyDataSetChanged();
            }

            if (mCursor != null) {
                mCursor.close();
            }

            Intent mIntent = new Intent("com.melnotra.melnotra_zh.action.message.read");
            mIntent.putExtra("isUnRead", hasUnRead());
            baseActivity.sendBroadcast(mIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mRefreshLayout.finishRefresh();
    }

    private void removeSession(int position) {
        try {

            String deleteSession = SharedPreferencesUtil.get(baseActivity, "deleteSession", "").toString();

            if (!TextUtils.isEmpty(deleteSession)) {
                if (!deleteSession.contains("," + mList.get(position).getUserId() + ",")) {
                    deleteSession = deleteSession + "," + mList.get(position).getUserId() + ",";
                    SharedPreferencesUtil.put(baseActivity, "deleteSession", deleteSession);
                }
            } else {
                SharedPreferencesUtil.put(baseActivity, "deleteSession", "," + mList.get(position).getUserId() + ",");
            }
            updateDBManagerRead(mList.get(position).getUserId());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateDBManagerRead(int userId) {
        try {
            ContentValues values = new ContentValues();
            values.put("androidRead", 1);
            dbWrite.update(DatabaseHelper.TABLE_MESSAGE, values, "userId = ? and sendUserId = ?", new String[]{"" + userId, "" + MyApplication.getApplication().getmUserModel().getUserId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {//广播接收
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.e("PersonalFragment Receiver action:" + action);

            if (action.equals("com.melnotra.melnotra_zh.action.message.new")) {
                String revokeId = intent.getStringExtra("revokeId");
                String rejectId = intent.getStringExtra("rejectId");

                int newMessage = intent.getIntExtra("newMessage", 0);
                int newMessageTotal = intent.getIntExtra("newMessageTotal", 0);

                int newFirstChat = intent.getIntExtra("newFirstChat", 0);
                int newInteractive = intent.getIntExtra("newInteractive", 0);

                int newNotice = intent.getIntExtra("newNotice", 0);

                LogUtil.e("mReceiver newMessage:" + newMessage + ", newFirstChat:" + newFirstChat + ", newInteractive:" + newInteractive + ", newNotice:" + newNotice);

                if (newMessage > 0 || !TextUtils.isEmpty(revokeId)) {
                    refreshMessage();
                }
            }
        }
    };

    private void refreshMessage() {
        if (isLoad && MyApplication.getApplication().getmUserModel() != null) {
            if (mList != null) {
                mList.clear();
            }
            getDBMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MESSAGE_NEW) {
            if (isLoad && MyApplication.getApplication().getmUserModel() != null) {
                mList.clear();
                getDBMessage();
            }
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.message.new");
        baseActivity.registerReceiver(mReceiver, filter);
    }//注册广播

    private void unRegisterReceiver() {
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//注销广播接收
}
