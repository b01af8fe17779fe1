/*
 * Shows a dialog that compares the firmware version reported by the connected BLE device with the
 * latest version returned by the server, and lets the user start an upgrade when they differ.
 * onCreateView binds the views and calls init, which reads the device version and fires the
 * firmwareVersion request. Each version source then calls checkIsUpdate, which sets the shared
 * isUpdate flag and restyles the upgrade button through setBtnEnabled. Clicking the enabled button
 * runs firmwareFile, which fetches the firmware package and unpacks it with decodeFirmwareForByte.
 * A Handler accepts progress, completion and version-refresh messages and updates the same views.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.listener.CustomClickListener;
import com.melnotra.melnotra_zh.model.BleDeviceModel;
import com.melnotra.melnotra_zh.model.FirmwareModel;
import com.melnotra.melnotra_zh.utils.Base64Util;
import com.melnotra.melnotra_zh.utils.HexUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MD5Util;
import com.melnotra.melnotra_zh.utils.OrdUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class OTADialogFragment2 extends DialogFragment {
    //当前固件版本
    private String appVersion;
    /**
     * Latest version as four lowercase hex digits built by firmwareVersion; it stays null until
     * that request succeeds with at least four bytes, which keeps the upgrade button disabled.
     */
    private String newAppVersion;

    /**
     * Message codes for mHandler: completion, re-reading the device version, and progress updates
     * whose obj must be an Integer percentage.
     */
    private static final int WHAT_COMPLETE = 1;
    private static final int WHAT_OLD_VERSION = 2;
    private static final int WHAT_PROGRESS = 3;

    /**
     * Set only by checkIsUpdate; the upgrade click does nothing while it is false.
     */
    private boolean isUpdate = false;

    private BleDeviceModel mBleDeviceModel;
    private ImageView mImgBg;
    private TextView mTxtNewLabel;
    private TextView mTxtUpgrade;
    private ImageView mImgCancel;
    private ProgressBar mProgressUpgrade;
    private FrameLayout mLayoutUpgrade;
    private CircleImageView mImgLogo;
    private TextView mTxtName;
    private TextView mTxtOldLabel;
    private TextView mTxtOld;
    private TextView mTxtNew;
    private TextView mTxtError;
    private TextView mTxtNote;

    private RetrofitRequest baseRequest;
    private ProgressDialog progressDialog;

    private Context mContext;

    /**
     * The callback runs on the looper of the thread that constructs the fragment, and returning
     * false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COMPLETE:
                    LanguageUtil.setText(mContext, mTxtUpgrade, "fUpgradeCompleted");
                    // The dialog becomes cancelable again once the upgrade is reported complete.
                    setCancelable(true);
                    break;
                case WHAT_OLD_VERSION:
                    appVersion = mBleDeviceModel.getAppVersion();
                    if(appVersion != null){
                        try {
                            // The device reports hex text, so "0a" parses to 10 and is shown as
                            // "10", and "05" is shown as "05"; non-hex text throws and is only
                            // printed, leaving the label unchanged.
                            int x = Integer.valueOf(appVersion, 16);
                            LanguageUtil.setText(mContext, mTxtOld, String.format("%02d", x));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    checkIsUpdate();
                    break;
                case WHAT_PROGRESS:
                    // The cast throws if obj is not an Integer; only a value of exactly 100 chains
                    // WHAT_COMPLETE, so progress that skips 100 never shows the completed text.
                    int progress = (Integer) msg.obj;
                    mProgressUpgrade.setProgress(progress);
                    if(progress == 100){
                        mHandler.sendEmptyMessage(WHAT_COMPLETE);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog used by firmwareFile so it is not left showing after the
        // fragment is destroyed.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Packs both version strings into the arguments bundle under the keys "appVersion" and
     * "newAppVersion".
     */
    public static OTADialogFragment2 getInstance(String appVersion,String newAppVersion) {
        OTADialogFragment2 dialogFragment = new OTADialogFragment2();
        Bundle args = new Bundle();
        args.putString("appVersion",appVersion);
        args.putString("newAppVersion",newAppVersion);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e("onCreate()");
        // STYLE_NO_FRAME drops the platform dialog frame, leaving the look to the otaDialogStyle
        // theme and the layout.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.otaDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.e("onStart()");
        // The window exists only once the dialog has been created, hence the null checks; the
        // width becomes 90% of the screen, so a 1080 px wide display gives 972.
        if(getDialog() != null && getDialog().getWindow() != null){
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            wl.width = (int) (width * 0.9);
            window.setAttributes(wl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.e("onCreateView()");
        View v = inflater.inflate(R.layout.dialog_ble_ota2, container);
        mImgLogo = v.findViewById(R.id.dialog_ota_img_logo);
        mTxtName = v.findViewById(R.id.dialog_ota_txt_name);
        mTxtOldLabel = v.findViewById(R.id.dialog_ota_txt_old_label);
        mTxtOld = v.findViewById(R.id.dialog_ota_txt_old);
        mTxtNewLabel = v.findViewById(R.id.dialog_ota_txt_new_label);
        mTxtNew = v.findViewById(R.id.dialog_ota_txt_new);
        mTxtError = v.findViewById(R.id.dialog_ota_txt_error);
        mTxtUpgrade = v.findViewById(R.id.dialog_ota_txt_upgrade);
        mTxtNote = v.findViewById(R.id.dialog_ota_txt_note);
        mLayoutUpgrade = v.findViewById(R.id.dialog_ota_layout_upgrade);
        mProgressUpgrade = v.findViewById(R.id.dialog_ota_progress_upgrade);
        mImgCancel = v.findViewById(R.id.dialog_ota_img_cancel);
        mImgBg = v.findViewById(R.id.dialog_ota_img_bg);

        String languageByKey = LanguageUtil.getLanguageByKey(mContext, "noTurnDevice");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(languageByKey);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.WHITE);
        // Colours the prefix up to and including the first colon white, trying the ASCII colon
        // first and then the full-width one. For "Note: ..." the colon is at 4, so characters 0 to
        // 4 are spanned; if neither colon is found, a is -1 and the span is empty.
        int a = languageByKey.indexOf(":");
        if(a <= 0){
            a = languageByKey.indexOf("：");
        }
        spannableStringBuilder.setSpan(foregroundColorSpan1, 0, a + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mTxtNote.setText(spannableStringBuilder);
        LanguageUtil.setText(mContext, mTxtOldLabel, "com.melnotra.melnotra_zh");
        LanguageUtil.setText(mContext, mTxtNewLabel, "latestVersion");
        LanguageUtil.setText(mContext, mTxtUpgrade, "firmwareUpgrade");
        setCancelable(true);
        // init must run after all the findViewById calls because it writes to these views, and
        // setListener likewise needs mImgCancel and mLayoutUpgrade.
        init();
        setListener();
        return v;
    }

    private void init() {
        // A connected device is a precondition, since its model is dereferenced below without a
        // null check.
        mBleDeviceModel = BleManager.getInstance(mContext).getmConnBleDevice(); // 当前连接的设备
        baseRequest = new RetrofitRequest();
        progressDialog = new ProgressDialog(mContext, R.style.MyDialog);
        if(MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getLogo() != null){
            Glide.with(this).load(MyApplication.getApplication().getmProductModel().getLogo()).into(mImgLogo);
        }
        LanguageUtil.setText(mContext, mTxtName, mBleDeviceModel.getDeviceName());

        appVersion = mBleDeviceModel.getAppVersion();
        if(appVersion != null){
            try {
                int x = 0;
                // Same hex-to-decimal display as the WHAT_OLD_VERSION case in mHandler.
                x = Integer.valueOf(appVersion, 16);
                LanguageUtil.setText(mContext, mTxtOld, String.format("%02d", x));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Before the server reply sets newAppVersion, this call leaves the button disabled;
        // firmwareVersion's reply runs checkIsUpdate again.
        checkIsUpdate();
        firmwareVersion();
    }

    private void setListener() {
        mImgCancel.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick(View v) {
                dismiss();
            }
        });
        //固件升级
        mLayoutUpgrade.setOnClickListener(new CustomClickListener() {
            @Override
            protected void onSingleClick(View v) {
                //需要升级
                if(isUpdate){
                    firmwareFile();
                }
            }
        });
    }

    /**
     * 检查是否需要更新
     */
    private void checkIsUpdate() {
        //新、旧版本都已获取到
        if(appVersion != null){
            // isUpdate becomes true only when both versions are known and differ as strings.
            // compareTo is an exact text comparison, so "0A" against "0a" counts as different.
            if(newAppVersion != null){
                //版本参数相同，不需要更新
                if(appVersion.compareTo(newAppVersion) == 0){
                    isUpdate = false;
                }else{
                    //有新版本，需要更新
                    isUpdate = true;
                }
            }else{
                isUpdate = false;
            }
        }else {
            isUpdate = false;
        }
        setBtnEnabled(isUpdate);
    }

    //升级按钮状态设置
    private void setBtnEnabled(boolean isUpdate) {
        // Network replies can arrive after the fragment is detached, when getResources would
        // throw, so restyling is skipped then.
        if(!isAdded()){
            return;
        }
        if (isUpdate) {
            mLayoutUpgrade.setEnabled(true);
            mTxtUpgrade.setTextColor(getResources().getColor(R.color.white));
            mImgBg.setBackgroundResource(R.drawable.bg_corners_style_25);
        } else {
            mLayoutUpgrade.setEnabled(false);
            mTxtUpgrade.setTextColor(getResources().getColor(R.color.gray9));
            mImgBg.setBackgroundResource(R.drawable.bg_corners_713367_25);
        }
    }

    /**
     * 获取最新固件版本
     */
    private void firmwareVersion() {
        // The stored token goes with the "GV" request, whose FirmwareModel reply supplies the
        // fwVersion read below.
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().firmwareVersion(token, "GV", MyApplication.getApplication().getDeviceCode()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<FirmwareModel>(mContext, null, false) {
            @Override
            protected void onSuccess(FirmwareModel t) {
                if(t.getSuccess() == 1){
                    String fwVersion = t.getFwVersion();
                    if(fwVersion != null){
                        byte[] hex = HexUtil.hexStringToBytes(fwVersion);
                        if(hex != null && hex.length >= 4){
                            // Takes byte 3 and then byte 2 as two hex digits each. With 0x03 at
                            // index 3 and 0x01 at index 2 this gives "0301", which parses to 769
                            // and is shown as "769"; shorter arrays leave newAppVersion untouched.
                            newAppVersion = String.format("%02x", hex[3]) + String.format("%02x", hex[2]);
                            try {
                                int x = 0;
                                x = Integer.valueOf(newAppVersion, 16);
                                LanguageUtil.setText(mContext, mTxtNew, String.format("%02d", x));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs whenever success is 1, even if no version was parsed, so the button
                    // state follows whatever values are known.
                    checkIsUpdate();
                }
            }
        });
    }

    /**
     * 获取固件文件信息
     */
    private void firmwareFile(){
        // Disables the button and swaps its background for a zeroed progress bar before the
        // request, so the upgrade cannot be started twice meanwhile.
        mLayoutUpgrade.setEnabled(false);
        mTxtError.setText("");
        mImgBg.setVisibility(View.GONE);
        mProgressUpgrade.setProgress(0);
        mProgressUpgrade.setVisibility(View.VISIBLE);
        String token = (String) SharedPreferencesUtil.get(mContext, "token");
        baseRequest.getApi().firmwareVersion(token, "GF", MyApplication.getApplication().getDeviceCode()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscribe<FirmwareModel>(mContext, progressDialog, true) {
            @Override
            public void onError(Throwable e) {
                // A failed request swaps the progress bar back for the button background and
                // re-enables the button so the user can retry.
                super.onError(e);
                LanguageUtil.setText(mContext, mTxtError, "downloadFailed");
                mImgBg.setVisibility(View.VISIBLE);
                mProgressUpgrade.setVisibility(View.GONE);
                setBtnEnabled(true);
            }

            @Override
            public void onComplete() {
                super.onComplete();
            }

            @Override
            protected void onSuccess(FirmwareModel t) {
                // A success value other than 1 shows error 01, and a null decode result shows
                // error 02; successfully decoded bytes are only logged as hex.
                if(t.getSuccess() == 1){
                    byte[] hexStr = decodeFirmwareForByte(t.getFwPass(), t.getFwData());
                    if(hexStr != null){
                        LogUtil.e("decodeFirmware："+HexUtil.bytesToHex(hexStr));
                    }else {
                        LanguageUtil.setText(mContext, mTxtError, "error 02");
                        setBtnEnabled(true);
                    }
                }else {
                    LanguageUtil.setText(mContext, mTxtError, "error 01");
                    setBtnEnabled(true);
                }
            }
        });
    }


    /**
     * Unpacks firmware text in three steps. The data is Base64-decoded once. Then each of the
     * first passCount characters of the password's 32-character MD5 digest, walked from position
     * passCount-1 down to 0, must appear at a computed index in the data and is removed there.
     * Finally the remainder is Base64-decoded to bytes. Returns null for empty data or at the
     * first mismatch.
     */
    public byte[] decodeFirmwareForByte(String firmware_pass, String firmware_pro_data) {
        if(!TextUtils.isEmpty(firmware_pro_data)) {
            firmware_pro_data = Base64Util.getFromBase64(firmware_pro_data);
            // passCount is min(password length, 32): a 5-character password checks digest
            // characters 4, 3, 2, 1 and 0, and an empty password skips the loop and just decodes
            // twice.
            int passCount = firmware_pass.length();    //pass的整体长度
            if(passCount > 32){
                passCount = 32;     //最多取32位
            }
            String md5 = MD5Util.string2MD5(firmware_pass);    //md5,返回32位的加密后的字符串
            while(passCount > 0) {
                String index = md5.substring(passCount - 1, passCount);    //截取md5的第passCount位
                // The index is ord modulo length minus one, so for a non-negative ord it falls in
                // 0..length-2 and the last character is never picked. With 11 characters, an ord
                // of 97 gives 97 % 10 = 7. Data shrunk to one character makes the divisor zero and
                // throws ArithmeticException.
                int orc_index = OrdUtil.ord(index) % (firmware_pro_data.length() - 1);    //截取index位在固件中的位置
                if(!firmware_pro_data.substring(orc_index, orc_index + 1).equals(index)) {
                    return null;    //校验失败
                }
                // Each removal shortens the string by one, so later indices are computed on the
                // shortened data and the checks must run in this order.
                firmware_pro_data = firmware_pro_data.substring(0, orc_index) + firmware_pro_data.substring(orc_index + 1);    //去掉index在固件中的字符
                passCount--;
            }
            return Base64.decode(firmware_pro_data,Base64.NO_WRAP);
        }
        return null;
    }


    /**
     * Applies the same checks and removals as decodeFirmwareForByte, but decodes the remainder to
     * a String with Base64Util instead of to bytes.
     */
    public String decodeFirmwareForString(String firmware_pass, String firmware_pro_data) {
        if(!TextUtils.isEmpty(firmware_pro_data)) {
            firmware_pro_data = Base64Util.getFromBase64(firmware_pro_data);
            int passCount = firmware_pass.length();    //pass的整体长度
            if(passCount > 32){
                passCount = 32;     //最多取32位
            }
            String md5 = MD5Util.string2MD5(firmware_pass);    //md5,返回32位的加密后的字符串
            while(passCount > 0) {
                String index = md5.substring(passCount - 1, passCount);    //截取md5的第passCount位
                int orc_index = OrdUtil.ord(index) % (firmware_pro_data.length() - 1);    //截取index位在固件中的位置
                if(!firmware_pro_data.substring(orc_index, orc_index + 1).equals(index)) {
                    return null;    //校验失败
                }
                firmware_pro_data = firmware_pro_data.substring(0, orc_index) + firmware_pro_data.substring(orc_index + 1);    //去掉index在固件中的字符
                passCount--;
            }
            return Base64Util.getFromBase64(firmware_pro_data);
        }
        return null;
    }
}
