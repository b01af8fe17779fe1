/*
 * Binds a list of play-mode records into RecyclerView rows, showing the device logo, a point-line
 * preview, formatted counts, creation time, the owner's avatar and optional setting values.
 * Tapping a row opens the playback screen, and the more icon opens a popup whose entries depend on
 * the sharing state and on whether the logged-in user owns the mode. The popup listeners open the
 * create screens, show confirm, edit or report dialogs, or call playModeAction. That method sends
 * the action to the server and, on success, changes the shared list in place and notifies the
 * adapter. Payload notifications take a lighter bind path that refreshes only the name and counts.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.PlayModeCreateActivity;
import com.melnotra.melnotra_zh.PlayModeCreateActivity2;
import com.melnotra.melnotra_zh.PlayModePlayActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.dialog.ReportSelectDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.PlayModeActionModel;
import com.melnotra.melnotra_zh.model.PlayModeModel;
import com.melnotra.melnotra_zh.popup.ActionAttachPopup2;
import com.melnotra.melnotra_zh.surface_view.LineDataUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.melnotra.melnotra_zh.view.LinePointsView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PlayModeAdapter extends RecyclerView.Adapter<PlayModeAdapter.ViewHolder> {
    private BaseActivity mContext;
    private LayoutInflater mInflater;
    private RetrofitRequest baseRequest;
    /**
     * Stored as the caller passed it, so collect, rename, share and delete results change the
     * caller's list too. Every position captured by the listeners indexes into this list.
     */
    private List<PlayModeModel> mList;
    private String mType;
    /**
     * The popup currently open from a row's more icon, or null. It is kept so that a new popup or
     * dissMorePopup can close it first.
     */
    private ActionAttachPopup2 mCurrentAttachPopup;
    /**
     * When true, rows hide the owner avatar and attach no avatar click handler. Only the
     * four-argument constructor sets it.
     */
    private boolean skipUser = false;

    public PlayModeAdapter(BaseActivity context, List<PlayModeModel> list, String type) {
        mContext = context;
        baseRequest = new RetrofitRequest();
        mInflater = LayoutInflater.from(context);
        mList = list;
        mType = type;
    }

    /**
     * Runs the three-argument setup first, then overrides skipUser.
     */
    public PlayModeAdapter(BaseActivity context, List<PlayModeModel> list, String type, boolean skipUser) {
        this(context, list, type);
        this.skipUser = skipUser;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_play_mode,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position, @NonNull List<Object> payloads) {
        // This adapter posts payloads "popup" and "" through notifyItemChanged, and those arrive
        // here as a non-empty list. The light path rewrites only the name, collect count and like
        // count, and keeps the images, preview and listeners from the last full bind.
        if (payloads.isEmpty()){
            onBindViewHolder(holder,position);
        } else {
            // The counts on this path are written as raw numbers by string concatenation, not
            // through StringUtils.getFormatNum.
            holder.mTxtName.setText(""+mList.get(position).getModeName());
            holder.mTxtCollectCount.setText(""+mList.get(position).getCollectCount());
            holder.mTxtLikeCount.setText(""+mList.get(position).getLikeCount());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The full bind resets every view from the model at this position, since the holder may be
        // recycled from another row.
        Glide.with(mContext).load(mList.get(position).getProductLogo()).into(holder.mImgDevice);
        holder.mTxtName.setText(""+mList.get(position).getModeName());
        try {
            // buildServerToClientData turns the mode points and id into a String array. Elements 1
            // and 2 are drawn only when element 0 is non-empty; otherwise the preview gets empty
            // strings. If it throws, the stack trace is printed and the rest of the row is still
            // bound.
            String[] data = LineDataUtil.buildServerToClientData(mList.get(position).getModePoints(),mList.get(position).getModeId());
            if (!TextUtils.isEmpty(data[0])) {
                holder.mLinePoints.setData(data[1], data[2]);
            } else {
                holder.mLinePoints.setData("", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //玩家数量
        holder.mTxtPlayCount.setText(StringUtils.getFormatNum(mList.get(position).getPlayCount()));
        //收藏
        holder.mTxtCollectCount.setText(StringUtils.getFormatNum(mList.get(position).getCollectCount()));
        //点赞
        holder.mTxtLikeCount.setText(StringUtils.getFormatNum(mList.get(position).getLikeCount()));
        //创建时间
        holder.mTxtTime.setText(mList.get(position).getModeTime());
        // Collect and like icons are set to the pressed images on every row, whatever getCollected
        // or getLiked hold.
        holder.mImgCollectCount.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_collect_pressed));
        holder.mImgLikeCount.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_like_pressed));
        //用户信息
        if (!skipUser) {
            holder.mImgHead.setVisibility(View.VISIBLE);
            holder.mImgHead.setKing(mList.get(position).getUserKing(), mContext, mList.get(position).getGradeIcon());
            // The default head is set before Glide starts so a recycled row does not show the
            // previous owner's avatar while the new one loads.
            holder.mImgHead.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_personal_head));
            Glide.with(mContext).load(mList.get(position).getUserHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mImgHead);
            holder.mImgHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a logged-in user, the other-user page opens. With one, a matching
                    // user id opens the own-profile screen instead, with no userId extra.
                    if (MyApplication.getApplication().getmUserModel() != null) {
                        if (mList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                            Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                            intent.putExtra("userId", mList.get(position).getUserId());
                            mContext.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                        intent.putExtra("userId", mList.get(position).getUserId());
                        mContext.startActivity(intent);
                    }
                }
            });
        } else {
            holder.mImgHead.setVisibility(View.GONE);
        }

        //矫正设置
        if (!TextUtils.isEmpty(mList.get(position).getModeSetting())) {
            holder.mLayoutSetting.setVisibility(View.VISIBLE);
            mList.get(position).initModeSettingsModel();
            holder.txt_setting_position_min.setText(mList.get(position).getModeSettingsModel().getStrokeMin()+"");
            holder.txt_setting_position_max.setText(mList.get(position).getModeSettingsModel().getStrokeMax()+"");
            holder.txt_setting_smooth.setText(mList.get(position).getModeSettingsModel().getSmooth()+"");
        } else {
            holder.mLayoutSetting.setVisibility(View.GONE);
        }
        //更多
        holder.mImgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMorePopup(view,position);
            }
        });
        //点击进入玩模式
        holder.itemView.setOnClickListener(new OnItemClickListener(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the views of item_play_mode once per holder, so binds reuse them instead of
     * searching the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mImgDevice, mImgHead;
        private ImageView mImgTime,  mImgPlayCount,mImgCollectCount, mImgLikeCount, mImgMore;
        private LinePointsView mLinePoints;
        private TextView mTxtName, mTxtPlayCount,mTxtCollectCount, mTxtLikeCount, mTxtTime;
        private LinearLayout mLayoutSetting;
        private TextView txt_setting_position_min,txt_setting_position_max,txt_setting_smooth;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgDevice = (CircleImageView) itemView.findViewById(R.id.item_mode_img_device);
            mImgHead = (CircleImageView) itemView.findViewById(R.id.item_mode_img_head);
            mImgTime = (ImageView) itemView.findViewById(R.id.item_mode_img_time);
            mLinePoints = (LinePointsView) itemView.findViewById(R.id.item_mode_LinePoints);
            mTxtName = (TextView) itemView.findViewById(R.id.item_mode_txt_name);
            mTxtPlayCount = (TextView) itemView.findViewById(R.id.item_mode_txt_playCount);
            mTxtCollectCount = (TextView) itemView.findViewById(R.id.item_mode_txt_collectCount);
            mTxtLikeCount = (TextView) itemView.findViewById(R.id.item_mode_txt_likeCount);
            mTxtTime = (TextView) itemView.findViewById(R.id.item_mode_txt_time);
            mImgPlayCount = (ImageView) itemView.findViewById(R.id.item_mode_img_playCount);
            mImgCollectCount = (ImageView) itemView.findViewById(R.id.item_mode_img_collectCount);
            mImgLikeCount = (ImageView) itemView.findViewById(R.id.item_mode_img_likeCount);
            mImgMore = (ImageView) itemView.findViewById(R.id.item_mode_img_more);

            mLayoutSetting = itemView.findViewById(R.id.layout_setting);
            txt_setting_position_min = itemView.findViewById(R.id.txt_setting_position_min);
            txt_setting_position_max = itemView.findViewById(R.id.txt_setting_position_max);
            txt_setting_smooth = itemView.findViewById(R.id.txt_setting_smooth);
        }
    }

    /**
     * 点击进入玩模式
     */
    class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        public OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Playback starts only when the BleManager status equals 2. It passes the whole model,
            // cast to Parcelable, under "playModeModel". Any other status shows the text for the
            // "noConnectedDevice" key as a centered toast.
            if (BleManager.getInstance(mContext).getStatus() == 2) {
                Intent intent = new Intent(mContext, PlayModePlayActivity2.class);
                intent.putExtra("playModeModel", (Parcelable) mList.get(mPosition));
                mContext.startActivity(intent);
            } else {
                String hint = LanguageUtil.getLanguageByKey(mContext, "noConnectedDevice");
                ToastUtil.showShortToastCenter(mContext, hint);
            }


        }
    }

    /**
     * 获取更多列表
     */
    private List<ActionAttachPopup2.ActionItem2> getActionList(int position) {
        // Entries are added in a fixed order, and each check reads the logged-in user afresh. For
        // example, the owner of an unshared mode with userKing 0 gets rename, edit, modeShare,
        // copy and delete. Another user's shared mode that is already collected, with userKing 0,
        // gets uncollect and report. A null model yields an empty list.
        List<ActionAttachPopup2.ActionItem2> list = new ArrayList<>();
        if (mList.get(position) != null) {
            // Collect toggles appear only for shared modes owned by someone other than the
            // logged-in user. The entry is "uncollect" when getCollected is 1, otherwise
            // "addCollect".
            if (mList.get(position).getShared() == 1 && MyApplication.getApplication().getmUserModel() != null && mList.get(position).getUserId() != MyApplication.getApplication().getmUserModel().getUserId()) {
                if (mList.get(position).getCollected() == 1) {
                    list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_delete, "uncollect"));
                } else {
                    list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_add, "addCollect"));
                }
            }
            // Only the owner of a mode with shared 0 can rename it, edit it or submit it with
            // modeShare.
            if (mList.get(position).getShared() == 0 && MyApplication.getApplication().getmUserModel() != null && mList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()) {
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_rename, "rename"));
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_edit, "edit"));
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_share, "modeShare"));
            }
            // Copy is offered when the mode's userKing is 1 or when the logged-in user owns it.
            if (mList.get(position).getUserKing() == 1 || (MyApplication.getApplication().getmUserModel() != null && mList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId())) {
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_copy, "copy"));
            }
            // Delete depends only on ownership, so an owner sees it for shared and unshared modes
            // alike.
            if (MyApplication.getApplication().getmUserModel() != null && mList.get(position).getUserId() == MyApplication.getApplication().getmUserModel().getUserId()){
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_delete, "delete"));
            }
            // Report appears for every shared mode, including the user's own.
            if (mList.get(position).getShared() == 1) {
                list.add(new ActionAttachPopup2.ActionItem2(R.mipmap.ic_play_mode_item_report, "report"));
            }
        }
        return list;
    }

    /**
     * 更多
     */
    private void showMorePopup(View view, int pos) {
        // Closing the previous popup first keeps at most one open.
        if (mCurrentAttachPopup != null) {
            mCurrentAttachPopup.dissPop();
            mCurrentAttachPopup = null;
        }
        // The action list is rebuilt on every tap, so a share that set shared to 1 without a
        // rebind still shows in the next popup.
        ActionAttachPopup2 popup = new ActionAttachPopup2(mContext, getActionList(pos));
        // Every listener gets pos, so whichever entry is tapped acts on the row whose more icon
        // opened the popup.
        popup.setCollectClickListener(new OnCollectClickListener(pos));
        popup.setOnReportClickListener(new OnReportClickListener(pos));
        popup.setOnShareClickListener(new OnShareClickListener(pos));
        popup.setOnRenameClickListener(new OnRenameClickListener(pos));
        popup.setOnDelClickListener(new OnDelClickListener(pos));
        popup.setOnEditClickListener(new OnEditClickListener(pos));
        popup.setOnCopyClickListener(new OnCopyClickListener(pos));
        // The offset is -10 dp, converted to pixels for the current screen density.
        popup.showPop(view, MeasureUtil.dip2px(mContext,-10));
        mCurrentAttachPopup = popup;
    }

    /**
     * Lets the owning screen close the popup from outside. It does nothing when none is open.
     */
    public void dissMorePopup() {
        if (mCurrentAttachPopup != null) {
            mCurrentAttachPopup.dissPop();
            mCurrentAttachPopup = null;
        }
    }

    /**
     * 更多-复制
     */
    class OnCopyClickListener implements View.OnClickListener {
        private int mPosition;

        public OnCopyClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Copy also needs BleManager status 2. A non-empty getModeData picks
            // PlayModeCreateActivity, otherwise PlayModeCreateActivity2. Both get action "copy",
            // the model under "editMode" and request code 17, so the result returns to mContext.
            if (BleManager.getInstance(mContext).getStatus() == 2) {
                // The "popup" payload triggers the light rebind of this row.
                notifyItemChanged(mPosition,"popup");
                if (!TextUtils.isEmpty(mList.get(mPosition).getModeData())) {
                    Intent intent = new Intent(mContext, PlayModeCreateActivity.class);
                    intent.putExtra("action", "copy");
                    intent.putExtra("editMode", (Parcelable) mList.get(mPosition));
                    mContext.startActivityForResult(intent, 17);
                } else {
                    Intent intent = new Intent(mContext, PlayModeCreateActivity2.class);
                    intent.putExtra("action", "copy");
                    intent.putExtra("editMode", (Parcelable) mList.get(mPosition));
                    mContext.startActivityForResult(intent, 17);
                }

            } else {
                String hint = LanguageUtil.getLanguageByKey(mContext, "noConnectedDevice");
                ToastUtil.showShortToastCenter(mContext, hint);
            }
        }
    }

    /**
     * 更多-编辑
     */
    class OnEditClickListener implements View.OnClickListener {
        private int mPosition;

        public OnEditClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Follows the same status check and screen choice as copy, but sends action "edit".
            if (BleManager.getInstance(mContext).getStatus() == 2) {
                notifyItemChanged(mPosition,"popup");
                if (!TextUtils.isEmpty(mList.get(mPosition).getModeData())) {
                    Intent intent = new Intent(mContext, PlayModeCreateActivity.class);
                    intent.putExtra("action", "edit");
                    intent.putExtra("editMode", (Parcelable) mList.get(mPosition));
                    mContext.startActivityForResult(intent, 17);
                } else {
                    Intent intent = new Intent(mContext, PlayModeCreateActivity2.class);
                    intent.putExtra("action", "edit");
                    intent.putExtra("editMode", (Parcelable) mList.get(mPosition));
                    mContext.startActivityForResult(intent, 17);
                }


            } else {
                String hint = LanguageUtil.getLanguageByKey(mContext, "noConnectedDevice");
                ToastUtil.showShortToastCenter(mContext, hint);
            }
        }
    }

    /**
     * 更多-删除
     */
    class OnDelClickListener implements View.OnClickListener {
        private int mPosition;

        public OnDelClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Nothing is deleted on this tap. The confirm button sends "del" and closes the
            // dialog, and the row is removed only after the server reports success.
            notifyItemChanged(mPosition,"popup");
            DialogUtil.showConfirmDialog(mContext, "prompt", "deleteMode", null, "confirm", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playModeAction(mPosition, "del");
                    DialogUtil.dismissDialog();
                }
            });
        }
    }

    /**
     * 更多-投稿
     */
    class OnShareClickListener implements View.OnClickListener {
        private int mPosition;

        public OnShareClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            notifyItemChanged(mPosition,"popup");
            // The confirm button sends "share". On success the mode's shared flag becomes 1 and a
            // "complete" toast shows, but the row is not rebound.
            DialogUtil.showConfirmDialog(mContext, "prompt", "shareMode", null, "confirm", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playModeAction(mPosition, "share");
                    DialogUtil.dismissDialog();
                }
            });
        }
    }

    /**
     * 更多-重命名
     */
    class OnRenameClickListener implements View.OnClickListener {
        private int mPosition;

        public OnRenameClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            notifyItemChanged(mPosition,"popup");
            // The dialog is prefilled with the current name. The entered text goes to the server
            // as the name argument, and the local name changes only after success.
            DialogUtil.showEditDialog2(mContext, LanguageUtil.getLanguageByKey(mContext,"modeName"), mList.get(mPosition).getModeName(), null, null, new DialogUtil.OnEditContentCallback() {
                @Override
                public void onEditContent(String content) {
                    playModeAction(mPosition, "rename", content);
                }
            });
        }
    }

    /**
     * 更多-举报
     */
    class OnReportClickListener implements View.OnClickListener {
        private int mPosition;

        public OnReportClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            notifyItemChanged(mPosition,"popup");
            // The dialog subclass overrides btnSubmit to report this row's mode id with the chosen
            // reason and extra text.
            new ReportSelectDialog(mContext) {
                @Override
                public void btnSubmit(String complaintReason, String userOtherInfo) {
                    complaint(mList.get(mPosition).getModeId(), complaintReason, userOtherInfo);
                }
            }.showDialog();
        }
    }

    /**
     * 更多-收藏/添加收藏
     */
    class OnCollectClickListener implements View.OnClickListener {
        private int mPosition;

        public OnCollectClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            notifyItemChanged(mPosition,"popup");
            // The request follows the current collected flag, so repeated taps toggle. Note that
            // the request word is "collect", not the menu label "addCollect".
            if (mList.get(mPosition).getCollected() == 1) {
                playModeAction(mPosition, "uncollect");
            } else {
                playModeAction(mPosition, "collect");
            }
        }
    }

    /**
     * Overload for actions that carry no name; passes null.
     */
    private void playModeAction(final int position, final String actionString) {
        playModeAction(position, actionString, null);
    }

    /**
     * 点赞、收藏、重命名、投稿
     */
    private void playModeAction(final int position, final String actionString, final String name) {
        // The token is read from SharedPreferences on every call. The request runs on the io
        // scheduler and the result is handled on the main thread, where the list and adapter are
        // changed.
        String mToken = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().playModeAction(mToken, mList.get(position).getModeId(), actionString, name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayModeActionModel>(MyApplication.getApplication(), mContext.progressDialog, true) {
                    @Override
                    protected void onSuccess(PlayModeActionModel data) {
                        // Nothing changes locally unless getSuccess is 1. Counts come from the
                        // server reply instead of being adjusted locally, so collecting a mode
                        // that shows 4 sets collected to 1 and then shows whatever count the
                        // server returns.
                        if (data.getSuccess() == 1) {
                            if ("like".equals(actionString)) {
                                mList.get(position).setLiked(1);
                                mList.get(position).setLikeCount(data.getLikeCount());
                                // The "" payload routes this refresh through the light bind path,
                                // which updates the name and counts.
                                notifyItemChanged(position,"");
                            } else if ("unlike".equals(actionString)) {
                                mList.get(position).setLiked(0);
                                mList.get(position).setLikeCount(data.getLikeCount());
                                notifyItemChanged(position,"");
                            } else if ("collect".equals(actionString)) {
                                mList.get(position).setCollected(1);
                                mList.get(position).setCollectCount(data.getCollectCount());
                                notifyItemChanged(position,"");
                            } else if ("uncollect".equals(actionString)) {
                                mList.get(position).setCollected(0);
                                mList.get(position).setCollectCount(data.getCollectCount());
                                notifyItemChanged(position,"");
                            } else if ("rename".equals(actionString)) {
                                mList.get(position).setModeName(name);
                                notifyItemChanged(position,"");
                            } else if ("share".equals(actionString)) {
                                mList.get(position).setShared(1);
                                String tip = LanguageUtil.getLanguageByKey(mContext, "complete");
                                ToastUtil.showShortToastCenter(mContext, tip);
                            } else if ("del".equals(actionString)) {
                                // Removing the item and calling notifyItemRemoved animates it
                                // away. The range change from position then rebinds the shifted
                                // rows so their captured positions update. For example, deleting
                                // row 2 of 5 leaves 4 items, and former rows 3 and 4 rebind as 2
                                // and 3.
                                mList.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, mList.size());
                                String tip = LanguageUtil.getLanguageByKey(mContext, "complete");
                                ToastUtil.showShortToastCenter(mContext, tip);
                            }
                        }
                    }
                });
    }

    /**
     * 举报
     */
    private void complaint(int modeId, String complaintReason, String userOtherInfo) {
        // Sends the complaint with target type "playMode" and the user's reason and extra text. On
        // success it shows the text for "reportedSuccess". Unlike playModeAction, RxSubscribe
        // receives mContext here rather than the application.
        String mToken = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().complaint(mToken, modeId, "playMode", complaintReason, userOtherInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(mContext, mContext.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel data) {
                        if (data.getSuccess() == 1) {
                            String tip = LanguageUtil.getLanguageByKey(mContext, "reportedSuccess");
                            ToastUtil.showShortToastCenter(mContext, tip);
                        }
                    }
                });
    }
}
