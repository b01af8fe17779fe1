/*
 * Lists text options, each with a radio-style image, and keeps at most one of them chosen. Tapping
 * a row's image stores that row's index and rebinds the whole list, so the previous choice returns
 * to the normal image. Callers read the choice through getClickPosition, which is -1 until the
 * first tap.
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

import java.util.List;

public class ReportSelectAdapter extends RecyclerView.Adapter<ReportSelectAdapter.ViewHolder> {

    private Context mContext;
    private List<String> mList;
    private int clickPosition = -1;



    public ReportSelectAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mList = list;
    }

    public int getClickPosition() {
        return clickPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_report_select, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mTxtItem.setText(mList.get(position));

        // Every bind sets the image explicitly because a recycled holder may still show the
        // checked image from another row.
        if(clickPosition == position){
            holder.mImgButton.setImageResource(R.mipmap.radio_checked);
        }else{
            holder.mImgButton.setImageResource(R.mipmap.radio_normal);
        }

        holder.mImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is the one captured when this holder was bound. notifyDataSetChanged
                // rebinds all rows, so both the old and the new choice redraw.
                clickPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImgButton;
        private TextView mTxtItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mImgButton = itemView.findViewById(R.id.img_button);
            mTxtItem = itemView.findViewById(R.id.txt_item);
        }
    }
}
