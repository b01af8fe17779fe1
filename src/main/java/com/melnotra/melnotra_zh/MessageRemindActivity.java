/*
 * Settings screen for four notification switches: interactive, follow, personal messages and
 * product ads. init seeds each switch from the user model held by MyApplication, where a stored 0
 * means off and any other value means on. A tap flips the local flag, redraws its icon, mirrors
 * the value into the user model and then calls setRemind, which sends all four flags as 1 or 0
 * with the saved token. When product ads are off and the server reports success, the stored ads
 * version and the cached ads are removed.
 */
package com.melnotra.melnotra_zh;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MessageRemindActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Created in init; setRemind depends on it, so init must run before any switch can be tapped.
     */
    private RetrofitRequest baseRequest;
    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private TextView mTxtInteractiveMessage;
    private TextView mTxtFollowMessage;
    private TextView mTxtMyMessage;
    private TextView mTxtProductAds;


    private ImageView mImgInteractiveMessage;
    private ImageView mImgFollowMessage;
    private ImageView mImgMyMessage;
    private ImageView mImgProductAds;

    /**
     * All four start on; init turns one off only when the user model holds 0 for it, and with no
     * user model all stay on.
     */
    private boolean isInteractiveMessage = true;
    private boolean isFollowMessage = true;
    private boolean isMyMessage = true;
    private boolean isProductAds = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_remind);
        initView();
        init();
        setListener();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initView(){
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mTxtInteractiveMessage = (TextView) findViewById(R.id.setting_txt_interactiveMessage);
        mTxtFollowMessage = (TextView) findViewById(R.id.setting_txt_followMessage);
        mTxtMyMessage = (TextView) findViewById(R.id.setting_txt_myMessage);
        mImgInteractiveMessage = (ImageView) findViewById(R.id.setting_img_interactiveMessage);
        mImgFollowMessage = (ImageView) findViewById(R.id.setting_img_followMessage);
        mImgMyMessage = (ImageView) findViewById(R.id.setting_img_myMessage);
        mTxtProductAds = (TextView) findViewById(R.id.setting_txt_productAds);
        mImgProductAds = (ImageView) findViewById(R.id.setting_img_productAds);

        LanguageUtil.setText(this,mTitleTxtName,"messageSetting");
        LanguageUtil.setText(this,mTxtInteractiveMessage,"interactiveMessage");
        LanguageUtil.setText(this,mTxtFollowMessage,"followMessage");
        LanguageUtil.setText(this,mTxtMyMessage,"myMessage");
        LanguageUtil.setText(this,mTxtProductAds,"productAds");
    }

    private void init(){
        baseRequest = new RetrofitRequest();
        if (MyApplication.getApplication().getmUserModel() != null){
            if (MyApplication.getApplication().getmUserModel().getMutuallyRemind() == 0){
                isInteractiveMessage = false;
            }
            if (MyApplication.getApplication().getmUserModel().getFocusRemind() == 0){
                isFollowMessage = false;
            }
            if (MyApplication.getApplication().getmUserModel().getMessageRemind() == 0){
                isMyMessage = false;
            }
            if (MyApplication.getApplication().getmUserModel().getProductAds() == 0){
                isProductAds = false;
            }
        }
        //改变开关图标
        changeSwitch(mImgInteractiveMessage,isInteractiveMessage);
        changeSwitch(mImgFollowMessage,isFollowMessage);
        changeSwitch(mImgMyMessage,isMyMessage);
        changeSwitch(mImgProductAds,isProductAds);
    }

    private void setListener(){
        mTitleImgBack.setOnClickListener(this);
        mImgInteractiveMessage.setOnClickListener(this);
        mImgFollowMessage.setOnClickListener(this);
        mImgMyMessage.setOnClickListener(this);
        mImgProductAds.setOnClickListener(this);
    }

    /**
     * Picks the on or off drawable from the flag alone, so the icon always mirrors the value
     * passed in.
     */
    private void changeSwitch(ImageView imgView,boolean isMessage){
        if (isMessage){
            imgView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_switch_on));
        }else {
            imgView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_switch_off));
        }
    }

    /**
     * 设置消息提醒
     */
    private void setRemind(){
        String token = (String) SharedPreferencesUtil.get(this,"token");
        // Each call sends the full set of four values, not only the one that changed; for example,
        // with only follow turned off the request carries 1, 0, 1, 1.
        Integer mutuallyRemind = (isInteractiveMessage) ? 1 : 0;
        Integer focusRemind = (isFollowMessage) ? 1: 0;
        Integer messageRemind = (isMyMessage) ? 1: 0;
        int productAds = (isProductAds) ? 1: 0;
        // The request runs on the io scheduler and its result arrives on the main thread, where
        // onSuccess touches preferences and the ads cache.
        baseRequest.getApi().setRemind(token,mutuallyRemind,focusRemind,messageRemind,productAds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(MyApplication.getApplication(),null,false) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        // Cleanup runs only when success equals 1; with any other value the
                        // switch, icon and user model keep the state already set in onClick.
                        if (model.getSuccess() == 1){
                            // productAds is fixed when the request is built, so a later tap does
                            // not change which cleanup this response performs.
                            if (productAds == 0){
                                // Removes the "adsVersion" key and then the cached ads through
                                // CacheUtil, the same helper LunchActivity asks whether ads exist.
                                SharedPreferencesUtil.remove(MessageRemindActivity.this,"adsVersion");
                                CacheUtil.deleteAds(MessageRemindActivity.this);
                            }
                        }else {
                            model.getSuccess();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_img_back:
                finish();
                break;
            case R.id.setting_img_interactiveMessage:
                // Flag and icon change before the request is sent, and the user model is updated
                // only when one exists; each switch below repeats this pattern.
                isInteractiveMessage = !isInteractiveMessage;
                changeSwitch(mImgInteractiveMessage,isInteractiveMessage);
                if (MyApplication.getApplication().getmUserModel() != null){
                    int mutuallyRemind = (isInteractiveMessage) ? 1 : 0;
                    MyApplication.getApplication().getmUserModel().setMutuallyRemind(mutuallyRemind);
                }
                setRemind();
                break;
            case R.id.setting_img_followMessage:
                isFollowMessage = !isFollowMessage;
                changeSwitch(mImgFollowMessage,isFollowMessage);
                if (MyApplication.getApplication().getmUserModel() != null){
                    int focusRemind = (isFollowMessage) ? 1 : 0;
                    MyApplication.getApplication().getmUserModel().setFocusRemind(focusRemind);
                }
                setRemind();
                break;
            case R.id.setting_img_myMessage:
                isMyMessage = !isMyMessage;
                changeSwitch(mImgMyMessage,isMyMessage);
                if (MyApplication.getApplication().getmUserModel() != null){
                    int messageRemind = (isMyMessage) ? 1 : 0;
                    MyApplication.getApplication().getmUserModel().setMessageRemind(messageRemind);
                }
                setRemind();
                break;
            case R.id.setting_img_productAds:
                isProductAds = !isProductAds;
                changeSwitch(mImgProductAds,isProductAds);
                if (MyApplication.getApplication().getmUserModel() != null){
                    int productAds = (isProductAds) ? 1 : 0;
                    MyApplication.getApplication().getmUserModel().setProductAds(productAds);
                }
                setRemind();
                break;
        }
    }
}
