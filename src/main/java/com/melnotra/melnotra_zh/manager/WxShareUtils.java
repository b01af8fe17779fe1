/*
 * Shares plain text or a web page link to a WeChat chat. Each method creates its own IWXAPI with
 * the wx_id resource app id and returns silently when the client is missing. Otherwise it wraps
 * the content object in a WXMediaMessage and sends it as a SendMessageToWX request. No state is
 * kept between calls.
 */
package com.melnotra.melnotra_zh.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.melnotra.melnotra_zh.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxShareUtils {

    /**
     * 判断是否安装微信客户端
     */
    public static boolean isWXAppInstalled(Context ctx) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wx_id));
        return api.isWXAppInstalled();
    }

    /**
     * 分享纯文本内容
     */
    public static void shareText(Context ctx, String text) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wx_id));
        // Unlike WxManager.login, no toast is shown, so the caller gets no signal that nothing was
        // sent.
        if (!api.isWXAppInstalled()) {
            return;
        }
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;
        // The same text also serves as the message description.
        mediaMessage.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The SDK echoes transaction back in its response, so the values "text" and "webpage" let
        // a response handler tell the two share kinds apart.
        req.transaction = "text";
        req.message = mediaMessage;
        // 0 is the SDK's WXSceneSession value, which sends to a chat rather than to moments.
        req.scene = 0;
        api.sendReq(req);
    }

    /**
     * 分享网页
     */
    public static void shareWeb(Context ctx, String url, String title, String desc, Bitmap bitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wx_id));
        if (!api.isWXAppInstalled()) {
            return;
        }
        WXWebpageObject webObject = new WXWebpageObject();
        webObject.webpageUrl = url;
        WXMediaMessage mediaMessage = new WXMediaMessage(webObject);
        mediaMessage.title = title;
        mediaMessage.description = desc;
        // Sets the message thumbnail from the given bitmap.
        mediaMessage.setThumbImage(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = mediaMessage;
        req.scene = 0;
        api.sendReq(req);
    }

}
