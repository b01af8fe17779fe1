/*
 * Lets the signed-in user change their password. The screen shows the stored account phone and
 * takes the old password and the new one twice, then sends them with the stored token to the
 * server. onCreate binds the views and fills their localized texts, then init appends colons and
 * sets the first button state, and then the listeners are attached. Each edit in any of the three
 * password fields reruns checkSubmit, which turns submit on only while the phone and all three
 * fields are non-empty after trimming. Submit runs changePass, which stops on a mismatch and
 * otherwise calls the API, closing the screen on success.
 */
package com.melnotra.melnotra_zh;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.span.CenterAlignImageSpan;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 修改密码
 */

public class ResetActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private TextView mTxtLabel;
    private TextView mTxtPhone;
    private TextView mTxtPhoneValue;
    private TextView mTxtOriginalPassword;
    private TextView mTxtNewPassword;
    private TextView mTxtConfirmPassword;
    private EditText mEditOriginalPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private Button mBtnComplete;
    /**
     * Built in init and used by changePass, so init must run before any click can reach the submit
     * handler.
     */
    private RetrofitRequest baseRequest;
    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        initView();
        // Must follow initView, because init appends colons to the localized texts set there; in
        // the other order setText would overwrite the colons.
        init();
        setListener();
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTxtLabel = (TextView) findViewById(R.id.reset_txt_label);
        mTxtPhone = (TextView) findViewById(R.id.reset_txt_phone);
        mTxtPhoneValue = (TextView) findViewById(R.id.reset_txt_phoneValue);
        mTxtOriginalPassword = (TextView) findViewById(R.id.reset_txt_originalPassword);
        mTxtNewPassword = (TextView) findViewById(R.id.reset_txt_NewPassword);
        mTxtConfirmPassword = (TextView) findViewById(R.id.reset_txt_confirmPassword);
        mEditOriginalPassword = (EditText) findViewById(R.id.reset_edit_originalPassword);
        mEditNewPassword = (EditText) findViewById(R.id.reset_edit_NewPassword);
        mEditConfirmPassword = (EditText) findViewById(R.id.reset_edit_confirmPassword);
        mBtnComplete = (Button) findViewById(R.id.reset_btn_complete);

        //标题显示语言包
        LanguageUtil.setText(this, mTitleTxtName, "resetPassword");

        LanguageUtil.setText(this, mTxtPhone, "phone");
        LanguageUtil.setText(this, mTxtOriginalPassword, "originalPassword");
        LanguageUtil.setText(this, mTxtNewPassword, "pleaseEnterNewPassword");
        LanguageUtil.setText(this, mTxtConfirmPassword, "confirmPassword");
        LanguageUtil.setHint(this, mEditOriginalPassword, "pleaseEnterOriginalPassword");
        LanguageUtil.setHint(this, mEditNewPassword, "pleaseEnterNewPassword");
        LanguageUtil.setHint(this, mEditConfirmPassword, "pleasseEnterNewPasswordAgain");
        LanguageUtil.setText(this, mBtnComplete, "submit");

        //垂直居中显示图片
        SpannableString spannable = new SpannableString("$  " + LanguageUtil.getLanguageByKey(this, "passwordLengthMinNote"));
        // The leading "$" is only a placeholder character; the image span set below covers index 0
        // to 1 and draws the tip icon in its place, followed by two spaces before the note.
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_tip);
        // A square the height of one text line, so the icon scales with the label's font.
        drawable.setBounds(0, 0, mTxtLabel.getLineHeight(), mTxtLabel.getLineHeight());
        CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
        spannable.setSpan(span, 0, 1, 1);
        mTxtLabel.setText(spannable);
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        // If no account is stored the value shown is empty, and checkSubmit then keeps submit
        // disabled because it also requires the phone.
        String phone = (String) SharedPreferencesUtil.get(this, "account");
        mTxtPhoneValue.setText(phone);

        // Appends to whatever text is current, so each further call would add another colon.
        mTxtPhone.setText(mTxtPhone.getText().toString() + ":");
        mTxtOriginalPassword.setText(mTxtOriginalPassword.getText().toString() + ":");
        mTxtNewPassword.setText(mTxtNewPassword.getText().toString() + ":");
        mTxtConfirmPassword.setText(mTxtConfirmPassword.getText().toString() + ":");

        // Sets the button's look and enabled state before any typing, since the watchers only fire
        // on later edits.
        checkSubmit();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
        mEditOriginalPassword.addTextChangedListener(this);
        mEditNewPassword.addTextChangedListener(this);
        mEditConfirmPassword.addTextChangedListener(this);
    }

    /**
     * Enabled state, background and text colour are switched together. For example, old "abc", new
     * "  " and confirm "x" trim to a blank new password, so the dimmed 30 style is used and the
     * button is disabled.
     */
    private void checkSubmit() {
        String phone = mTxtPhoneValue.getText().toString().trim();
        String originalPassword = mEditOriginalPassword.getText().toString().trim();
        String newPassword = mEditNewPassword.getText().toString().trim();
        String confirmPassword = mEditConfirmPassword.getText().toString().trim();
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(originalPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(confirmPassword)) {
            mBtnComplete.setEnabled(true);
            mBtnComplete.setBackgroundResource(R.drawable.btn_main_submit);
            mBtnComplete.setTextColor(getResources().getColor(R.color.btn_main_submit_text_color));
        } else {
            mBtnComplete.setEnabled(false);
            mBtnComplete.setBackgroundResource(R.drawable.btn_main_submit30);
            mBtnComplete.setTextColor(getResources().getColor(R.color.btn_main_submit30_text_color));
        }
    }

    /**
     * Both passwords are trimmed before comparing and sending. For example, new "abc " and confirm
     * "abc" are treated as a match, and "abc" is sent.
     */
    private void changePass() {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        final String oldPass = mEditOriginalPassword.getText().toString().trim();
        final String newPass = mEditNewPassword.getText().toString().trim();
        //再次输入密码
        String confirmPass = mEditConfirmPassword.getText().toString().trim();
        // A mismatch shows a localized toast and returns without any network call.
        if (!newPass.equals(confirmPass)) {
            ToastUtil.showShortToastCenter(this, LanguageUtil.getLanguageByKey(this, "pleaseConfirmPassword"));
            return;
        }
        baseRequest.getApi().changePass(token, oldPass, newPass)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        // Only a success value of 1 is acted on here; any other value leaves the
                        // screen open.
                        if (model.getSuccess() == 1) {
                            //修改密码成功
                            ToastUtil.showShortToastCenter(ResetActivity.this, R.string.android_updatedPasswordSuccess);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The back icon and the submit button share this listener, told apart by view id.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.reset_btn_complete:
                changePass();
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
        // The changed text is ignored because checkSubmit rereads every field, so one handler
        // serves all three watchers.
        checkSubmit();
    }
}
