/*
 * Lets the user pick a recent chat partner, or search users on the server, and send them the text
 * shown in the content field as a chat message. Creating the view opens the local database and
 * fills the recent list from stored sent messages. A keyword search swaps the adapter to a
 * separate list that is paged from the server, and load-more asks for the next page while pages
 * remain. Sending uses the adapter's selected position, stores the sent message and the
 * recipient's profile locally, then hides the fragment. The database handles opened in init are
 * released in onDestroy.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.FriendShareAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.MsgSendModel;
import com.melnotra.melnotra_zh.model.UserSearchModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click listener for the back icon and the send button.
 */
public class FriendShareFragment extends Fragment implements View.OnClickListener {

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;

    private TextView mTitleTxtName;
    private ImageView mTitleImgBack;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private EditText mEditSearch;
    private TextView mTxtContentLabel, mTxtContent, mTxtRecent, mTxtSend;
    private FrameLayout mLayoutSelect;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * Recent partners read from the database; mSearchList holds server search results, and
     * mAdapter is rebuilt over whichever list is shown, so every position it hands out indexes
     * that list.
     */
    private List<UserSearchModel.User> mFriendList;
    private List<UserSearchModel.User> mSearchList;

    private FriendShareAdapter mAdapter;

    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbRead, dbWrite;

    /**
     * The last submitted keyword, reused by load-more; page is the page being requested and
     * totalPage comes from the last successful search response.
     */
    private String key;
    private int page = 1, totalPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, because its progressDialog is passed to every request
        // subscriber.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database handles that init opened.
        closeDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.activity_friend_share, null);
        // The order matters: init and setListener use the views found here, and setListener's
        // callbacks use the adapter that init creates.
        initView(view);
        init();
        setListener();
        return view;
    }

    private void initView(View view) {
        mTitleImgBack = (ImageView) view.findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) view.findViewById(R.id.title_txt_name);
        mTxtContentLabel = (TextView) view.findViewById(R.id.friend_share_txt_content_label);
        mTxtContent = (TextView) view.findViewById(R.id.friend_share_txt_content);
        mTxtRecent = (TextView) view.findViewById(R.id.friend_share_txt_recent);
        mTxtSend = (TextView) view.findViewById(R.id.friend_share_txt_send);
        mEditSearch = (EditText) view.findViewById(R.id.friend_share_edit_search);
        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.friend_share_refreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.friend_share_recycler_view);
        mLayoutSelect = (FrameLayout) view.findViewById(R.id.friend_share_layout_select);

        LanguageUtil.setText(baseActivity, mTitleTxtName, "remotePlay");
        LanguageUtil.setText(baseActivity, mTxtContentLabel, "shareContentTitle");
        // The content field starts out showing this placeholder text, and onClick compares against
        // it to refuse sending while it is still shown.
        LanguageUtil.setText(baseActivity, mTxtContent, "waitingRemoteConnection");
        LanguageUtil.setText(baseActivity, mTxtRecent, "recent");
        LanguageUtil.setHint(baseActivity, mEditSearch, "nicknameOrID");
        LanguageUtil.setText(baseActivity, mTxtSend, "send");
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        dbHepler = new DatabaseHelper(baseActivity);
        dbWrite = dbHepler.getWritableDatabase();
        dbRead = dbHepler.getReadableDatabase();

        // Pull-to-refresh is off; load-more is turned on only while a non-empty keyword search is
        // shown.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setEnableLoadMore(false);
        mLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mFriendList = new ArrayList<>();
        mSearchList = new ArrayList<>();

        // Starts over the empty recent list, and getMessageUser fills it and notifies the adapter.
        mAdapter = new FriendShareAdapter(baseActivity, mFriendList);
        mAdapter.setOnItemClickListener(onItemClickListener);
        mRecyclerView.setAdapter(mAdapter);

        // 获取数据库的用户数据(好友列表)
        getMessageUser();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mTxtSend.setOnClickListener(this);

        // 搜索框的搜索事件
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The selection is cleared first because the list is about to change, and an
                    // old position would point at a different or missing user.
                    mAdapter.setSelectPosition(-1);
                    key = "";
                    key = mEditSearch.getText().toString().trim();
                    // An empty keyword goes back to the recent list with a fresh adapter and no
                    // paging.
                    if (TextUtils.isEmpty(key)) {  // 搜索关键字为空时
                        mTxtRecent.setVisibility(View.VISIBLE);
                        mAdapter = new FriendShareAdapter(baseActivity, mFriendList);
                        mAdapter.setOnItemClickListener(onItemClickListener);
                        mRecyclerView.setAdapter(mAdapter);
                        mRefreshLayout.setEnableLoadMore(false);
                    } else {
                        mTxtRecent.setVisibility(View.GONE);
                        // The old results are cleared and page is reset to 1 before userSearch,
                        // which sends the current page value.
                        mSearchList.clear();
                        mAdapter = new FriendShareAdapter(baseActivity, mSearchList);
                        mAdapter.setOnItemClickListener(onItemClickListener);
                        mRecyclerView.setAdapter(mAdapter);
                        page = 1;
                        userSearch(key);
                        mRefreshLayout.setEnableLoadMore(true);
                    }
                    LogUtil.e("搜索发送:" + key);
                    // Returning true consumes the search action after hiding the keyboard.
                    SoftKeyboardUtil.hideSoftKeyboard(baseActivity, v);  // 隐藏软键盘
                    return true;
                }
                return false;
            }
        });

        // 列表加载更多事件
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // With page 1 of totalPage 3 this requests page 2, and at page 3 it only ends the
                // load-more animation after 1000 ms.
                if (page < totalPage) {
                    page = page + 1;
                    userSearch(key);
                } else {
                    mRefreshLayout.finishLoadMore(1000);
                }
            }
        });
    }

    /**
     * 消息发送
     */
    public void msgSend(String content, final int position) {
        // Without a logged-in user nothing is sent; insertDBMessage also reads that user's id.
        if (MyApplication.getApplication().getmUserModel() == null) {
            return;
        }

        // 请求参数
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        String timestamp = String.valueOf(System.currentTimeMillis());
        // position indexes whatever list mAdapter currently wraps, either recent partners or
        // search results.
        int userId = mAdapter.getmFriendList().get(position).getUserId();

        // rx网络请求方法
        baseRequest.getApi()
            .msgSend(token, timestamp, userId, content, 0, "text")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new RxSubscribe<MsgSendModel>(baseActivity, baseActivity.progressDialog, true) {
                @Override
                protected void onSuccess(MsgSendModel model) {
                    // The stored message combines the recipient's profile from the list with the
                    // content, date, msgId, type and userId returned by the server.
                    if (model.getSuccess() == 1) {
                        MessageModel messageModel = new MessageModel();
                        MessageModel.Message message = messageModel.new Message();

                        message.setGender(mAdapter.getmFriendList().get(position).getGender());
                        message.setHeadIcon(mAdapter.getmFriendList().get(position).getHeadIcon());
                        message.setKing(mAdapter.getmFriendList().get(position).getKing());
                        message.setGradeIcon(mAdapter.getmFriendList().get(position).getGradeIcon());
                        message.setName(mAdapter.getmFriendList().get(position).getName());
                        message.setAndroidSend(1);
                        message.setContent(model.getContent());
                        message.setDate(model.getDate());
                        message.setMsgId(model.getMsgId());
                        message.setRevoke(0);
                        message.setType(model.getType());
                        message.setUserId(model.getUserId());
                        message.setVoiceLength(model.getVoiceLength());
                        message.setStatus(0);

                        // 消息插入到消息表
                        insertDBMessage(message);
                        // 消息人信息
                        insertDBMessageUser(message);

                        String tipString = LanguageUtil.getLanguageByKey(baseActivity, "sended");
                        ToastUtil.showShortToastCenter(baseActivity, tipString);
                        // The fragment is hidden, not removed, so it stays attached along with its
                        // state and open database handles.
                        FragmentManager manager = getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.hide(FriendShareFragment.this);
                        transaction.commit();
                    }
                }
            });
    }

    /**
     * 搜索
     */
    private void userSearch(String keyword) {
        // Stops any load-more animation when there is no keyword; key is null until the first
        // search, which also counts as empty.
        if (TextUtils.isEmpty(keyword)){
            mRefreshLayout.finishLoadMore();
            return;
        }
        // 请求参数
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");

        // rx网络请求方法
        baseRequest.getApi()
                .userSearch(token, keyword, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserSearchModel>(baseActivity, baseActivity.progressDialog, true) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The load-more animation is ended on both error and completion, so it
                        // never keeps spinning.
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(UserSearchModel model) {
                        if (model.getSuccess() == 1) {
                            // A first-page response replaces earlier results, and later pages
                            // append: page 2 with 20 users lands after the 20 from page 1.
                            if (model.getPage() == 1) {
                                mSearchList.clear();
                            }
                            totalPage = model.getTotalPage();
                            // A null user array still updates totalPage but leaves the list
                            // unchanged.
                            if (model.getUsers() != null) {
                                List<UserSearchModel.User> mList = Arrays.asList(model.getUsers());
                                mSearchList.addAll(mList);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Item clicks do nothing here; the send button reads the selection back through
     * getSelectPosition.
     */
    private FriendShareAdapter.OnItemClickListener onItemClickListener = new FriendShareAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {

        }
    };

    private void insertDBMessage(MessageModel.Message model) {
        ContentValues values = new ContentValues();
        values.put("msgId", model.getMsgId());
        values.put("userId", model.getUserId());
        // The logged-in user is stored as sendUserId, the column getMessageUser filters on.
        int sendId = MyApplication.getApplication().getmUserModel().getUserId();
        values.put("sendUserId", sendId);
        values.put("type", model.getType());
        values.put("voiceLength", model.getVoiceLength());
        values.put("content", model.getContent());
        values.put("date", model.getDate());
        values.put("revoke", model.getRevoke());
        values.put("androidSend", model.getAndroidSend());
        // Outgoing messages are stored with androidRead set to 1.
        values.put("androidRead", 1);
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE, null, values);
    }

    private void insertDBMessageUser(MessageModel.Message model) {
        ContentValues values = new ContentValues();
        values.put("userId", model.getUserId());
        values.put("king", model.getKing());
        values.put("gradeIcon", model.getGradeIcon());
        values.put("name", model.getName());
        values.put("gender", model.getGender());
        values.put("age", model.getAge());
        values.put("constellation", model.getConstellation());
        values.put("headIcon", model.getHeadIcon());
        dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, values);
    }

    /**
     * 消息人查询
     */
    private void getMessageUser() {
        try {
            // 被删除的历史对话userId
            String userIdStr = SharedPreferencesUtil.get(baseActivity, "deleteSession", "").toString();

            // Grouping by userId gives one row per partner of messages the current user sent, with
            // msgId DESC as the ordering clause.
            Cursor cursor1 = dbRead.query(DatabaseHelper.TABLE_MESSAGE, new String[]
                            {"userId"},
                    "sendUserId = ?",
                    new String[]{MyApplication.getApplication().getmUserModel().getUserId() + ""},
                    "userId", null,
                    "msgId DESC");
            if (cursor1 != null && cursor1.moveToFirst()) {
                do {
                    int userId = cursor1.getInt(cursor1.getColumnIndex("userId"));
                    if (!userIdStr.contains("," + userId + ",")) {
                        // Partners with no stored profile row are left out of the list.
                        Cursor cursor2 = dbRead.query(DatabaseHelper.TABLE_MESSAGE_USER, null, "userId = ?",
                                new String[]{userId + ""}, null, null, null);
                        if (cursor2 != null && cursor2.moveToFirst()) {
                            UserSearchModel mModel = new UserSearchModel();
                            UserSearchModel.User user = mModel.new User();
                            user.setGender(cursor2.getInt(cursor2.getColumnIndex("gender")));
                            user.setHeadIcon(cursor2.getString(cursor2.getColumnIndex("headIcon")));
                            user.setKing(cursor2.getInt(cursor2.getColumnIndex("king")));    // 会员
                            // gradeIcon is read only when the table has that column.
                            if (cursor2.getColumnIndex("gradeIcon") != -1) {
                                user.setGradeIcon(cursor2.getString(cursor2.getColumnIndex("gradeIcon")));
                            }
                            user.setName(cursor2.getString(cursor2.getColumnIndex("name")));
                            user.setUserId(cursor2.getInt(cursor2.getColumnIndex("userId")));

                            mFriendList.add(user);

                            cursor2.close();
                        }
                    }
                } while (cursor1.moveToNext());
                // The adapter is notified once, after the loop has added every partner.
                mAdapter.notifyDataSetChanged();
                cursor1.close();
            }
        } catch (Exception e) {
            // Any failure, such as having no logged-in user model, leaves the list with whatever
            // was added before it.
            e.printStackTrace();
        }
    }

    private void closeDB() {
        // Each handle is checked because onDestroy can run even if init never did.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_share_txt_send:
                String content1 = LanguageUtil.getLanguageByKey(baseActivity, "waitingRemoteConnection");
                String content2 = mTxtContent.getText().toString();
                // While the placeholder is still shown, tapping send only shows it as a toast.
                if (content1.equals(content2)) {
                    ToastUtil.showShortToastCenter(baseActivity, content1);
                } else {
                    // A selection of -1 means no user is picked, so nothing is sent.
                    if (mAdapter.getSelectPosition() != -1) {
                        msgSend(content2, mAdapter.getSelectPosition());
                    }
                }
                break;

            case R.id.title_img_back:
                // Back closes the whole host activity, not just this fragment.
                baseActivity.finish();
                break;
            default:
                break;
        }
    }
}
