/*
 * Shows and changes the viewSex flag of the signed-in user with one image switch. A tap flips the
 * switch right away and sends the new value. On success the cached user model and its saved copy
 * in preferences are updated. On error or an unsuccessful reply the switch goes back to the
 * previous value.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.widget.ImageView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 敏感内容开关（viewSex）：关闭时敏感头像/照片模糊显示
 */
public class SexSettingsActivity extends BaseActivity {

    private ImageView mImgViewSex;
    /**
     * Holds 0 or 1; it stays 0 when no user model is loaded, so the switch starts off.
     */
    private int viewSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex_settings);
        mImgViewSex = findViewById(R.id.sex_img_viewSex);
        LanguageUtil.setText(this, findViewById(R.id.title_txt_name), "sensitiveContent");
        findViewById(R.id.title_img_back).setOnClickListener(v -> finish());

        if (MyApplication.getApplication().getmUserModel() != null) {
            viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
        }
        changeSwitch();
        mImgViewSex.setOnClickListener(v -> {
            // 1 - viewSex flips 0 to 1 and 1 to 0. The icon changes before the request so the tap
            // shows at once.
            viewSex = 1 - viewSex;
            changeSwitch();
            setViewSex(viewSex);
        });
    }

    private void changeSwitch() {
        mImgViewSex.setImageResource(viewSex == 1 ? R.mipmap.ic_setting_switch_on : R.mipmap.ic_setting_switch_off);
    }

    private void setViewSex(int value) {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        new RetrofitRequest().getApi().setViewSex(token, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // 1 - value is the state before this tap, so a failed request restores the
                        // previous switch.
                        viewSex = 1 - value;
                        changeSwitch();
                    }

                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 1) {
                            UserModel userModel = MyApplication.getApplication().getmUserModel();
                            if (userModel != null) {
                                userModel.setViewSex(value);
                                // The updated model is saved to preferences as JSON, so the
                                // setting is kept in the stored copy.
                                SharedPreferencesUtil.put(SexSettingsActivity.this, "userModel", gson.toJson(userModel));
                            }
                        } else {
                            viewSex = 1 - value;
                            changeSwitch();
                        }
                    }
                });
    }
}
