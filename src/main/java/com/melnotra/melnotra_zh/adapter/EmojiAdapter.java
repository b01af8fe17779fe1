/*
 * Loads a list of Unicode code points from the asset file EmojiList.json once, in the constructor,
 * and shows each one as a single-character text cell. A tap passes that cell's text to the
 * optional listener. getJson reads the asset as text and Gson turns it into an EmojiModel, whose
 * array becomes the backing list. Any exception during loading or parsing is caught, and the list
 * then stays empty, so the grid shows no cells.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.EmojiModel;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiAdapter
        extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

    private Context mContext;
    private List<EmojiModel.Emoji> mList;
    private Gson gson;
    private OnItemCLickListener onItemCLickListener;

    public EmojiAdapter(Context context) {

        this.mContext = context;

        // Set up before the try so that a failed load leaves an empty list rather than null, and
        // getItemCount returns 0.
        mList = new ArrayList<>();

        gson = new Gson();

        try {
            String json = getJson("EmojiList.json", mContext);
            List<EmojiModel.Emoji> data = Arrays.asList(gson.fromJson(json, EmojiModel.class).getEmoji_list());
            // Arrays.asList returns a fixed-size view over the array; copying it gives the adapter
            // an ordinary resizable ArrayList.
            mList = new ArrayList<>(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnItemCLickListener(OnItemCLickListener onItemCLickListener) {
        this.onItemCLickListener = onItemCLickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_emoji, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Character.toChars turns an int code point into one char or a surrogate pair; for example
        // 0x1F600 becomes two chars that display as one emoji.
        holder.mItemEmoji.setText(new String(Character.toChars(mList.get(position).getUnicode())));

        holder.mItemEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemCLickListener != null) {
                    // The listener gets the rendered string rather than the code point; with no
                    // listener set the tap is only logged.
                    onItemCLickListener.onItemClick(holder.mItemEmoji.getText().toString());
                }
                LogUtil.e("mItemEmoji position:" + position + ", 内容：" + holder.mItemEmoji.getText().toString());
            }
        });
    }

    /**
     * Lines are joined with no separators, which is enough for JSON. An IOException is printed and
     * whatever text was read up to that point is returned.
     */
    public static String getJson(String fileName, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemEmoji;

        public ViewHolder(View itemView) {
            super(itemView);

            mItemEmoji = itemView.findViewById(R.id.item_emoji_txt_emoji);
        }
    }

    public interface OnItemCLickListener {
        void onItemClick(String str);
    }
}
