/*
 * Runs the password-reset screen: the user enters a phone number, requests an SMS code, types the
 * code and a new password twice, and submits. A TextWatcher on all four inputs re-runs
 * checkSubmit, so the reset button is enabled only while every field has text. Requesting a code
 * starts a once-per-second Handler countdown over the shared seconds field, which locks the code
 * button until it reaches zero. A successful reset stores the user's language, returns the token
 * and phone to the caller as the activity result, and closes the screen.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Build;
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
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.LoginModel;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ForgotActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher {

    private ImageView mTitleImgBack;//返回
    private TextView mTitleTxtName;//标题
    private TextView mTxtPhone;//手机号
    private TextView mTxtCode;//验证码
    private TextView mTxtPwd;//密码
    private TextView mTxtRePwd;//确认密码
    private EditText mEditPhone;//手机号输入框
    private EditText mEditCode;//验证码
    private EditText mEditPwd;//密码
    private EditText mEditRepwd;//再次确认密码
    private Button mBtnGetcode;//获取验证码按钮
    private Button mBtnForgot;//重置密码按钮

    private RetrofitRequest baseRequest;


    /**
     * Countdown value shared by getPhoneVerCode, which resets it to 90, and the Handler, which
     * shows and decrements it once per second.
     */
    private int seconds = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        initView();
        init();
        setListener();
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTxtPhone = (TextView) findViewById(R.id.forgot_txt_phone);
        mTxtCode = (TextView) findViewById(R.id.forgot_txt_code);
        mTxtPwd = (TextView) findViewById(R.id.forgot_txt_pwd);
        mTxtRePwd = (TextView) findViewById(R.id.forgot_txt_repwd);
        mEditPhone = (EditText) findViewById(R.id.forgot_edit_phone);
        mEditCode = (EditText) findViewById(R.id.forgot_edit_code);
        mEditPwd = (EditText) findViewById(R.id.forgot_edit_pwd);
        mEditRepwd = (EditText) findViewById(R.id.forgot_edit_repwd);
        mBtnGetcode = (Button) findViewById(R.id.forgot_btn_getcode);
        mBtnForgot = (Button) findViewById(R.id.forgot_btn_forgot);

        LanguageUtil.setText(this, mTxtPhone, "phone");
        LanguageUtil.setText(this, mTxtCode, "pleasseEnterVerificationCode");
        LanguageUtil.setText(this, mTxtPwd, "password");
        LanguageUtil.setText(this, mTxtRePwd, "password");
        LanguageUtil.setText(this, mTitleTxtName, "resetPassword");

        LanguageUtil.setHint(this, mEditPhone, "pleaseEnterPhone");
        LanguageUtil.setHint(this, mEditCode, "pleasseEnterVerificationCode");
        LanguageUtil.setHint(this, mEditPwd, "pleasseEnterNewPassword");
        LanguageUtil.setHint(this, mEditRepwd, "pleasseEnterNewPasswordAgain");

        LanguageUtil.setText(this, mBtnGetcode, "getVerificationCode");
        LanguageUtil.setText(this, mBtnForgot, "resetPassword");
    }

    private void init() {
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);
        // Run once up front so the reset button starts disabled and dimmed while the fields are
        // empty.
        checkSubmit();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mBtnGetcode.setOnClickListener(this);
        mBtnForgot.setOnClickListener(this);
        mEditPhone.addTextChangedListener(this);
        mEditCode.addTextChangedListener(this);
        mEditPwd.addTextChangedListener(this);
        mEditRepwd.addTextChangedListener(this);
    }

    /**
     * 检查提交按钮状态
     */
    private void checkSubmit() {
        String phone = mEditPhone.getText().toString().trim();
        String pwd = mEditCode.getText().toString().trim();
        String repwd = mEditPwd.getText().toString().trim();
        String intro = mEditRepwd.getText().toString().trim();
        // All four inputs (phone, code, new password, repeat) must be non-empty after trimming;
        // the button keeps the same background in both states, and only the text color shows
        // whether it is enabled.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(repwd) &&
                !TextUtils.isEmpty(intro)) {
            mBtnForgot.setEnabled(true);
            mBtnForgot.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnForgot.setTextColor(getResources().getColor(R.color.white));
        } else {
            mBtnForgot.setEnabled(false);
            mBtnForgot.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnForgot.setTextColor(getResources().getColor(R.color.white40));
        }
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneVerCode() {
        // 获取手机号
        String phone = mEditPhone.getText().toString().trim();
        // Only a number that CheckUtil accepts triggers the SMS request and the countdown;
        // otherwise a toast asks for a correct phone and the button stays usable.
        if (CheckUtil.isMobileNO(phone)) {
            // 获取验证码
            SMSSDK.getVerificationCode("86", phone);
            // 按钮不可用
            mBtnGetcode.setEnabled(false);
            // 重置时间
            seconds = 90;
            // 启动计时
            mHandler.sendEmptyMessage(0);
        } else {
            ToastUtil.showShortToastCenter(ForgotActivity.this, "请输入正确的手机号");
        }
    }


    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each message 0 shows the remaining seconds, decrements, and posts the next one a
            // second later; starting from 90 the button reads 90s down to 1s, then the 91st
            // message, seen with seconds at 0, re-enables it and restores its label.
            if (msg.what == 0) {
                if (seconds > 0) {
                    // 显示验证码重新发送计时
                    String hasSent = LanguageUtil.getLanguageByKey(ForgotActivity.this, "hasSent");
                    mBtnGetcode.setText(hasSent + " (" + seconds + "s)");
                    seconds--;
                    // 每隔一秒执行
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    mBtnGetcode.setEnabled(true);
                    mBtnGetcode.setOnClickListener(ForgotActivity.this);
                    LanguageUtil.setText(ForgotActivity.this, mBtnGetcode, "getVerificationCode");
                }
            }
            // Returning false lets the Handler also pass the message to its own handleMessage,
            // which does nothing for a plain Handler.
            return false;
        }
    });

    /**
     * 忘记密码 提交
     */
    private void forgot() {
        final String phone = mEditPhone.getText().toString().trim();
        String pwd = mEditPwd.getText().toString();
        String repwd = mEditRepwd.getText().toString();
        String code = mEditCode.getText().toString();

        // Passwords are compared without trimming, unlike the phone, so a trailing space on one of
        // them makes them differ.
        if (!pwd.equals(repwd)) {
            ToastUtil.showShortToastCenter(ForgotActivity.this, R.string
                    .android_pleaseConfirmPassword);
            return;
        }

        // An empty code is sent as 0; a code that is not a valid int, such as letters or a number
        // above 2147483647, is logged and the submit stops without sending a request.
        Integer vCode = 0;
        try {
            if (!TextUtils.isEmpty(code)) {
                vCode = Integer.valueOf(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The request runs on an IO thread and its result arrives on the main thread, so onSuccess
        // can update views and finish the activity.
        baseRequest.getApi().forgotPass(phone, pwd, vCode).subscribeOn(Schedulers
                .io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<LoginModel>(ForgotActivity.this, progressDialog) {
            @Override
            protected void onSuccess(LoginModel model) {
                // Only a success value of 1 proceeds; any other value does nothing here and leaves
                // the screen open.
                if (model.getSuccess() == 1) {
                    // 语言对应显示
                    if (!TextUtils.isEmpty(model.getUserLangIso())) {
                        // Below Android N the app language is switched directly; on every version
                        // the choice is saved under "language" and initLanguage is then called.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            LanguageUtil.changeAppLanguage(MyApplication.getApplication(),
                                    model.getUserLangIso());
                        }
                        SharedPreferencesUtil.put(ForgotActivity.this, "language", model
                                .getUserLangIso());
                        // 初始化语言
                        MyApplication.getApplication().initLanguage();
                    }
                    ToastUtil.showShortToastCenter(ForgotActivity.this, R.string
                            .android_updatedPasswordSuccess);
                    // The caller receives the new token and the phone as extras, with result code
                    // 0.
                    Intent intent = new Intent();
                    intent.putExtra("token", model.getToken());
                    intent.putExtra("account", phone);
                    setResult(0, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                appManager.finishActivity();
                break;
            case R.id.forgot_btn_getcode:
                getPhoneVerCode();
                break;
            case R.id.forgot_btn_forgot:
                forgot();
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
        // Any edit in the four inputs re-checks whether the reset button may be enabled.
        checkSubmit();
    }

}
