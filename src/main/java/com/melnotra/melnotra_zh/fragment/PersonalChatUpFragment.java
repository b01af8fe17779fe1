/*
 * Shows a paged list of first-contact chat entries and opens a chat screen when one is tapped.
 * When lazyLoad runs, init() builds the request helper, the writable database, the list and its
 * adapter, and triggers a refresh; setListener() then attaches the pull handlers. Each refresh or
 * load-more calls msgFirstChat with a page number, and the response is appended to mList (cleared
 * on page 1) and copied into the message-user table. page and totalPage are shared between the
 * pull listeners and the response callbacks to decide whether more pages remain. The database is
 * closed in onDestroy.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ChatActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.ChatUpAdapter;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.ChatUpModel;
import com.melnotra.melnotra_zh.model.FirstChatModel;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 聊天信箱
 */
public class PersonalChatUpFragment extends LazyLoadFragment {

    private BaseActivity baseActivity;
    private RetrofitRequest baseRequest;
    private LinearLayoutManager mLinearLayoutManager;
    private List<FirstChatModel> mList;
    private ChatUpAdapter mAdapter;

    /**
     * Both database fields stay null until init() runs, so anything using them must run after
     * lazyLoad.
     */
    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbWrite;

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * page is the last page requested and totalPage the count the server last reported; both start
     * at 1, so load-more asks for nothing until a response reports more pages.
     */
    private int page = 1, totalPage = 1;

    public static final int WHAT_NOTIFYDATA = 1;
    /**
     * The Handler is built without a Looper argument, so it binds to the looper of the thread
     * constructing the fragment; returning false lets the Handler's own handleMessage run as well.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_NOTIFYDATA:

                    if (mRecyclerView != null) {
                        // Scrolling down one pixel and straight back leaves the position unchanged
                        // while still making the RecyclerView process a scroll.
                        mRecyclerView.scrollBy(0, 1);
                        mRecyclerView.scrollBy(0, -1);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // closeDB checks for null, so destroying the fragment before lazyLoad ever ran does not
        // fail.
        super.onDestroy();
        closeDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_personal_chatup, null);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {

        // init() must come first, because setListener() registers on mAdapter, which init()
        // creates.
        init();
        setListener();
    }

    @Override
    public void loadData() {
        // The null check covers calls made before onCreateView has found the refresh layout.
        if (mRefreshLayout != null) mRefreshLayout.autoRefresh();
    }

    private void initView(View view) {

        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.personal_chatup_refreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.personal_chatup_recycler_view);
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        dbHepler = new DatabaseHelper(baseActivity);
        // A single writable handle is kept open for the fragment's lifetime and reused by every
        // insertDBMessageUser call.
        dbWrite = dbHepler.getWritableDatabase();

        mLinearLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(baseActivity, RecyclerView.VERTICAL));//添加分割线
        mList = new ArrayList<FirstChatModel>();
        mAdapter = new ChatUpAdapter(baseActivity, mList);
        mRecyclerView.setAdapter(mAdapter);
        // autoRefresh fires the refresh listener, but that listener is attached only later in
        // setListener(), immediately after init() returns.
        mRefreshLayout.autoRefresh();
    }

    private void setListener() {
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

                // With page 2 and totalPage 3, this requests page 3; once page reaches totalPage,
                // the spinner is just closed after a 1000 ms delay.
                if (page < totalPage) {
                    page++;
                    msgFirstChat(page);
                } else
                    mRefreshLayout.finishLoadMore(1000);
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh always restarts from page 1, and the list is cleared only when the
                // response reports page 1.
                page = 1;
                msgFirstChat(page);
            }
        });

        mAdapter.setOnItemCLickListener(new ChatUpAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped entry is copied into a UserModel for the chat partner and a
                // MessageModel.Message for the last message, both passed as intent extras.
                UserModel user = new UserModel();
                user.setConstellation(mList.get(position).getConstellation());
                user.setGender(mList.get(position).getGender());
                user.setHeadIcon(mList.get(position).getHeadIcon());
                user.setKing(mList.get(position).getKing());
                user.setGradeIcon(mList.get(position).getGradeIcon());
                user.setName(mList.get(position).getName());
                user.setUserId(mList.get(position).getUserId());

                MessageModel messageModel = new MessageModel();
                // Message is a non-static inner class, so it needs an enclosing MessageModel
                // instance to be created.
                MessageModel.Message message = messageModel.new Message();
                message.setContent(mList.get(position).getContent());
                message.setDate(mList.get(position).getDate());
                message.setType(mList.get(position).getType());
                message.setUserId(mList.get(position).getUserId());
                message.setVoiceLength(mList.get(position).getVoiceLength());
                message.setConstellation(mList.get(position).getConstellation());
                message.setGender(mList.get(position).getGender());
                message.setHeadIcon(mList.get(position).getHeadIcon());
                message.setKing(mList.get(position).getKing());
                message.setGradeIcon(mList.get(position).getGradeIcon());
                message.setName(mList.get(position).getName());
                // The message is passed with status 0; ChatActivity also receives firstChat = 1
                // and refreshUser = true.
                message.setStatus(0);

                Intent intent = new Intent(baseActivity, ChatActivity.class);
                intent.putExtra("userModel", user);
                intent.putExtra("messageModel", message);
                intent.putExtra("firstChat", 1);
                intent.putExtra("refreshUser", true);
                startActivity(intent);
            }
        });
    }

    /**
     * autoRefresh holds the page number to request, not a flag.
     */
    private void msgFirstChat(final int autoRefresh) {

        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        baseRequest.getApi()
                .msgFirstChat(token, autoRefresh)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ChatUpModel>(baseActivity, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // Both indicators are closed because the same request serves refresh and
                        // load-more.
                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                        // This rolls back a failed load-more, so a failed request for page 3 sets
                        // page back to 2 and the next pull retries page 3; a failed page-1 refresh
                        // leaves page unchanged.
                        if (autoRefresh > 1) {
                            page = autoRefresh - 1;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();

                        mRefreshLayout.finishRefresh();
                        mRefreshLayout.finishLoadMore();
                    }

                    @Override
                    protected void onSuccess(ChatUpModel chatUpModel) {
                        try{
                            if (chatUpModel.getSuccess() == 1) {

                                // Clearing is driven by the page number in the response rather
                                // than the one requested.
                                if (chatUpModel.getPage() == 1)
                                    mList.clear();
                                totalPage = chatUpModel.getTotalPage();
                                if (chatUpModel.getFirstChat() != null) {
                                    // Arrays.asList gives a fixed-size view of the array, and
                                    // addAll copies its items into mList, which stays growable.
                                    List<FirstChatModel> firstChatModelList = Arrays.asList(chatUpModel.getFirstChat());
                                    mList.addAll(firstChatModelList);
                                    // The users on this page are cached locally each time a page
                                    // arrives with a non-null entry array.
                                    insertDBMessageUser(chatUpModel);
                                }
                                if (mAdapter != null) {
                                    // The empty view is enabled only once a successful response
                                    // has arrived, so an empty list before the first load is not
                                    // shown as empty.
                                    mAdapter.setShowEmptyView(true);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds one ContentValues per entry and writes it with replace(), which inserts the row or,
     * when a unique constraint collides, replaces the existing row, so repeated pages do not fail
     * on duplicates.
     */
    private void insertDBMessageUser(ChatUpModel chatUpModel) {

        try {
            for (int i = 0; i < chatUpModel.getFirstChat().length; i++) {
                FirstChatModel firstChatModel = chatUpModel.getFirstChat()[i];

                ContentValues contentValues = new ContentValues();
                contentValues.put("userId", firstChatModel.getUserId());
                contentValues.put("king", firstChatModel.getKing());
                contentValues.put("gradeIcon", firstChatModel.getGradeIcon());
                contentValues.put("name", firstChatModel.getName());
                contentValues.put("gender", firstChatModel.getGender());
                contentValues.put("age", firstChatModel.getAge());
                contentValues.put("constellation", firstChatModel.getConstellation());
                contentValues.put("headIcon", firstChatModel.getHeadIcon());
                // A row that fails to write throws inside the loop, so the catch below skips the
                // remaining entries of that page.
                dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeDB() {

        // The database handle is closed before the helper that opened it.
        if (dbWrite != null) dbWrite.close();
        if (dbHepler != null) dbHepler.close();
    }
}
