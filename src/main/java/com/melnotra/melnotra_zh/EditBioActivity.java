/*
 * Lets the user edit their profile bio and send it to the server. The text field starts with the
 * bio from the app-wide user model, and a counter shows the current length against maxLength.
 * Tapping the post button hides it and shows a progress bar, then calls setUserBio, which sends
 * the trimmed text with the stored token on an IO thread and handles the result on the main
 * thread. On success the cached user model is updated, a user-info-change broadcast is sent, a
 * toast is shown and the screen closes. On error or completion the post button comes back.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class EditBioActivity extends BaseActivity implements View.OnClickListener {

    private ImageView title_img_back;//返回按钮
    private TextView bio_txt_post;//提交按钮
    private ProgressBar bio_title_progress;//提交进度
    private EditText bio_edit_content;//简介内容
    private TextView bio_txt_count;//内容统计
    /**
     * Only feeds the counter label. For example, 35 characters shows as "35/120".
     */
    private int maxLength = 120;//内容长度限制

    private RetrofitRequest baseRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bio);

        // initView must run before setListener, because the listeners attach to the views it looks
        // up. init creates baseRequest before any tap can reach setUserBio.
        initView();
        init();
        setListener();
    }

    private void initView() {
        title_img_back = (ImageView) findViewById(R.id.title_img_back);
        bio_txt_post = (TextView) findViewById(R.id.bio_txt_post);
        bio_title_progress = (ProgressBar) findViewById(R.id.bio_title_progress);
        bio_edit_content = (EditText) findViewById(R.id.bio_edit_content);
        bio_txt_count = (TextView) findViewById(R.id.bio_txt_count);

        LanguageUtil.setHint(EditBioActivity.this, bio_edit_content, "editBio");
        LanguageUtil.setText(EditBioActivity.this, bio_txt_post, "publish");

        // With no user model the field stays empty and the counter starts at "0/120".
        if (MyApplication.getApplication().getmUserModel() != null) {
            bio_edit_content.setText(MyApplication.getApplication().getmUserModel().getBios());
        }
        // Set here by hand because the text watcher is only added later in setListener, so it does
        // not fire for the initial text.
        bio_txt_count.setText(bio_edit_content.getText().length() + "/" + maxLength);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
    }

    private void setListener() {
        title_img_back.setOnClickListener(this);
        bio_txt_post.setOnClickListener(this);
        bio_edit_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the untrimmed text, while setUserBio sends the trimmed text. For example,
                // "  hi " shows "5/120" but sends "hi".
                bio_txt_count.setText(bio_edit_content.getText().length() + "/" + maxLength);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_img_back) {
            finish();
        } else if (v.getId() == R.id.bio_txt_post) {
            // Hiding the post button while the request runs also stops it from being tapped again
            // until a callback shows it.
            bio_txt_post.setVisibility(View.GONE);
            bio_title_progress.setVisibility(View.VISIBLE);
            setUserBio();
        }
    }

    /**
     * 设置用户简介
     */
    private void setUserBio() {
        // The token is read from shared preferences and cast to String for the API call.
        String token = (String) SharedPreferencesUtil.get(EditBioActivity.this, "token");
        final String bios = bio_edit_content.getText().toString().trim();
        baseRequest.getApi().setUserBIO(token, bios).subscribeOn
                (Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new
                RxSubscribe<HttpModel>(EditBioActivity.this, progressDialog) {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Swaps back only while the button is still hidden, so the views return from the
                // posting state to the normal state.
                if (bio_txt_post.getVisibility() == View.GONE) {
                    bio_title_progress.setVisibility(View.GONE);
                    bio_txt_post.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (bio_txt_post.getVisibility() == View.GONE) {
                    bio_title_progress.setVisibility(View.GONE);
                    bio_txt_post.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onSuccess(HttpModel model) {
                // Any success value other than 1 leaves the cache unchanged and keeps the screen
                // open.
                if (model.getSuccess() == 1) {
                    if (MyApplication.getApplication().getmUserModel() != null) {
                        // Stores the same trimmed text that was sent, so the cached profile
                        // matches the server.
                        MyApplication.getApplication().getmUserModel().setBios(bios);
                    }
                    // Other components listening for this action can refresh the user info they
                    // show.
                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                    String published = LanguageUtil.getLanguageByKey(EditBioActivity.this,
                            "published");
                    ToastUtil.showShortToastCenter(EditBioActivity.this, published);
                    // 隐藏软键盘
                    SoftKeyboardUtil.hideSoftKeyboard(EditBioActivity.this, bio_edit_content);
                    // Hides the keyboard first, then closes the screen only after a successful
                    // save.
                    finish();
                }
            }
        });
    }
}
