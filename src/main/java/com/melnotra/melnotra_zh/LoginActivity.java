/*
 * Login screen for account, WeChat and offline entry, plus a language picker that rebuilds the
 * screen in the chosen language. onCreate finds the views, fills their texts through LanguageUtil,
 * attaches listeners and registers a broadcast receiver that turns a WeChat login code into an
 * OAuth login. Account login, WeChat login and a token returned by the register or forgot-password
 * screens all end by starting LoginTermsActivity with a token and account name. A login reply that
 * carries a language ISO stores it under the "language" preference before moving on, and picking a
 * language stores it the same way after the server accepts it, then calls recreate(). The receiver
 * is registered in initValue and unregistered in onDestroy.
 */
package com.melnotra.melnotra_zh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.LanguageAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.manager.UpgradeManager;
import com.melnotra.melnotra_zh.manager.WxManager;
import com.melnotra.melnotra_zh.model.LoginModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private LinearLayout mLayout;
    private LinearLayout mLayoutLanguage;

    private EditText mEditMail;
    private EditText mEditPwd;
    private TextView mTextRegister;
    private TextView mTextForgot;
    private TextView mTxtLanguage;
    private TextView mTxtUserTerms;
    private Button mBtnLogin;
    private ImageButton mImgWeChat;
    private LinearLayout mLayoutOffLine;
    private TextView mTxtOffLine;

    private RetrofitRequest baseRequest;

    /**
     * Used as the request code for both the register and forgot-password screens, so
     * onActivityResult handles them the same way.
     */
    private static final int requestRegister = 111;

    private PopupWindow popupWindow;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private LanguageAdapter popDataAdapter;

    /**
     * Kept as a field so the login callback sends the account exactly as it was submitted, not the
     * current field text.
     */
    private String userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initValue();
        setListener();
        UpgradeManager.initUpgrade(this);
    }

    private void initView() {
        mLayout = findViewById(R.id.login_layout);
        mLayoutLanguage = findViewById(R.id.login_layout_language);

        mEditMail = findViewById(R.id.login_edit_mail);
        mEditPwd = findViewById(R.id.login_edit_pwd);
        mTextRegister = findViewById(R.id.login_txt_register);
        mTextForgot = findViewById(R.id.login_txt_forgot);
        mTxtLanguage = findViewById(R.id.login_txt_language);
        mBtnLogin = findViewById(R.id.login_btn_login);
        mImgWeChat = findViewById(R.id.login_imgbtn_wechat);
        mTxtUserTerms = findViewById(R.id.login_txt_userTerms);
        mLayoutOffLine = findViewById(R.id.login_layout_off_line);
        mTxtOffLine = findViewById(R.id.login_txt_off_line);
    }

    private void initValue() {
        // MeasureSpec value 0 means UNSPECIFIED, so this gives the layout's natural size
        // regardless of the screen.
        mLayout.measure(0, 0);
        int measuredWidth = mLayout.getMeasuredWidth();
        int measuredHeight = mLayout.getMeasuredHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int windowHeight = dm.heightPixels; //窗口高度
        // When the content is shorter than the screen it is centred; when taller it keeps its
        // layout position. The cast assumes the parent is a FrameLayout.
        if (measuredHeight < windowHeight) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            mLayout.setLayoutParams(layoutParams);
        }
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);
        String language = LanguageUtil.getCurrLanguage(this);
        LogUtil.e("language:" + language);
        String name = LanguageUtil.getCurrLanguageName(language);
        LogUtil.e("language:" + name);
        mTxtLanguage.setText(name);
        LanguageUtil.setHint(this, mEditMail, "phoneEmailID");
        LanguageUtil.setHint(this, mEditPwd, "password");
        LanguageUtil.setText(this, mTextRegister, "register");
        LanguageUtil.setText(this, mTextForgot, "forgotPassword");
        LanguageUtil.setText(this, mBtnLogin, "login");
        LanguageUtil.setText(this, mTxtOffLine, "playOffline");
        // The whole terms text becomes one clickable, underlined link via callService.
        String userSer = LanguageUtil.getLanguageByKey(this, "userTerms");
        callService(userSer, mTxtUserTerms);

        // Both fields are sized from the register label's pixel size through autosizeText, and the
        // same is done again after every edit in afterTextChanged.
        mEditMail.setTextSize(autosizeText(mTextRegister.getTextSize()));
        mEditPwd.setTextSize(autosizeText(mTextRegister.getTextSize()));
        // Runs once at start so the button shows its disabled look until both fields have text.
        checkSubmit();
        registerReceiver();
    }

    private void setListener() {
        mTextRegister.setOnClickListener(this);
        mTextForgot.setOnClickListener(this);
        mLayoutLanguage.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mImgWeChat.setOnClickListener(this);
        mLayoutOffLine.setOnClickListener(this);
        mEditMail.addTextChangedListener(this);
        mEditPwd.addTextChangedListener(this);
    }

    private void callService(String msg, TextView text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(msg);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The span is attached only to the terms view, but the id check keeps it inert if
                // reused on another view.
                if (widget.getId() == R.id.login_txt_userTerms) {
                    Intent intent = new Intent(LoginActivity.this, UserTermsActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link in the view's own text colour instead of the default link colour;
                // only the underline marks it.
                ds.setColor(text.getCurrentTextColor());    //更改文字颜色
                ds.setUnderlineText(true);
            }
        };
        // The span covers the whole string, from 0 to its length, so any tap on the text opens the
        // terms.
        spannable.setSpan(clickableSpan, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Removes the background tint a TextView draws over a tapped span.
        text.setHighlightColor(Color.TRANSPARENT);
        text.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.onClick.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initPop(TextView textView) {
        // Built once on the first tap of the language row and reused afterwards, since onClick
        // only calls this while popupWindow is null.
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        popDataAdapter = new LanguageAdapter(this, LanguageUtil.getLanguageList());
        popDataAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The label changes at once, before the server answers; the language itself
                // changes only on success.
                textView.setText(LanguageUtil.getLanguageList().get(position).getName());
                popupWindow.dismiss();
                // The language change uses the "tempToken" preference, not the login token.
                String temToken = (String) SharedPreferencesUtil.get(LoginActivity.this, "tempToken");
                baseRequest.getApi().setUserLang(temToken,LanguageUtil.getLanguageList().get(position).getIso())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RxSubscribe<HttpModel>(LoginActivity.this,progressDialog) {
                            @Override
                            protected void onSuccess(HttpModel httpModel) {
                                if (httpModel.getSuccess() == 1) {
                                    // changeLanguage ends with recreate(), so the screen reloads
                                    // its texts in the new language.
                                    changeLanguage(LanguageUtil.getLanguageList().get(position).getIso());
                                }
                            }
                        });
            }
        });
        mRecyclerView.setAdapter(popDataAdapter);
        // Width matches the language row so the list lines up under it when shown as a drop-down.
        popupWindow = new PopupWindow(mRecyclerView, mLayoutLanguage.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow.dismiss();
            }
        });
        popupWindow.setAnimationStyle(R.style.popmenu_animation);           //自定义动画
        popupWindow.setFocusable(true);
        // Focusable plus outside-touchable lets a tap outside the list close the popup.
        popupWindow.setOutsideTouchable(true);
    }

    private void checkSubmit() {
        String mail = mEditMail.getText().toString().trim();
        String pwd = mEditPwd.getText().toString().trim();
        // Trimmed text is tested, so fields holding only spaces keep the button disabled.
        if (!TextUtils.isEmpty(mail) && !TextUtils.isEmpty(pwd)) {
            mBtnLogin.setEnabled(true);
            mBtnLogin.setBackground(getResources().getDrawable(R.drawable.bg_corners_style_25));
            mBtnLogin.setTextColor(getResources().getColor(R.color.white));
        } else {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setBackground(getResources().getDrawable(R.drawable.bg_corners_style30_25));
            mBtnLogin.setTextColor(getResources().getColor(R.color.white40));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_login:
                login();
                break;
            case R.id.login_imgbtn_wechat:
                WxManager.login(this);
                break;
            case R.id.login_layout_language:
                if (popupWindow == null) {
                    initPop(mTxtLanguage);
                }
                // Guards against showing the same popup twice when the row is tapped while it is
                // open.
                if (!popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(mLayoutLanguage, 0, MeasureUtil.dip2px(this, 5));
                }
                break;

            case R.id.login_layout_off_line:
                Intent intent3 = new Intent(this, IPlayOffActivity.class);
                startActivity(intent3);
                break;

            case R.id.login_txt_forgot:
                Intent intent2 = new Intent(this, ForgotActivity.class);
                // Both screens can return a token; see onActivityResult.
                startActivityForResult(intent2, requestRegister);
                break;
            case R.id.login_txt_register:
                Intent intent1 = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent1, requestRegister);
                break;
        }
    }

    /**
     * For each signing certificate of the named package, computes a SHA digest of its bytes,
     * Base64-encodes it and logs the result; an unknown package or missing algorithm is only
     * printed.
     */
    public static void getKeyHash(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String fbHashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                LogUtil.e(fbHashKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked; any returned data with a non-empty "token" extra counts as a
        // finished registration or reset.
        if (requestCode == requestRegister && data != null) {
            String token = data.getStringExtra("token");
            String name = data.getStringExtra("account");
            if (!TextUtils.isEmpty(token)) {
                Intent intent1 = new Intent(LoginActivity.this, LoginTermsActivity.class);
                intent1.putExtra("token", token);
                intent1.putExtra("account", name);
                startActivity(intent1);
            }
        }
    }

    private void login() {
        // The account is trimmed but the password is sent as typed, spaces included.
        userName = mEditMail.getText().toString().trim();
        String upwd = mEditPwd.getText().toString();
        Observable<LoginModel> observable = baseRequest.getApi().login(userName, upwd, "app")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new RxSubscribe<LoginModel>(this, progressDialog) {
            @Override
            protected void onSuccess(LoginModel loginModel) {
                if (loginModel.getSuccess() == 1) {
                    if (!TextUtils.isEmpty(loginModel.getUserLangIso())) {
                        // Below Android N the app-wide locale is switched directly; on all
                        // versions the ISO is saved and initLanguage is called.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            LanguageUtil.changeAppLanguage(MyApplication.getApplication(), loginModel.getUserLangIso());
                        }
                        SharedPreferencesUtil.put(LoginActivity.this, "language", loginModel.getUserLangIso());
                        MyApplication.getApplication().initLanguage();
                    }
                    // A success always goes to the terms screen, with or without a language in the
                    // reply; failures are left to RxSubscribe.
                    Intent intent = new Intent(LoginActivity.this, LoginTermsActivity.class);
                    intent.putExtra("token", loginModel.getToken());
                    intent.putExtra("account", userName);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Called with the WeChat code from the broadcast as openID; the reply is handled like an
     * account login.
     */
    private void otherLogin(String platform, String openID) {
        Observable<LoginModel> observable = baseRequest.getApi().userOauthLogin(platform, openID, "1.0")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new RxSubscribe<LoginModel>(this, progressDialog) {
            @Override
            protected void onSuccess(LoginModel loginModel) {
                if (loginModel.getSuccess() == 1) {
                    if (!TextUtils.isEmpty(loginModel.getUserLangIso())) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            LanguageUtil.changeAppLanguage(MyApplication.getApplication(), loginModel.getUserLangIso());
                        }
                        SharedPreferencesUtil.put(LoginActivity.this, "language", loginModel.getUserLangIso());
                        MyApplication.getApplication().initLanguage();
                    }
                    Intent intent = new Intent(LoginActivity.this, LoginTermsActivity.class);
                    intent.putExtra("token", loginModel.getToken());
                    // There is no typed account name in this path, so an empty string is sent.
                    intent.putExtra("account", "");
                    startActivity(intent);
                }
            }
        });
    }

    private void changeLanguage(String iso) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(MyApplication.getApplication(), iso);
        }
        SharedPreferencesUtil.put(this, "language", iso);
        MyApplication.getApplication().initLanguage();
        // Recreating the activity reruns onCreate, so every LanguageUtil text and hint is read
        // again in the new language.
        recreate();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melnotra.melnotra_zh.action.wx_login");
        // Android 13 and later require an explicit export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older versions the receiver only accepts broadcasts from senders holding this
            // package-specific permission.
            registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void unRegisterReceiver() {
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.e("receiver action:" + action);
            if ("com.melnotra.melnotra_zh.action.wx_login".equals(action)) {
                // The code is passed on even if the extra is missing, so otherLogin may receive
                // null.
                String code = intent.getStringExtra("extra_wx_login_code");
                LogUtil.e("receiver wxCode received");
                otherLogin("wechat", code);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    /**
     * Converts pixels to dp, rounding to nearest: with density 2.0, 45 px gives 22.5 + 0.5 = 23.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Resizing on every edit keeps the fields matched to the register label; checkSubmit then
        // updates the button state.
        mEditMail.setTextSize(autosizeText(mTextRegister.getTextSize()));
        mEditPwd.setTextSize(autosizeText(mTextRegister.getTextSize()));
        checkSubmit();
    }

    /**
     * Divides a pixel size by density plus 0.2; setTextSize reads the result as sp. Example: 42 px
     * at density 3.0 gives 42 / 3.2 = 13.125.
     */
    private float autosizeText(float user_value) {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        return user_value / (dm.density + 0.2f);
    }
}
