/*
 * Scans QR codes, either from the live camera preview or from a picture chosen in the gallery, and
 * acts on the decoded text. The camera is started and spotting begins in onStart, and the preview
 * stops in onStop. Each result arrives at the QRCodeView.Delegate callbacks. A code whose host and
 * path match the login page is sent to the server with the stored token. Any other text that
 * passes the URL pattern opens WebActivity, and everything else is shown in TextActivity. A
 * toolbar button switches the flashlight on and off.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.manager.BeepManager;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.utils.UriUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {
    /**
     * Request code used for the gallery pick and checked again in onActivityResult.
     */
    public static final int REQUEST_CODE_PHOTO = 2;
    private LinearLayout mLayoutTitle;
    private ImageView mTitleImgBack;
    private TextView mTitleTxtName;
    private ZXingView mZXingView;
    private ImageView mImgPic;
    private ImageView mImgLight;

    private BeepManager beepManager;
    private RetrofitRequest baseRequest; //网络请求
    /**
     * Tracks the flashlight state this screen last set; it starts off.
     */
    private boolean isFlashlight = false;   //闪光灯开启

    private PermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopCamera in onStop, so the preview runs only while the screen is visible.
        mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, while the view is still in a valid state.
        mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner's resources before the activity finishes tearing down.
        mZXingView.onDestroy(); // 销毁二维码扫描控件
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void initView() {
        mLayoutTitle = (LinearLayout) findViewById(R.id.layout_title);
        mTitleImgBack = (ImageView) findViewById(R.id.title_img_back);
        mTitleTxtName = (TextView) findViewById(R.id.title_txt_name);
        mZXingView = (ZXingView) findViewById(R.id.zxingview);
        // Routes decode results and camera errors to this activity's delegate methods.
        mZXingView.setDelegate(this);
        mImgPic = (ImageView) findViewById(R.id.scan_img_pic);
        mImgLight = (ImageView) findViewById(R.id.scan_img_light);
        LanguageUtil.setText(this, mTitleTxtName, "scan");

        // Adjusts the title layout to fit under the status bar.
        StatusBarUtil.fitTitleBar(this, mLayoutTitle);
    }

    private void init(){
        baseRequest = new RetrofitRequest();
        permissionUtil = new PermissionUtil(this);
        // 扫描完成后的提示音和振动
        beepManager = new BeepManager(this);
    }

    private void setListener(){
        mTitleImgBack.setOnClickListener(this);
        mImgPic.setOnClickListener(this);
        mImgLight.setOnClickListener(this);
    }

    //二维码登录
    public void qrCodeLogin(String codeUri){
        // The stored token identifies the user who approves the scanned login.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        baseRequest.getApi().qrcodeLogin(Constans.url(codeUri), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel model) {
                        // A success flag of 0 shows the server's first error message in
                        // TextActivity, but only if that message is non-empty; any other flag
                        // shows a login-successful toast.
                        if(model.getSuccess() == 0){
                            if(model.getErrors() != null && model.getErrors().length > 0
                                    && model.getErrors()[0].getErrorMessage().length() > 0){
                                Intent intent = new Intent(QRCodeActivity.this, TextActivity.class);
                                intent.putExtra("extra_text_content", model.getErrors()[0].getErrorMessage());
                                startActivity(intent);
                            }
                        }else{
                            String msg = LanguageUtil.getLanguageByKey(QRCodeActivity.this, "loginSuccessful");
                            ToastUtil.showShortToastCenter(QRCodeActivity.this, msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // After a failed request the scanner resumes spotting so the user can scan
                        // again; no finish happens, since onComplete is not called after an error.
                        mZXingView.startSpot(); // 需要重新开始扫描
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Closes the scanner once the login request completes, whatever the server
                        // answered.
                        finish();
                    }
                });
    }

    // 验证http链接字符串是否合法
    private boolean isHttpUrl(String urlString) {
        boolean ret = false;
        // Empty or null input is never a URL.
        if (TextUtils.isEmpty(urlString)) {
            return ret;
        }
        // The pattern allows an optional http or https scheme, then a lowercase host label ending
        // in a dot or a www prefix, then more domain parts and optional path segments. Path
        // segments may not contain whitespace, commas, semicolons or CJK ideographs.
        String regex = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";//设置正则表达式
        Pattern pat = Pattern.compile(regex);//比对
        Matcher mat = pat.matcher(urlString.trim());
        // matches() requires the whole trimmed string to fit, not just a prefix.
        ret = mat.matches();
        return ret;
    }

    private void startPhotoCode(){
        // Opens the system image picker on external images; the chosen picture comes back to
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    private void changeFlashlight(){
        // Flips the flag first, so the icon and the torch both follow the new state.
        isFlashlight = !isFlashlight;
        if(isFlashlight){
            mImgLight.setImageDrawable(getResources().getDrawable(R.mipmap.ic_scan_light_open));
            mZXingView.openFlashlight();
        }else{
            mImgLight.setImageDrawable(getResources().getDrawable(R.mipmap.ic_scan_light_close));
            mZXingView.closeFlashlight();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_img_back:  //返回
                finish();
                break;
            case R.id.scan_img_light:  //闪光灯
                changeFlashlight();
                break;
            case R.id.scan_img_pic:    //相册
                permissionUtil.initImagePermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        //调取相册功能，选取二维码图片
                        startPhotoCode();
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan frame is shown again whether or not a picture was chosen.
        mZXingView.showScanRect();
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case REQUEST_CODE_PHOTO:
                    // If the chosen picture's path cannot be resolved, nothing is decoded.
                    String photoPath = UriUtils.getImagePath(this, data);
                    LogUtil.e("获取二维码图片："+photoPath);
                    if (TextUtils.isEmpty(photoPath)) {
                        return;
                    }
                    // Decodes the chosen image file instead of the live preview.
                    mZXingView.decodeQRCode(photoPath);
                    break;
            }
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        LogUtil.e("result:" + result);
        // Beep and vibrate on every callback, including an empty result.
        beepManager.playBeepSoundAndVibrate();
        if(!TextUtils.isEmpty(result)){
            Uri scanUri = Uri.parse(result.trim());
            // Host compare ignores case but the path must match exactly; only this case stays on
            // the screen, until qrCodeLogin finishes it.
            if("app.vendor.example".equalsIgnoreCase(scanUri.getHost())
                    && "/qrcode.html".equals(scanUri.getPath())){
                qrCodeLogin(result);
            }else if(isHttpUrl(result)){
                // The raw result, not the trimmed one, is passed on as the URL.
                Intent intent = new Intent(QRCodeActivity.this, WebActivity.class);
                intent.putExtra("extra_web_url", result);
                startActivity(intent);
                finish();
            }else{
                // Text that is neither a login code nor a URL is shown as plain text.
                Intent intent = new Intent(QRCodeActivity.this, TextActivity.class);
                intent.putExtra("extra_text_content", result);
                startActivity(intent);
                finish();
            }
        }else{
            // An empty result resumes spotting instead of leaving the screen.
            mZXingView.startSpot();
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // Camera failures are only logged; the screen stays open.
        LogUtil.e("打开相机出错");
    }
}
