// Stand-in for FloatWindow's PermissionListener (yhao, com.yhao.floatwindow), which no registry serves: whether the overlay
// permission allowed the window to be shown.
package com.yhao.floatwindow;

public interface PermissionListener {
    void onSuccess();

    void onFail();
}
