/*
 * Shows a bottom popup of share targets in a four-column grid. When a tile is tapped, it starts
 * RemotePlayActivity with that tile's id and the remote URL as extras. onCreate builds the tile
 * list, adding two targets only when their conditions hold, and the adapter reports the tapped id
 * to one switch. Every exit goes through dismiss(). onDetachedFromWindow then reads isClose: a
 * tile tap clears it first, so the SocketManager connection is kept, while the close icon, back
 * press or outside touch leave it set, so the connection is closed.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.RemotePlayActivity;
import com.melnotra.melnotra_zh.adapter.ShareAdapter;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.manager.WxShareUtils;
import com.melnotra.melnotra_zh.model.ShareModel;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BottomPopupView implements View.OnClickListener {

    private Activity mActivity;
    private TextView mTxtName;
    private ImageView mImgClose;
    private RecyclerView mRecycler;
    private GridLayoutManager mLayoutManager;
    private List<ShareModel> mList;
    private ShareAdapter mAdapter;
    /**
     * Sent as the "remoteUrl" extra; the one-argument constructor leaves it empty, so that extra
     * is then an empty string.
     */
    private String mRemoteUrl = "";

    /**
     * Stays true unless a tile is tapped; the socket is closed on detach only while it is true, so
     * it must be cleared before dismiss() runs.
     */
    private boolean isClose = true;

    /**
     * Ids stored in each ShareModel, handed back by the adapter's item callback, matched in the
     * onCreate switch and sent on as the "shareId" extra.
     */
    public static final int ID_LINE = 2;
    public static final int ID_WHATSAPP = 3;
    public static final int ID_WECHAT = 4;
    public static final int ID_COPYLINE = 5;
    public static final int ID_FRIEND = 6;
    public static final int ID_FACEBOOK_MESSENGER = 7;

    public ShareDialog(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    public ShareDialog(Activity activity, String url) {
        super(activity);
        this.mActivity = activity;
        this.mRemoteUrl = url;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_link_share;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isClose) {
            SocketManager.getInstance().close();
            SocketManager.getInstance().closeSocket();
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mTxtName = findViewById(R.id.dialog_share_txt_name);
        mImgClose = findViewById(R.id.dialog_share_img_close);
        mRecycler = findViewById(R.id.dialog_share_recycler);
        LanguageUtil.setText(mActivity, mTxtName, "inviteFriendsControl");
        // With both optional tiles present, the six tiles wrap as 4 then 2; without them, four
        // tiles fill one row.
        mLayoutManager = new GridLayoutManager(mActivity, 4);
        mRecycler.setLayoutManager(mLayoutManager);

        mList = new ArrayList<>();
        mList.add(new ShareModel(R.mipmap.ic_share_line, mActivity.getResources().getString(R.string.android_app_line), ID_LINE));
        mList.add(new ShareModel(R.mipmap.ic_share_whatsapp, mActivity.getResources().getString(R.string.android_app_whatsapp), ID_WHATSAPP));
        // The ID_WECHAT tile needs WxShareUtils to report its app installed and a non-empty wx_id
        // string; the messenger tile below needs only a non-empty facebook_scheme string. Tile
        // order is LINE, WHATSAPP, the optional two, FRIEND, COPYLINE.
        if (WxShareUtils.isWXAppInstalled(mActivity) && !TextUtils.isEmpty(mActivity.getString(R.string.wx_id))) {
            mList.add(new ShareModel(R.mipmap.ic_share_wechat, mActivity.getResources().getString(R.string.android_app_wechat), ID_WECHAT));
        }
        if (!TextUtils.isEmpty(mActivity.getString(R.string.facebook_scheme))) {
            mList.add(new ShareModel(R.mipmap.ic_share_messenger, mActivity.getResources().getString(R.string.android_app_messenger), ID_FACEBOOK_MESSENGER));
        }
        mList.add(new ShareModel(R.mipmap.ic_share_firend, LanguageUtil.getLanguageByKey(mActivity, "friendCount"), ID_FRIEND));
        mList.add(new ShareModel(R.mipmap.ic_share_copylink, LanguageUtil.getLanguageByKey(mActivity, "copyLink"), ID_COPYLINE));

        mAdapter = new ShareAdapter(mActivity, mList);
        mRecycler.setAdapter(mAdapter);
        mImgClose.setOnClickListener(this);
        mAdapter.setOnItemCLickListener(new ShareAdapter.OnItemCLickListener() {
            @Override
            public void onItemClick(int id) {
                switch (id) {
                    case ID_LINE:
                        // For ID_LINE and ID_WHATSAPP, the package is checked first; if it is
                        // missing, the package name goes to AppUtil.shareAppDl instead, and the
                        // dialog still dismisses.
                        if (isShareAppInstall("jp.naver.line.android")) {
                            Intent intent = new Intent(mActivity, RemotePlayActivity.class);
                            intent.putExtra("shareId", ID_LINE);
                            intent.putExtra("remoteUrl", mRemoteUrl);
                            mActivity.startActivity(intent);
                        } else {
                            AppUtil.shareAppDl(mActivity, "jp.naver.line.android");
                        }
                        break;
                    case ID_WHATSAPP:
                        if (isShareAppInstall("com.whatsapp")) {
                            Intent intent = new Intent(mActivity, RemotePlayActivity.class);
                            intent.putExtra("shareId", ID_WHATSAPP);
                            intent.putExtra("remoteUrl", mRemoteUrl);
                            mActivity.startActivity(intent);
                        } else {
                            AppUtil.shareAppDl(mActivity, "com.whatsapp");
                        }
                        break;
                    case ID_WECHAT:
                        // A switch body is one scope, so later cases reuse this variable by
                        // assigning it before use.
                        Intent intent = new Intent(mActivity, RemotePlayActivity.class);
                        intent.putExtra("shareId", ID_WECHAT);
                        intent.putExtra("remoteUrl", mRemoteUrl);
                        mActivity.startActivity(intent);
                        break;
                    case ID_COPYLINE:
                        intent = new Intent(mActivity, RemotePlayActivity.class);
                        intent.putExtra("shareId", ID_COPYLINE);
                        intent.putExtra("remoteUrl", mRemoteUrl);
                        mActivity.startActivity(intent);

                        break;
                    case ID_FRIEND:
                        intent = new Intent(mActivity, RemotePlayActivity.class);
                        // Only ID_FRIEND adds "isShowShare", set to true.
                        intent.putExtra("isShowShare", true);
                        intent.putExtra("shareId", ID_FRIEND);
                        intent.putExtra("remoteUrl", mRemoteUrl);
                        mActivity.startActivity(intent);
                        break;
                    case ID_FACEBOOK_MESSENGER:
                        intent = new Intent(mActivity, RemotePlayActivity.class);
                        intent.putExtra("shareId", ID_FACEBOOK_MESSENGER);
                        intent.putExtra("remoteUrl", mRemoteUrl);
                        mActivity.startActivity(intent);
                        break;
                }
                isClose = false;
                dismiss();
            }
        });
    }

    public void showDialog() {
        // onCreate runs when XPopup builds this popup, not in the constructor, so the views exist
        // only after this call.
        new XPopup.Builder(mActivity).asCustom(this).show();
    }

    /**
     * A NameNotFoundException from getApplicationInfo means the package is absent and yields
     * false; any returned info yields true.
     */
    private Boolean isShareAppInstall(String AppType) {
        try {
            mActivity.getPackageManager().getApplicationInfo(AppType, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
        dismiss();
    }
}
