/*
 * Runs a firmware upgrade dialog that compares two version strings, offers the upgrade only when
 * they differ, and on confirm fetches the firmware and unpacks it. getInstance stores the versions
 * as fragment arguments, onCreateView reads them and sets isUpdate, and the confirm listener calls
 * firmwareFile only while isUpdate is true. firmwareFile sends the request on an IO thread and
 * handles the reply on the main thread, where decodeFirmwareForByte checks characters of the
 * password digest against characters placed in the payload and strips them before Base64 decoding.
 * A WHAT_COMPLETE message to mHandler switches the view to its finished state.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.listener.CustomClickListener;
import com.melnotra.melnotra_zh.model.FirmwareModel;
import com.melnotra.melnotra_zh.utils.Base64Util;
import com.melnotra.melnotra_zh.utils.HexUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MD5Util;
import com.melnotra.melnotra_zh.utils.OrdUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.TextProgressBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class OTADialogFragment extends DialogFragment {

    /**
     * Message code that mHandler treats as upgrade finished; any other code is ignored.
     */
    private static final int WHAT_COMPLETE = 1;

    /**
     * Set in onAttach and used for resources and LanguageUtil calls, including in onStart.
     */
    private Context mContext;

    private TextView mTxtTitle, mTxtContent, mTxtProgress;
    private ProgressBar mProgressLoad;
    private TextProgressBar mProgressUpdate;
    private Button mBtnCancel, mBtnConfirm;
    private FrameLayout mLayoutConfirm;

    private LinearLayout mLayoutContent;

    private RetrofitRequest baseRequest;

    /**
     * Set only in onCreateView; it stays false unless both versions are present and differ.
     */
    private boolean isUpdate = false;

    private String appVersion, newAppVersion;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The versions travel in the arguments Bundle, so the system can restore them when it
     * recreates the fragment.
     */
    public static OTADialogFragment getInstance(String appVersion, String newAppVersion) {
        OTADialogFragment fragment = new OTADialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("appVersion", appVersion);
        bundle.putString("newAppVersion", newAppVersion);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One RetrofitRequest is created per fragment and reused by every firmwareFile call.
        setStyle(STYLE_NO_FRAME, R.style.otaDialogStyle);
        baseRequest = new RetrofitRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The width is 90% of the display width, truncated by the cast: 1080 px gives 972.
            // getDialog and its window are checked because either can be null.
            int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.9);
            wlp.width = width;
            window.setAttributes(wlp);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_ble_ota, container);

        mTxtTitle = rootView.findViewById(R.id.dialog_ota_txt_title);
        mTxtContent = rootView.findViewById(R.id.dialog_ota_txt_content);
        mTxtProgress = rootView.findViewById(R.id.dialog_ota_txt_progress);
        mProgressLoad = rootView.findViewById(R.id.dialog_ota_progress_load);
        mProgressUpdate = rootView.findViewById(R.id.dialog_ota_progress_update);
        mBtnCancel = rootView.findViewById(R.id.dialog_ota_btn_cancel);
        mBtnConfirm = rootView.findViewById(R.id.dialog_ota_btn_confirm);
        mLayoutConfirm = rootView.findViewById(R.id.dialog_ota_layout_confirm);

        // Not cancelable, so back and outside touches do not close it; only the cancel button
        // dismisses.
        setCancelable(false);
        mProgressUpdate.setProgress(0);
        mProgressUpdate.setMax(100);

        setListener();

        LanguageUtil.setText(mContext, mTxtTitle, "firmwareUpgrade");
        LanguageUtil.setText(mContext, mBtnCancel, "cancel");
        LanguageUtil.setText(mContext, mBtnConfirm, "upgrade");

        try {
            StringBuilder contentBuilder = new StringBuilder();
            Bundle mBundle = getArguments();
            if (mBundle != null) {
                appVersion = mBundle.getString("appVersion");
                newAppVersion = mBundle.getString("newAppVersion");
                // compareTo returns 0 only for identical strings, so "1.0" against "1.00" counts
                // as different and offers the upgrade. With no arguments or either version null,
                // the content key stays empty and isUpdate stays false.
                if (appVersion != null && newAppVersion != null) {
                    if (appVersion.compareTo(newAppVersion) == 0) {
                        contentBuilder.append("noNeedUpgrade");
                        isUpdate = false;
                    } else {
                        contentBuilder.append("noTurnDevice");
                        isUpdate = true;
                    }
                }
            }
            LanguageUtil.setText(mContext, mTxtContent, contentBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no upgrade the confirm button is disabled; its listener also checks isUpdate.
        if (!isUpdate) {
            setBtnEnabled(mBtnConfirm, false);
        }

        return rootView;
    }

    private void setListener() {
        mBtnCancel.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick(View v) {
                OTADialogFragment.this.dismiss();
            }
        });
        mBtnConfirm.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (isUpdate) {
                    firmwareFile();
                }
            }
        });
    }

    /**
     * Enabled means white text and the selector background. Disabled means gray9 text and a fixed
     * background, and setEnabled(false) also blocks clicks.
     */
    private void setBtnEnabled(Button mButton, boolean flag) {
        if (flag) {
            mButton.setEnabled(true);
            mButton.setTextColor(getResources().getColor(R.color.white));
            mButton.setBackgroundResource(R.drawable.selector_btn);
        } else {
            mButton.setEnabled(false);
            mButton.setTextColor(getResources().getColor(R.color.gray9));
            mButton.setBackgroundResource(R.drawable.bg_edit_c57eba_5);
        }
    }

    private void firmwareFile() {
        // Confirm is disabled first so a second request cannot start while one is running. It is
        // re-enabled only on the failure paths, so after a successful decode it stays disabled.
        setBtnEnabled(mBtnConfirm, false);
        mTxtProgress.setVisibility(View.VISIBLE);
        LanguageUtil.setText(mContext, mTxtProgress, "downloadingFirmware");
        mProgressLoad.setVisibility(View.VISIBLE);
        mProgressUpdate.setVisibility(View.GONE);
        // The stored token is sent with the "GF" argument and the application's device code.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().firmwareVersion(token, "GF", MyApplication.getApplication().getDeviceCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FirmwareModel>(mContext, null, false) {
                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner is hidden and confirm is re-enabled so the user
                        // can retry.
                        super.onError(e);
                        LanguageUtil.setText(mContext, mTxtProgress, "downloadFailed");
                        mProgressLoad.setVisibility(View.GONE);
                        setBtnEnabled(mBtnConfirm, true);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // On normal completion only the spinner is hidden; the failure path hides
                        // it itself in onError.
                        mProgressLoad.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onSuccess(FirmwareModel firmwareModel) {
                        // Only a success value of 1 goes on to decoding; any other value shows
                        // "error 01", and a null decode result shows "error 02".
                        if (firmwareModel.getSuccess() == 1) {
                            byte[] decodeStr = decodeFirmwareForByte(firmwareModel.getFwPass(), firmwareModel.getFwData());
                            if (decodeStr != null) {
                                LogUtil.e("decodeFirmware：" + HexUtil.bytesToHex(decodeStr));
                            } else {
                                LanguageUtil.setText(mContext, mTxtProgress, "error 02");
                                setBtnEnabled(mBtnConfirm, true);
                            }
                        } else {
                            LanguageUtil.setText(mContext, mTxtProgress, "error 01");
                            setBtnEnabled(mBtnConfirm, true);
                        }
                    }
                });
    }

    /**
     * The null checks let a message arrive when the views are not set. Returning false leaves the
     * message unconsumed, so the Handler's own handleMessage also runs.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_COMPLETE) {
                if (mProgressUpdate != null) {
                    mProgressUpdate.setVisibility(View.GONE);
                }
                if (mTxtContent != null) {
                    LanguageUtil.setText(mContext, mTxtContent, "fUpgradeCompleted");
                }
                if (mBtnCancel != null) {
                    LanguageUtil.setText(mContext, mBtnCancel, "done");
                    mBtnCancel.setVisibility(View.VISIBLE);
                }
                if (mLayoutConfirm != null) {
                    mLayoutConfirm.setVisibility(View.GONE);
                }
            }
            return false;
        }
    });

    /**
     * 解密固件，返回字节数组
     */
    public byte[] decodeFirmwareForByte(String fwPass, String fwData) {
        // Returns null when fwData is empty, without touching fwPass, or when any password check
        // below fails.
        byte[] decBytes = null;
        if (!TextUtils.isEmpty(fwData)) {
            String decodeStr = Base64Util.getFromBase64(fwData);
            // At most 32 digest characters are checked; a 5-character fwPass gives 5 checks.
            int length = fwPass.length();
            if (length > 32) {
                length = 32;
            }
            String checkFwPass = MD5Util.string2MD5(fwPass);
            // Walks the digest backwards: with length 3, index runs 3, 2, 1, so the characters at
            // positions 2, 1 and 0 are taken in that order.
            for (int i = 0; i < length; i++) {
                int index = length - i;
                String string = checkFwPass.substring(index - 1, index);
                // The position is the ord value modulo one less than the current length, and the
                // string shrinks each pass. For example, ord 97 with an 11-character decodeStr
                // gives 97 % 10 = 7; the character at 7 must equal the digest character and is
                // then removed, leaving 10 characters.
                int index2 = OrdUtil.ord(string) % (decodeStr.length() - 1);
                String temp1 = decodeStr.substring(index2, index2 + 1);
                // The first mismatch stops the loop and returns null.
                if (temp1.equals(string)) {
                    decodeStr = decodeStr.substring(0, index2) + decodeStr.substring(index2 + 1);
                } else {
                    //密码错误
                    return null;
                }
            }
            // Once every check passes, the remaining string is Base64-decoded with NO_WRAP into
            // the returned bytes.
            decBytes = Base64.decode(decodeStr, Base64.NO_WRAP);
        }
        return decBytes;
    }

    /**
     * 解密固件，返回字符串
     */
    public String decodeFirmwareForString(String fwPass, String fwData) {
        // Performs the same password check as decodeFirmwareForByte; only the last step differs,
        // passing the remaining string through Base64Util.getFromBase64 and returning text.
        String zxcs = null;
        if (!TextUtils.isEmpty(fwData)) {
            String decodeStr = Base64Util.getFromBase64(fwData);
            int length = fwPass.length();
            if (length > 32) {
                length = 32;
            }
            String checkFwPass = MD5Util.string2MD5(fwPass);
            for (int i = 0; i < length; i++) {
                int index = length - i;
                String string = checkFwPass.substring(index - 1, index);
                int index2 = OrdUtil.ord(string) % (decodeStr.length() - 1);
                String temp1 = decodeStr.substring(index2, index2 + 1);
                if (temp1.equals(string)) {
                    decodeStr = decodeStr.substring(0, index2) + decodeStr.substring(index2 + 1);
                } else {
                    //密码错误
                    return null;
                }
            }
            zxcs = Base64Util.getFromBase64(decodeStr);
        }
        return zxcs;
    }
}
