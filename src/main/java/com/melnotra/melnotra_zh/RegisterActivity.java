/*
 * Drives a registration screen where the user enters a phone number, an SMS verification code and
 * a password twice, and must tick the terms box before the register button is enabled. Each text
 * change in the four fields and each checkbox toggle reruns checkSubmit, the one place that sets
 * the button's enabled state and text color. Requesting a code asks the SMS SDK to send one and
 * starts a 90-second countdown driven by self-reposting messages on mHandler. Registering sends
 * phone, password and numeric code through RetrofitRequest; on success it returns the token and
 * account as the activity result and opens InfoActivity.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.wrapper.TokenVerifyResult;

import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.LoginModel;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Remaining countdown seconds shown on the get-code button; reset to 90 before each countdown
     * and decremented once per tick by mHandler.
     */
    private int seconds = 90; // 获取验证码按钮倒数秒数
    private RetrofitRequest baseRequest; // 网络请求
    /**
     * Stored by register() so the success callback can return it as "account".
     */
    private String phone; // 手机号
    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private EventHandler eventHandler; // 短信验证事件

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private TextView mTxtPhone;
    private TextView mTxtCode;
    private TextView mTxtPwd;
    private TextView mTxtRePwd;
    private TextView mTxtTerms;
    private CheckBox mCheckTerms;
    private EditText mEditPhone;
    private EditText mEditCode;
    private EditText mEditPwd;
    private EditText mEditRepwd;
    private Button mBtnGetcode;
    private Button mBtnRegister;

    /**
     * Countdown loop: each message with what 0 shows the remaining seconds, decrements them and
     * posts the next message one second later. When seconds reaches 0, the button is re-enabled
     * and its label restored. From 90 the label shows 90s, 89s … 1s, and the 91st message restores
     * it, about 90 seconds after the first.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                if (seconds > 0) {
                    String text = LanguageUtil.getLanguageByKey(RegisterActivity.this, "hasSent");
                    mBtnGetcode.setText(text + " (" + seconds + "s)");
                    seconds--;
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    mBtnGetcode.setEnabled(true);
                    mBtnGetcode.setOnClickListener(RegisterActivity.this);
                    LanguageUtil.setText(RegisterActivity.this, mBtnGetcode, "getVerificationCode");
                }
            }
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }
    });

    /**
     * Order matters: initView must find the views before checkSubmit reads them in initValue, and
     * registerSMS in initValue builds eventHandler before setListener uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initValue();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued countdown messages so none touches the button after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (eventHandler != null) {
            SMSSDK.unregisterEventHandler(eventHandler);
        }
    }

    /**
     * 设置基本控件
     */
    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTxtPhone = (TextView) findViewById(R.id.register_txt_phone);
        mTxtCode = (TextView) findViewById(R.id.register_txt_code);
        mTxtPwd = (TextView) findViewById(R.id.register_txt_pwd);
        mTxtRePwd = (TextView) findViewById(R.id.register_txt_repwd);
        mCheckTerms = (CheckBox) findViewById(R.id.register_check_terms);
        mTxtTerms = (TextView) findViewById(R.id.register_txt_terms);
        mEditPhone = (EditText) findViewById(R.id.register_edit_phone);
        mEditCode = (EditText) findViewById(R.id.register_edit_code);
        mEditPwd = (EditText) findViewById(R.id.register_edit_pwd);
        mEditRepwd = (EditText) findViewById(R.id.register_edit_repwd);
        mBtnGetcode = (Button) findViewById(R.id.register_btn_getcode);
        mBtnRegister = (Button) findViewById(R.id.register_btn_register);
        LanguageUtil.setText(this, mTxtPhone, "");
        LanguageUtil.setText(this, mTxtCode, "pleasseEnterVerificationCode");
        LanguageUtil.setText(this, mTxtPwd, "password");
        LanguageUtil.setText(this, mTxtRePwd, "password");
        LanguageUtil.setText(this, mTitleTxtName, "register");
        LanguageUtil.setText(this, mBtnGetcode, "getVerificationCode");
        LanguageUtil.setText(this, mBtnRegister, "registerNow");
        LanguageUtil.setHint(this, mEditPhone, "pleaseEnterPhone");
        LanguageUtil.setHint(this, mEditCode, "pleasseEnterVerificationCode");
        LanguageUtil.setHint(this, mEditPwd, "pleasseEnterPassword");
        LanguageUtil.setHint(this, mEditRepwd, "pleaseEnterPasswordAgain");
        // Turns the whole localized terms text into a link that opens the user terms screen.
        callService(LanguageUtil.getLanguageByKey(this, "userTerms"), mTxtTerms);
    }

    /**
     * 设置初始值
     */
    private void initValue() {
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);
        // Runs once at start so the register button begins disabled while the fields are empty.
        checkSubmit();
        registerSMS();
    }

    /**
     * 设置监听
     */
    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mBtnGetcode.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mEditPhone.addTextChangedListener(this);
        mEditCode.addTextChangedListener(this);
        mEditPwd.addTextChangedListener(this);
        mEditRepwd.addTextChangedListener(this);
        mCheckTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkSubmit();
            }
        });
        SMSSDK.registerEventHandler(eventHandler); // 注册短信回调
    }

    /**
     * 检查提交，判断填写信息是否完整
     */
    private void checkSubmit() {
        String phone = mEditPhone.getText().toString().trim();
        String code = mEditCode.getText().toString().trim();
        String pwd = mEditPwd.getText().toString().trim();
        String repwd = mEditRepwd.getText().toString().trim();
        boolean checked = mCheckTerms.isChecked();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(pwd)
                || TextUtils.isEmpty(repwd) || !checked) {
            mBtnRegister.setEnabled(false);
            mBtnRegister.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnRegister.setTextColor(getResources().getColor(R.color.white40));
        } else {
            mBtnRegister.setEnabled(true);
            mBtnRegister.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnRegister.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * 短信验证回调
     */
    private void registerSMS() {
        // Logs every SDK callback with its event and result codes; when the result is neither -1
        // nor 0, the data object is cast to Throwable and its stack trace printed.
        eventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
                LogUtil.e("afterEvent event:" + event + ", result:" + result);
                if (result == -1) {
                    if (event == 9) {
                        TokenVerifyResult tokenVerifyResult = (TokenVerifyResult) data;
                    }
                } else if (result != 0) {
                    ((Throwable) data).printStackTrace();
                }
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    /**
     * 设置协议服务，使用SpanString进行设置
     */
    private void callService(String contentText, final TextView textView) {
        // One ClickableSpan covers the string from index 0 to its length. The span takes the
        // TextView's current text color and adds an underline, so the link matches the surrounding
        // text.
        SpannableStringBuilder spannable = new SpannableStringBuilder(contentText);
        //设置下划线文字
        spannable.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, UserTermsActivity.class);
                startActivity(intent);
            }

            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setColor(textView.getCurrentTextColor());
                textPaint.setUnderlineText(true);
            }
        }, 0, contentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明
        textView.setText(spannable);
        // Without LinkMovementMethod the span would never receive clicks; the transparent
        // highlight set above hides the press color.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneVerCode() {
        // The trimmed number must pass CheckUtil.isMobileNO before the SDK is called. On success
        // the button is disabled, seconds is reset to 90 and the first countdown message is sent
        // immediately.
        String phone = mEditPhone.getText().toString().trim();
        if (CheckUtil.isMobileNO(phone)) {
            SMSSDK.getVerificationCode("86", phone);
            mBtnGetcode.setEnabled(false);
            seconds = 90; // 重置倒数时间
            mHandler.sendEmptyMessage(0);
        } else {
            // An invalid number only shows a toast; no code request or countdown happens.
            ToastUtil.showShortToastCenter(this, "请输入正确的手机号");
        }
    }

    /**
     * 注册
     */
    private void register() {
        // Kept in the field because the asynchronous success callback reads it later.
        phone = mEditPhone.getText().toString().trim();
        String strPwd = mEditPwd.getText().toString();
        String strRepwd = mEditRepwd.getText().toString();
        String strCode = mEditCode.getText().toString();
        // Passwords are compared untrimmed, so "abc " and "abc" count as different here even
        // though checkSubmit trimmed them when testing for emptiness.
        if (!strPwd.equals(strRepwd)) {
            ToastUtil.showShortToastCenter(this, R.string.android_pleaseConfirmPassword);
            return;
        }
        // The code is sent as an int. Empty text stays 0, and "0123" becomes 123. Non-numeric or
        // too-large text, such as "9999999999", makes parseInt throw, and register returns after
        // printing the stack trace.
        int code = 0;
        try {
            if (!TextUtils.isEmpty(strCode)) {
                code = Integer.parseInt(strCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The request runs on the io scheduler and delivers its result on the main thread, so
        // onSuccess can touch the UI. RxSubscribe receives progressDialog from the base class.
        baseRequest.getApi().register(phone, strPwd, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<LoginModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(LoginModel model) {
                        // Only success == 1 is acted on; any other value does nothing in this
                        // callback.
                        if (model.getSuccess() == 1) {
                            ToastUtil.showShortToastCenter(RegisterActivity.this, R.string.android_registrationSuccess);
                            Intent intent = new Intent();
                            intent.putExtra("token", model.getToken());
                            intent.putExtra("account", phone);
                            // The caller receives result code 0 with the token and account.
                            // InfoActivity is then started with the token, and this screen
                            // finishes.
                            setResult(0, intent);
                            Intent intent2 = new Intent(RegisterActivity.this, InfoActivity.class);
                            intent2.putExtra("token", model.getToken());
                            startActivity(intent2);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the back icon closes the screen through appManager from
        // BaseActivity.
        switch (view.getId()) {
            case R.id.title_img_back: // 返回
                appManager.finishActivity();
                break;
            case R.id.register_btn_getcode: // 验证码
                getPhoneVerCode();
                break;
            case R.id.register_btn_register: // 注册
                register();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Each edit in any of the four watched fields rechecks whether registration can be submitted;
     * the other two watcher methods are left empty.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        checkSubmit();
    }
}
