// Stand-in for RxPermissions' Permission (tbruyelle, com.tbruyelle.rxpermissions2), which no registry serves: the combined
// result of one permission request.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final boolean granted;
    /** 被拒绝且系统仍会再次询问（用户没有勾选“不再询问”） */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
