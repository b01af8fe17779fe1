/*
 * Handles long-press drag reordering for a RecyclerView list, with swiping turned off.
 * getMovementFlags chooses the drag directions from the layout manager. onMove reorders the list
 * passed to the constructor in place and tells the adapter about each step, refusing moves that
 * would put an item whose single is 0 at the top. Starting a drag vibrates the device, and
 * dropping the item calls the adapter's initData and then refreshes every row.
 */
package com.melnotra.melnotra_zh.adapter.callback;

import android.content.Context;
import android.os.Vibrator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.adapter.PlayModeCreateAdapter;
import com.melnotra.melnotra_zh.model.PlayModeItemModel;

import java.util.Collections;
import java.util.List;

/**
 * 拖动事件
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {

    private Context mContext;
    private PlayModeCreateAdapter mAdapter;
    private List<PlayModeItemModel> mList;

    /**
     * constructor
     *
     * @param context 上下文
     * @param adapter 适配器
     * @param list    数据
     */
    public ItemDragCallback(Context context, PlayModeCreateAdapter adapter, List<PlayModeItemModel> list) {
        this.mContext = context;
        this.mAdapter = adapter;
        this.mList = list;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlag;

        // GridLayoutManager extends LinearLayoutManager, so the grid check must come first or
        // grids would only drag vertically.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // 网格布局管理器设置上下左右拖动模式
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // 线性布局管理器设置上下拖动模式
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        } else {
            // Any other layout manager gets no drag directions, so its items cannot be dragged.
            dragFlag = 0;
        }

        // The swipe flags are 0, so onSwiped is never reached through a swipe.
        return makeMovementFlags(dragFlag, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();

        // 拖动项single为0时不允许移到首位
        if (toPosition == 0 && mList.get(fromPosition).getSingle() == 0) {
            return false;
        }

        // 第二项single为0时首位不允许移动
        if (fromPosition == 0 && mList.size() > 1 && mList.get(1).getSingle() == 0) {
            return false;
        }

        // Adjacent swaps shift the items in between by one instead of exchanging only the two
        // ends; dragging from 1 to 3 swaps (1,2) and then (2,3), so the dragged item lands at 3
        // and the old items 2 and 3 move up to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mList, i, i - 1);
            }
        }

        // 更新UI
        mAdapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // 是否允许长按拖动，设置为可以长按拖动
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // actionState是选择发生改变时的状态
        // ItemTouchHelper.ACTION_STATE_IDLE 闲置状态
        // ItemTouchHelper.ACTION_STATE_SWIPE 滑动状态
        // ItemTouchHelper.ACTION_STATE_DRAG 拖动状态
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // 选中拖动、滑动状态时震动
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            // The vibrator service can be null, so the vibration is skipped in that case.
            if (vibrator != null) {
                vibrator.vibrate(70);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // item拖动与滑动取消
        super.clearView(recyclerView, viewHolder);
        // This full refresh runs once per drop, while onMove only sends a move notice for each
        // step.
        mAdapter.initData();
        mAdapter.notifyDataSetChanged();
    }
}
