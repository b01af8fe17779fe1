/*
 * Shows a dropdown popup that lists topic types in a vertical RecyclerView and reports the id of a
 * tapped row to a registered listener. The constructor inflates the content view once and binds an
 * adapter that reads the shared mList field, so setmList can swap the data without rebuilding any
 * views. showDownPop builds a new CommonPopupWindow around that same view on each call and places
 * it relative to the anchor view. When a listener is set, tapping a row calls it and then
 * dismisses the current window.
 */
package com.melnotra.melnotra_zh.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.TopicCategoriesModel;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.ResUtil;
import com.melnotra.melnotra_zh.view.decoration.DividerItemDecoration;

import java.util.List;

public class PostAttachPopup2 {

    private Context mContext;
    private CommonPopupWindow popupWindow;
    /**
     * The content view is inflated once in initView and reused by every popup window that
     * showDownPop creates.
     */
    private View viewGroup;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ListAdapter mAdapter;

    private List<TopicCategoriesModel.TopicType> mList;

    private OnItemClickListener onItemClickListener;

    private int windowWidth;

    /**
     * The adapter reads mList directly, so notifying it is enough to redraw the rows; the notify
     * is skipped if no adapter exists yet.
     */
    public void setmList(List<TopicCategoriesModel.TopicType> mList) {
        this.mList = mList;
        if (null != mAdapter)
            mAdapter.notifyDataSetChanged();
    }
    public PostAttachPopup2(Context context, List<TopicCategoriesModel.TopicType> list) {
        this.mContext = context;
        this.mList = list;

        // Order matters here: initData sets the layout manager and adapter on mRecyclerView, which
        // initView must have looked up first.
        initView();
        initData();
        setListener();
    }

    public void showDownPop(View view) {
        // Repeated calls are ignored while a window is already open, so the open window stays as
        // it is.
        if (null != popupWindow && popupWindow.isShowing()) {
            return ;
        }
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.popmenu_animation)
                .setOutsideTouchable(true)
                .create();

        // The popup's left edge goes windowWidth plus 90dp left of the anchor's left edge, and its
        // top goes 5dp below the anchor's bottom. For example, an anchor at x=800, y=100 with
        // height 60, at density 2 and windowWidth 0, gives x=620 and y=170.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        popupWindow.showAtLocation(view,Gravity.NO_GRAVITY,
                location[0] - windowWidth - MeasureUtil.dip2px(mContext,90),
                location[1] + view.getHeight() + MeasureUtil.dip2px(mContext,5));
    }

    private void initView() {
        viewGroup = LayoutInflater.from(mContext).inflate(R.layout.dialog_post_attach_list, null, false);
        mRecyclerView = viewGroup.findViewById(R.id.dialog_recycler_view);
    }

    private void initData() {
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // 1: vertical list divider
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, 1));

        mAdapter = new ListAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    public interface OnItemClickListener {
        void onItemClick(String id);
    }

    private void setListener() {
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        protected class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView mIcon;
            private TextView mName;

            public ViewHolder(View itemView) {
                super(itemView);
                mIcon = (ImageView) itemView.findViewById(R.id.post_img_icon);
                mName = (TextView) itemView.findViewById(R.id.post_txt_name);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_post, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The placeholder is a mipmap found by the name ic_post_ plus the item's icon value,
            // and Glide shows it until the image at iconUrl loads.
            int defaultId = ResUtil.getMipmapId(mContext,"ic_post_" + mList.get(position).getIcon());
            Glide.with(mContext).load(mList.get(position).getIconUrl()).placeholder(defaultId).into(holder.mIcon);
            holder.mName.setText(mList.get(position).getTitle());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // Reports the id at the bound position, then closes whatever window
                        // popupWindow currently holds.
                        onItemClickListener.onItemClick(mList.get(position).getId());
                        if (null != popupWindow)
                            popupWindow.dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // mList must be non-null, because its size is read directly.
            return mList.size();
        }
    }
}
