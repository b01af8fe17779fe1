/*
 * Shows the available languages in a list and switches the app to the one tapped. A tap on the
 * current language does nothing. Any other tap first sends the choice to the server with the saved
 * token. Only after a success reply does changeLanguage store it locally, reinitialise the
 * application's language, close every activity and start MainActivity again.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.LanguageAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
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
        // Built with the no-argument constructor, unlike the typed requests used elsewhere.
        baseRequest = new RetrofitRequest ();
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The list is captured by the click listener below, so positions reported by the adapter
        // index into this same list.
        List<LanguageModel> list = LanguageUtil.getLanguageList();
        LanguageAdapter adapter = new LanguageAdapter(this, list);
        //选中语言
        adapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The chosen ISO code is compared with the current language, so a tap on the
                // active entry sends no request.
                if (!list.get(position).getIso().equals(LanguageUtil.getCurrLanguage(LanguageActivity.this))) {
                    // The token is read from shared preferences under "token" and cast to String.
                    String token = (String) SharedPreferencesUtil.get(LanguageActivity.this, "token");
                    baseRequest.getApi().setUserLang(token,list.get(position).getIso())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new RxSubscribe<HttpModel>(LanguageActivity.this,progressDialog) {
                                @Override
                                protected void onSuccess(HttpModel httpModel) {
                                    // The language changes only after the server reports success
                                    // 1. On any other reply the app keeps its current language.
                                    if (httpModel.getSuccess() == 1) {
                                        //切换语言
                                        changeLanguage(list.get(position).getIso());
                                    }
                                }
                            });
                }
            }
        });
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

    /**
     * 切换语言
     *
     * @param str
     */
    private void changeLanguage(String str) {
        // Below API 24 the new locale is applied directly to the application context. From API 24
        // on, only the stored preference and initLanguage are used here.
        if (Build.VERSION.SDK_INT < 24) {
            LanguageUtil.changeAppLanguage(MyApplication.getApplication(), str);
        }
        // The choice is persisted under "language" before initLanguage runs, so that call can read
        // the new value.
        SharedPreferencesUtil.put(this, "language", str);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        //重新初始化语言
        MyApplication.getApplication ().initLanguage ();

        // Every activity is closed and MainActivity started fresh, so all screens are rebuilt with
        // texts in the new language.
        appManager.finishAllActivity();
        Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
        startActivity(intent);
    }
}
