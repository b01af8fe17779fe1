/*
 * Puts the "extra_text_content" intent extra into the content text view under a title localized
 * with the key "scan". Tapping the back icon only finishes the activity.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.widget.TextView;

import com.melnotra.melnotra_zh.utils.LanguageUtil;

/**
 * 扫码结果为普通文字（或扫码登录的错误信息）时显示
 */
public class TextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        LanguageUtil.setText(this, findViewById(R.id.title_txt_name), "scan");
        ((TextView) findViewById(R.id.text_txt_content)).setText(getIntent().getStringExtra("extra_text_content"));
        findViewById(R.id.title_img_back).setOnClickListener(v -> finish());
    }
}
