/*
 * Shows share targets as rows of logo and name, each built from a ShareModel in the list given at
 * construction. Binding turns the model's logo resource id into a drawable. A tap on a row passes
 * that model's share id, not its position, to the listener set through setOnItemCLickListener,
 * when one is set.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.ShareModel;

import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder>{

    private List<ShareModel> mList;
    private Context mContext;
    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private OnItemCLickListener onItemCLickListener;
    public ShareAdapter(Context context, List<ShareModel> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setOnItemCLickListener(OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // getLogoInt must return a valid drawable resource id, or the resource lookup throws.
        holder.mImgLogo.setImageDrawable(mContext.getResources().getDrawable(mList.get(position).getLogoInt()));
        holder.mTxtName.setText(mList.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemCLickListener != null) {
                    // The model is read again at tap time using the position captured during bind,
                    // and its share id is then passed on as the type.
                    onItemCLickListener.onItemClick(mList.get(position).getShareId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView mImgLogo;
        private TextView mTxtName;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgLogo = itemView.findViewById(R.id.item_share_img_logo);
            mTxtName = itemView.findViewById(R.id.item_share_txt_name);
        }
    }

    public interface OnItemCLickListener {
        void onItemClick(int type); // 分享类型
    }
}
