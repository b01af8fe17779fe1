/*
 * Handles Retrofit replies carrying an HttpModel and logs each outcome. When success is 0 and the
 * first error message is non-empty, that message is shown as a centered toast, and the error code
 * "relogin" also sends the user to the login screen. Transport failures are only logged.
 */
package com.melnotra.melnotra_zh.http;

import android.app.Activity;
import android.content.Intent;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.LoginActivity;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class mCallBack implements Callback<HttpModel> {

    public Activity mActivity;

    /**
     * The activity is the context for toasts and for launching the login screen.
     */
    public mCallBack(Activity activity){
        mActivity = activity;
    }

    @Override
    public void onResponse(Call<HttpModel> call, Response<HttpModel> response) {
        // Retrofit leaves the body null for non-2xx replies, so only the status code is logged.
        if (response.body() == null) {
            LogUtil.e("请求失败信息: " + response.code());
            return;
        }

        LogUtil.e("请求成功信息: " + response.body().toString() +"    success:" + response.body().getSuccess());
        // Only the first error is inspected.
        if(response.body().getSuccess() == 0 && response.body().getErrors().length > 0) {
            if(response.body().getErrors()[0].getErrorMessage().length() > 0) {
                LogUtil.e("请求成功错误信息: " + response.body().getErrors()[0].getErrorCode()+" ,ErrorMessage:"+response.body().getErrors()[0].getErrorMessage());
                ToastUtil.showShortToastCenter(mActivity, response.body().getErrors()[0].getErrorMessage());
                // The relogin path needs mActivity to be a BaseActivity, whose appManager closes
                // every activity except LoginActivity.
                if("relogin".equals(response.body().getErrors()[0].getErrorCode())){
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivity(intent);
                    ((BaseActivity) mActivity).appManager.finishAllOtherActivity(LoginActivity.class);
                }

            }
        }
    }
    @Override
    public void onFailure(Call<HttpModel> call, Throwable t) {
        LogUtil.e("请求失败信息: " + t.getMessage());
    }
}
