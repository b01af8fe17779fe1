/*
 * Opens the play-record screen: sets the localized title, creates the request helper, and requests
 * page 1 of play logs with the saved token and requestId, observing the result on the main thread.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.widget.TextView;

import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.PlayLogsListModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PlayStatisticsActivity extends BaseActivity {

    private RetrofitRequest baseRequest;
    private TextView title_txt_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_statistics);
        initView();
        init();
        setListener();
    }

    private void initView() {
        title_txt_name = findViewById(R.id.title_txt_name);

        LanguageUtil.setText(this, title_txt_name, "playRecord");//播放记录
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        // Pages start at 1; init asks for the first page only.
        playLogs(1);
    }

    private void setListener() {
    }

    /**
     * Sent with every playLogs request and still empty for the first page.
     */
    private String requestId = "";

    public void playLogs(int page) {
        // Read from shared preferences on each call and cast to String.
        String token = (String) SharedPreferencesUtil.get(this, "token");

        baseRequest.getApi()
                .playLogs(token, page, requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayLogsListModel>(this, null, false) {
                    @Override
                    protected void onSuccess(PlayLogsListModel model) {
                    }
                });
    }
}
