package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

/**
 * Acts as its own click listener, so every clickable view is dispatched through the single onClick
 * switch.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private TextView mTxtName;
    private TextView mTxtVersion;
    private TextView mTxtAboutApp;
    private TextView mTxtAboutusRateme;
    private TextView mTxtAboutusUserTerm;
    private TextView mTxtAboutusPrivacyNotice;
    private TextView mTxtCopyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
        // initView must run first; init and setListener would otherwise dereference null view
        // fields and throw NullPointerException.
        init();
        setListener();
    }

    private void initView() {
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTxtName = (TextView) findViewById(R.id.about_txt_name);
        mTxtVersion = (TextView) findViewById(R.id.about_txt_version);
        mTxtAboutApp = (TextView) findViewById(R.id.about_txt_aboutApp);
        mTxtAboutusRateme = (TextView) findViewById(R.id.about_txt_aboutusRateme);
        mTxtAboutusUserTerm = (TextView) findViewById(R.id.about_txt_aboutusUserTerm);
        mTxtAboutusPrivacyNotice = (TextView) findViewById(R.id.about_txt_aboutusPrivacyNotice);
        mTxtCopyright = (TextView) findViewById(R.id.about_txt_copyright);

        mTxtName.setText(AppUtil.getAppName(this));
        // Each label is looked up by its key through LanguageUtil, rather than from string
        // resources.
        LanguageUtil.setText(this, mTitleTxtName, "aboutus");
        LanguageUtil.setText(this, mTxtAboutusRateme, "aboutusRateme");
        LanguageUtil.setText(this, mTxtAboutusUserTerm, "aboutusUserTerm");
        LanguageUtil.setText(this, mTxtAboutusPrivacyNotice, "aboutusPrivacyNotice");

        // The casts require both preference values to have been stored as strings; any other
        // stored type throws ClassCastException here.
        String aboutApp = (String) SharedPreferencesUtil.get(this, "aboutApp");
        String copyright = (String) SharedPreferencesUtil.get(this, "copyright");

        mTxtAboutApp.setText(aboutApp);
        mTxtCopyright.setText(copyright);
        //隐藏RateMe选项
        mTxtAboutusRateme.setVisibility(android.view.View.GONE);


    }

    private void init() {
        mTxtVersion.setText(AppUtil.getAppVersionName(this));
    }

    private void setListener() {
        // The rate-me text gets no listener, in line with it being hidden in initView.
        mTitleImgBack.setOnClickListener(this);
        mTxtAboutusUserTerm.setOnClickListener(this);
        mTxtAboutusPrivacyNotice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the three ids registered in setListener can arrive here; anything else falls to
        // default and is ignored.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.about_txt_aboutusUserTerm:
                startActivity(new Intent(this, UserTermsActivity.class));
                break;
            case R.id.about_txt_aboutusPrivacyNotice:
                startActivity(new Intent(this, PrivacyNoticeActivity.class));
                break;
            default:
                break;
        }
    }
}
