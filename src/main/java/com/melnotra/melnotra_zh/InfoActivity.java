/*
 * Lets the user complete their profile: avatar, nickname, gender, birthday and email, and save it
 * to the server. The form is pre-filled from the user model cached in MyApplication. The avatar
 * comes from the camera or gallery through PictureSelectorManager and is kept in file. On submit,
 * uploadFile first sends that image as a multipart request. Once the upload returns a URL (or when
 * there is no new image), setUserInfo posts all fields with the token from the launching Intent.
 * It then updates the cached model, broadcasts a change action and finishes. Leaving the screen is
 * blocked until the cached model has a non-empty name.
 */
package com.melnotra.melnotra_zh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ChoosePhotoDialog;
import com.melnotra.melnotra_zh.dialog.DatePickerDialog;
import com.melnotra.melnotra_zh.glide.GlideRoundTransform;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 完善个人信息
 */
public class InfoActivity extends BaseActivity implements View.OnClickListener {
    //返回上一页
    private ImageView mTitleImgBack;
    //标题名称
    private TextView mTitleTxtName;
    //头像
    private ImageView mImgHead;
    //性别
    private ImageView mRbFemale, mRbMale,mRbTransgender;
    //姓名
    private EditText mEditName;
    //出生日期
    private EditText mEditBirthdate;
    //邮箱
    private EditText mEditEmail;
    //提交按钮
    private Button mBtnSubmit;

    /**
     * 性别(0:女，1:男，2:变性)
     */
    private int mGender = 0;

    /**
     * 用户token
     */
    private String token = "";

    /**
     * Two clients built from different EnumRequest values: fileRequest carries the multipart
     * avatar upload and baseRequest the profile save.
     */
    private RetrofitRequest fileRequest;
    private RetrofitRequest baseRequest;
    /**
     * Created in init and cleared and set to null in onDestroy.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * 选择照片对话框
     */
    private ChoosePhotoDialog chooseDialog;

    /**
     * 选择日期对话框
     */
    private DatePickerDialog datePickerDialog;

    /**
     * 调用相机
     */
    private final int requestCamera = 777;
    private Uri imgUriOri;

    /**
     * 调用相册
     */
    private final int requestAlbum = 888;

    /**
     * 获取设备敏感权限
     */
    private PermissionUtil permissionUtil;
    /**
     * 头像文件
     */
    private File file;

    /**
     * URL of the uploaded avatar. It is set only after an upload returns success 1 and stays null
     * until then; setUserInfo passes it to the server as it is.
     */
    private String fileUrl;

    /**
     * 设置日期选择
     */
    private Calendar calendar;
    private Calendar maxCalendar;

    /**
     * Order matters: initView must find the views before init, because initUserInfo writes into
     * them. setListener comes last so no click can reach a dialog that is not yet built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        initView();
        init();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Back is allowed only when the cached user model already has a non-empty name. Typing a
        // name in the field is not enough; a successful save must have stored it first.
        if (MyApplication.getApplication().getmUserModel() != null && !TextUtils.isEmpty(MyApplication.getApplication().getmUserModel().getName())) {
            super.onBackPressed();
        } else {
            //请输入昵称
            ToastUtil.showShortToast(this,LanguageUtil.getLanguageByKey(this,"pleaseEnterNickname"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清除全部请求
        if (mCompositeDisposable != null) {
            // Clearing disposes any subscriptions held here, so their callbacks no longer run
            // after the activity is gone.
            mCompositeDisposable.clear();
            mCompositeDisposable = null;
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mImgHead = findViewById(R.id.info_img_head);
        mRbFemale = findViewById(R.id.info_rb_female);
        mRbMale = findViewById(R.id.info_rb_male);
        mRbTransgender = findViewById(R.id.info_rb_transgender);
        mEditName = findViewById(R.id.info_edit_name);
        mEditBirthdate = findViewById(R.id.info_edit_birthdate);
        mEditEmail = findViewById(R.id.info_edit_email);
        mBtnSubmit = findViewById(R.id.info_btn_submit);

        //完善个人信息
        LanguageUtil.setText(this,mTitleTxtName,"perfectPersonalInformation");
        //请输入昵称
        LanguageUtil.setHint(this,mEditName,"pleaseEnterNickname");
        //生日
        LanguageUtil.setHint(this,mEditBirthdate,"pleaseEnterBirthday");
        //输入邮箱
        LanguageUtil.setHint(this,mEditEmail,"pleaseEnterEmail");
        //提交
        LanguageUtil.setText(this,mBtnSubmit,"submit");
    }

    /**
     * 初始化数据
     */
    private void init() {
        //传入的数据
        if (getIntent() != null) {
            // getStringExtra returns null when the "token" extra is missing, so token can become
            // null here despite its "" default.
            token = getIntent().getStringExtra("token");
        }
        //设备敏感权限权限
        permissionUtil = new PermissionUtil(this);
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);
        // The upload request is sent through fileRequest in uploadFile, and the profile save
        // through baseRequest in setUserInfo.
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        mCompositeDisposable = new CompositeDisposable();

        //设置起始日期
        maxCalendar = Calendar.getInstance();
        // Both calendars start 18 years before today. If the device date is in June, calendar
        // points to June of the year 18 years earlier, and the date picker opens there.
        maxCalendar.add(Calendar.YEAR, -18);
        calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);

        //选择头像对话框
        chooseDialog = new ChoosePhotoDialog(this) {
            @Override
            public void btnClickShoot() {
                // The camera opens only after PermissionUtil reports the permission granted; if it
                // is denied, nothing happens here.
                permissionUtil.initCameraPermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        headOpenCamera();
                    }
                });
            }

            @Override
            public void btnClickPhoto() {
                // Same pattern for the gallery: headOpenPhoto runs only inside the granted
                // callback.
                permissionUtil.initImagePermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        headOpenPhoto();
                    }
                });
            }

            @Override
            public void btnClickDelete() {

            }
        };

        //个人信息赋值操作
        initUserInfo();
    }

    /**
     * 头像操作 --> 拍照
     */
    private void headOpenCamera() {
        PictureSelectorManager.getInstance(InfoActivity.this).openCamera(new PictureSelectorManager.OnCameraListener() {
            @Override
            public void onCameraResult(List<LocalMedia> selectList) {
                // Each selected item overwrites file and the preview, so with several items the
                // last one wins. The compressed path is used when the library compressed the
                // image, otherwise the real path.
                for (int i = 0; i < selectList.size(); i++) {
                    if (selectList.get(i).isCompressed()) {
                        String path = selectList.get(i).getCompressPath();
                        LogUtil.e("新图片库拍摄压缩后：" + path);
                        RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(InfoActivity.this, 25));
                        Glide.with(InfoActivity.this)
                                .load(PictureMimeType.isContent(path) ? Uri.parse(path) : path)
                                .apply(options)
                                .into(mImgHead);
                        // Only this local File is kept; nothing is sent until the user submits.
                        file = new File(path);
                    } else {
                        String path = selectList.get(i).getRealPath();
                        RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(InfoActivity.this, 25));
                        Glide.with(InfoActivity.this)
                                .load(PictureMimeType.isContent(path) ? Uri.parse(path) : path)
                                .apply(options)
                                .into(mImgHead);
                        file = new File(path);
                    }
                }
            }
        });
    }

    /**
     * 头像操作 --> 从相册选择
     */
    private void headOpenPhoto() {
        // Mirrors headOpenCamera for gallery picks: the last item's compressed or real path
        // becomes the preview and the pending upload file.
        PictureSelectorManager.getInstance(InfoActivity.this).openGallert(new PictureSelectorManager.OnGallertListener() {
            @Override
            public void onGallertResult(List<LocalMedia> selectList) {
                for (int i = 0; i < selectList.size(); i++) {
                    if (selectList.get(i).isCompressed()) {
                        String path = selectList.get(i).getCompressPath();
                        LogUtil.e("新图片库压缩后：" + path);
                        RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(InfoActivity.this, 25));
                        Glide.with(InfoActivity.this)
                                .load(PictureMimeType.isContent(path) ? Uri.parse(path) : path)
                                .apply(options)
                                .into(mImgHead);
                        file = new File(path);
                    } else {
                        String path = selectList.get(i).getRealPath();
                        RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(InfoActivity.this, 25));
                        Glide.with(InfoActivity.this)
                                .load(PictureMimeType.isContent(path) ? Uri.parse(path) : path)
                                .apply(options)
                                .into(mImgHead);
                        file = new File(path);
                    }
                }
            }
        });
    }

    /**
     * 个人信息赋值操作
     */
    private void initUserInfo() {
        // With no cached user model the form stays empty and mGender keeps its default 0.
        if (MyApplication.getApplication().getmUserModel() != null) {
            RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(InfoActivity.this, 25));
            // The placeholder shows while the stored head icon URL loads, and the same 25-radius
            // rounded transform as the picked images is applied.
            Glide.with(this)
                    .load(MyApplication.getApplication().getmUserModel().getHeadIcon())
                    .placeholder(R.mipmap.ic_info_head)
                    .apply(options)
                    .into(mImgHead);
            mEditName.setText(MyApplication.getApplication().getmUserModel().getName());
            // This also sets mGender, so submitting without tapping a gender icon resends the
            // stored gender.
            selectedGender(MyApplication.getApplication().getmUserModel().getGender());
            mEditBirthdate.setText(MyApplication.getApplication().getmUserModel().getBirthday());
            mEditEmail.setText(MyApplication.getApplication().getmUserModel().getEmail());
        }
    }

    /**
     * 设置监听
     */
    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mRbFemale.setOnClickListener(this);
        mRbMale.setOnClickListener(this);
        mRbTransgender.setOnClickListener(this);
        mEditBirthdate.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
    }

    /**
     * 隐藏键盘
     */
    public void hideSoftKeyboard() {
        // With no focused view there is no window token to use, so the keyboard is left alone.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 设置性别
     *
     * @param gender
     */
    private void selectedGender(int gender) {
        // Updates mGender and swaps all three icons so exactly one shows its selected image.
        // Values other than 0, 1 or 2 change neither the field nor the icons.
        if (gender == 0) {
            //女性
            mGender = 0;
            mRbMale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_men_normal));
            mRbFemale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_women_select));
            mRbTransgender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_transgender_normal));
        } else if (gender == 1) {
            //男性
            mGender = 1;
            mRbMale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_men_select));
            mRbFemale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_women_normal));
            mRbTransgender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_transgender_normal));
        } else if (gender == 2) {
            //变性
            mGender = 2;
            mRbMale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_men_normal));
            mRbFemale.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_women_normal));
            mRbTransgender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_info_transgender_select));
        }
    }

    /**
     * 展示日期选择
     */
    public void showDatePickerDialog() {
        // Any dialog still held is dismissed before a new one is built, so repeated taps on the
        // birthday field do not stack dialogs.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        // The picker opens at calendar: first 18 years back, and after a choice at the last date
        // picked, because btnSubmit writes it back.
        datePickerDialog = new DatePickerDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
            @Override
            public void btnSubmit(int year, int month, int day) {
                // month is treated as 1-based here. For example, month 3 and day 7 are padded to
                // "03" and "07", giving text like "YYYY-03-07".
                String strMonth = month < 10 ? "0" + month : month + "";
                String strDay = day < 10 ? "0" + day : day + "";
                mEditBirthdate.setText(year + "-" + strMonth + "-" + strDay);
                // Calendar months are 0-based, so the 1-based month 3 is stored as index 2 to
                // reopen on the same day next time.
                calendar.set(year, month - 1, day);
            }
        };
        datePickerDialog.showDialog();
    }

    /**
     * 上传图片
     */
    private void uploadFile() {
        // An avatar is uploaded only when one was picked and the file still exists on disk.
        // Otherwise the profile is saved with fileUrl unchanged.
        if (file != null && file.exists()) {
            Map<String, RequestBody> params = new HashMap<>();

            // Every part goes into one map. Strings become text/plain parts and the File becomes a
            // binary part with a filename.
            addMultiPart(params, "token", token);
            addMultiPart(params, "action", "upload");
            addMultiPart(params, "fileType", "image");
            addMultiPart(params, "file", file);

            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // so the success callback can touch views and start the next request.
            fileRequest.getApi().uploadFile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UploadModel>(this,progressDialog) {
                        @Override
                        protected void onSuccess(UploadModel uploadModel) {
                            // The profile is saved only after an upload reporting success 1. Any
                            // other value stops the flow here and nothing is saved.
                            if (uploadModel.getSuccess() == 1) {
                                fileUrl =uploadModel.getFileUrl();
                                setUserInfo();
                            }
                        }
                    });
        } else {
            // With no new image, the save goes straight ahead with whatever fileUrl already holds.
            setUserInfo();
        }
    }

    /**
     * 添加参数
     *
     * @param map
     * @param key
     * @param value
     */
    private static void addMultiPart(Map<String, RequestBody> map, String key, Object value) {
        // Values that are neither String nor File add no part at all.
        if (value instanceof String) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) value);
            map.put(key, requestBody);
        } else if (value instanceof File) {
            File mFile = (File) value;
            try {
                // The filename is URL-encoded as UTF-8 so it can sit inside the part header; for
                // example "my photo.jpg" becomes "my+photo.jpg".
                String fileName = URLEncoder.encode(mFile.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + fileName);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), (File) value);
                // The map key is turned into a partial header value. For key "file" and name
                // "a.jpg" it becomes file"; filename= "a.jpg, so the surrounding quotes of the
                // form-data header yield name="file"; filename= "a.jpg".
                map.put(key + "\"; filename= \"" + fileName, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存基本信息
     */
    private void setUserInfo() {
        //姓名
        final String mName = mEditName.getText().toString().trim();
        //邮箱
        final String mEmail = mEditEmail.getText().toString().trim();
        //出生日期
        final String birthday = mEditBirthdate.getText().toString();

        // Name and email are trimmed but the birthday text is sent as shown. No field is checked
        // for emptiness here, so an empty name is passed to the server as is.
        baseRequest.getApi().setUserInfo(token, mName, mGender, birthday, mEmail, fileUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this,progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        // Only success 1 updates the cache and closes the screen; any other result
                        // leaves the form open for another try.
                        if (httpModel.getSuccess() == 1) {
                            //保存成功
                            ToastUtil.showShortToastCenter(InfoActivity.this, R.string.android_saveed);
                            //保存用户信息
                            UserModel mUserModel = MyApplication.getApplication().getmUserModel();
                            // The cache is updated only if a model exists. The head icon is not
                            // changed here, and without a model there is no broadcast, but the
                            // activity still finishes.
                            if (mUserModel != null) {
                                mUserModel.setName(mName);
                                mUserModel.setGender(mGender);
                                mUserModel.setBirthday(birthday);
                                mUserModel.setEmail(mEmail);
                                // The model is stored back so the name check in onBackPressed and
                                // on the back icon passes from now on.
                                MyApplication.getApplication().setmUserModel(mUserModel);
                                //发送修改用户信息广播（完善个人信息 --> 个人主页）
                                sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                            }
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, before the view-specific action runs.
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.title_img_back:
                //返回
                if (MyApplication.getApplication().getmUserModel() != null && !TextUtils.isEmpty(MyApplication.getApplication().getmUserModel().getName())) {
                    // Same rule as onBackPressed, but this path closes the screen through
                    // appManager instead of the system back handler.
                    appManager.finishActivity();
                } else {
                    //请输入昵称
                    ToastUtil.showShortToast(this,LanguageUtil.getLanguageByKey(this,"pleaseEnterNickname"));
                }
                break;
            // The dialog's shoot and photo buttons lead to headOpenCamera and headOpenPhoto after
            // the permission checks.
            case R.id.info_img_head:
                //头像
                chooseDialog.show();
                break;
            case R.id.info_rb_male:
                //男性
                selectedGender(1);
                break;
            case R.id.info_rb_female:
                //女性
                selectedGender(0);
                break;
            case R.id.info_rb_transgender:
                //变性
                selectedGender(2);
                break;
            case R.id.info_edit_birthdate:
                //选择日期
                showDatePickerDialog();
                break;
            // Submit always goes through uploadFile, which decides whether an upload happens
            // before the profile is saved.
            case R.id.info_btn_submit:
                //提交
                uploadFile();
                break;
        }
    }
}
