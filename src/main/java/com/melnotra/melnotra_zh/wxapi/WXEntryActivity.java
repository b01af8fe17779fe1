package com.melnotra.melnotra_zh.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.Constans;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调：登录授权成功时把 code 广播给 LoginActivity，分享等其它回调直接关闭
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!MyApplication.getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK
                && Constans.wxLoginState.equals(((SendAuth.Resp) baseResp).state)) {
            Intent intent = new Intent(Constans.RECEIVER_WX_LOGIN);
            intent.putExtra(Constans.EXTRA_WX_LOGIN_CODE, ((SendAuth.Resp) baseResp).code);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
