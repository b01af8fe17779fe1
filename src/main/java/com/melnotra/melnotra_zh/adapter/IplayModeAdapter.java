/*
 * Adapts a list of ProductModel.Mode objects to the icon-string list that SocketIplayModeAdapter
 * takes, without copying. icons returns a read-only view that works out each entry on access from
 * the given modes list, so later changes to that list show up in size and get.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.model.ProductModel;

import java.util.AbstractList;
import java.util.List;

/**
 * 设备运行模式/振动模式列表适配器：即显示 ProductModel.Mode 图标的 SocketIplayModeAdapter
 * （点击回调、选中位置均沿用父类，IplayModeAdapter.OnItemClickListener 即父类接口）
 */
public class IplayModeAdapter extends SocketIplayModeAdapter {

    public IplayModeAdapter(Context context, List<ProductModel.Mode> modes) {
        super(context, icons(context.getPackageName(), modes));
    }

    /**
     * 模式列表的图标地址视图（随列表变化）：网络图标 mIconUrl，其次 mIcon，再次本地资源 locationIcon
     */
    private static List<String> icons(final String packageName, final List<ProductModel.Mode> modes) {
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                ProductModel.Mode mode = modes.get(index);
                if (!TextUtils.isEmpty(mode.getmIconUrl())) {
                    return mode.getmIconUrl();
                }
                if (!TextUtils.isEmpty(mode.getmIcon())) {
                    return mode.getmIcon();
                }
                return mode.getLocationIcon() > 0 ? "android.resource://" + packageName + "/" + mode.getLocationIcon() : null;
            }

            @Override
            public int size() {
                return modes.size();
            }
        };
    }
}
