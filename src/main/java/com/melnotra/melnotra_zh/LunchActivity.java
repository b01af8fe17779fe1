/*
 * Splash screen that decides where the app goes on launch. On first run it shows a privacy-notice
 * dialog: agreeing records consent in preferences, reports it to MobSDK and routes at once, while
 * declining closes the splash. Later launches wait animTime milliseconds before routing. Routing
 * posts a delayed handler message that opens the ads screen if cached ads exist, otherwise the
 * main screen when a token is stored or the login screen when it is not.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.mob.MobSDK;

/**
 * 启动页
 */
public class LunchActivity extends BaseActivity {
    //启动页停留时间
    private int animTime = 2000;

    /**
     * Message codes: 0 opens login, 1 opens main and forwards this intent's extras, 2 opens the
     * ads screen; each finishes the splash afterwards.
     */
    private Handler mHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                //跳转到登录页
                case 0:
                    Intent intent = new Intent(LunchActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                //跳转到主页
                case 1:
                    Intent intent1 = new Intent(LunchActivity.this,MainActivity.class);
                    if(getIntent() != null && getIntent().getExtras() != null){
                        // Copies every extra of the launch intent onto the main-screen intent, so
                        // MainActivity receives whatever this activity was started with.
                        intent1.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent1);
                    finish();
                    break;
                case 2:
                    Intent intent2 = new Intent(LunchActivity.this,AdsActivity.class);
                    startActivity(intent2);
                    finish();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null){
            // Drops any pending routing message, so a splash destroyed during the delay does not
            // open another screen afterwards.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lunch);

        // The flag defaults to false, so until the user agrees once, every launch shows the
        // dialog.
        boolean agreePrivacy = (boolean) SharedPreferencesUtil.get(this,"agree_privacy_notice",false);
        if (!agreePrivacy){
            DialogUtil.showWebViewDialog(this, "隐私政策提示", "同意", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesUtil.put(LunchActivity.this, "agree_privacy_notice", true);
                    MobSDK.submitPolicyGrantResult(true);
                    DialogUtil.dismissDialog();
                    // Routes with zero delay once consent is given, unlike the animTime wait on
                    // later launches.
                    initStartActivity(0);
                }
            }, "不同意", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dismissDialog();
                    LunchActivity.this.finish();
                }
            });
        }else {
            initStartActivity(animTime);
        }
    }

    /**
     * 开启对应的页面
     */
    private void initStartActivity(int delayTime){
        // Cached ads take priority over login state; when ads exist the token is not checked here.
        if (!CacheUtil.adsExists(LunchActivity.this)){
            String token = (String) SharedPreferencesUtil.get(this,"token","");
            // A missing token reads back as the empty default, which TextUtils.isEmpty treats the
            // same as null, so it routes to login.
            if(TextUtils.isEmpty(token)){
                mHandler.sendEmptyMessageDelayed(0,delayTime);
            }else{
                mHandler.sendEmptyMessageDelayed(1,delayTime);
            }
        }else{
            mHandler.sendEmptyMessageDelayed(2,delayTime);
        }
    }
}
