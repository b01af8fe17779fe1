/*
 * Shows the message-setting layout with no further logic; no views are bound and no listeners are
 * set.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;

public class MessageSettingActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
    }
}
