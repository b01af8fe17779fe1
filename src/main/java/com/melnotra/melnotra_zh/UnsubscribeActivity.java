/*
 * Lets a signed-in user delete their account after confirming with an SMS verification code.
 * onCreate must run initView, init and setListener in that order: init calls checkSubmit, which
 * reads the views, and mHandler only exists once setListener has run, so getVerCode and onDestroy
 * depend on it. The screen shows the phone and code form when an "account" preference is stored,
 * and otherwise a prompt to bind a phone through ResetPhoneActivity; that choice is re-read when
 * the activity returns. A successful removeAccount response deletes this user's local messages,
 * then wipes preferences except a kept set, and sends the user to LoginActivity.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.CheckUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.span.CenterAlignImageSpan;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UnsubscribeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ImageView mImgPhone;
    private ImageView mImgCode;
    private TextView mEditPhone;
    private TextView mTxtRemoveAccountNote;
    private EditText mEditCode;
    private Button mBtnCode;
    private Button mBtnSubmit;
    private LinearLayout mLayoutEdit;
    private LinearLayout mLayoutEmpty;
    private ImageView mImgError;
    private TextView mTxtError;
    private Button mBtnError;

    /**
     * Drives the resend countdown on the code button; message what 0 is the only message it acts
     * on.
     */
    private Handler mHandler;
    /**
     * Seconds left before the code button is enabled again; getVerCode resets it to 90 before each
     * countdown.
     */
    private int seconds = 90;

    private DatabaseHelper dbHepler;
    /**
     * Writable database opened in init and closed in onDestroy through closeDB.
     */
    private SQLiteDatabase dbWrite;

    /**
     * Request code that onActivityResult matches to know the phone-binding screen has returned.
     */
    private final int REQUEST_PHONE = 222;

    private RetrofitRequest baseRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsubscribe);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown messages are removed so the handler does not update the button after
        // the activity is destroyed.
        closeDB();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mImgPhone = findViewById(R.id.unsubscribe_img_phone);
        mImgCode = findViewById(R.id.unsubscribe_img_code);
        mEditPhone = findViewById(R.id.unsubscribe_edit_phone);
        mTxtRemoveAccountNote = findViewById(R.id.unsubscribe_txt_removeAccountNote);
        mEditCode = findViewById(R.id.unsubscribe_edit_code);
        mBtnCode = findViewById(R.id.unsubscribe_btn_code);
        mBtnSubmit = findViewById(R.id.unsubscribe_btn_submit);
        mLayoutEdit = findViewById(R.id.unsubscribe_layout_edit);
        mLayoutEmpty = findViewById(R.id.unsubscribe_layout_empty);
        mImgError = findViewById(R.id.unsubscribe_img_error);
        mTxtError = findViewById(R.id.unsubscribe_txt_error);
        mBtnError = findViewById(R.id.unsubscribe_btn_error);

        LanguageUtil.setText(this, mTitleTxtName, "accountCancellation");
        LanguageUtil.setText(this, mBtnError, "bindingPhone");
        LanguageUtil.setHint(this, mEditCode, "pleasseEnterVerificationCode");
        LanguageUtil.setText(this, mBtnCode, "getVerificationCode");
        LanguageUtil.setText(this, mBtnSubmit, "submit");

        //注销账号提示
        SpannableString spannableString2 = new SpannableString("$  " + LanguageUtil.getLanguageByKey(this, "removeAccountNote"));
        Drawable drawable2 = getResources().getDrawable(R.mipmap.ic_tip);
        drawable2.setBounds(0, 0, mTxtRemoveAccountNote.getLineHeight(), mTxtRemoveAccountNote.getLineHeight());
        CenterAlignImageSpan imageSpan2 = new CenterAlignImageSpan(drawable2);
        spannableString2.setSpan(imageSpan2, 0, 1, 1);
        mTxtRemoveAccountNote.setText(spannableString2);

        SpannableString spannableString = new SpannableString("$  " + LanguageUtil.getLanguageByKey(this, "unboundPhones"));
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_tip);
        drawable.setBounds(0, 0, mTxtError.getLineHeight(), mTxtError.getLineHeight());
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spannableString.setSpan(imageSpan, 0, 1, 1);
        mTxtError.setText(spannableString);
        
    }

    private void init() {
        baseRequest = new RetrofitRequest();

        dbHepler = new DatabaseHelper(this);
        dbWrite = dbHepler.getWritableDatabase();

        // With a stored account the form is shown with the number filled in; an empty or missing
        // value shows the bind-phone prompt instead.
        String account = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "account");
        if (!TextUtils.isEmpty(account)) {
            mEditPhone.setText(account);
            mLayoutEdit.setVisibility(View.VISIBLE);
            mLayoutEmpty.setVisibility(View.GONE);
        } else {
            mLayoutEdit.setVisibility(View.GONE);
            mLayoutEmpty.setVisibility(View.VISIBLE);
        }

        // Runs once here because the TextWatcher only fires on later edits, so the submit button
        // starts in the right state.
        checkSubmit();

    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mBtnError.setOnClickListener(this);
        mBtnCode.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        mEditCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSubmit();
            }
        });

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Counts down one step per second: with seconds at 90 the label shows "(90s)",
                    // then "(89s)" a second later, and so on down to "(1s)"; the next message
                    // finds 0 and enables the button again, about 90 seconds after the code was
                    // sent.
                    if (seconds > 0) {
                        String hasSent = LanguageUtil.getLanguageByKey(UnsubscribeActivity.this, "hasSent");
                        mBtnCode.setText(hasSent + " (" + seconds + "s)");
                        seconds--;
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        mBtnCode.setEnabled(true);
                        mBtnCode.setOnClickListener(UnsubscribeActivity.this);
                        LanguageUtil.setText(UnsubscribeActivity.this, mBtnCode, "getVerificationCode");
                    }
                }
                return false;
            }
        });

    }

    /**
     * Enables submit only when both the phone text and the code are non-empty after trimming; a
     * code of only spaces leaves it disabled and greyed.
     */
    private void checkSubmit(){
        String phone = mEditPhone.getText().toString().trim();
        String code = mEditCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            mBtnSubmit.setEnabled(false);
            mBtnSubmit.setBackground(getResources().getDrawable(R.drawable.bg_corners_style30_25));
            mBtnSubmit.setTextColor(getResources().getColor(R.color.app_style_color50));
        } else {
            mBtnSubmit.setEnabled(true);
            mBtnSubmit.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnSubmit.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void getVerCode(){
        //  调用发送验证码的接口
        String phone = mEditPhone.getText().toString().trim();
        // Only a number that passes CheckUtil.isMobileNO requests a code and starts the countdown;
        // otherwise a toast asks for a valid phone number and nothing is sent.
        if (CheckUtil.isMobileNO(phone)) {
            SMSSDK.getVerificationCode("86", phone);
            mBtnCode.setEnabled(false);
            seconds = 90;
            // Sent without delay so the label changes to the countdown at once; each later tick is
            // posted one second apart by the handler.
            mHandler.sendEmptyMessage(0);
        } else {
            ToastUtil.showShortToastCenter(UnsubscribeActivity.this, "请输入正确的手机号");
        }
    }

    private void removeAccount() {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        String verCode = mEditCode.getText().toString().trim();
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // onSuccess can touch views and the database helper directly.
        baseRequest.getApi()
                .removeAccount(token,verCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        // Only a success value of 1 acts here; any other response leaves the
                        // account screen as it is.
                        if (model.getSuccess() == 1) {
                            // 清除本地聊天记录
                            clearUserChatHistoryDB();
                            // 退出登录
                            exitAccount();
                        }
                    }
                });
    }

    /**
     * 退出登录
     */
    private void exitAccount(){
        try {
            // Stops any running countdown before the activity stack is torn down.
            mHandler.removeCallbacksAndMessages(null);
            MyApplication.getApplication().setmUserModel(null);
            String language = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "language");
            // Read with a default of 0 and cast to int, so a missing value is stored back as 0.
            Object contactUserId = SharedPreferencesUtil.get(UnsubscribeActivity.this, "contactUserId", 0);
            int contactUserId1 = contactUserId != null ? (int) contactUserId : 0;
            String storeUrl = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "storeUrl");
            String roomVoice = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "roomVoice");
            String tempToken = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "tempToken");
            String aboutApp = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "aboutApp");
            String copyright = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "copyright");
            String mainBackgroundUrl = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "mainBackgroundUrl");
            String bluetoothConnAddress = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "bluetoothConnAddress");
            String product_all_data = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "product_all_data");
            boolean agree_privacy_notice = (boolean) SharedPreferencesUtil.get(UnsubscribeActivity.this, "agree_privacy_notice", false);

            // Clears all preferences, including "token" and "account"; only the values read above
            // are written back, so device settings and cached app data survive the account
            // removal.
            SharedPreferencesUtil.clear(UnsubscribeActivity.this);

            SharedPreferencesUtil.put(UnsubscribeActivity.this, "language", language);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "contactUserId", contactUserId1);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "storeUrl", storeUrl);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "roomVoice", roomVoice);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "tempToken", tempToken);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "aboutApp", aboutApp);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "copyright", copyright);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "mainBackgroundUrl", mainBackgroundUrl);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "bluetoothConnAddress", bluetoothConnAddress);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "product_all_data", product_all_data);
            SharedPreferencesUtil.put(UnsubscribeActivity.this, "agree_privacy_notice", agree_privacy_notice);

            // Any exception in this block is only printed, and in that case the login screen is
            // not opened.
            Intent intent = new Intent(UnsubscribeActivity.this, LoginActivity.class);
            startActivity(intent);
            // Leaves LoginActivity as the only activity, so back navigation cannot return to
            // screens of the removed account.
            appManager.finishAllOtherActivity(LoginActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空本地聊天记录
     */
    private void clearUserChatHistoryDB() {
        try {
            if (MyApplication.getApplication().getmUserModel() != null) {
                // Deletes only rows whose sendUserId equals the current user's id, passed as a
                // string bind argument.
                dbWrite.delete(DatabaseHelper.TABLE_MESSAGE, "sendUserId = ?",
                        new String[]{"" + MyApplication.getApplication().getmUserModel().getUserId()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void closeDB() {
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.unsubscribe_btn_error:
                startActivityForResult(new Intent(UnsubscribeActivity.this, ResetPhoneActivity.class), REQUEST_PHONE);
                break;
            case R.id.unsubscribe_btn_code:
                getVerCode();
                break;
            case R.id.unsubscribe_btn_submit:
                removeAccount();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PHONE:
                // Re-reads the stored account whatever the result code, so the form appears once a
                // phone has been bound and the prompt stays otherwise.
                String account = (String) SharedPreferencesUtil.get(UnsubscribeActivity.this, "account");
                if (!TextUtils.isEmpty(account)) {
                    mEditPhone.setText(account);
                    mLayoutEdit.setVisibility(View.VISIBLE);
                    mLayoutEmpty.setVisibility(View.GONE);
                } else {
                    mLayoutEdit.setVisibility(View.GONE);
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
