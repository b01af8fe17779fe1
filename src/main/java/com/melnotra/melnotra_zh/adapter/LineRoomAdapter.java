/*
 * Turns a list of SocketRoomModel rooms into RecyclerView rows showing the host avatar and name,
 * the room name, id and occupancy, plus a lock icon for rooms that are not public. The adapter
 * keeps the caller's list by reference, so changes to that list show up once the adapter is
 * notified. A tap on a row's enter text is passed to the registered OnItemClickListener with that
 * row's position.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.socket.SocketRoomModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class LineRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_EMPTY = 0;
    public static final int VIEW_TYPE_ITEM = 1;
    /**
     * Stays null until setOnItemClickListener is called; taps made before then are ignored.
     */
    private OnItemClickListener onItemClickListener;
    private Context mContext;
    /**
     * Stored as given, not copied, so getItemCount and every bind read the caller's current list.
     */
    private List<SocketRoomModel> mRoomList;


    public LineRoomAdapter(Context context, List<SocketRoomModel> roomList) {
        mContext = context;
        mRoomList = roomList;
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty type inflates empty_layout inside an anonymous ViewHolder, which
        // onBindViewHolder leaves untouched because it is not a MyViewHolder.
        if (viewType == VIEW_TYPE_EMPTY) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.empty_layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_line_room, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            MyViewHolder hd = (MyViewHolder) holder;
            // The placeholder head icon shows while the avatar loads.
            Glide.with(mContext).load(mRoomList.get(position).getUserHeadIcon())
                    .placeholder(R.mipmap.ic_personal_head).into(hd.mImgUserHead);

            hd.mTxtUserName.setText(mRoomList.get(position).getUserName());
            hd.mTxtRoomName.setText(mRoomList.get(position).getRoomName());
            hd.mTxtRoomId.setText("" + mRoomList.get(position).getRoomId());
            // Shows occupancy as count and limit joined by a dash, for example 3 users out of a
            // limit of 8 shows "3-8".
            hd.mTxtUserCount.setText(mRoomList.get(position).getUserCount() + "-" + mRoomList.get(position).getUserLimit());

            // Only a value of 1 hides the lock, and any other value shows it. Both branches are
            // set because recycled holders keep the visibility from their previous row.
            if (mRoomList.get(position).getIsPublic() == 1) {
                hd.mImgRoomLock.setVisibility(View.GONE);
            } else {
                hd.mImgRoomLock.setVisibility(View.VISIBLE);
            }

            hd.mTxtEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        // Passes the position captured when the row was bound, so it can be stale
                        // if the list changes without a rebind.
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mRoomList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the room layout, whatever the list holds.
        return VIEW_TYPE_ITEM;
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLayout;
        private CircleImageView mImgUserHead;
        private ImageView mImgRoomLock;
        private TextView mTxtUserName;
        private TextView mTxtRoomName;
        private TextView mTxtRoomId;
        private TextView mTxtEnter;
        private TextView mTxtUserCount;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.item_line_room_layout);
            mImgUserHead = itemView.findViewById(R.id.item_line_room_img_user_head);
            mImgRoomLock = itemView.findViewById(R.id.item_line_room_img_room_lock);
            mTxtUserName = itemView.findViewById(R.id.item_line_room_txt_user_name);
            mTxtRoomName = itemView.findViewById(R.id.item_line_room_txt_room_name);
            mTxtRoomId = itemView.findViewById(R.id.item_line_room_txt_room_id);
            mTxtUserCount = itemView.findViewById(R.id.item_line_room_txt_user_count);
            mTxtEnter = itemView.findViewById(R.id.item_line_room_txt_enter);

            // Sets the enter label from LanguageUtil under the key "joinButton" once, when the
            // holder is created, rather than on each bind.
            LanguageUtil.setText(mContext,mTxtEnter,"joinButton");
        }
    }


    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
