/*
 * Shows item_language rows with each LanguageModel's name, plus a check mark beside the one whose
 * iso code matches LanguageUtil's current language. Taps on the name text, not the whole row, go
 * to the optional listener as the bound position. The mark is worked out again on every bind, so
 * after the current language changes, notifyDataSetChanged moves it to the new row.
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
import com.melnotra.melnotra_zh.listener.CustomClickListener;
import com.melnotra.melnotra_zh.model.LanguageModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;

import java.util.List;

//语言列表（当前语言带选中标识）
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.MyViewHolder> {

    private Context mContext;
    private List<LanguageModel> mList;
    private OnItemClickListener onItemClickListener;

    public LanguageAdapter(Context context, List<LanguageModel> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_language, parent, false));
    }

    /**
     * Both visibility branches are set because a recycled holder may still show the mark from
     * another row.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        //当前语言显示选中标识
        if (mList.get(position).getIso().equals(LanguageUtil.getCurrLanguage(mContext))) {
            holder.mItemImgLanguageConfirm.setVisibility(View.VISIBLE);
        } else {
            holder.mItemImgLanguageConfirm.setVisibility(View.GONE);
        }
        //设置语言
        holder.mItemTxtLanguage.setText(mList.get(position).getName());
        //选中语言
        holder.mItemTxtLanguage.setOnClickListener(new CustomClickListener() {
            // Fires only when a listener is set; the position is the one captured at this bind.
            @Override
            public void onSingleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holder for one row: the language name text, which also takes the tap, and the check mark
     * image.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        //语言
        private TextView mItemTxtLanguage;
        //选中按钮
        private ImageView mItemImgLanguageConfirm;

        public MyViewHolder(View itemView) {
            super(itemView);
            mItemTxtLanguage = itemView.findViewById(R.id.item_txt_language);
            mItemImgLanguageConfirm = itemView.findViewById(R.id.item_img_language_confirm);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
