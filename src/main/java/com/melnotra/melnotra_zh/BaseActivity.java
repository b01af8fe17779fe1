/*
 * Gives every screen that extends it shared helpers created in onCreate: a progress dialog, a Gson
 * instance, a CompositeDisposable for subscriptions, and an entry in the AppManager activity
 * stack. onDestroy undoes these before the framework teardown. It clears the subscriptions,
 * dismisses the dialog if it is still showing, and removes the activity from the stack.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.dialog.ProgressDialog;
import com.melnotra.melnotra_zh.utils.AppManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Activity基类：进度框、Activity栈、Gson、请求订阅管理
 */
public class BaseActivity extends AppCompatActivity {

    public ProgressDialog progressDialog;
    public AppManager appManager;
    public Gson gson;
    public CompositeDisposable mCompositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.MyDialog);
        gson = new Gson();
        mCompositeDisposable = new CompositeDisposable();
        appManager = AppManager.getInstance();
        appManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // clear() disposes what the container holds and leaves it usable.
        mCompositeDisposable.clear();
        if (progressDialog.isShowing()) progressDialog.dismiss();
        appManager.removeActivity(this);
        super.onDestroy();
    }
}
