/*
 * Binds review entries to rows that show the avatar, name, local time, content, an optional quoted
 * reply, the like count and a delete icon. A tap on the like icon calls topicReviewLike. On
 * success it updates the review in mList and calls notifyItemChanged with a payload, so the
 * three-argument onBindViewHolder refreshes only the like count and icon. Reply and delete taps go
 * to listeners the host sets. Taps on the avatar or name open a profile screen chosen by comparing
 * the review's userId with the logged-in user.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.ReviewDetailsModel;
import com.melnotra.melnotra_zh.model.ReviewLikeModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ReviewDetailsAdapter extends RecyclerView.Adapter<ReviewDetailsAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * The list the caller passes in, not a copy. topicReviewLike writes likeed and likeCount into
     * it, so the host sees those changes and must notify the adapter after changing the list
     * itself.
     */
    private List<ReviewDetailsModel.Review> mList;
    private OnItemReplyClickListener onItemReplyClickListener;
    private ReviewDelClickListener reviewDelClickListener;
    /**
     * One request object per adapter, used for every like or unlike call.
     */
    private RetrofitRequest baseRequest;

    public ReviewDetailsAdapter(Context context, List<ReviewDetailsModel.Review> list) {
        this.mContext = context;
        this.mList = list;
        baseRequest = new RetrofitRequest();
    }

    public void setOnItemReplyClickListener(OnItemReplyClickListener onItemReplyClickListener) {
        this.onItemReplyClickListener = onItemReplyClickListener;
    }

    public void setReviewDelClickListener(ReviewDelClickListener reviewDelClickListener) {
        this.reviewDelClickListener = reviewDelClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_review_details, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind. Any payload, such as the "" sent from
        // topicReviewLike, only redraws the like count and icon, so the avatar and content are not
        // reloaded.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Appending "" turns the count into a String, because TextView.setText(int) would
            // treat the number as a resource id.
            holder.mTxtLike.setText(mList.get(position).getLikeCount() + "");
            if (mList.get(position).getLikeed() == 1) {
                holder.mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
            } else {
                holder.mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
            }
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // 圆形头像
        Glide.with(mContext)
                .load(mList.get(position).getUserHeadIcon())
                .into(holder.mImgHead);
        holder.mImgHead.setKing(mList.get(position).getUserKing(), mContext, mList.get(position).getGradeIcon());


        holder.mTxtName.setText(mList.get(position).getUserName());
        // 时间转换
        holder.mTxtTime.setText(TimeUtil.utc2Local(mList.get(position).getCreateDate()));
        // 显示的内容
        holder.mTxtContent.setText(mList.get(position).getContent());
        // 回复部分
        if (mList.get(position).getReply() != null) {
            // A reply with a null userName still shows a lone "@".
            String name = "@" + (mList.get(position).getReply().getUserName() != null ? mList.get(position).getReply().getUserName() : "");
            SpannableString spannableString = new SpannableString(name);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LogUtil.e("点击文本响应position：" + position + ", id:" + mList.get(position).getReply().getUserId() + ", username:" + mList.get(position).getReply().getUserName());
                }
            };
            // The click span covers the whole "@name" text, and its onClick only logs the reply's
            // user id and name.
            spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.community_cancel_txt_color)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 添加回复部分
            holder.mTxtContent.append("//");
            // Appending is safe on recycled views because setText just above resets the content on
            // every bind, so replies never pile up.
            holder.mTxtContent.append(spannableString);
            holder.mTxtContent.append(" " + mList.get(position).getReply().getContent());
            // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
            holder.mTxtContent.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // 点赞
        holder.mTxtLike.setText(mList.get(position).getLikeCount() + "");
        // 删除的显示和不显示
        if (MyApplication.getApplication().getmUserModel() != null && mList.get(position).getUserId().equals(MyApplication.getApplication().getmUserModel().getUserId())) {
            holder.mImgDelete.setVisibility(View.VISIBLE);
        }else {
            holder.mImgDelete.setVisibility(View.GONE);
        }
        if (mList.get(position).getLikeed() == 1) { // 1喜欢，0没喜欢
            holder.mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
        } else {
            holder.mImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        }
        // The position is captured at bind time, and one listener object serves both the avatar
        // and the name.
        OnUserInfoClickListener onUserInfoClickListener = new OnUserInfoClickListener(position);
        holder.mImgHead.setOnClickListener(onUserInfoClickListener);
        holder.mTxtName.setOnClickListener(onUserInfoClickListener);
        // 喜欢点击事件
        holder.mImgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String finalAction;
                // The action comes from the current state: likeed 1 sends "unlike", anything else
                // sends "like". The icon does not change until the server answers.
                if (mList.get(position).getLikeed() == 1) {
                    finalAction = "unlike";
                } else {
                    finalAction = "like";
                }
                topicReviewLike(position, mList.get(position).getId(), finalAction);
            }
        });
        holder.mTxtReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemReplyClickListener != null) {
                    onItemReplyClickListener.itemReplyClick(position);
                }
            }
        });
        // 删除按钮点击事件
        holder.mImgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is only forwarded. The adapter removes nothing itself, so the host must
                // update mList and notify.
                if (reviewDelClickListener != null) {
                    reviewDelClickListener.onReviewDelClick(position);
                }
                LogUtil.e("删除评论ID:" + mList.get(position).getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mImgHead;
        private ImageView mImgLike;
        private TextView mTxtName;
        private TextView mTxtTime;
        private TextView mTxtLike;
        private TextView mTxtContent;
        private TextView mTxtReply;
        private ImageView mImgDelete;

        public MyViewHolder(View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.item_review_details_img_head);
            mImgLike = itemView.findViewById(R.id.item_review_details_img_like);
            mImgDelete = itemView.findViewById(R.id.item_review_details_img_delete);
            mTxtName = itemView.findViewById(R.id.item_review_details_txt_name);
            mTxtTime = itemView.findViewById(R.id.item_review_details_txt_time);
            mTxtLike = itemView.findViewById(R.id.item_review_details_txt_like);
            mTxtContent = itemView.findViewById(R.id.item_review_details_txt_content);
            mTxtReply = itemView.findViewById(R.id.item_review_details_txt_reply);

            // The reply label is set once when each holder is created, not on every bind.
            LanguageUtil.setText(mContext, mTxtReply, "reply");
        }
    }

    private class OnUserInfoClickListener implements View.OnClickListener {
        private int mPosition;

        public OnUserInfoClickListener(int position){
            this.mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // A review with a null userId ignores the tap. Your own review opens the personal page
            // with no extras, and anyone else's opens the user page with "userId" in the intent.
            if (mList.get(mPosition).getUserId() != null) {
                // 跳到个人主页
                if (MyApplication.getApplication().getmUserModel() != null
                        && mList.get(mPosition).getUserId()==MyApplication.getApplication().getmUserModel().getUserId()){
                    // 自己
                    Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                    mContext.startActivity(intent);
                } else {
                    // 其他用户
                    Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                    intent.putExtra("userId", mList.get(mPosition).getUserId());
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Gets the bind-time position of the row whose reply label was tapped.
     */
    public interface OnItemReplyClickListener {
        void itemReplyClick(int position);
    }

    /**
     * Gets the bind-time position of the row whose delete icon was tapped.
     */
    public interface ReviewDelClickListener {
        void onReviewDelClick(int position);
    }

    /**
     * Sends the like or unlike request with the token stored under "token", runs it on the io
     * scheduler and handles the result on the main thread. For example, likeed 1 and count 5 sends
     * "unlike". If the server returns success 1 and likeCount 4, the item becomes likeed 0 with
     * count 4 and shows the plain icon.
     */
    private void topicReviewLike(final Integer position, Integer id, final String finalAction){
        // 1喜欢，0没喜欢
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().topicReviewLike(token, id, finalAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ReviewLikeModel>(mContext, null, false) {
                    @Override
                    protected void onSuccess(ReviewLikeModel model) {
                        // Any success value other than 1 leaves the item and the row as they were.
                        if (model.getSuccess() == 1) {
                            if ("unlike".equals(finalAction)) {
                                // 成功不喜欢了，取消选中
                                mList.get(position).setLikeed(0);
                            }else if ("like".equals(finalAction)) {
                                mList.get(position).setLikeed(1);
                            }
                            // The count comes from the server reply, not from adding or
                            // subtracting one locally.
                            mList.get(position).setLikeCount(model.getLikeCount());

                            // The non-null payload sends the refresh through the partial-bind
                            // path.
                            notifyItemChanged(position, "");
                        }
                    }
                });
    }
}
