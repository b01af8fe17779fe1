/*
 * Shows a list of BlackModel.User entries as selectable rows with an avatar, a name, a gender icon
 * and a check mark, and reports how many rows are selected. Tapping a row flips that user's
 * checked flag in the shared list and swaps the check image at once, without a notify call. If a
 * listener is set, the tap then rescans the whole list and reports the checked count. Tapping the
 * avatar opens that user's profile through IntentUtil. The checked state is stored in the model
 * objects, so a row that is rebound after scrolling shows the stored state.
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

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.BlackModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import java.util.List;

public class BlackAdapter extends RecyclerView.Adapter<BlackAdapter.ViewHolder> {
    
    private Context mContext;
    /**
     * Held by reference, so the checked flags written on a tap change the caller's own objects and
     * the caller can read the selection from them.
     */
    private List<BlackModel.User> mList;
    
    /**
     * Optional. It receives the total checked count after each toggle.
     */
    private OnSelectedChangeListener onSelectedChangeListener;
    
    public BlackAdapter(Context context,List<BlackModel.User> data){
        this.mContext = context;
        this.mList =data;
    }
    
    public interface OnSelectedChangeListener{
        
        void onSelectedChange(int number);
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_black,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Glide loads getHeadIcon into the avatar and shows ic_personal_head until the image
        // arrives.
        Glide.with(mContext).load(mList.get(position).getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(holder.mImgHead);
        holder.mImgHead.setKing(mList.get(position).getKing(), mContext, mList.get(position).getGradeIcon());
        holder.mTxtName.setText(mList.get(position).getName());
        
        // Only the value 1 counts as checked. Any other value shows the empty box.
        if (mList.get(position).getChecked() == 1){
            holder.mImgSelected.setImageResource(R.mipmap.check_checked);
        } else {
            holder.mImgSelected.setImageResource(R.mipmap.check_normal);
        }

        // Gender 2 and gender 1 each have their own icon. Every other value, including 0, gets the
        // women icon.
        if (mList.get(position).getGender() == 2){
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_transgender));
        }else if (mList.get(position).getGender() ==1){
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_men));
        }else {
            holder.mImgGender.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_details_women));
        }

        holder.mImgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
               // Opens the profile of the user at the bound position. This is separate from the
               // row tap, which toggles selection.
               IntentUtil.startUserInfoActivity(mContext,mList.get(position).getUserId());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 1 and 0. Any value other than 1 becomes 1.
                if (mList.get(position).getChecked() == 1){
                    mList.get(position).setChecked(0);
                    holder.mImgSelected.setImageResource(R.mipmap.check_normal);
                }else {
                    mList.get(position).setChecked(1);
                    holder.mImgSelected.setImageResource(R.mipmap.check_checked);
                }
                
                if (onSelectedChangeListener != null){
                    // The count is recomputed over the whole list instead of kept as a running
                    // total, so it matches the flags as they are now. For example, tapping a
                    // fourth unchecked user when three of five are checked reports 4. Each tap
                    // costs one pass over the list.
                    int checkedNumber = 0;
                    for (int i = 0;i<mList.size();i++){
                        if (mList.get(i).getChecked() == 1){
                            checkedNumber++;
                        }
                    }
                    onSelectedChangeListener.onSelectedChange(checkedNumber);
                }
            }
        });
        
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
    
    /**
     * Finds the avatar, name, gender and check views once for each inflated item_black row.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        
        private CircleImageView mImgHead;
        private TextView mTxtName;
        private ImageView mImgGender;
        private ImageView mImgSelected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImgHead = itemView.findViewById(R.id.item_black_img_head);
            mTxtName = itemView.findViewById(R.id.item_black_txt_name);
            mImgGender = itemView.findViewById(R.id.item_black_img_gender);
            mImgSelected = itemView.findViewById(R.id.item_black_img_selected);
        }
    }
    
    /**
     * Replaces any earlier listener. Passing null stops count reports, but taps still toggle the
     * flags.
     */
    public void setOnSelectedChangeListener(OnSelectedChangeListener listener){
        this.onSelectedChangeListener = listener;
    }
}
