/*
 * Wraps two RetrofitRequest clients, one built for base requests and one for file requests, behind
 * a lazily created shared instance, and reports client errors to the server. getInstance builds
 * the object on the first call and returns that same object to every later caller. submitError
 * reads the stored token and the app version name, then sends them with the message on an io
 * thread, with no progress shown.
 */
package com.melnotra.melnotra_zh.http;

import android.content.Context;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ProgressDialog;
import com.melnotra.melnotra_zh.model.LoginModel;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class RetrofitApi {

    private ProgressDialog progressBar;
    private boolean isShowProgress = true;
    private Context mContext;
    private ApiCallback mApiCallback;
    private RetrofitRequest baseRequest;
    private RetrofitRequest fileRequest;
    public CompositeDisposable mCompositeDisposable;
    private static RetrofitApi instance = null;

    public RetrofitApi(Context context) {
        this.mContext = context;
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        mCompositeDisposable = new CompositeDisposable();
        progressBar = new ProgressDialog(context);
    }

    /**
     * The lock only guards creation. A context passed after the first call is ignored, because the
     * existing instance keeps the first one.
     */
    public static RetrofitApi getInstance(Context context) {
        synchronized (RetrofitApi.class) {
            if (instance == null) {
                instance = new RetrofitApi(context);
            }
        }
        return instance;
    }


    public void submitError(String message) {

        String token = (String) SharedPreferencesUtil.get(MyApplication.getApplication(), "token");

        // Both subscription and observation use Schedulers.io, so onSuccess runs off the main
        // thread and must not touch views.
        baseRequest.getApi().submitError(token, "android", AppUtil.getAppVersionName(MyApplication.getApplication()), message).
                subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new RxSubscribe<HttpModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        model.getSuccess();
                    }
                });
    }


    /**
     * Callback shaped like an RxJava observer, with onNext receiving a LoginModel.
     */
    public interface ApiCallback {
        public void onError(Throwable ex);

        public void onNext(LoginModel model);

        public void onComplete();

        public void onSubscribe(Disposable d);

    }

}
