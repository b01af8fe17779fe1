/*
 * Shows a pull-to-refresh, pageable list of topics for one menu id and an optional search key, and
 * builds it only when lazyLoad runs. initView reads the factory arguments into fields. lazyLoad
 * then creates the adapter over the shared mTopicList, wires the listeners and starts a refresh.
 * The refresh listener fetches the first page and replaces the list; the load-more listener
 * appends the next page, using the requestId cursor from the last successful response. Result code
 * 108 from a launched screen triggers the refresh again, as does a viewSex change seen in
 * onResume.
 */
package com.melnotra.melnotra_zh.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.TopicContentActivity;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.adapter.CommunityAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.NetErrorDialog;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicListModel;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommunityTopicFragment extends LazyLoadFragment {

	private BaseActivity baseActivity;
	
	/**社区*/
	private FrameLayout mCommunityLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private RefreshLayout mRefreshLayout;
	private CommunityAdapter mAdapter;
	/**帖子*/
	private List<TopicModel> mTopicList = new ArrayList<>();
	private RetrofitRequest baseRequest;
	/**
	 * Paging cursor that each successful response replaces and load-more sends back. It stays
	 * empty until the first success; the first-page request ignores it and sends an empty string.
	 */
	private String requestId = "";
	/**
	 * Launches the topic screen and other users' screens so their result code can trigger a
	 * reload.
	 */
	private ActivityResultLauncher<Intent> mBlockLauncher;
	
	/**菜单id*/
	private String menuId;
	private boolean isLazyLoad = false;  //是否懒加载
	/**
	 * The viewSex in effect for the current list, or 0 when there is no user model. onResume
	 * compares it with the user model to detect a switch.
	 */
	private int viewSex = 0;
	/**搜索key*/
	private String mSearchKey;
	
	
	public static CommunityTopicFragment getInstance(String menuId) {
		CommunityTopicFragment sf = new CommunityTopicFragment();
		Bundle bundle = new Bundle();
		bundle.putString("menuId", menuId);
		sf.setArguments(bundle);
		return sf;
	}
	
	/**
	 * The search key is passed unchanged to both requests; it is null when the one-argument
	 * factory is used.
	 */
	public static CommunityTopicFragment getInstance(String menuId,String searchKey) {
		CommunityTopicFragment sf = new CommunityTopicFragment();
		Bundle bundle = new Bundle();
		bundle.putString("menuId", menuId);
		bundle.putString("mSearchKey", searchKey);
		sf.setArguments(bundle);
		return sf;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the host is a BaseActivity; both requests use its progressDialog.
		baseActivity = (BaseActivity)getActivity();
		// Registers here because registerForActivityResult must be called before the fragment is
		// started.
		initActivityResult();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		/**懒加载 切换身份 刷新*/
		if(isLazyLoad && MyApplication.getApplication().getmUserModel() != null && MyApplication.getApplication().getmUserModel().getViewSex() != viewSex) {
			viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
			if(mRefreshLayout != null) {
				mRefreshLayout.autoRefresh();
			}
			LogUtil.e("communityTopicFragment mRefreshLayout.autoRefresh() :" + menuId);
		}
		LogUtil.e("communityTopicFragment onResume:" + menuId);
	}
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null parent means the root's layout params are ignored; SuppressLint silences that
		// warning.
		View mView = inflater.inflate(R.layout.fragment_community_topic, null);
		initView(mView);
		return mView;
	}
	
	private void initView(View mView) {
		mCommunityLayout = mView.findViewById(R.id.community_layout);
		mRefreshLayout = mView.findViewById(R.id.community_refreshLayout);
		mRecyclerView = mView.findViewById(R.id.community_recycler);
		
		// menuId and mSearchKey stay null when no arguments were set.
		Bundle bundle = getArguments();
		if (bundle != null) {
			menuId = bundle.getString("menuId");
			mSearchKey = bundle.getString("mSearchKey");
		}
	}
	
	@Override
	protected void lazyLoad() {
		isLazyLoad = true;
		// setListener uses mAdapter, so init must run first.
		init();
		setListener();
	}

	
	private void init() {
		baseRequest = new RetrofitRequest();
		mLayoutManager = new LinearLayoutManager(baseActivity);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new CommunityAdapter(baseActivity, mTopicList);
		mRecyclerView.setAdapter(mAdapter);
		
		if(MyApplication.getApplication().getmUserModel() != null) {
			viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
		}
		
		// autoRefresh calls the refresh listener, which runs getTopicList.
		mRefreshLayout.autoRefresh();
	}

	/**
	 * 事件监听
	 */
	private void setListener() {
		mAdapter.setOnItemClickListener(new CommunityAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Items with a null id do nothing when clicked.
				if(mTopicList.get(position).getId() != null) {
					Intent intent = new Intent(baseActivity, TopicContentActivity.class);
					intent.putExtra("topicId", mTopicList.get(position).getId());
					mBlockLauncher.launch(intent);
				}
			}
		});
		
		mAdapter.setOnUserInfoListener(new CommunityAdapter.OnUserInfoListener() {
			@Override
			public void onUserInfoClick(int userId) {
				if(MyApplication.getApplication().getmUserModel() != null) {
					// Your own profile opens with plain startActivity, so its result never reaches
					// the code 108 check. Other users go through the launcher.
					if(userId == MyApplication.getApplication().getmUserModel().getUserId()) {
						Intent intent = new Intent(baseActivity, PersonalDetailsActivity2.class);
						startActivity(intent);
					}else {
						Intent intent = new Intent(baseActivity, UserDetailsActivity2.class);
						intent.putExtra("userId", userId);
						mBlockLauncher.launch(intent);
					}
				}
			}
		});
		
		mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(@NonNull RefreshLayout refreshlayout) {
				getTopicList();
			}
		});
		mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
				getLoadMoreTopicList();
			}
		});
	}

	private void initActivityResult() {
		mBlockLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				LogUtil.e("onActivityResult:" + result.getResultCode());
				// Only code 108 reloads; any other code, including cancel, is just logged.
				if(result.getResultCode() == 108) {
					if(mRefreshLayout != null) {
						mRefreshLayout.autoRefresh();
					}
				}
			}
		});
	}
	
	/**
	 * 获取 帖子 列表
	 */
	private void getTopicList() {
		// The token is read fresh from preferences on every request.
		String token = (String)SharedPreferencesUtil.get(baseActivity, "token");
		// The two requests differ only in this flag and cursor: 1 with an empty cursor for the
		// first page, 0 with requestId for later pages.
		baseRequest.getApi().topicList(token, mSearchKey, menuId, 1,"")
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new RxSubscribe<TopicListModel>(baseActivity, baseActivity.progressDialog, false) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				// Stops the spinner and shows an error overlay over the community layout. Its
				// retry button starts another refresh.
				mRefreshLayout.finishRefresh();
				NetErrorDialog.showErrorDialog(baseActivity, mCommunityLayout, new NetErrorDialog.OnResetClickListener() {
					@Override
					public void onResetClick() {
						mRefreshLayout.autoRefresh();
					}
				});
			}

			@Override
			public void onComplete() {
				super.onComplete();
				mRefreshLayout.finishRefresh();
				// Removes any error overlay left by an earlier failure.
				NetErrorDialog.dissErrorDialog(baseActivity, mCommunityLayout);
			}

			@Override
			protected void onSuccess(TopicListModel model) {
				// If success is not 1, the list and cursor stay as they were.
				if(model.getSuccess() == 1) {
					requestId = model.getRequestId();
					// Clearing first makes a refresh replace the list. A null or empty topics
					// array leaves the list empty, and setShowEmptyView lets the adapter show its
					// empty state.
					mTopicList.clear();
					if(model.getTopics() != null && model.getTopics().length > 0) {
						List<TopicModel> str = Arrays.asList(model.getTopics());
						mTopicList.addAll(str);
					}
					if(mAdapter != null) {
						mAdapter.setShowEmptyView(true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * 加载更多 帖子
	 */
	private void getLoadMoreTopicList() {
		String token = (String)SharedPreferencesUtil.get(baseActivity, "token");
		baseRequest.getApi().topicList(token, mSearchKey, menuId, 0,requestId)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new RxSubscribe<TopicListModel>(baseActivity, baseActivity.progressDialog, false) {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				// A load-more failure only stops the footer; it shows no overlay and keeps the
				// list as it was.
				mRefreshLayout.finishLoadMore();
			}
			
			@Override
			public void onComplete() {
				super.onComplete();
				mRefreshLayout.finishLoadMore();
			}

			@Override
			protected void onSuccess(TopicListModel model) {
				if(model.getSuccess() == 1) {
					requestId = model.getRequestId();
					// Topics are appended without checking for duplicates. An empty page adds
					// nothing but still updates the cursor.
					if(model.getTopics() != null && model.getTopics().length > 0) {
						List<TopicModel> str = Arrays.asList(model.getTopics());
						mTopicList.addAll(str);
					}
					if(mAdapter != null) {
						mAdapter.setShowEmptyView(true);
						// Rebinds the whole list, not only the new rows.
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
}
