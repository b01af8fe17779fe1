/*
 * Runs runtime permission requests for an activity. Each request shows a top explanation dialog
 * and asks RxPermissions for one permission. On the result, it runs the listener if the permission
 * is granted, only logs if the user can still be asked again, or shows a localized toast when the
 * system will no longer prompt. The dialog is dismissed after every result. The subscription joins
 * the activity's composite disposable when that container is open, so disposing the container
 * cancels it.
 */
package com.melnotra.melnotra_zh.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.dialog.TopNotificationDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

public class PermissionUtil {
    /**
     * Holds the most recently shown explanation dialog. Each show method replaces it, so a result
     * callback dismisses whichever dialog was shown last.
     */
    private TopNotificationDialog mTopNotificationDialog;
    private BaseActivity activity;

    public PermissionUtil(BaseActivity activity) {
        this.activity = activity;
    }

    public void initImagePermission(OnGrantedListener listener) {
        showStorageNotificationDialog();
        // From TIRAMISU onward image access needs READ_MEDIA_IMAGES; earlier SDKs use
        // READ_EXTERNAL_STORAGE.
        @SuppressLint("CheckResult") Disposable disposable = new RxPermissions(activity)
                .requestEachCombined(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    // A rationale flag of true means the user denied but may be asked again, so
                    // only a log. The final branch means further prompts are blocked, so the user
                    // sees the "storagePermissionDenied" text instead.
                    if (permission.granted) {
                        LogUtil.e("获取权限成功");
                        if (listener != null)
                            listener.onGranted();
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                    } else {
                        String string = LanguageUtil.getLanguageByKey(activity, "storagePermissionDenied");
                        ToastUtil.showShortToast(activity, string);
                        LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                    }
                    // Runs after every outcome, so the explanation never stays on screen once the
                    // system dialog has answered.
                    if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                        mTopNotificationDialog.dismiss();
                    }
                });
        // When the container is null or already disposed, the subscription is left unmanaged
        // rather than added.
        if (activity.mCompositeDisposable != null && !activity.mCompositeDisposable.isDisposed())
            activity.mCompositeDisposable.add(disposable);
    }

    /**
     * Same flow as the image request, for CAMERA, with the "cameraPermission" text when prompts
     * are blocked.
     */
    public void initCameraPermission(OnGrantedListener listener) {
        showCameraNotificationDialog();
        @SuppressLint("CheckResult") Disposable disposable = new RxPermissions(activity).requestEachCombined(Manifest.permission.CAMERA)
                .subscribe(permission -> {
                    if (permission.granted) {
                        LogUtil.e("获取权限成功");

                        if (listener != null)
                            listener.onGranted();
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                    } else {
                        String string = LanguageUtil.getLanguageByKey(activity, "cameraPermission");
                        ToastUtil.showShortToast(activity, string);
                        LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                    }
                    if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                        mTopNotificationDialog.dismiss();
                    }
                });
        if (activity.mCompositeDisposable != null && !activity.mCompositeDisposable.isDisposed())
            activity.mCompositeDisposable.add(disposable);
    }

    public void initRecordPermission(OnGrantedListener listener) {
        // An existing grant calls the listener at once and skips both the dialog and the request.
        // The image and camera methods have no such check and always show their dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (listener != null)
                listener.onGranted();
        } else {
            showRecordNotificationDialog();
            @SuppressLint("CheckResult") Disposable disposable = new RxPermissions(activity)
                    .requestEachCombined(Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            LogUtil.e("获取权限成功");
                            if (listener != null)
                                listener.onGranted();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.e("获取权限失败，但是用户没有勾选“不再询问”");
                        } else {
                            // Uses the "microPermission" key, which differs from the
                            // "micPermissionExplanation" key shown in the dialog.
                            String string = LanguageUtil.getLanguageByKey(activity, "microPermission");
                            ToastUtil.showShortToast(activity, string);
                            LogUtil.e("权限申请失败，用户勾选了“不再询问”");
                        }
                        if (mTopNotificationDialog != null && mTopNotificationDialog.isShowing()) {
                            mTopNotificationDialog.dismiss();
                        }
                    });
            if (activity.mCompositeDisposable != null && !activity.mCompositeDisposable.isDisposed())
                activity.mCompositeDisposable.add(disposable);
        }
    }

    private void showStorageNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(activity, "storage", "storagePermissionExplanation");
        mTopNotificationDialog.show();
    }

    private void showCameraNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(activity, "camera", "cameraPermissionExplanation");
        mTopNotificationDialog.show();
    }

    private void showRecordNotificationDialog() {
        mTopNotificationDialog = new TopNotificationDialog(activity, "mic", "micPermissionExplanation");
        mTopNotificationDialog.show();
    }

    /**
     * Called only when the permission is granted, either immediately or from the request result.
     */
    public interface OnGrantedListener {
        void onGranted();
    }
}
