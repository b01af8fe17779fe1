/*
 * Shows an anchored popup menu that lists icon-and-text actions in a RecyclerView and sends each
 * tap to one of nine caller-supplied click listeners. The constructor inflates the content view
 * and sets up the adapter once. Each showPop call wraps that same view in a new CommonPopupWindow,
 * measures it, and places it above or below the anchor with their right edges aligned. The adapter
 * reads the caller's list directly, so edits to that list appear after notifyItemChanged or
 * notifyDataSetChanged. A tap dismisses the popup first, then picks a listener by matching the
 * item's text.
 */
package com.melnotra.melnotra_zh.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.view.decoration.DividerItemDecoration;

import java.util.List;

/**
 * 功能描述：播放模式选择列表
 */
public class ActionAttachPopup2 {

    /**
     * Used for inflating views and reading resources, both at construction and later in showPop
     * and the adapter.
     */
    private Context mContext;
    /**
     * Stays null until the first showPop, which is why dissPop and the click handler check it for
     * null.
     */
    private CommonPopupWindow popupWindow;
    /**
     * Inflated once and reused as the content of every popup window that showPop creates.
     */
    private View viewGroup;
    private RecyclerView mRecyclerView;
    /**
     * The container whose background showPop sets before each display.
     */
    private FrameLayout mLayout;
    // 屏幕宽度
    private int windowWidth;

    private LinearLayoutManager mLayoutManager;
    private ListAdapter mAdapter;

    /**
     * Holds the caller's own list, not a copy, so callers can change items and then call one of
     * the notify methods.
     */
    private List<ActionItem2> mList;

    /**
     * One listener per action key. Each is read when a tap happens, so setters can be called
     * before or after the popup is shown, and a null listener makes that action do nothing.
     */
    private View.OnClickListener mOnCollectClickListener;
    private View.OnClickListener mOnReportClickListener;
    private View.OnClickListener mOnShareClickListener;
    private View.OnClickListener mOnRenameClickListener;
    private View.OnClickListener mOnDelClickListener;
    private View.OnClickListener mOnEditClickListener;
    private View.OnClickListener mOnCopyClickListener;
    private View.OnClickListener mOnSingleClickListener;
    private View.OnClickListener mOnCycleClickListener;

    /**
     * One menu entry. The icon is a drawable resource id for setImageResource, and the text is
     * both the label passed to LanguageUtil.setText and the key the click handler matches.
     */
    public static class ActionItem2 {
        int icon;
        String text;

        public ActionItem2(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }
    }

    /**
     * The adapter must exist before notifyItemChanged or notifyDataSetChanged can do anything, so
     * initView has to run before initData.
     */
    public ActionAttachPopup2(Context context, List<ActionItem2> mList) {
        this.mContext = context;
        this.mList = mList;
        initView();
        initData();
        setListener();
    }

    /**
     * Safe to call before any showPop, because it does nothing while no window exists.
     */
    public void dissPop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns early if the window is already showing, so repeated calls do not stack popups.
     */
    public void showPop(View view, int xOffSet) {
        if (popupWindow != null && popupWindow.isShowing())
            return;
        popupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(viewGroup)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).setOutsideTouchable(true)
                .create();

        int[] pos = calculatePopWindowPos(view, viewGroup);

        // pos[2] is 1 when the popup sits above the anchor. In both branches the y position moves
        // 5dp toward the anchor, so the popup slightly overlaps it.
        if (pos[2] == 1) {
            popupWindow.setAnimationStyle(R.style.AnimUp);
            mLayout.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_action
            ));
            pos[1] = pos[1] + MeasureUtil.dip2px(mContext, 5);
        } else {
                popupWindow.setAnimationStyle(R.style.popmenu_animation);
            mLayout.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_action));
            pos[1] = pos[1]- MeasureUtil.dip2px(mContext, 5);
        }

        // NO_GRAVITY makes pos[0] and pos[1] absolute screen coordinates, matching the
        // getLocationOnScreen values used to compute them.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, pos[0], pos[1]);
    }

    /**
     * Returns {x, y, above-flag}. For example, with screen height 1920, anchor top 1700, anchor
     * height 100 and popup height 300, the space below is 1920-1700-100=120, which is less than
     * 300, so y=1700-300=1400 and the flag is 1.
     */
    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        final int windowPos[] = new int[3];
        final int anchorLoc[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);

        final int anchorWidth = anchorView.getWidth();
        final int anchorHeight = anchorView.getHeight();
        // 获取屏幕的高宽
        final int screenHeight = MeasureUtil.getScreenHeight(anchorView.getContext());
        final int screenWidth = MeasureUtil.getScreenWidth(anchorView.getContext());
        // 计算contentView的高宽
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();

        // Only the space below the anchor is checked. The popup goes above whenever it does not
        // fit below, even if there is no more room above.
        boolean onTop = screenHeight - anchorLoc[1] - anchorHeight < windowHeight;
        if (onTop) {
            // Lines up the right edges. For example, an anchor at x=900 with width 100 and a popup
            // 400 wide gives x=600, so the popup's right edge is at 1000, the same as the
            // anchor's.
            windowPos[0] = anchorLoc[0] - windowWidth + anchorWidth;
            windowPos[1] = anchorLoc[1] - windowHeight;
            windowPos[2] = 1;
        } else {
            windowPos[0] = anchorLoc[0] - windowWidth + anchorWidth;
            windowPos[1] = anchorLoc[1] + anchorHeight;
            windowPos[2] = 0;
        }
        return windowPos;
    }

    private void initView() {
        // Inflated with no parent, so the layout's root parameters are not applied. Size comes
        // from WRAP_CONTENT in showPop.
        viewGroup = LayoutInflater.from(mContext).inflate(R.layout.dialog_action_attach_list, null, false);
        mLayout = viewGroup.findViewById(R.id.dialog_layout);
        mRecyclerView = viewGroup.findViewById(R.id.dialog_recycler_view);
    }

    private void initData() {
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Draws vertical-list dividers between rows. The per-row line view is hidden in
        // onBindViewHolder.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        mAdapter = new ListAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The non-empty payload makes the adapter take its partial-bind path, which redraws only the
     * icon and text of that row.
     */
    public void notifyItemChanged(int position) {
        if (null != mAdapter) {
            mAdapter.notifyItemChanged(position,"");
        }
    }

    public void notifyDataSetChanged(){
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setCollectClickListener(View.OnClickListener listener) {
        this.mOnCollectClickListener = listener;
    }

    public void setOnReportClickListener(View.OnClickListener listener) {
        this.mOnReportClickListener = listener;
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        this.mOnShareClickListener = listener;
    }

    public void setOnRenameClickListener(View.OnClickListener listener) {
        this.mOnRenameClickListener = listener;
    }

    public void setOnDelClickListener(View.OnClickListener listener) {
        this.mOnDelClickListener = listener;
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        this.mOnEditClickListener = listener;
    }

    public void setOnCopyClickListener(View.OnClickListener listener) {
        this.mOnCopyClickListener = listener;
    }

    public void setOnSingleClickListener(View.OnClickListener listener) {
        this.mOnSingleClickListener = listener;
    }

    public void setOnCycleClickListener(View.OnClickListener listener) {
        this.mOnCycleClickListener = listener;
    }

    private void setListener() {

    }

    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        @Override
        public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_play_mode_popup, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListAdapter.ViewHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                holder.mIcon.setImageResource(mList.get(position).icon);
                LanguageUtil.setText(mContext, holder.mName, mList.get(position).text);
            }
        }

        @Override
        public void onBindViewHolder(final ListAdapter.ViewHolder holder, final int position) {
            holder.mIcon.setImageResource(mList.get(position).icon);
            LanguageUtil.setText(mContext, holder.mName, mList.get(position).text);
            holder.mLine.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before dispatching, so a listener that opens a dialog or another
                    // popup does not find this one still on screen.
                    if (popupWindow != null && popupWindow.isShowing())
                        popupWindow.dismiss();

                    // Two keys, addCollect and uncollect, go to the same collect listener, so one
                    // row can switch between states without a new listener. Text that matches no
                    // key does nothing apart from the dismissal.
                    if("addCollect".equals(mList.get(position).text) || "uncollect".equals(mList.get(position).text)) {
                        if (mOnCollectClickListener != null) {
                            mOnCollectClickListener.onClick(v);
                        }
                    } else if("report".equals(mList.get(position).text)) {
                        if (mOnReportClickListener != null) {
                            mOnReportClickListener.onClick(v);
                        }
                    } else if("modeShare".equals(mList.get(position).text)) {
                        if (mOnShareClickListener != null) {
                            mOnShareClickListener.onClick(v);
                        }
                    }else if("rename".equals(mList.get(position).text)) {
                        if (mOnRenameClickListener != null) {
                            mOnRenameClickListener.onClick(v);
                        }
                    }else if("delete".equals(mList.get(position).text)) {
                        if (mOnDelClickListener != null) {
                            mOnDelClickListener.onClick(v);
                        }
                    } else if("edit".equals(mList.get(position).text)) {
                        if (mOnEditClickListener != null) {
                            mOnEditClickListener.onClick(v);
                        }
                    } else if("copy".equals(mList.get(position).text)) {
                        if (mOnCopyClickListener != null) {
                            mOnCopyClickListener.onClick(v);
                        }
                    } else if("singlePlay".equals(mList.get(position).text)) {
                        if (mOnSingleClickListener != null) {
                            mOnSingleClickListener.onClick(v);
                        }
                    } else if("loopPlay".equals(mList.get(position).text)) {
                        if (mOnCycleClickListener != null) {
                            mOnCycleClickListener.onClick(v);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's size each time, so rows added or removed by the caller
            // appear once notifyDataSetChanged is called.
            return mList.size();
        }

        /**
         * Holds the row's icon, label and divider line, looked up once per inflated row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIcon;
            private TextView mName;
            private View mLine;

            public ViewHolder(View view) {
                super(view);
                mIcon = view.findViewById(R.id.popup_img);
                mName = view.findViewById(R.id.popup_txt);
                mLine = view.findViewById(R.id.popup_line);
            }
        }

    }


}
