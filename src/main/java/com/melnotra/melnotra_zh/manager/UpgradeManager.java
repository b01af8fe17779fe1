/*
 * Checks whether a newer app version is stored in shared preferences and, if so, shows a modal
 * upgrade dialog. initUpgrade reads the stored version, forced flag, prompt flag and description,
 * then compares that version with the installed one using compareVersion. It calls
 * showUpgradeDialog with cancel and upgrade handlers only when the stored version is newer and the
 * prompt flag is 1. The dialog and the shown flag are static, so all callers share one dialog,
 * which dismissDialog closes.
 */
package com.melnotra.melnotra_zh.manager;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

public class UpgradeManager {

    private static Dialog mUpgradeDialog;

    /**
     * Set true after a dialog is shown and never cleared in this class, so later initUpgrade calls
     * return at once.
     */
    private static boolean isShow;

    public static void initUpgrade(Context context) {

        if (isShow)
            return;

        String newVersion = (String) SharedPreferencesUtil.get(context, "newVersion", "");
        int newVersionForcibly = (int) SharedPreferencesUtil.get(context, "newVersionForcibly", 0);
        int newVersionPrompt = (int) SharedPreferencesUtil.get(context, "newVersionPrompt", 0);
        String newVersionDesc = (String) SharedPreferencesUtil.get(context, "newVersionDesc", "");

        // An empty stored version reads as 0, so it never looks newer than an installed version
        // with any nonzero part.
        if (compareVersion(AppUtil.getAppVersionName(context), newVersion) < 0 && newVersionPrompt == 1) {
            showUpgradeDialog(context, newVersion, newVersionForcibly, newVersionDesc, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A forced update (1) lets the user only exit the app; values other than 0 and
                    // 1 make this button do nothing.
                    if (newVersionForcibly == 0) {
                        dismissDialog();
                    } else if (newVersionForcibly == 1) {
                        AppManager.getInstance().AppExit();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A forced dialog stays open after shareAppDl, so the old version stays
                    // blocked.
                    AppUtil.shareAppDl(context, AppUtil.getPackageName(context));
                    if (newVersionForcibly == 0) {
                        dismissDialog();
                    }
                }
            });
        }
    }

    public static void showUpgradeDialog(Context context, String newVersion, int newVersionForcibly, String newVersionDesc,
                                          View.OnClickListener cancelListener, View.OnClickListener upgradeListener) {
        // Keeps a dialog already on screen and ignores the new arguments.
        if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
            return;
        }
        mUpgradeDialog = new Dialog(context, R.style.MyDialog);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null, false);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.dialog_upgrade_txt_title);
        TextView txtVersion = (TextView) dialogView.findViewById(R.id.dialog_upgrade_txt_version);
        TextView txtDesc = (TextView) dialogView.findViewById(R.id.dialog_upgrade_txt_desc);
        TextView txtCancel = (TextView) dialogView.findViewById(R.id.dialog_upgrade_txt_cancel);
        TextView txtUpgrade = (TextView) dialogView.findViewById(R.id.dialog_upgrade_txt_upgrade);
        LanguageUtil.setText(context, txtTitle, "versioUpdate");
        txtVersion.setText(newVersion);
        if (newVersionForcibly == 1) {
            LanguageUtil.setText(context, txtCancel, "exitButton");
        } else if (newVersionForcibly == 0) {
            LanguageUtil.setText(context, txtCancel, "DontUpdate");
        }
        LanguageUtil.setText(context, txtUpgrade, "updateNow");
        txtDesc.setText(newVersionDesc);
        txtCancel.setOnClickListener(cancelListener);
        txtUpgrade.setOnClickListener(upgradeListener);
        mUpgradeDialog.setContentView(dialogView);
        mUpgradeDialog.setCanceledOnTouchOutside(false);
        // Only a forced dialog also ignores the back key; outside touches are ignored in every
        // case.
        if (newVersionForcibly == 1) {
            mUpgradeDialog.setCancelable(false);
        }
        Window dialogWindow = mUpgradeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is 80% of the screen width, e.g. 1080 px gives 864.
        lp.width = (int) (MeasureUtil.getScreenSize(context).x * 0.8);
        dialogWindow.setAttributes(lp);
        mUpgradeDialog.show();
        isShow = true;
    }

    /**
     * Leaves isShow true, so initUpgrade does not offer the dialog again after it is dismissed.
     */
    public static void dismissDialog() {
        if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
            mUpgradeDialog.dismiss();
        }
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter version with zeros: "1.2" vs
     * "1.10" gives -1 since 2 < 10, and "1.2" vs "1.2.0" gives 0.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? versionPart(a[i]) : 0;
            int y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads only leading digits, so "3beta" gives 3 and an empty or non-numeric part gives 0.
     */
    private static int versionPart(String s) {
        int n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + (s.charAt(i) - '0');
        }
        return n;
    }

}
