package com.melnotra.melnotra_zh;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.listener.CustomClickListener;
import com.melnotra.melnotra_zh.model.LanguageModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

//语言切换
public class LanguageActivity extends BaseActivity implements View.OnClickListener {
    //返回上一页
    private ImageView mTitleBack;
    //标题名称
    private TextView  mTitleTxtName;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RetrofitRequest baseRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        initView();
        init();
        setListener();
    }

    private void initView() {
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mRecyclerView = findViewById(R.id.language_recyclerView);

        //更改语言
        LanguageUtil.setText(this,mTitleTxtName,"changeLanguage");
    }

    private void init() {
        baseRequest = new RetrofitRequest ();
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        LanguageAdapter adapter = new LanguageAdapter(this, LanguageUtil.getLanguageList());
        mRecyclerView.setAdapter(adapter);
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                //返回上一页
                finish();
                break;
        }
    }

    class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.MyViewHolder> {

        private Context mContext;
        private List<LanguageModel> mList;

        public LanguageAdapter(Context context, List<LanguageModel> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public LanguageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LanguageAdapter.MyViewHolder(LayoutInflater.from(mContext).
                    inflate(R.layout.item_language, parent, false));
        }

        @Override
        public void onBindViewHolder(final LanguageAdapter.MyViewHolder holder, final int position) {
            //隐藏选中标识
            holder.mItemImgLanguageConfirm.setVisibility(View.GONE);
            if (mList.get(position).getIso().equals(LanguageUtil.getCurrLanguage(mContext))) {
                //显示当前选中标识
                holder.mItemImgLanguageConfirm.setVisibility(View.VISIBLE);
            }
            //设置语言
            holder.mItemTxtLanguage.setText(mList.get(position).getName());
            //选中语言
            holder.mItemTxtLanguage.setOnClickListener(new CustomClickListener() {

                @Override
                public void onSingleClick(View v) {
                    if (!mList.get(position).getIso().equals(LanguageUtil.getCurrLanguage(mContext))) {
                        String token = (String) SharedPreferencesUtil.get(mContext, "token");
                        baseRequest.getApi().setUserLang(token,mList.get(position).getIso())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new RxSubscribe<HttpModel>(LanguageActivity.this,progressDialog) {
                                    @Override
                                    protected void onSuccess(HttpModel httpModel) {
                                        if (httpModel.getSuccess() == 1) {
                                            //切换语言
                                            changeLanguage(mList.get(position).getIso());
                                        }
                                    }
                                });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            //语言
            private TextView mItemTxtLanguage;
            //选中按钮
            private ImageView mItemImgLanguageConfirm;

            public MyViewHolder(View itemView) {
                super(itemView);
                mItemTxtLanguage = itemView.findViewById(R.id.item_txt_language);
                mItemImgLanguageConfirm = itemView.findViewById(R.id.item_img_language_confirm);
            }
        }

        /**
         * 切换语言
         *
         * @param str
         */
        private void changeLanguage(String str) {
            if (Build.VERSION.SDK_INT < 24) {
                LanguageUtil.changeAppLanguage(MyApplication.getApplication(), str);
            }
            SharedPreferencesUtil.put(mContext, "language", str);
            notifyDataSetChanged();
            //重新初始化语言
            MyApplication.getApplication ().initLanguage ();

            appManager.finishAllActivity();
            Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
}
