/*
 * Changes the account's phone number by SMS verification. The user enters a new number, requests a
 * code, and the number and code are sent with the stored token to the server. Requesting a code
 * starts a 90-second countdown driven by Handler messages with what 0, one per second, which shows
 * the time left on the button and restores it at zero. On success the new number is written to
 * preferences and to the in-memory user model, a change broadcast goes out, and the screen closes.
 * onDestroy drops pending messages, so the countdown stops once the screen is gone.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 修改手机号码
 */

public class ResetPhoneActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private RetrofitRequest baseRequest;
    private TextView mTxtPhone;
    private TextView mTxtPhoneValue;
    private TextView mTxtNewPhone;
    private EditText mEditNewPhoneValue;
    private TextView mTxtVerificationCode;
    private EditText mEditVerificationCode;
    private Button mBtnComplete;
    /**
     * Countdown state shared by getPhoneVerCode, which resets it to 90, and the handler, which
     * decrements it once per tick.
     */
    private int seconds = 90;
    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private Button mBtnGetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_phone);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, so no delayed tick touches the
        // button after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);

        mTxtPhone = (TextView) findViewById(R.id.reset_phone_txt_phone);
        mTxtPhoneValue = (TextView) findViewById(R.id.reset_phone_txt_phoneValue);
        mTxtNewPhone = (TextView) findViewById(R.id.reset_phone_txt_new_phone);
        mEditNewPhoneValue = (EditText) findViewById(R.id.reset_phone_edit_new_phoneValue);
        mTxtVerificationCode = (TextView) findViewById(R.id.reset_phone_txt_verificationCode);
        mEditVerificationCode = (EditText) findViewById(R.id.reset_phone_edit_verificationCode);
        mBtnGetCode = (Button) findViewById(R.id.reset_phone_btn_getcode);
        mBtnComplete = (Button) findViewById(R.id.reset_phone_btn_complete);

        //标题显示语言包
        LanguageUtil.setText(this, mTitleTxtName, "changePhone");

        LanguageUtil.setText(this, mTxtPhone, "originalPhone");
        LanguageUtil.setText(this, mTxtNewPhone, "newPhone");
        LanguageUtil.setHint(this, mEditNewPhoneValue, "pleaseEnterNewPhone");
        LanguageUtil.setText(this, mTxtVerificationCode, "verificationCode");
        LanguageUtil.setHint(this, mEditVerificationCode, "pleasseEnterVerificationCode");
        LanguageUtil.setText(this, mBtnGetCode, "getVerificationCode");
        LanguageUtil.setText(this, mBtnComplete, "confirm");

        // The current number is only displayed; unlike the new number it plays no part in
        // checkSubmit or the request.
        String phone = (String) SharedPreferencesUtil.get(this, "account");
        mTxtPhoneValue.setText(phone);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        checkSubmit();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
        mBtnGetCode.setOnClickListener(this);
        mEditNewPhoneValue.addTextChangedListener(this);
        mEditVerificationCode.addTextChangedListener(this);
    }

    /**
     * Enables confirm only when both the new number and the code are non-empty after trimming, and
     * switches the background and text colour with it.
     */
    private void checkSubmit() {
        String phone = mEditNewPhoneValue.getText().toString().trim();
        String verifyCode = mEditVerificationCode.getText().toString().trim();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(verifyCode)) {
            mBtnComplete.setEnabled(true);
            mBtnComplete.setBackground(getResources().getDrawable(R.drawable.btn_main_submit));
            mBtnComplete.setTextColor(getResources().getColor(R.color.white));
        } else {
            mBtnComplete.setEnabled(false);
            mBtnComplete.setBackground(getResources().getDrawable(R.drawable.btn_main_submit30));
            mBtnComplete.setTextColor(getResources().getColor(R.color.white40));
        }
    }

    private void getPhoneVerCode() {
        String phone = mEditNewPhoneValue.getText().toString().trim();
        // An invalid number only shows a fixed Chinese toast; no code is requested and the
        // countdown is not started.
        if (CheckUtil.isMobileNO(phone)) {
            // Requests the code for the number under country code "86".
            SMSSDK.getVerificationCode("86", phone);
            // Keeps the button disabled for the whole countdown so a second request can't be made
            // before it ends.
            mBtnGetCode.setEnabled(false);
            seconds = 90;
            // The first tick is sent without delay, so the label changes at once.
            mHandler.sendEmptyMessage(0);
        } else {
            ToastUtil.showShortToastCenter(this, "请输入正确的手机号");
        }
    }

    /**
     * Each message with what 0 is one tick. Starting from 90, the label reads 90s, 89s and so on
     * down to 1s at one-second steps; when seconds reaches 0 the button is restored instead of
     * rescheduled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                if (seconds > 0) {
                    mBtnGetCode.setText(getResources().getString(R.string.android_hasSent) + "(" + seconds + "s)");
                    seconds--;
                    // Reposts itself after 1000 ms; the chain ends only when seconds reaches 0 or
                    // onDestroy clears the queue.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    mBtnGetCode.setEnabled(true);
                    // Restores the enabled look and the localized "get code" label, and attaches
                    // this activity as the click listener again.
                    mBtnGetCode.setOnClickListener(ResetPhoneActivity.this);
                    mBtnGetCode.setBackgroundResource(R.drawable.btn_get_code);
                    mBtnGetCode.setTextColor(getResources().getColor(R.color.get_code_text_color));
                    LanguageUtil.setText(ResetPhoneActivity.this, mBtnGetCode, "getVerificationCode");
                }
            }
            // Returning false tells the Handler the message was not consumed, so the Handler's own
            // handleMessage also runs after this callback.
            return false;
        }
    });

    private void changePhone() {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        final String phone = mEditNewPhoneValue.getText().toString().trim();
        // The phone is trimmed but the code is sent exactly as typed.
        String verifyCode = mEditVerificationCode.getText().toString();
        baseRequest.getApi().changePhone(token, phone, verifyCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        if (model.getSuccess() == 1) {
                            //修改手机号成功
                            SharedPreferencesUtil.put(ResetPhoneActivity.this, "account", phone);
                            // The user model is updated and the change broadcast sent only when a
                            // model is loaded; otherwise only the stored preference changes.
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                MyApplication.getApplication().getmUserModel().setPhone(phone);
                                Intent intent = new Intent("com.melnotra.melnotra_zh.action.user.info.change");
                                sendBroadcast(intent);
                            }
                            // Passes result code 0 to the caller, the same value as
                            // Activity.RESULT_CANCELED, before closing.
                            ResetPhoneActivity.this.setResult(0);
                            finish();

                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The back icon, the get-code button and confirm share this listener, told apart by view
        // id.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.reset_phone_btn_getcode:
                getPhoneVerCode();
                break;
            case R.id.reset_phone_btn_complete:
                changePhone();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The changed text is ignored because checkSubmit rereads both fields, so one handler
        // serves both watchers.
        checkSubmit();
    }
}
