// Stand-in for FloatWindow's ViewStateListener (yhao, com.yhao.floatwindow), which no registry serves: window state callbacks.
package com.yhao.floatwindow;

public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
