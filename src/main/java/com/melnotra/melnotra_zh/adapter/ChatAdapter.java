/*
 * Renders a chat conversation in a RecyclerView from a message list that the caller owns and the
 * adapter reads by index. getItemViewType picks one of five row layouts from each message's type,
 * direction and revoke flag. A full bind fills in time separators, avatars, text, image or voice
 * content and send-status icons, while a bind with payloads only refreshes status icons, revoke
 * text or call-summary text. One MediaPlayer serves every voice row, and playPosition marks the
 * row whose play icon animates. A shared popup opens on long-press, and its copy, delete and
 * revoke actions go to an outside OnActionClickListener.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melnotra.melnotra_zh.ChatActivity;
import com.melnotra.melnotra_zh.PersonalDetailsActivity2;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.UserDetailsActivity2;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.SocketManager;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.MessageModel;
import com.melnotra.melnotra_zh.popup.ChatAttachPopup;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.ModeTimeUtil;
import com.melnotra.melnotra_zh.utils.TimeUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The adapter is also the MediaPlayer's prepared and completion listener, so playback starts and
 * stops through the callbacks below rather than through the caller.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Used to inflate rows, load images through Glide and start activities; the retry click on the
     * error icon casts it to ChatActivity, so that click needs the adapter to have been built with
     * a ChatActivity.
     */
    private Context mContext;
    /**
     * Used only once, to scroll to the last row after its image first finishes loading.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * The caller's list itself is stored, not a copy, so any change the caller makes must be
     * followed by a notify call before the next bind or click reads an index.
     */
    private List<MessageModel.Message> mChatList;
    /**
     * Index of the voice row now playing, or -1 for none; a bind compares it with its own position
     * to decide whether to start the play animation.
     */
    private int playPosition=-1;
    //语音消息播放器
    private MediaPlayer mediaPlayer;

    /**
     * Once set to false, later image loads in the last row no longer scroll the list.
     */
    private boolean isFirstLoad=true;

    /**
     * Parses message dates in the yyyy-MM-dd HH:mm:ss form as UTC; both the time-separator logic
     * and the revoke time limit read dates through it.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A single popup shared by all rows; each long-press reconfigures it for the pressed row, and
     * each full bind dismisses it.
     */
    private ChatAttachPopup mChatAttachPopup;
    public ChatAdapter(Context context,LinearLayoutManager layoutManager,List<MessageModel.Message> list) {
        this.mContext=context;
        this.mLayoutManager=layoutManager;
        this.mChatList=list;
        mChatAttachPopup =new ChatAttachPopup(mContext);
        //设置utc时区
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    /**
     * Order matters: "remoteplay" is checked first, so a revoked remoteplay message still gets a
     * call row, and revoke is checked before direction. For example, a text message with revoke 1
     * and androidSend 1 returns 2, not 1, and a remoteplay message whose androidSend is neither 0
     * nor 1 falls through to the later checks.
     */
    @Override
    public int getItemViewType(int position) {
        if ("remoteplay".equals(mChatList.get(position).getType()) && mChatList.get(position).getAndroidSend()==1) {
            return 3;
        }else if ("remoteplay".equals(mChatList.get(position).getType()) && mChatList.get(position).getAndroidSend()==0) {
            return 4;
        }else if (mChatList.get(position).getRevoke()==1){
            return 2;
        }else if (mChatList.get(position).getAndroidSend() == 1) {
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Maps view types to layouts: 4 and 3 are the left and right remoteplay rows, 2 the revoke
     * row, 1 the right row, and any other value the left row.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType==4){
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_remote_left,parent,false));
        }else if (viewType == 3) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_remote_right, parent, false));
        }else if (viewType==2){
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_revoke, parent, false));
        }else if (viewType == 1) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_right, parent, false));
        }else {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_left, parent, false));
        }
    }

    /**
     * Called for partial updates; with no payload it falls back to the full bind. With a payload
     * it only touches status icons, revoke text or call text, and does not reload images or reset
     * listeners.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder,position);
        }else {
            // Logs the position and status of each partial update.
            LogUtil.e("adapter position:"+position+", status:"+mChatList.get(position).getStatus());
            // Remoteplay rows only have their call-summary text refreshed.
            if (getItemViewType(position) == 3 || getItemViewType(position)==4) {
                notifyItemReject(holder,position);
            }else {
                if (mChatList.get(position).getRevoke()==0){
                    // Views are null-checked here because the holder looks up every id in
                    // whichever layout it inflated. Status 0 hides both icons, 1 shows the
                    // progress bar, and 2 or 3 show the error icon; any other value leaves both
                    // icons as they were.
                    if (mChatList.get(position).getStatus() == 0) {
                        if (holder.mItemProgress!=null){
                            holder.mItemProgress.setVisibility(View.INVISIBLE);
                        }
                        if (holder.mItemImgError!=null){
                            holder.mItemImgError.setVisibility(View.INVISIBLE);
                        }
                    } else if (mChatList.get(position).getStatus() == 1) {
                        if (holder.mItemProgress!=null){
                            holder.mItemProgress.setVisibility(View.VISIBLE);
                        }
                        if (holder.mItemImgError!=null){
                            holder.mItemImgError.setVisibility(View.INVISIBLE);
                        }
                    } else if (mChatList.get(position).getStatus() == 2 || mChatList.get(position).getStatus() == 3) {
                        if (holder.mItemProgress!=null){
                            holder.mItemProgress.setVisibility(View.INVISIBLE);
                        }
                        if (holder.mItemImgError!=null){
                            holder.mItemImgError.setVisibility(View.VISIBLE);
                        }
                    }
                }else if (mChatList.get(position).getRevoke()==1){
                    // The user's own revoked message gets a fixed phrase; someone else's gets a
                    // phrase with the sender's name in it.
                    if (mChatList.get(position).getAndroidSend() == 1){
                        if (holder.mItemTxtRevoke!=null){
                            LanguageUtil.setText(mContext,holder.mItemTxtRevoke,"uRevokeMessage");
                        }
                    }else {
                        String content=LanguageUtil.getLanguageByKey(mContext,"revokeMessage");
                        // "***" in the looked-up text is replaced with the sender's name; when the
                        // name is null, the placeholder text is shown unchanged.
                        if (mChatList.get(position).getName() != null)  content=content.replace("***",mChatList.get(position).getName());
                        if (holder.mItemTxtRevoke!=null){
                            holder.mItemTxtRevoke.setText(content);
                        }
                    }
                }

            }
        }
    }

    /**
     * Picks the call-summary text from the reject code and the direction. For code 3, the message
     * whose msgId equals SocketManager's current msgId shows "playing"; otherwise a voiceLength of
     * 0 shows an interrupted notice, and any other value shows the playTime label plus the
     * formatted length. Codes 2 and 1 and any other value each pick one of two phrases, depending
     * on whether androidSend is 1.
     */
    private void notifyItemReject(ViewHolder holder, int position) {
        if (mChatList.get(position).getReject() == 3) {
            if (mChatList.get(position).getMsgId()== SocketManager.getInstance().getMsgId()){
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"playing");
            }else {
                if (mChatList.get(position).getVoiceLength() == 0) {
                    LanguageUtil.setText(mContext,holder.mItemTxtContent,"interruptedPlay");
                } else {
                    // The label and the formatted duration are joined with a single space.
                    String value=LanguageUtil.getLanguageByKey(mContext,"playTime");
                    holder.mItemTxtContent.setText(value + " " + ModeTimeUtil.formatMilliTime(mChatList.get(position).getVoiceLength()));
                }
            }
        } else if (mChatList.get(position).getReject() == 2) {
            if (mChatList.get(position).getAndroidSend()==1){
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"cancelled");
            }else {
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"otherClosed");
            }
        } else if (mChatList.get(position).getReject() == 1) {
            if (mChatList.get(position).getAndroidSend()==1){
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"otherDeclined");
            }else {
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"rejected");
            }
        }else {
            if (mChatList.get(position).getAndroidSend()==1){
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"otherNoAnswer");
            }else {
                LanguageUtil.setText(mContext,holder.mItemTxtContent,"cancelled");
            }
        }
    }

    /**
     * Full bind; every view a recycled holder may have changed is reset or set again, so stale
     * content from another message does not show.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Any rebind, including the notifyDataSetChanged after a voice tap or a retry, closes an
        // open long-press popup.
        if (mChatAttachPopup !=null){
            mChatAttachPopup.dissPop();
        }
        // Hidden first because holders are reused; it becomes visible only by one of the branches
        // below.
        holder.mItemTxtSendTime.setVisibility(View.GONE);
        try {
            // Row 0 always tries to show its time. Later rows show theirs only when more than five
            // minutes passed since the previous message: a row sent 360000 ms after the previous
            // one shows it, while exactly 300000 ms does not. A parse failure is caught and leaves
            // the time hidden.
            if (position>0){
                Date date1=sdf.parse(mChatList.get(position).getDate());
                Date date2=sdf.parse(mChatList.get(position-1).getDate());
                if (date1!=null && date2!=null){
                    // 5*60*1000 is 300000 ms.
                    if (date1.getTime()-date2.getTime()>5*60*1000){
                        holder.mItemTxtSendTime.setText(TimeUtil.utc2Local(mChatList.get(position).getDate()));
                        holder.mItemTxtSendTime.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                holder.mItemTxtSendTime.setText(TimeUtil.utc2Local(mChatList.get(position).getDate()));
                holder.mItemTxtSendTime.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Remoteplay rows get no long-press menu, content or status icons; they only get call
        // text, avatar and avatar click.
        if (getItemViewType(position) == 3 || getItemViewType(position) ==4){
            notifyItemReject(holder,position);
            if (mChatList.get(position).getAndroidSend()==1){
                // The user's own messages take avatar and badge from the application's user model;
                // if that model is null, nothing is loaded into the avatar.
                if (MyApplication.getApplication().getmUserModel() != null) {
                    Glide.with(mContext).load(MyApplication.getApplication().getmUserModel().getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mItemImgHead);
                    holder.mItemImgHead.setKing(MyApplication.getApplication().getmUserModel().getKing(), mContext, MyApplication.getApplication().getmUserModel().getGradeIcon());
                }
            }else {
                Glide.with(mContext).load(mChatList.get(position).getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mItemImgHead);
                holder.mItemImgHead.setKing(mChatList.get(position).getKing(),mContext, mChatList.get(position).getGradeIcon());
            }
            // The user's own avatar opens PersonalDetailsActivity2, and anyone else's opens
            // UserDetailsActivity2 with the userId extra; the message is read at the position
            // captured when the row was bound.
            holder.mItemImgHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChatList.get(position).getAndroidSend()==1){
                        Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                        mContext.startActivity(intent);
                    }else {
                        Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                        intent.putExtra("userId", mChatList.get(position).getUserId());
                        mContext.startActivity(intent);
                    }
                }
            });
        }else {
            // A normal, non-revoked message in a left or right layout; revoked ones only get their
            // revoke text set, in the branch at the end.
            if (mChatList.get(position).getRevoke()==0){
                // One listener is shared by the text, image and voice views, so a long-press on
                // any of them opens the popup for this position.
                OnRevokeClickListener onRevokeClickListener=new OnRevokeClickListener(position);
                holder.mItemTxtContent.setOnLongClickListener(onRevokeClickListener);
                holder.mItemImgContent.setOnLongClickListener(onRevokeClickListener);
                holder.mItemLayoutVoice.setOnLongClickListener(onRevokeClickListener);
                // Avatar source follows the same rule as for remoteplay rows.
                if (mChatList.get(position).getAndroidSend()==1){
                    if (MyApplication.getApplication().getmUserModel() != null) {
                        Glide.with(mContext).load(MyApplication.getApplication().getmUserModel().getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mItemImgHead);
                        holder.mItemImgHead.setKing(MyApplication.getApplication().getmUserModel().getKing(), mContext, MyApplication.getApplication().getmUserModel().getGradeIcon());
                    }
                }else {
                    Glide.with(mContext).load(mChatList.get(position).getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mItemImgHead);
                    holder.mItemImgHead.setKing(mChatList.get(position).getKing(),mContext, mChatList.get(position).getGradeIcon());
                }

                // Clears the bitmap and tag before any new load, so a recycled holder does not
                // show the previous message's picture while this one loads.
                holder.mItemImgContent.setImageBitmap(null);
                holder.mItemImgContent.setTag(null);
                // Content views are switched with visibility, so exactly one of text, image or
                // voice shows per row.
                if ("image".equals(mChatList.get(position).getType())) {
                    holder.mItemTxtContent.setVisibility(View.GONE);
                    holder.mItemImgContent.setVisibility(View.VISIBLE);
                    holder.mItemLayoutVoice.setVisibility(View.GONE);
                    RequestOptions options=new RequestOptions();
                    // Replaces the empty options just made with a transform that rounds the
                    // corners by 30 px.
                    options=RequestOptions.bitmapTransform(new RoundedCorners(30));

                    // A local path, when set, is used as the image source; otherwise the message
                    // content is used.
                    String path=mChatList.get(position).getLocalPath();
                    if (TextUtils.isEmpty(path)){
                        path=mChatList.get(position).getContent();
                    }
                    String finalPath = path;
                    // The tag records which path this holder expects now, so the async callback
                    // can tell when the holder has since been bound to another image.
                    holder.mItemImgContent.setTag(finalPath);
                    // The bitmap is loaded into a custom target rather than straight into the
                    // view, so the view can be resized to the image's shape before showing it.
                    Glide.with(mContext).asBitmap()
                            .load(finalPath)
                            .apply(options)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    // Drops the result when the holder's tag no longer holds this
                                    // load's path, i.e. the holder was bound to another image
                                    // meanwhile.
                                    if (holder.mItemImgContent.getTag() != finalPath) {
                                        return;
                                    }
                                    // The width is fixed at 200dp and the height keeps the aspect
                                    // ratio: with 200dp = 600 px, a 1000x500 bitmap gives
                                    // 600*500/1000 = 300 px high.
                                    int width=resource.getWidth();
                                    int height=resource.getHeight();
                                    int scaleWidth=dp2px(200);
                                    int scaleHeight=scaleWidth*height/width;
                                    // The existing layout params are changed in place and are not
                                    // set again on the view.
                                    ViewGroup.LayoutParams lp=holder.mItemImgContent.getLayoutParams();
                                    lp.height=scaleHeight;
                                    lp.width=scaleWidth;
                                    holder.mItemImgContent.setImageBitmap(resource);
                                    // Only the last row's image, and only on its first successful
                                    // load, scrolls the list to that row, since a loaded image
                                    // changes the row height.
                                    if (position==mChatList.size()-1 && isFirstLoad){
                                        isFirstLoad=false;
                                        mLayoutManager.scrollToPositionWithOffset(position,Integer.MIN_VALUE);
                                    }
                                }
                            });

                    // Tapping an image opens a preview of every non-revoked image in the
                    // conversation, starting at the tapped one.
                    holder.mItemImgContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogUtil.e("img onClick");
                            // Paths are collected in list order using the same
                            // local-path-then-content rule. For images at rows 2, 5 and 9, tapping
                            // row 5 gives index 1; if two rows share a path, the later one sets
                            // the index.
                            List<String> imageList = new ArrayList<>();
                            int currentIndex = 0;
                            for (int i = 0; i < mChatList.size(); i++) {
                                if ("image".equals(mChatList.get(i).getType()) && mChatList.get(i).getRevoke()==0) {
                                    String path=mChatList.get(i).getLocalPath();
                                    if (TextUtils.isEmpty(path)){
                                        path=mChatList.get(i).getContent();
                                    }
                                    imageList.add(path);
                                    if (finalPath.equals(path)) {
                                        currentIndex = imageList.size() - 1;
                                    }
                                }
                            }
                            //预览会话中的全部图片，从当前点击的图片开始
                            ImagePreview.getInstance()
                                    .setContext(mContext)
                                    .setIndex(currentIndex)
                                    .setImageList(imageList)
                                    .setFolderName("melnotra_zh/image")
                                    .setEnableDragClose(true).start();
                        }
                    });
                } else if ("voice".equals(mChatList.get(position).getType())) {
                    // Voice rows show the length followed by two apostrophes; tap and animation
                    // logic for them comes further down.
                    holder.mItemTxtContent.setVisibility(View.GONE);
                    holder.mItemImgContent.setVisibility(View.GONE);
                    holder.mItemLayoutVoice.setVisibility(View.VISIBLE);
                    holder.mItemTxtTime.setText(mChatList.get(position).getVoiceLength() + "''");
                }else {
                    // Text that as a whole matches isHttpUrl becomes one clickable link; anything
                    // else is shown as plain text.
                    holder.mItemTxtContent.setVisibility(View.VISIBLE);
                    holder.mItemImgContent.setVisibility(View.GONE);
                    holder.mItemLayoutVoice.setVisibility(View.GONE);
                    if (isHttpUrl(mChatList.get(position).getContent())){
                        callService(mChatList.get(position).getContent(),holder.mItemTxtContent);
                    }else {
                        holder.mItemTxtContent.setText(mChatList.get(position).getContent());
                    }
                }


                // Same avatar navigation as for remoteplay rows.
                holder.mItemImgHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mChatList.get(position).getAndroidSend()==1){
                            Intent intent = new Intent(mContext, PersonalDetailsActivity2.class);
                            mContext.startActivity(intent);
                        }else {
                            Intent intent = new Intent(mContext, UserDetailsActivity2.class);
                            intent.putExtra("userId", mChatList.get(position).getUserId());
                            mContext.startActivity(intent);
                        }
                    }
                });

                // Unlike the partial bind, these views are used without null checks. Status 0
                // hides both icons, 1 shows progress, and 2 or 3 show the error icon.
                if (mChatList.get(position).getStatus() == 0) {
                    holder.mItemProgress.setVisibility(View.INVISIBLE);
                    holder.mItemImgError.setVisibility(View.INVISIBLE);
                } else if (mChatList.get(position).getStatus() == 1) {
                    holder.mItemProgress.setVisibility(View.VISIBLE);
                    holder.mItemImgError.setVisibility(View.INVISIBLE);
                } else if (mChatList.get(position).getStatus() == 2 || mChatList.get(position).getStatus() == 3) {
                    holder.mItemProgress.setVisibility(View.INVISIBLE);
                    holder.mItemImgError.setVisibility(View.VISIBLE);
                }
                // Status 2 resends the content through ChatActivity.msgSend, and status 3 uploads
                // the local path again through uploadFile; both pass this row's position.
                holder.mItemImgError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mChatList.get(position).getStatus()==2){
                            //消息发送失败，重新发送消息
                            ((ChatActivity)mContext).msgSend(mChatList.get(position).getType(),mChatList.get(position).getContent(),position);
                        }else if (mChatList.get(position).getStatus()==3){
                            //文件上传失败，重新上传文件
                            ((ChatActivity)mContext).uploadFile(mChatList.get(position).getType(),mChatList.get(position).getLocalPath(),position);
                        }
                        //标记为发送中
                        mChatList.get(position).setStatus(1);
                        // Status is set to 1 after either branch, and the full refresh then shows
                        // the progress bar instead of the error icon.
                        notifyDataSetChanged();
                    }
                });

                // Tapping the row that is playing stops it; tapping another row sets playPosition
                // to it, and playVoice releases any earlier player before starting.
                holder.mItemLayoutVoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.e("voice onClick");
                        // The full refresh after the toggle lets every row re-check playPosition,
                        // so the old row's animation stops and the new row's starts.
                        if (playPosition==position){
                            playPosition=-1;
                            releasePlay();
                        }else {
                            playPosition=position;
                            playVoice(mChatList.get(position).getContent());
                        }
                        notifyDataSetChanged();
                    }
                });
                // The static voice icon is set first, because a recycled holder may still hold a
                // running animation from another row.
                if (mChatList.get(position).getAndroidSend()==1){
                    holder.mItemImgPlay.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_chat_voice_right_3));
                }else {
                    holder.mItemImgPlay.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_chat_voice_left_3));
                }
                // Only the row matching playPosition swaps in the direction's animation drawable.
                if (playPosition==position){
                    if (mChatList.get(position).getAndroidSend()==1){
                        holder.mItemImgPlay.setImageResource(R.drawable.ic_chat_voice_play_right);
                    }else {
                        holder.mItemImgPlay.setImageResource(R.drawable.ic_chat_voice_play_left);
                    }
                    // The cast relies on the two play drawables being AnimationDrawable resources.
                    AnimationDrawable animationDrawable= (AnimationDrawable) holder.mItemImgPlay.getDrawable();
                    animationDrawable.start();
                }
            }else if (mChatList.get(position).getRevoke()==1){
                // Same revoke text rule as in the partial bind, without the null checks.
                if (mChatList.get(position).getAndroidSend() == 1){
                   LanguageUtil.setText(mContext,holder.mItemTxtRevoke,"uRevokeMessage");
                }else {
                    String content=LanguageUtil.getLanguageByKey(mContext,"revokeMessage");
                    if (mChatList.get(position).getName() != null)  content=content.replace("***",mChatList.get(position).getName());
                    holder.mItemTxtRevoke.setText(content);
                }
            }
        }

    }

    /**
     * Makes the whole string one link, blue (#006EF5) and underlined.
     */
    private void callService(String s,TextView textView) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);
        //给整段链接文字设置颜色和点击事件
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Only the chat content text view opens the link.
                if (widget.getId() == R.id.chat_item_txt_content){
                    Uri uri = Uri.parse(s.trim());
                    if (TextUtils.isEmpty(uri.getScheme())) {
                        uri = Uri.parse("http://" + s.trim());
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    mContext.startActivity(intent); // 启动浏览器
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#006EF5"));
                ds.setUnderlineText(true);      //显示下划线
            }
        };
        // The span covers the full string, from index 0 to its length.
        spannableStringBuilder.setSpan(clickableSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A fully transparent highlight, so the text does not stay tinted after a tap.
        textView.setHighlightColor(0x00000000);  //去除点击之后的高亮
        textView.setText(spannableStringBuilder);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());    //开始响应点击事件
    }

    /**
     * Called after prepareAsync finishes; an exception from start is only printed, and the row
     * keeps its playing state.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When playback ends, clears the playing row, frees the player and refreshes, so the animation
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playPosition=-1;
        releasePlay();
        notifyDataSetChanged();
    }

    /**
     * Looks up every view id whatever the layout; ids missing from the inflated layout leave the
     * field null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mItemImgHead;
        private TextView mItemTxtContent;
        private TextView mItemTxtRevoke;

        private ImageView mItemImgContent;

        private ProgressBar mItemProgress;
        private ImageView mItemImgError;

        private FrameLayout mItemLayoutVoice;
        private TextView mItemTxtTime;
        private ImageView mItemImgPlay;

        private TextView mItemTxtSendTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemImgHead = itemView.findViewById(R.id.chat_item_img_head);
            mItemTxtContent = itemView.findViewById(R.id.chat_item_txt_content);

            mItemImgContent = itemView.findViewById(R.id.chat_item_img_content);

            mItemProgress = itemView.findViewById(R.id.chat_item_progress);
            mItemImgError = itemView.findViewById(R.id.chat_item_img_error);

            mItemLayoutVoice = itemView.findViewById(R.id.chat_item_layout_voice);
            mItemTxtTime = itemView.findViewById(R.id.chat_item_txt_time);
            mItemImgPlay = itemView.findViewById(R.id.chat_item_img_play);

            mItemTxtSendTime = itemView.findViewById(R.id.chat_item_txt_send_time);
            // Revoke rows use their own text view id, separate from the content id.
            mItemTxtRevoke = itemView.findViewById(R.id.txt_revoke);
        }
    }

    /**
     * The count always follows the shared list, so it changes as soon as the caller edits that
     * list.
     */
    @Override
    public int getItemCount() {
        return mChatList.size();
    }

    /**
     * Returns the stored message itself, not a copy; IndexOutOfBoundsException for a bad position.
     */
    public MessageModel.Message getItem(int position){
        return mChatList.get(position);
    }

    /**
     * An empty or null path is ignored and leaves any current player running.
     */
    private void playVoice(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Releasing first keeps at most one player alive, so a new tap stops the previous clip.
        releasePlay();
        try {
            // Playback starts in onPrepared once async preparation finishes. If setDataSource
            // throws, the exception is printed and the new, unprepared player stays referenced
            // until the next release.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly; the field is nulled, so a second call does nothing.
     */
    private void releasePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Null or empty text gives false. The whole trimmed text must match: the scheme is optional,
     * and the start must be lowercase letters or digits followed by a dot, or "www". Commas,
     * semicolons and CJK ideographs are excluded from the path part.
     */
    private boolean isHttpUrl(String value) {
        if (TextUtils.isEmpty(value)){
            return false;
        }
        // matches() rather than find() means a sentence that only contains a link is not treated
        // as one.
        String regTel = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";//设置正则表达式
        Pattern pat = Pattern.compile(regTel);
        Matcher mat = pat.matcher(value.trim());
        boolean flag = mat.matches();
        return flag ? true : flag;
    }

    /**
     * Returns the first substring with an http, ftp or https scheme followed by a domain or dotted
     * IPv4 host, case-insensitively.
     */
    private String getCompleteUrl(String urls) {
        Pattern p = Pattern.compile(
                "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(urls);
        // find() must come before group(); with no match, group() throws IllegalStateException.
        m.find();
        return m.group();
    }


    //dp转px
    private int dp2px(int dp) {
        // Converts using the screen density and truncates toward zero: 200dp at density 2.0 gives
        // 400 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Long-press handler bound to one row's position, captured when the row was last bound.
     */
    class OnRevokeClickListener implements View.OnLongClickListener {

        /**
         * Also the position the popup actions report to the outside listener.
         */
        private int mPosition;

        public OnRevokeClickListener(int position) {
            this.mPosition=position;
        }

        /**
         * Reconfigures the shared popup for this row on each long-press, then shows it; returning
         * true consumes the event so no click follows.
         */
        @Override
        public boolean onLongClick(View view) {
            LogUtil.e("OnRevokeClickListener");
            // Copy is offered only for messages that are neither image nor voice.
            if ("image".equals(mChatList.get(mPosition).getType())){
                mChatAttachPopup.setShowCopy(false);
            }else if ("voice".equals(mChatList.get(mPosition).getType())){
                mChatAttachPopup.setShowCopy(false);
            }else {
                mChatAttachPopup.setShowCopy(true);
            }
            //限制撤回
            mChatAttachPopup.setShowRevoke(false);
            // Revoke is offered only for the user's own message sent less than two minutes ago: a
            // message 90000 ms old shows it, and one 130000 ms old does not. Both sides are epoch
            // milliseconds, since the date is parsed as UTC, and a parse failure leaves revoke
            // hidden.
            if (mPosition>=0){
                try {
                    Date date1=sdf.parse(mChatList.get(mPosition).getDate());
                    if (date1!=null){
                        LogUtil.e("撤回时间："+date1.toString()+", 和现在相差"+(System.currentTimeMillis() - date1.getTime()));
                        if (System.currentTimeMillis() - date1.getTime()<2*60*1000 && mChatList.get(mPosition).getAndroidSend()==1){
                            mChatAttachPopup.setShowRevoke(true);
                        }
                    }
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }
            // The listener is replaced on each long-press, so the actions refer to the row pressed
            // last. Each callback forwards this row's mPosition, not the popup's argument, and
            // does nothing but log when no outside listener is set.
            mChatAttachPopup.setOnActionClickListener(new ChatAttachPopup.OnActionClickListener() {
                @Override
                public void onCopy(int position) {
                    if (onActionClickListener !=null){
                        onActionClickListener.onCopy(mPosition);
                    }
                    LogUtil.e("复制："+mChatList.get(mPosition).getMsgId());
                }

                @Override
                public void onDelete(int position) {
                    if (onActionClickListener !=null){
                        onActionClickListener.onDelete(mPosition);
                    }
                    LogUtil.e("删除："+mChatList.get(mPosition).getMsgId());
                }

                @Override
                public void onRevoke(int position) {
                    if (onActionClickListener !=null){
                        onActionClickListener.onRevoke(mPosition);
                    }
                    LogUtil.e("撤回："+mChatList.get(mPosition).getMsgId());
                }
            });
            // Anchors the popup to the pressed view with a zero offset.
            mChatAttachPopup.showPop(mPosition,view, MeasureUtil.dip2px(mContext,0));
            return true;
        }
    }

    /**
     * Only long-press actions use this listener; set it before rows can be long-pressed, or
     * actions just log.
     */
    public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }

    /**
     * Null until set.
     */
    private OnActionClickListener onActionClickListener;

    /**
     * Each callback receives the adapter position of the row the action applies to, as captured
     * when that row was bound.
     */
    public interface OnActionClickListener{
        void onCopy(int position);

        void onDelete(int position);

        void onRevoke(int position);
    }
}
