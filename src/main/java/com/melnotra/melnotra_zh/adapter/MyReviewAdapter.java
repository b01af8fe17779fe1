/*
 * Lists reviews, one row per TopicModel. Each row shows a header with the current user's avatar
 * and name, the review's date and text, and a card for the topic the review belongs to, with its
 * author, images and like, comment, collect and read counts. A full bind fills every view from the
 * item and from the user model held by MyApplication. A partial bind with a "like" or "collect"
 * payload only restores that one action's icon and count. Like and collect taps switch the button
 * to a spinning progress image, set the item's likeStatus or collectStatus to 1 and pass the
 * position to the registered listener.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.TopicContentActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ReviewDetailsDialog;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.TopicModel;
import com.melnotra.melnotra_zh.utils.AnimUtil;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.GridLayout;

import java.util.List;

public class MyReviewAdapter extends RecyclerView.Adapter<MyReviewAdapter.ViewHolder> {

    /**
     * Used to inflate rows, load images with Glide, read drawables and start activities and
     * dialogs.
     */
    private Context mContext;
    /**
     * Held by reference, not copied: binds and tap handlers read items from it directly, and the
     * like and collect handlers write status flags back into its items.
     */
    private List<TopicModel> mTopicModelList;

    //点赞
    private OnLikeClickListener onLikeClickListener;

    /**
     * Receives the adapter position of a tapped like button; by the time this runs, the row
     * already shows its spinner and the item's likeStatus is 1.
     */
    public interface OnLikeClickListener {
        void onLikeClick(int position);
    }

    public void setOnLikeClickListener(OnLikeClickListener onLikeClickListener) {
        this.onLikeClickListener = onLikeClickListener;
    }

    //收藏
    private OnCollectClickListener onCollectClickListener;

    /**
     * Receives the adapter position of a tapped collect button; by the time this runs, the row
     * already shows its spinner and the item's collectStatus is 1.
     */
    public interface OnCollectClickListener {
        void onCollectClick(int position);
    }

    public void setOnCollectClickListener(OnCollectClickListener onCollectClickListener) {
        this.onCollectClickListener = onCollectClickListener;
    }

    public MyReviewAdapter(Context context, List<TopicModel> topicModelList) {
        this.mContext = context;
        this.mTopicModelList = topicModelList;
    }

    /**
     * Looks up every child view once per inflated row so that binds don't repeat findViewById. The
     * two progress images take the place of the like and collect icon and count while their
     * spinner is shown.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView mReviewImgMyHead;
        private ImageView mReviewImgHead;
        private ImageView mReviewImgKing;
        private ImageView mReviewImgDown;
        private ImageView mReviewImgLike;
        private ImageView mReviewImgReview;
        private ImageView mReviewImgCollect;
        private ImageView mReviewImgRead;
        private TextView mReviewTxtMyName;
        private TextView mReviewTxtMyTime;
        private TextView mReviewTxtMyContent;
        private TextView mReviewTxtName;
        private TextView mReviewTxtTitle;
        private TextView mReviewTxtContent;
        private TextView mReviewTxtLike;
        private TextView mReviewTxtReview;
        private TextView mReviewTxtCollect;
        private TextView mReviewTxtRead;
        private LinearLayout mReviewLayoutTopic;
        private LinearLayout mReviewLayoutUser;
        private LinearLayout mReviewLayoutAction;
        private LinearLayout mReviewLayoutLike;
        private LinearLayout mReviewLayoutReview;
        private LinearLayout mReviewLayoutCollect;
        private LinearLayout mReviewLayoutRead;
        private GridLayout mReviewGridLayout;
        private ImageView mReviewImgProgressLike;
        private ImageView mReviewImgProgressCollect;

        public ViewHolder(View itemView) {
            super(itemView);
            mReviewImgMyHead = itemView.findViewById(R.id.review_img_my_head);
            mReviewImgHead = itemView.findViewById(R.id.review_img_head);
            mReviewImgKing = itemView.findViewById(R.id.review_img_king);
            mReviewImgDown = itemView.findViewById(R.id.review_img_down);
            mReviewImgLike = itemView.findViewById(R.id.review_img_like);
            mReviewImgReview = itemView.findViewById(R.id.review_img_review);
            mReviewImgCollect = itemView.findViewById(R.id.review_img_collect);
            mReviewImgRead = itemView.findViewById(R.id.review_img_read);
            mReviewTxtMyName = itemView.findViewById(R.id.review_txt_my_name);
            mReviewTxtMyTime = itemView.findViewById(R.id.review_txt_my_time);
            mReviewTxtMyContent = itemView.findViewById(R.id.review_txt_my_content);
            mReviewTxtName = itemView.findViewById(R.id.review_txt_name);
            mReviewTxtTitle = itemView.findViewById(R.id.review_txt_title);
            mReviewTxtContent = itemView.findViewById(R.id.review_txt_content);
            mReviewTxtLike = itemView.findViewById(R.id.review_txt_like);
            mReviewTxtReview = itemView.findViewById(R.id.review_txt_review);
            mReviewTxtCollect = itemView.findViewById(R.id.review_txt_collect);
            mReviewTxtRead = itemView.findViewById(R.id.review_txt_read);
            mReviewLayoutTopic = itemView.findViewById(R.id.review_layout_topic);
            mReviewLayoutUser = itemView.findViewById(R.id.review_layout_user);
            mReviewLayoutAction = itemView.findViewById(R.id.review_layout_action);
            mReviewLayoutLike = itemView.findViewById(R.id.review_layout_like);
            mReviewLayoutReview = itemView.findViewById(R.id.review_layout_review);
            mReviewLayoutCollect = itemView.findViewById(R.id.review_layout_collect);
            mReviewLayoutRead = itemView.findViewById(R.id.review_layout_read);
            mReviewGridLayout = itemView.findViewById(R.id.review_grid_layout);
            mReviewImgProgressLike = itemView.findViewById(R.id.review_img_progress_like);
            mReviewImgProgressCollect = itemView.findViewById(R.id.review_img_progress_collect);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes the parent with attachToRoot false: the layout params from item_review_my apply,
        // and RecyclerView attaches the row itself.
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_review_my, parent, false));
        return viewHolder;
    }

    /**
     * With no payloads this falls back to the full bind. Otherwise only the first payload is
     * checked: "like" or "collect" re-enables that action, stops and hides its spinner, and
     * redraws its icon and count from the item. Any other payload leaves the row unchanged.
     * likeStatus and collectStatus are not reset here, so a later full bind still shows the
     * spinner while the status stays 1.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if ("like".equals(payloads.get(0))) {
                holder.mReviewLayoutLike.setEnabled(true);
                holder.mReviewImgProgressLike.clearAnimation();
                holder.mReviewImgProgressLike.setVisibility(View.GONE);
                holder.mReviewImgLike.setVisibility(View.VISIBLE);
                holder.mReviewTxtLike.setVisibility(View.VISIBLE);
                // The count is read from the item at this moment, so the item has to hold the new
                // count before the payload is posted.
                holder.mReviewTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
                // A getLikeed() value of exactly 1 picks the pressed icon; any other value shows
                // the normal one.
                if (mTopicModelList.get(position).getLikeed() == 1) {
                    holder.mReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
                } else {
                    holder.mReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
                }
            } else if ("collect".equals(payloads.get(0))) {
                holder.mReviewLayoutCollect.setEnabled(true);
                holder.mReviewImgProgressCollect.clearAnimation();
                holder.mReviewImgProgressCollect.setVisibility(View.GONE);
                holder.mReviewImgCollect.setVisibility(View.VISIBLE);
                holder.mReviewTxtCollect.setVisibility(View.VISIBLE);
                holder.mReviewTxtCollect.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
                if (mTopicModelList.get(position).getCollected() == 1) {
                    holder.mReviewImgCollect.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
                } else {
                    holder.mReviewImgCollect.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
                }
            }
        }
    }

    /**
     * Rows are recycled, so each branch below sets both states (visible and gone, enabled and
     * disabled) rather than only one. The click listeners capture this call's position and read
     * the list when tapped.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Defaults for when MyApplication holds no user model: empty strings and king 0, so the
        // header still binds without a null check on each field.
        String headUrl = "";
        int king = 0;
        String name = "";
        String gradeIcon = "";
        if (MyApplication.getApplication().getmUserModel() != null) {
            headUrl = MyApplication.getApplication().getmUserModel().getHeadIcon();
            king = MyApplication.getApplication().getmUserModel().getKing();
            name = MyApplication.getApplication().getmUserModel().getName();
            gradeIcon = MyApplication.getApplication().getmUserModel().getGradeIcon();
        }
        // The header image comes from the app's user model rather than from the item, so it is the
        // same on every row.
        Glide.with(mContext).load(headUrl).placeholder(R.mipmap.ic_personal_head).into(holder.mReviewImgMyHead);
        holder.mReviewImgMyHead.setKing(king, mContext, gradeIcon);
        holder.mReviewImgMyHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts PersonalDetailsActivity2 with no extras, since the header always belongs
                // to the current user.
                Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                mContext.startActivity(intent);
            }
        });
        // This is the topic author's avatar. A tap opens that user's info only when the item
        // carries a userId.
        Glide.with(mContext).load(mTopicModelList.get(position).getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mReviewImgHead);
        holder.mReviewImgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTopicModelList.get(position).getUserId()) {
                    IntentUtil.startUserInfoActivity(mContext, mTopicModelList.get(position).getUserId());
                }
            }
        });
        // Only a getUserKing() value of 1 shows the badge. Every other value hides it, which also
        // clears a badge left over from a recycled row.
        if (mTopicModelList.get(position).getUserKing() == 1) {
            holder.mReviewImgKing.setVisibility(View.VISIBLE);
        } else {
            holder.mReviewImgKing.setVisibility(View.GONE);
        }
        // Forwards the position to the listener set through setOnDownClickListener, if there is
        // one.
        holder.mReviewImgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownClickListener != null) {
                    onDownClickListener.onDownClick(position);
                }
            }
        });
        if (mTopicModelList.get(position).getLikeed() == 1) {
            holder.mReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like_pressed));
        } else {
            holder.mReviewImgLike.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_like));
        }
        if (mTopicModelList.get(position).getCollected() == 1) {
            holder.mReviewImgCollect.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect_pressed));
        } else {
            holder.mReviewImgCollect.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_collect));
        }
        // The read icon uses the same rule as like and collect: 1 means pressed, anything else
        // means normal.
        if (mTopicModelList.get(position).getViewed() == 1) {
            holder.mReviewImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read_pressed));
        } else {
            holder.mReviewImgRead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_community_read));
        }
        // likeStatus is set to 1 by the like tap handler below, so a rebind after a tap keeps the
        // button disabled with the spinner turning. In the other branch the animation is cleared
        // before the spinner is hidden, so a recycled row doesn't keep rotating.
        if (mTopicModelList.get(position).getLikeStatus() == 1) {
            holder.mReviewLayoutLike.setEnabled(false);
            holder.mReviewImgLike.setVisibility(View.GONE);
            holder.mReviewTxtLike.setVisibility(View.GONE);
            holder.mReviewImgProgressLike.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mReviewImgProgressLike);
        } else {
            holder.mReviewLayoutLike.setEnabled(true);
            holder.mReviewImgLike.setVisibility(View.VISIBLE);
            holder.mReviewTxtLike.setVisibility(View.VISIBLE);
            holder.mReviewImgProgressLike.clearAnimation();
            holder.mReviewImgProgressLike.setVisibility(View.GONE);
        }
        // Mirrors the like branch for collect, driven by the collectStatus that the collect tap
        // handler sets to 1.
        if (mTopicModelList.get(position).getCollectStatus() == 1) {
            holder.mReviewLayoutCollect.setEnabled(false);
            holder.mReviewImgCollect.setVisibility(View.GONE);
            holder.mReviewTxtCollect.setVisibility(View.GONE);
            holder.mReviewImgProgressCollect.setVisibility(View.VISIBLE);
            AnimUtil.rotate(holder.mReviewImgProgressCollect);
        } else {
            holder.mReviewLayoutCollect.setEnabled(true);
            holder.mReviewImgCollect.setVisibility(View.VISIBLE);
            holder.mReviewTxtCollect.setVisibility(View.VISIBLE);
            holder.mReviewImgProgressCollect.clearAnimation();
            holder.mReviewImgProgressCollect.setVisibility(View.GONE);
        }
        // An item without a topic id hides the topic author's avatar, the title and the action
        // row. The topic click handler also checks this id for null.
        if (null == mTopicModelList.get(position).getId()) {
            holder.mReviewImgHead.setVisibility(View.GONE);
            holder.mReviewTxtTitle.setVisibility(View.GONE);
            holder.mReviewLayoutAction.setVisibility(View.GONE);
        } else {
            holder.mReviewImgHead.setVisibility(View.VISIBLE);
            holder.mReviewTxtTitle.setVisibility(View.VISIBLE);
            holder.mReviewLayoutAction.setVisibility(View.VISIBLE);
        }
        // The name is the current user's, paired with this item's own review date and text.
        holder.mReviewTxtMyName.setText(name);
        holder.mReviewTxtMyTime.setText(mTopicModelList.get(position).getReviewCreateDate());
        holder.mReviewTxtMyContent.setText(mTopicModelList.get(position).getReviewContent());
        holder.mReviewTxtName.setText(mTopicModelList.get(position).getUserName());
        holder.mReviewTxtTitle.setText(mTopicModelList.get(position).getTitle());
        // Empty or null topic content hides the content line rather than leaving a blank gap.
        if (TextUtils.isEmpty(mTopicModelList.get(position).getContent())) {
            holder.mReviewTxtContent.setVisibility(View.GONE);
        } else {
            holder.mReviewTxtContent.setVisibility(View.VISIBLE);
            holder.mReviewTxtContent.setText(mTopicModelList.get(position).getContent());
        }

        holder.mReviewTxtLike.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getLikeCount()));
        holder.mReviewTxtReview.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getReviewCount()));
        holder.mReviewTxtCollect.setVisibility(View.VISIBLE);
        holder.mReviewTxtCollect.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getCollectCount()));
        holder.mReviewTxtRead.setText(StringUtils.getFormatNum(mTopicModelList.get(position).getViewCount()));
        // Builds a new CommAdapter for the image grid on every bind, fed with the item's image
        // list and item_topic_image as the layout of each cell. v_position is the cell's index
        // within that list.
        holder.mReviewGridLayout.setAdapter(new CommAdapter<String>(mContext, mTopicModelList.get(position).getImages(), R.layout.item_topic_image) {
            @Override
            public void convert(XQuickViewHolder holder, final String model, final int v_position) {
                Glide.with(mContext).load(model).placeholder(R.mipmap.melnotra_image_loading).error(R.mipmap.melnotra_image_load_err).into((ImageView) holder.getView(R.id.item_topic_grid_image));
                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the preview at the tapped image and passes the whole list, the
                        // topic id and a folder name. For example, tapping the third image passes
                        // index 2.
                        ImagePreview.getInstance()
                                .setContext(mContext)
                                .setTopicId(mTopicModelList.get(position).getId())
                                .setIndex(v_position)
                                .setImageList(mTopicModelList.get(position).getImages())
                                .setFolderName("melnotra_zh/image")
                                .setEnableDragClose(true)
                                .start();
                    }
                });
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the comment the dialog shows: getReviewMainId() when it is non-zero,
                // otherwise getReviewId(). For example, main id 0 with review id 57 opens 57,
                // while main id 12 opens 12 whatever the review id is.
                int commentId = mTopicModelList.get(position).getReviewMainId() != 0 ? mTopicModelList.get(position).getReviewMainId() : mTopicModelList.get(position).getReviewId();
                ReviewDetailsDialog reviewDetailsDialog = new ReviewDetailsDialog(mContext, commentId);
                reviewDetailsDialog.showDialog();
            }
        });
        //跳话题详情
        holder.mReviewLayoutTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing for an item without a topic id, matching the hidden topic views.
                // Otherwise the id is passed as the "topicId" extra.
                if (null != mTopicModelList.get(position).getId()) {
                    Intent intent = new Intent(mContext, TopicContentActivity.class);
                    intent.putExtra("topicId", mTopicModelList.get(position).getId());
                    mContext.startActivity(intent);
                }
            }
        });
        //话题点赞
        holder.mReviewLayoutLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap is ignored and the button stays as it is. With
                // one, the row switches to the spinner first and marks likeStatus 1 so that a
                // rebind keeps that state, then hands the position on.
                if (onLikeClickListener != null) {
                    // Disabling the layout blocks repeat taps until the "like" payload bind
                    // enables it again.
                    holder.mReviewLayoutLike.setEnabled(false);
                    holder.mReviewImgLike.setVisibility(View.GONE);
                    holder.mReviewTxtLike.setVisibility(View.GONE);
                    holder.mReviewImgProgressLike.setVisibility(View.VISIBLE);
                    AnimUtil.rotate(holder.mReviewImgProgressLike);
                    mTopicModelList.get(position).setLikeStatus(1);
                    onLikeClickListener.onLikeClick(position);
                }
            }
        });
        //话题收藏
        holder.mReviewLayoutCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the like tap: the spinner is shown, collectStatus is set to 1,
                // and then the listener gets the position, but only when a listener is set.
                if (onCollectClickListener != null) {
                    holder.mReviewLayoutCollect.setEnabled(false);
                    holder.mReviewImgCollect.setVisibility(View.GONE);
                    holder.mReviewTxtCollect.setVisibility(View.GONE);
                    holder.mReviewImgProgressCollect.setVisibility(View.VISIBLE);
                    AnimUtil.rotate(holder.mReviewImgProgressCollect);
                    mTopicModelList.get(position).setCollectStatus(1);
                    onCollectClickListener.onCollectClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so any change to it needs a matching notify call on
        // this adapter.
        return mTopicModelList.size();
    }

    /**
     * Set through setOnDownClickListener and read by the down arrow's tap handler; while it is
     * null, taps on the arrow are ignored.
     */
    private MyReviewAdapter.OnDownClickListener onDownClickListener;

    public interface OnDownClickListener {
        void onDownClick(int position);
    }

    public void setOnDownClickListener(MyReviewAdapter.OnDownClickListener onDownClickListener) {
        this.onDownClickListener = onDownClickListener;
    }

}
