// Stand-in for XPopup's CenterPopupView (com.lxj:xpopup), which no registry serves: content centred over the activity.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

public class CenterPopupView extends BasePopupView {

    public CenterPopupView(Context context) {
        super(context);
    }

    @Override
    void applyContentParams(LayoutParams lp) {
        lp.gravity = Gravity.CENTER;
    }
}
