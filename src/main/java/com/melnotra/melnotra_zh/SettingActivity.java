/*
 * Shows the settings screen, hosting SettingFragment under a translated title with a back button
 * that closes the screen.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;

import com.melnotra.melnotra_zh.fragment.SettingFragment;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

/**
 * 设置页，内容为 SettingFragment
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        LanguageUtil.setText(this, findViewById(R.id.title_txt_name), "setting");
        findViewById(R.id.title_img_back).setOnClickListener(v -> finish());
        // Only on first creation; after recreation the fragment manager restores the fragment, so
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_layout_frame, new SettingFragment()).commit();
        }
    }
}
