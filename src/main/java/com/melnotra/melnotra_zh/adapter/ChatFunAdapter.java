/*
 * Lists chat function entries, each with an icon and a name from ChatFunModel, in a RecyclerView.
 * A tap hands the entry's type string to an optional listener. Three public TYPE_ string constants
 * are declared here for callers, but the adapter itself never reads them. The list passed to the
 * constructor is held by reference and read on every bind.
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
import com.melnotra.melnotra_zh.model.ChatFunModel;

import java.util.List;

public class ChatFunAdapter extends RecyclerView.Adapter<ChatFunAdapter.ViewHolder> {
    
    private Context mContext;
    private List<ChatFunModel> mList;

    public static final String TYPE_REMOTE = "fun_type_remote";

    public static final String TYPE_CAMERA = "fun_type_camera";

    public static final String TYPE_IMG = "fun_type_img";
    // 定义接口
    public interface OnItemClickListener {

        /**
         * Receives the getType value of the tapped entry, not its position.
         */
        void onItemClick(String funType);

    }

    // 声明自定义的监听接口
    private ChatFunAdapter.OnItemClickListener onItemClickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_fun,parent,false));
    }

    public ChatFunAdapter(Context context,List<ChatFunModel> list){
        mContext=context;
        mList=list;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.txt_name.setText(mList.get(position).getName());
        // getIcon must return a drawable resource id, because it is passed straight to
        // setImageResource.
        holder.img_logo.setImageResource(mList.get(position).getIcon());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener!=null){
                    // Looks up the entry at the bound position when the tap happens and passes its
                    // type. Nothing happens until a listener is set.
                    onItemClickListener.onItemClick(mList.get(position).getType());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Holds the icon and name views, found once for each inflated item_chat_fun row.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView img_logo;
        private TextView txt_name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            img_logo=itemView.findViewById(R.id.img_logo);
            txt_name=itemView.findViewById(R.id.txt_name);
        }
    }

    /**
     * Replaces any earlier listener. Passing null makes taps do nothing.
     */
    public void setOnItemClickListener(ChatFunAdapter.OnItemClickListener listener){

        this.onItemClickListener = listener;
    }
}
