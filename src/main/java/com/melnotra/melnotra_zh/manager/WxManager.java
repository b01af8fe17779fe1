/*
 * Checks whether the WeChat client is present and starts WeChat login. Each static call builds a
 * fresh IWXAPI from the app id in the wx_id string resource, and login sends an authorization
 * request only after confirming the client is installed.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.Context;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxManager {

    /**
     * 判断是否安装微信客户端
     */
    public static boolean isWXAppInstalled(Context ctx) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wx_id));
        return api.isWXAppInstalled();
    }

    public static void login(Context ctx) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wx_id));
        // Shows a toast and stops, so no request is sent without the client.
        if (!api.isWXAppInstalled()) {
            ToastUtil.showShortToast(ctx, "您的设备未安装微信客户端");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The SDK returns state unchanged in the auth response, which lets the callback match it
        // to this request.
        req.state = "melnotra_zh_wechat";
        api.sendReq(req);
    }
    
}
