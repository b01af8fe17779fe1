/*
 * A centered popup that shows a room user's avatar, name, fan and follow counts, plus one action
 * button whose job depends on mInviteFlag: in mode 0 it appoints or cancels a captain, in mode 1
 * it invites the user into the room. onCreate finds the views, fills them from the model and the
 * app's current user, and then wires the clicks. Tapping the button disables it and swaps its text
 * for a spinner before a request goes out through SocketManager. In captain mode the dialog stays
 * open until changeCaptainStatus is called, which flips the model's captain flag, redraws the
 * button and closes the dialog. In invite mode the dialog closes itself.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class UserInfoDrawerPopupDialog extends CenterPopupView implements View.OnClickListener {

    private Context mContext;

    /**
     * The user being shown. changeCaptainStatus changes its captain flag in place.
     */
    private SocketUserModel mLineRoomUserModel;

    /**
     * 0 selects captain mode and 1 selects invite mode. Any other value skips both branches, so
     * the button keeps whatever state the layout gives it.
     */
    private int mInviteFlag;

    /**
     * The current captain's id as a string. In captain mode, when the current user does not own
     * the room, it is compared with the current user's id.
     */
    private String mCaptainId;


    //<editor-fold desc="控件">
    private CircleImageView mImgHead;
    private TextView mTxtName;
    private TextView mTxtFansCount;
    private TextView mTxtFans;
    private TextView mTxtFollowCount;
    private TextView mTxtFollow;
    private TextView mTxtCaptain;
    private FrameLayout mLayoutCaptain;
    private ProgressBar mProgressCaptain;

    //</editor-fold>


    public UserInfoDrawerPopupDialog(Context context, SocketUserModel lineRoomUserModel, int inviteFlag, String captainId) {
        super(context);
        mContext = context;
        mLineRoomUserModel = lineRoomUserModel;
        mInviteFlag = inviteFlag;
        mCaptainId = captainId;
    }

    @Override
    protected int getMaxWidth() {
        // Caps the popup at 90% of the screen width; for example, 1080 px gives 972 px.
        return (int) (XPopupUtils.getScreenWidth(getContext()) * 0.9f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_line_user_info;
    }

    @Override
    protected void onCreate() {
        // The views must be found before initData and setListener use them, so this order has to
        // stay.
        super.onCreate();
        initView();
        initData();
        setListener();
    }

    private void initView() {
        mImgHead = (CircleImageView) findViewById(R.id.dialog_line_info_img_head);
        mTxtName = (TextView) findViewById(R.id.dialog_line_info_txt_name);
        mTxtFansCount = (TextView) findViewById(R.id.dialog_line_info_txt_fans_count);
        mTxtFans = (TextView) findViewById(R.id.dialog_line_info_txt_fans);
        mTxtFollowCount = (TextView) findViewById(R.id.dialog_line_info_txt_follow_count);
        mTxtFollow = (TextView) findViewById(R.id.dialog_line_info_txt_follow);
        mTxtCaptain = (TextView) findViewById(R.id.dialog_line_info_txt_captain);
        mLayoutCaptain = (FrameLayout) findViewById(R.id.dialog_line_info_layout_captain);
        mProgressCaptain = (ProgressBar) findViewById(R.id.dialog_line_info_progress_captain);
        LanguageUtil.setText(mContext, mTxtFans, "fansCount");
        LanguageUtil.setText(mContext, mTxtFollow, "followCount");
    }

    private void initData() {
        initUserData();
    }

    private void setListener() {
        mImgHead.setOnClickListener(this);
        mLayoutCaptain.setOnClickListener(this);
    }

    /**
     * 加载用户数据
     */
    private void initUserData() {
        // A SimpleTarget receives the decoded drawable and sets it directly on the circular view.
        Glide.with(mContext).load(mLineRoomUserModel.getUserHeadIcon()).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                mImgHead.setImageDrawable(resource);
            }
        });

        mTxtName.setText(mLineRoomUserModel.getUserName());
        mTxtFansCount.setText("" + mLineRoomUserModel.getUserFans());
        mTxtFollowCount.setText("" + mLineRoomUserModel.getUserFocus());

        // In captain mode, the button is shown to the room owner for any user except the owner, or
        // to a non-owner who is the captain. This method only ever makes it visible here.
        if (mInviteFlag == 0) {
            if (MyApplication.getApplication().getmUserModel() != null && ("" + MyApplication.getApplication().getmUserModel().getUserId())
                    .equals(SocketManager.getInstance().getRoomInfoModel().getUserId())) {
                // Owners viewing their own entry get no captain button.
                if (mLineRoomUserModel.getUserId() != MyApplication.getApplication().getmUserModel().getUserId()) {
                    mLayoutCaptain.setVisibility(View.VISIBLE);
                }
            } else {
                if (MyApplication.getApplication().getmUserModel() != null && mCaptainId.equals("" + MyApplication.getApplication().getmUserModel().getUserId())) {
                    mLayoutCaptain.setVisibility(View.VISIBLE);
                }
            }
            // Runs even when the button stays hidden, so its label and colours are always set for
            // this mode.
            initCaptainData();
        } else if (mInviteFlag == 1) {
            // In invite mode, only the room owner sees the button. The two checks below run
            // afterwards and can hide it again, so their order matters.
            if (MyApplication.getApplication().getmUserModel() != null && ("" + MyApplication.getApplication().getmUserModel().getUserId())
                    .equals(SocketManager.getInstance().getRoomInfoModel().getUserId())) {
                mLayoutCaptain.setVisibility(View.VISIBLE);
            }

            // king为1不能邀请
            if (mLineRoomUserModel.getKing() == 1) {
                mLayoutCaptain.setVisibility(View.GONE);
            }

            // The current user cannot invite themselves.
            if (MyApplication.getApplication().getmUserModel() != null && mLineRoomUserModel.getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                mLayoutCaptain.setVisibility(View.GONE);
            }
            initInviteData();
        }
    }

    /**
     * 初始化队长数据
     */
    private void initCaptainData() {
        // Undoes the disabled, spinner-showing state left by onClick, so calling this after a
        // request restores a usable button.
        mLayoutCaptain.setEnabled(true);
        mTxtCaptain.setVisibility(View.VISIBLE);
        mProgressCaptain.setVisibility(View.GONE);
        // A captain flag of 1 shows a cancel label with the bordered background. Any other value
        // shows an appoint label with the filled background.
        if (mLineRoomUserModel.getCaptain() == 1) {
            LanguageUtil.setText(mContext, mTxtCaptain, "cancelCaptain");
            mLayoutCaptain.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_25));
            mTxtCaptain.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
        } else {
            LanguageUtil.setText(mContext, mTxtCaptain, "appointCaptain");
            mLayoutCaptain.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_style_25));
            mTxtCaptain.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

    /**
     * 邀请按钮显示
     */
    private void initInviteData() {
        mLayoutCaptain.setEnabled(true);
        mTxtCaptain.setVisibility(View.VISIBLE);
        mProgressCaptain.setVisibility(View.GONE);
        LanguageUtil.setText(mContext, mTxtCaptain, "inviteTeammates");
        mLayoutCaptain.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_style_25));
        mTxtCaptain.setTextColor(mContext.getResources().getColor(R.color.white));
    }

    /**
     * Flips the flag: 1 becomes 0, and any other value becomes 1, so 0 becomes 1. It then redraws
     * through initCaptainData and closes the popup after 300 ms.
     */
    public void changeCaptainStatus() {
        int captain;
        if (mLineRoomUserModel.getCaptain() == 1) {
            captain = 0;
        } else {
            captain = 1;
        }
        mLineRoomUserModel.setCaptain(captain);
        initCaptainData();
        delayDismiss(300);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_line_info_img_head: {
                try {
                    // If opening the profile throws, the stack trace is printed and the dialog
                    // stays open.
                    IntentUtil.startUserInfoActivity(mContext, mLineRoomUserModel.getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.dialog_line_info_layout_captain: {
                // Disabling blocks repeat taps while the request is pending. INVISIBLE, not GONE,
                // keeps the label's space so the spinner does not shift the layout.
                mLayoutCaptain.setEnabled(false);
                // 更换背景
                mLayoutCaptain.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_25));
                mTxtCaptain.setVisibility(View.INVISIBLE);
                mProgressCaptain.setVisibility(View.VISIBLE);
                if (mInviteFlag == 0) {
                    int userId;
                    // A current captain is sent as 0, which clears the role; otherwise the user's
                    // own id is sent to appoint them.
                    if (mLineRoomUserModel.getCaptain() == 1) {
                        userId = 0;
                    } else {
                        userId = mLineRoomUserModel.getUserId();
                    }
                    // No dismiss here; the button keeps its spinner until changeCaptainStatus
                    // runs.
                    SocketManager.getInstance().roomCaptain(userId);
                } else {
                    // The invite does not wait for a reply: the popup closes 500 ms after sending.
                    SocketManager.getInstance().inviteUserRoom(mLineRoomUserModel.getUserId());
                    delayDismiss(500);
                }
            }
            break;
            default:
                break;
        }
    }
}
