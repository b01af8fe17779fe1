/*
 * Shows the collection layout with a localized title read under the "mode" key and a back icon
 * that finishes the activity; no other views are bound.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.utils.LanguageUtil;

public class PersonalCollectionActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mTitleBack;
    private TextView mTitleTxtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_collection);
        initView();
        // setListener uses mTitleBack, so it must run after initView has looked it up.
        setListener();
    }

    private void initView(){
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);

        LanguageUtil.setText(this,mTitleTxtName,"mode");
    }

    private void setListener(){
        mTitleBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int resID = v.getId();
        if (resID == R.id.title_img_back){
            finish();
        }
    }
}
