/*
 * Binds a list of Bluetooth device models to rows that show each device's name, a connect or
 * disconnect button, an optional battery bar and a rename link. Each bind asks BleManager for the
 * device's status by address. Status 2 makes the button disconnect and the row clickable, status 0
 * sets up a connect button and status 1 disables both. Rows are recycled, so every branch resets
 * the listeners and visibility that other branches set. One adapter-wide isClicked flag allows a
 * single connect request until the owner calls setClicked(false); taps, renames and disconnects go
 * to the owner's listeners or straight to BleManager.
 */
package com.melnotra.melnotra_zh.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.bluetooth.BleProduct;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;

import java.util.Arrays;
import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.ViewHolder> {

    private Context mContext;
    private List<BleDeviceModel> mBluetoothList;
    private BluetoothListAdapter.OnItemClickListener onItemClickListener;
    private BluetoothListAdapter.OnEditNameListener onEditNameListener;
    
    /**
     * Set on the first accepted connect tap in any row, after which connect taps on every row are
     * ignored; only setClicked clears it.
     */
    private boolean isClicked = false;

    /**
     * Fired only by rows whose device has status 2, since the other branches remove the row click
     * listener.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    
    /**
     * Gets the device and its position, and is wired in every status branch.
     */
    public interface OnEditNameListener{
        void onEditName(BluetoothDevice device,int position);
    }
    /**
     * Lets the owner re-arm connect taps, for example once a connection attempt has finished or
     * failed.
     */
    public void setClicked(boolean isClicked){
        this.isClicked = isClicked;
    }
    /**
     * Holds the caller's list reference rather than a copy, so the caller must notify the adapter
     * after changing it.
     */
    public BluetoothListAdapter(Context context, List<BleDeviceModel> list) {
        this.mContext = context;
        this.mBluetoothList = list;
    }

    @Override
    public BluetoothListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false lets the row use the parent's layout params,
        // while RecyclerView attaches it later.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth, parent, false));
    }

    @Override
    public void onBindViewHolder(BluetoothListAdapter.ViewHolder holder, final int position) {
        holder.mItemName.setText(mBluetoothList.get(position).getDeviceName());
        holder.mItemName.requestLayout();
        // The address is the key for both the status lookup and the getBleProducts map.
        final String address = mBluetoothList.get(position).getDeviceAddress();
        // A recycled holder may still be dimmed and disabled from a status-0 bind, so the button
        // is restored before the branches run.
        holder.mItemConn.setAlpha(1.0f);
        holder.mItemConn.setEnabled(true);
        if (BleManager.getInstance(mContext).isConnectedBleProduct(address) == 2) {
            LanguageUtil.setText(mContext, holder.mItemConn, "connected");
            holder.mItemConn.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
            holder.mItemConn.setBackgroundResource(R.drawable.bg_corners_border_style_15);
            holder.mItemConn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads position when clicked, so it disconnects whatever device is at that
                    // index of the list.
                    BleManager.getInstance(mContext).disconnectGatt(mBluetoothList.get(position).getBluetoothDevice());
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });

            // The battery bar appears only when a product, its connected device and a battery
            // value above -1 all exist; otherwise the layout keeps its previous visibility.
            if (BleManager.getInstance(mContext).getBleProducts().get(address) != null
                    && BleManager.getInstance(mContext).getBleProducts().get(address).getConnBleDevice() != null
                    && BleManager.getInstance(mContext).getBleProducts().get(address).getConnBleDevice().getBattery() > -1) {
                if (holder.mLayoutBattery.getVisibility() != View.VISIBLE) {
                    holder.mLayoutBattery.setVisibility(View.VISIBLE);
                }
                // The bar's width is zero until layout, so the size is computed in a one-shot
                // layout callback rather than during the bind.
                holder.mViewBattery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the callback runs once per bind and listeners do not
                        // stack across rebinds.
                        holder.mViewBattery.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = holder.mImgBattery.getLayoutParams();
                        int viewWidth = holder.mViewBattery.getWidth();
                        // The battery is treated as a 0 to 10 scale of the track width, so battery
                        // 7 on a 200 px track gives 140 px; a negative result hides the fill.
                        int dis = (int) (viewWidth
                                * (BleManager.getInstance(mContext).getBleProducts().get(address).getConnBleDevice().getBattery() / 10.0));
                        if (dis >= 0) {
                            holder.mImgBattery.setVisibility(View.VISIBLE);
                        } else {
                            holder.mImgBattery.setVisibility(View.GONE);
                        }
                        layoutParams.width = dis;
                        holder.mImgBattery.setLayoutParams(layoutParams);
                    }
                });
            }
        } else if (BleManager.getInstance(mContext).isConnectedBleProduct(address) == 0) {
            LanguageUtil.setText(mContext, holder.mItemConn, "connection");
            holder.mItemConn.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mItemConn.setBackgroundResource(R.drawable.bg_edit_style_15);
            holder.mItemConn.setAlpha(0.2f);
            holder.mItemConn.setEnabled(false);
            if (MyApplication.getApplication().getmProductModel() != null) {
                // The device matches if its code equals the application's device code or appears
                // in the comma-separated sub-product list; with sub-products "A1,B2", a device
                // coded "B2" gives true.
                boolean flag = mBluetoothList.get(position).getDeviceCode().equals(MyApplication.getApplication().getDeviceCode());
                if (!TextUtils.isEmpty(MyApplication.getApplication().getmProductModel().getSubProducts())){
                    flag |= Arrays.asList(MyApplication.getApplication().getmProductModel().getSubProducts().split(","))
                            .contains(mBluetoothList.get(position).getDeviceCode());
                }
                // A non-matching device keeps the dimmed, disabled button, so it cannot be
                // connected from this list.
                if (flag) {
                    holder.mItemConn.setAlpha(1.0f);
                    holder.mItemConn.setEnabled(true);
                    holder.mItemConn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // At the connection limit a localized toast is shown and no attempt is
                            // made.
                            if (BleManager.getInstance(mContext).isExceedMaxConnection()) {
                                String maxConnected = LanguageUtil.getLanguageByKey(mContext, "maxConnected");
                                ToastUtil.showShortToast(mContext, maxConnected);
                            } else {
                                if (!isClicked) {
                                    isClicked = true;
                                    // Rebinding the row right away shows the status BleManager now
                                    // reports after the tap.
                                    notifyItemChanged(position);
                                    BleManager.getInstance(mContext).connectGatt(mBluetoothList.get(position).getBluetoothDevice(), mBluetoothList.get(position).getDeviceCode());
                                }
                            }
                        }
                    });
                }
            } else if (MyApplication.getApplication().getmProductModel() == null) {
                // With no product model selected, every status-0 device gets an enabled connect
                // button.
                holder.mItemConn.setAlpha(1.0f);
                holder.mItemConn.setEnabled(true);
                holder.mItemConn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BleManager.getInstance(mContext).isExceedMaxConnection()) {
                            String maxConnected = LanguageUtil.getLanguageByKey(mContext, "maxConnected");
                            ToastUtil.showShortToast(mContext, maxConnected);
                        } else {
                            if (!isClicked) {
                                isClicked = true;
                                notifyItemChanged(position);
                                BleManager.getInstance(mContext).connectGatt(mBluetoothList.get(position).getBluetoothDevice(), mBluetoothList.get(position).getDeviceCode());
                            }
                        }
                    }
                });
            }
            // Clearing the row tap and hiding the battery undo what a recycled status-2 holder may
            // have set.
            holder.itemView.setOnClickListener(null);
            holder.mLayoutBattery.setVisibility(View.GONE);
        } else if (BleManager.getInstance(mContext).isConnectedBleProduct(address) == 1) {
            // Unlike the other two branches, this passes a literal Chinese string instead of a
            // short key to LanguageUtil.
            LanguageUtil.setText(mContext, holder.mItemConn, "连接中");
            holder.mItemConn.setTextColor(mContext.getResources().getColor(R.color.app_style_color));
            holder.mItemConn.setBackgroundResource(R.drawable.bg_corners_border_style_15);
            holder.mItemConn.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.mLayoutBattery.setVisibility(View.GONE);
        }
        // Rename is available in every status, and the device is read from the list at click time.
        holder.mItemTxtRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onEditNameListener!=null){
                    onEditNameListener.onEditName(mBluetoothList.get(position).getBluetoothDevice(),position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so its current size is always the row count.
        return mBluetoothList.size();
    }

    /**
     * This is an inner class rather than a static one so the constructor can use the adapter's
     * mContext for localized text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mItemName;
        public Button mItemConn;
        public TextView mItemTxtRename;
        private ConstraintLayout mLayoutBattery;
        private View mViewBattery;
        private ImageView mImgBattery;
        private ImageView mBgBattery;

        /**
         * Views are looked up once per holder, and the rename label is set here since it is the
         * same for every row.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mItemName = (TextView) itemView.findViewById(R.id.bluetooth_item_txt_name);
            mItemConn = (Button) itemView.findViewById(R.id.bluetooth_item_btn_conn);
            mItemTxtRename = (TextView) itemView.findViewById(R.id.bluetooth_item_txt_rename);
            mLayoutBattery = (ConstraintLayout) itemView.findViewById(R.id.layout_battery);
            mViewBattery = itemView.findViewById(R.id.view_battery);
            mImgBattery = (ImageView) itemView.findViewById(R.id.img_battery);
            mBgBattery = itemView.findViewById(R.id.bg_battery);
            //多语言设置
            LanguageUtil.setText(mContext, mItemTxtRename, "edit");
        }
    }

    /**
     * A null listener makes rename taps do nothing.
     */
    public void setOnEditNameListener(OnEditNameListener onEditNameListener){
        this.onEditNameListener = onEditNameListener;
    }
    
    /**
     * A null listener makes taps on connected rows do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
