/*
 * Base RxJava observer for server calls whose results are HttpModel objects. On subscribe it hands
 * the Disposable to the calling BaseActivity's composite and may show a progress dialog. Each
 * result is checked for a failure flag with errors, which can raise a toast or, for a relogin
 * code, wipe stored preferences except a kept set and send the user to LoginActivity. The
 * subclass's onSuccess then runs for every result, failed or not, while onError and onComplete
 * close the dialog. The Context passed in decides which of these UI paths can happen.
 */
package com.melnotra.melnotra_zh.http;

import android.content.Context;
import android.content.Intent;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.LoginActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ProgressDialog;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class RxSubscribe<T extends HttpModel> implements Observer<T> {
    private Context mContext;
    /**
     * When false, no dialog is shown or dismissed, and onError shows no toast.
     */
    private boolean isProgress = true;//是否弹出progress
    private boolean isNetConnect = true;//检测网络是否连接
    private ProgressDialog progressDialog;

    public RxSubscribe(Context context, ProgressDialog progressDialog) {
        this.mContext = context;
        this.progressDialog = progressDialog;
    }

    public RxSubscribe(Context context,ProgressDialog progressDialog, boolean isProgress) {
        this.mContext = context;
        this.isProgress = isProgress;
        this.progressDialog = progressDialog;

    }

    public RxSubscribe(Context context, ProgressDialog progressDialog,boolean isProgress, boolean isNetConnect) {
        this.mContext = context;
        this.isProgress = isProgress;
        this.progressDialog = progressDialog;
        this.isNetConnect = isNetConnect;

    }

    @Override
    public void onSubscribe(Disposable d) {
        // Adding d to the activity's CompositeDisposable lets the activity cancel this request
        // when it clears that container; other context types get no such tie.
        if(mContext instanceof BaseActivity){
            if(((BaseActivity) mContext).mCompositeDisposable != null){
                ((BaseActivity) mContext).mCompositeDisposable.add(d);
            }
        }
        if (isProgress) {
            if(progressDialog != null){
                // Checking isShowing first keeps a dialog that is already open from being shown
                // again.
                if(!progressDialog.isShowing()) progressDialog.show();
            }
        }
    }

    @Override
    public void onNext(T httpModel) {
        LogUtil.w("请求成功信息: " + httpModel.toString());
        // A result counts as failed only when success is 0 and there is at least one error. Only
        // the first error's code and message are used, and an empty message leaves errorMsg as "".
        if(httpModel.getSuccess() == 0 && httpModel.getErrors() != null && httpModel.getErrors().length > 0){
            String errorMsg = "";
            if(httpModel.getErrors()[0].getErrorMessage().length() > 0) errorMsg = httpModel.getErrors()[0].getErrorMessage();
            LogUtil.w("请求成功错误信息: " + httpModel.getErrors()[0].getErrorCode()+" ,ErrorMessage:"+errorMsg);
            // These two codes are dropped without any message; every other code goes on to the
            // context check below.
            if("requestLimit".equals(httpModel.getErrors()[0].getErrorCode())) {
                //请求过于频繁时不提示
            }else if("server error".equals(httpModel.getErrors()[0].getErrorCode())) {
                //服务器错误时不提示
            }else {
                // Toasts appear only for a BaseActivity or the MyApplication context; any other
                // Context type gets no message.
                if (mContext instanceof BaseActivity) {
                    if ("relogin".equals(httpModel.getErrors()[0].getErrorCode())) {
                        //退出当前登录，保留部分本地设置
                        String languageValue = (String) SharedPreferencesUtil.get(mContext, "language");
                        int contactUserId = 0;
                        Object storedContactUserId = SharedPreferencesUtil.get(mContext, "contactUserId", 0);
                        if(storedContactUserId != null) contactUserId = (int) storedContactUserId;

                        String storeUrl = (String) SharedPreferencesUtil.get(mContext, "storeUrl");
                        String room_voice = (String) SharedPreferencesUtil.get(mContext, "roomVoice");
                        String tempToken = (String) SharedPreferencesUtil.get(mContext, "tempToken");
                        String about_app = (String) SharedPreferencesUtil.get(mContext, "aboutApp");
                        String copyright = (String) SharedPreferencesUtil.get(mContext, "copyright");
                        String mainBackgroundUrl = (String) SharedPreferencesUtil.get(mContext, "mainBackgroundUrl");
                        String bluetoothConnAddress = (String) SharedPreferencesUtil.get(mContext, "bluetoothConnAddress");
                        String productAll = (String) SharedPreferencesUtil.get(mContext, "product_all_data");
                        boolean agree_privacy_notice = (boolean) SharedPreferencesUtil.get(mContext, "agree_privacy_notice", false);//是否同意用户协议隐私协议
                        // Clearing the in-memory user model along with the preferences ends the
                        // session in memory as well as in storage.
                        MyApplication.getApplication().setmUserModel(null);
                        SharedPreferencesUtil.clear(mContext);
                        SharedPreferencesUtil.put(mContext, "language", languageValue);
                        SharedPreferencesUtil.put(mContext, "contactUserId", contactUserId);
                        SharedPreferencesUtil.put(mContext, "storeUrl", storeUrl);
                        SharedPreferencesUtil.put(mContext, "roomVoice", room_voice);
                        SharedPreferencesUtil.put(mContext, "tempToken", tempToken);
                        SharedPreferencesUtil.put(mContext, "aboutApp", about_app);
                        SharedPreferencesUtil.put(mContext, "copyright", copyright);
                        SharedPreferencesUtil.put(mContext, "mainBackgroundUrl", mainBackgroundUrl);
                        SharedPreferencesUtil.put(mContext, "bluetoothConnAddress", bluetoothConnAddress);
                        SharedPreferencesUtil.put(mContext, "product_all_data", productAll);
                        SharedPreferencesUtil.put(mContext, "agree_privacy_notice", agree_privacy_notice);


                        try {
                            // With no current activity, nothing further happens. When the top
                            // screen is already LoginActivity, the toast and navigation are
                            // skipped, so repeated relogin replies do not open more login screens.
                            if(AppManager.getInstance().currentActivity() != null){
                                if(!"LoginActivity".equals(AppManager.getInstance().currentActivity().getLocalClassName())) {
                                    ToastUtil.showShortToastCenter(MyApplication.getApplication(), errorMsg);
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    mContext.startActivity(intent);
                                    ((BaseActivity) mContext).appManager.finishAllOtherActivity(LoginActivity.class);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // If finding or checking the current activity throws, the user is
                            // still sent to LoginActivity, but without the toast.
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            mContext.startActivity(intent);
                            ((BaseActivity) mContext).appManager.finishAllOtherActivity(LoginActivity.class);
                        }

                    } else {
                        //其他错误提示
                        ToastUtil.showShortToastCenter(MyApplication.getApplication(), errorMsg);
                    }
                }else if(mContext instanceof MyApplication) {
                    ToastUtil.showShortToastCenter(MyApplication.getApplication(), errorMsg);
                }
            }
        }

        try {
            // onSuccess also runs for failed results, so subclasses must check getSuccess
            // themselves. An exception thrown there is printed and is not passed on to onError.
            onSuccess(httpModel);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onError(Throwable e) {
        LogUtil.e("请求失败信息: " + e.getMessage());
        if (isProgress) {
            // Every failure, whatever its cause, is reported with the localized
            // "networkConnectionTimedOut" text.
            String text = LanguageUtil.getLanguageByKey(mContext,"networkConnectionTimedOut");
            ToastUtil.showShortToastCenter(mContext, text);
        }
        if (isProgress) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }


    }

    @Override
    public void onComplete() {
        // Dismissing here and in onError covers both ways a stream can end; onNext leaves the
        // dialog showing.
        if (isProgress) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Receives every emitted model after the error handling in onNext has run.
     */
    protected abstract void onSuccess(T httpModel);
}
