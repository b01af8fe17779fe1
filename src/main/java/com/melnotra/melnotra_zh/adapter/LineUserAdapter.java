/*
 * Shows a list of room users in a RecyclerView, where each row has an avatar, a name, a gender
 * icon, badges, a follow button and a remove button. The remove button shows only when the current
 * user owns the room. A follow click marks the row's model as busy, shows a spinner and calls the
 * follow API on an IO thread. The API result updates the model and the current user's focus count,
 * and then broadcasts a change. When the request ends or fails, the busy flag is cleared and the
 * row is refreshed with a payload, so only the follow button is redrawn.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.model.FollowModel;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LineUserAdapter extends RecyclerView.Adapter<LineUserAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Shared with the caller and changed in place, since follow() writes followStatus and isFollow
     * into these models; its size is the item count.
     */
    private List<SocketUserModel> mList;
    /**
     * When this is 1, every row hides the remove button, even for the room owner.
     */
    private int mHallUserFlag;
    /**
     * One request helper is built per adapter and reused for every follow call.
     */
    private RetrofitRequest baseRequest;
    private OnItemClickListener onItemClickListener;

    public LineUserAdapter(Context mContext, List<SocketUserModel> mList, int mHallUserFlag) {
        this.mContext = mContext;
        this.mList = mList;
        this.mHallUserFlag = mHallUserFlag;
        baseRequest = new RetrofitRequest();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_line_user, parent, false));
    }

    /**
     * Partial rebind: the payload list is non-empty only when follow() calls notifyItemChanged
     * with "", so only the follow button is reset and the avatar, name and badges are left as they
     * are.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, @NonNull List<Object> payloads) {
        LogUtil.e("SocketManager onBindViewHolder position:" + position);
        // No payload means a normal full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // The spinner can be cleared without checking, because this path runs only after
            // follow() has already set followStatus back to 0.
            holder.mLayoutUserFollow.setEnabled(true);
            holder.mTxtUserFollow.setVisibility(View.VISIBLE);
            holder.mImgProgress.clearAnimation();
            holder.mImgProgress.setVisibility(View.INVISIBLE);
            if (mList.get(position).getIsFollow() == 1) {
                LanguageUtil.setText(mContext, holder.mTxtUserFollow, "followed");
                holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
                holder.mTxtUserFollow.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
            } else {
                // Not-followed label: the localized "followCount" text with a "+ " prefix, on the
                // filled background with white text.
                String followCount = LanguageUtil.getLanguageByKey(mContext, "followCount");
                holder.mTxtUserFollow.setText("+ " + followCount);
                holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_edit_style_15));
                holder.mTxtUserFollow.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Glide.with(mContext).load(mList.get(position).getUserHeadIcon()).into(holder.mImgUserHead);
        holder.mTxtUserName.setText(mList.get(position).getUserName());
        // Gender codes are strings: "2" selects the transgender icon and "1" the men icon; any
        // other value, null included, falls to the women icon.
        if ("2".equals(mList.get(position).getUserGender())) {
            holder.mImgUserGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else if ("1".equals(mList.get(position).getUserGender())) {
            holder.mImgUserGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
        } else {
            holder.mImgUserGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
        }

        // A captain flag of 1 shows the captain badge; any other value hides it.
        if (mList.get(position).getCaptain() == 1) {
            holder.mImgUserCaptain.setVisibility(View.VISIBLE);
        } else {
            holder.mImgUserCaptain.setVisibility(View.GONE);
        }

        //判断是不是房主，如果是房主是有权限移除用户的
        if (MyApplication.getApplication().getmUserModel() != null && SocketManager.getInstance().getRoomInfoModel() != null
                && (MyApplication.getApplication().getmUserModel().getUserId() + "").equals(SocketManager.getInstance().getRoomInfoModel().getUserId())) {
            // This line can only make the button visible; the king and hall checks below run
            // later, so their GONE wins.
            holder.mLayoutRemoveUser.setVisibility(View.VISIBLE);
        }

        // King rows show the crown and never offer removal, even to the owner.
        if (mList.get(position).getKing() == 1) {
            holder.mImgUserCrown.setVisibility(View.VISIBLE);
            holder.mLayoutRemoveUser.setVisibility(View.GONE);
        } else {
            holder.mImgUserCrown.setVisibility(View.GONE);
        }

        if (mHallUserFlag == 1) {
            holder.mLayoutRemoveUser.setVisibility(View.GONE);
        }

        // The current user's own row has no follow button; the ids are compared with ==, not with
        // equals.
        if (MyApplication.getApplication().getmUserModel() != null && MyApplication.getApplication().getmUserModel().getUserId() == mList.get(position).getUserId()) {
            holder.mLayoutUserFollow.setVisibility(View.GONE);
        } else {
            holder.mLayoutUserFollow.setVisibility(View.VISIBLE);
        }

        if (mList.get(position).getIsFollow() == 1) {
            LanguageUtil.setText(mContext, holder.mTxtUserFollow, "followed");
            holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
            holder.mTxtUserFollow.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
        } else {
            String followCount = LanguageUtil.getLanguageByKey(mContext, "followCount");
            holder.mTxtUserFollow.setText("+ " + followCount);
            holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_edit_style_15));
            holder.mTxtUserFollow.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // A followStatus of 1 means a follow request is still running. Rebinding the row at that
        // time, for example on scroll, keeps the spinner and the disabled button, so a second
        // request cannot start from this row.
        if (mList.get(position).getFollowStatus() == 1) {
            holder.mLayoutUserFollow.setEnabled(false);
            holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
            holder.mTxtUserFollow.setVisibility(View.INVISIBLE);
            holder.mImgProgress.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mImgProgress);
        } else {
            holder.mLayoutUserFollow.setEnabled(true);
            holder.mTxtUserFollow.setVisibility(View.VISIBLE);
            holder.mImgProgress.clearAnimation();
            holder.mImgProgress.setVisibility(View.INVISIBLE);
        }

        //关注按钮点击
        holder.mLayoutUserFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and the spinner shown before the request is sent, which
                // blocks repeated clicks.
                holder.mLayoutUserFollow.setEnabled(false);
                holder.mLayoutUserFollow.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corners_border_style_15));
                holder.mTxtUserFollow.setVisibility(View.INVISIBLE);
                holder.mImgProgress.setVisibility(View.VISIBLE);
                AnimUtil.rotate(holder.mImgProgress);
                // The flag is the opposite of the current state: isFollow 1 sends 0 (unfollow),
                // and isFollow 0 sends 1 (follow).
                int flag = mList.get(position).getIsFollow() == 1 ? 0 : 1;
                // The busy state is stored in the model so that a rebind during the request still
                // shows the spinner.
                mList.get(position).setFollowStatus(1);
                follow(flag, position);
            }
        });

        //移除用户点击
        holder.mLayoutRemoveUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from the model at the position captured when this row was bound.
                SocketManager.getInstance().removeUserRoom(mList.get(position).getUserId());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position passed on is the one captured at bind time; clicks are ignored
                    // if no listener is set.
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * 关注接口
     */
    private void follow(int follow, int position) {
        // The token is read from shared preferences under "token" and cast to String.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        // Work runs on the IO scheduler, and results come back on the main thread, so the list
        // changes and notify calls below happen on the UI thread.
        baseRequest.getApi().follow(token, mList.get(position).getUserId(), follow)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FollowModel>(mContext, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the busy flag is cleared and the "" payload triggers a
                        // partial rebind, which shows the unchanged isFollow state again.
                        mList.get(position).setFollowStatus(0);
                        LineUserAdapter.this.notifyItemChanged(position, "");
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Completion clears the busy flag in the same way, so the spinner stops
                        // whether or not onSuccess changed isFollow.
                        mList.get(position).setFollowStatus(0);
                        LineUserAdapter.this.notifyItemChanged(position, "");
                    }

                    @Override
                    protected void onSuccess(FollowModel followModel) {
                        // Only a success value of 1 changes state. Otherwise isFollow is kept, and
                        // the later partial rebind shows the old label again.
                        if (followModel.getSuccess() == 1) {
                            // The server's follow value is stored, not the requested flag, so the
                            // label matches what the server reports.
                            mList.get(position).setIsFollow(followModel.getFollow());
                            if (followModel.getFollow() == 1) {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    // For example, a focus count of 10 becomes 11 after a follow;
                                    // the broadcast action lets other screens reload the user
                                    // info.
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() + 1);
                                    mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                            } else {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    // An unfollow lowers the current user's focus count by one and
                                    // sends the same broadcast.
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() - 1);
                                    mContext.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                            }
                        }
                    }

                });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Each holder looks up its child views once, so binds reuse these references instead of
     * searching the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mImgUserHead;
        private TextView mTxtUserName;
        private TextView mTxtUserFollow;
        private ImageView mImgUserGender;
        private ImageView mImgUserCrown;
        private ImageView mImgUserCaptain;
        private FrameLayout mLayoutUserFollow;
        private ImageView mImgProgress;
        private ImageView mImgRemoveUser;
        private FrameLayout mLayoutRemoveUser;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgUserHead = itemView.findViewById(R.id.item_line_img_user_head);
            mTxtUserName = itemView.findViewById(R.id.item_line_txt_user_name);
            mTxtUserFollow = itemView.findViewById(R.id.item_line_txt_user_follow);
            mImgUserGender = itemView.findViewById(R.id.item_line_img_user_gender);
            mImgUserCrown = itemView.findViewById(R.id.item_line_img_user_crown);
            mImgUserCaptain = itemView.findViewById(R.id.item_line_img_user_captain);
            mLayoutUserFollow = itemView.findViewById(R.id.item_line_layout_user_follow);
            mImgProgress = itemView.findViewById(R.id.item_line_img_progress);
            mImgRemoveUser = itemView.findViewById(R.id.item_line_img_remove_user);
            mLayoutRemoveUser = itemView.findViewById(R.id.item_line_layout_remove_user);
        }
    }

    /**
     * The listener can be null; row clicks then do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
