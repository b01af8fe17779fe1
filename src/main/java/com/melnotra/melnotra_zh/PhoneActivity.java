/*
 * Displays the phone layout as a plain screen, with no logic beyond inflating that layout.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PhoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
    }

}
