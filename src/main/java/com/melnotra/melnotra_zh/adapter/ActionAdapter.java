/*
 * Shows a list of ActionModel entries in a RecyclerView, one item_action row each with a logo, a
 * name and a dot that marks new entries. The adapter keeps a reference to the caller's list rather
 * than a copy, so every bind reads its current contents. Row taps go to an optional listener,
 * which receives the row position. The payload overload of onBindViewHolder lets a partial update
 * refresh only the dot without rebinding the logo and name.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.ActionModel;

import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {
    
    private Context mContext;
    /**
     * Read on every bind and by getItemCount, so changes to this list show only after the caller
     * sends a notify call.
     */
    private List<ActionModel> mList;
    
    public ActionAdapter(Context context,List<ActionModel> data){
        this.mContext = context;
        this.mList = data;
    }
    
    /**
     * Stays null until it is set, and taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;
    
    public interface OnItemClickListener{
        
        void onItemClick(int position);
        
    }

    /**
     * Replaces any earlier listener. Passing null turns off click reporting.
     */
    public void setOnItemCLickListener(OnItemClickListener listener){

        this.onItemClickListener = listener;
    }
    
    
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_action,parent,false));
    }

    /**
     * RecyclerView passes a non-empty payload list when an item is changed with a payload, for
     * example notifyItemChanged(pos, anything). In that case only the new-dot visibility is
     * refreshed. An empty payload list falls back to the full bind below.
     */
    @Override
    public void onBindViewHolder(@NonNull ActionAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()){
            onBindViewHolder(holder,position);
        } else {
            if (mList.get(position).isNew()) {
                holder.mImgDot.setVisibility(View.VISIBLE);
            } else {
                holder.mImgDot.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ActionAdapter.ViewHolder holder, final int position) {
        
        // getLogoInt must return a drawable resource id. An id that does not exist makes the
        // Resources lookup throw.
        holder.mImgLogo.setImageDrawable(mContext.getResources().getDrawable(mList.get(position).getLogoInt()));
        
        holder.mTxtName.setText(mList.get(position).getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null){
                    // Reports the position this row was bound with.
                    onItemClickListener.onItemClick(position);
                }
            }
        });

        if (mList.get(position).isNew()){
            holder.mImgDot.setVisibility(View.VISIBLE);
        } else {
            holder.mImgDot.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
    
    /**
     * Finds the three child views once for each inflated row, so later binds do not search the
     * layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        
        private ImageView mImgLogo;
        private TextView mTxtName;
        private ImageView mImgDot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImgLogo = itemView.findViewById(R.id.item_action_img_logo);
            mTxtName = itemView.findViewById(R.id.item_action_txt_name);
            mImgDot = itemView.findViewById(R.id.item_action_img_dot);
        }
    }
}
