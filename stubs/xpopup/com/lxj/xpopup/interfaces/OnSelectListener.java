// Stand-in for XPopup's OnSelectListener (com.lxj:xpopup), which no registry serves: a list popup's item was chosen.
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
