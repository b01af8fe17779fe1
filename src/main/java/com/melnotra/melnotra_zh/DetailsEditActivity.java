/*
 * Screen for editing the signed-in user's profile: nickname, birthday, gender, the gender they are
 * interested in, email and up to six photos, with links to separate screens for phone, bio and
 * voice signature. The fields are filled from the user model held by MyApplication. Save posts the
 * text fields and both selections in one request. Photos are saved separately: a picked image
 * first shows as a local path in the grid adapter, is uploaded, its returned URL goes into
 * mImgArr, and the whole comma-joined list is posted. After a photo save the profile is fetched
 * again and ACTION_USER_INFO_CHANGE is broadcast, which this activity's own receiver also handles
 * to refresh the voice-signature row. clickPosition, mImgArr and the adapter list are the shared
 * state that links the grid, the photo dialog and the upload callbacks.
 */
package com.melnotra.melnotra_zh;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.adapter.CommAdapter;
import com.melnotra.melnotra_zh.adapter.XQuickViewHolder;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ChoosePhotoDialog;
import com.melnotra.melnotra_zh.dialog.DatePickerDialog;
import com.melnotra.melnotra_zh.glide.GlideRoundTransform;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.listener.SoftKeyBoardListener;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.FileUtil;
import com.melnotra.melnotra_zh.utils.ImageUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.GridLayout;
import com.luck.picture.lib.entity.LocalMedia;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DetailsEditActivity extends BaseActivity implements View.OnClickListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    /**
     * Action sent after a successful save or profile refresh; mReceiver below listens for the same
     * action, so this screen reacts to its own broadcasts as well as to other senders.
     */
    private static final String ACTION_USER_INFO_CHANGE = "com.melnotra.melnotra_zh.action.user.info.change";

    private ImageView mTitleImgBack;// 返回
    private TextView mTitleTxtName;// 名称
    private TextView mEditTxtVoiceSignatureLabel;
    private TextView mEditTxtVoiceLength;
    private FrameLayout mEditLayoutVoiceSignature;
    private LinearLayout mEditLayoutHasVoiceSignature;
    private TextView mEditTxtName;
    private TextView mEditTxtBirthday;
    private TextView mEditTxtGender;
    private TextView mEditTxtEmail;
    private TextView mEditTxtPhone;
    private EditText mEditEditName;
    private TextView mEditTxtVoiceSignature;
    private TextView mEditEditBirthday;
    private EditText mEditEditEmail;
    private TextView mEditEditPhone;
    private TextView mEditTxtInterested;
    private TextView mTxtGenderFemale;
    private TextView mTxtGenderMale;
    private TextView mTxtInterestedFemale;
    private TextView mTxtInterestedMale;
    private TextView mEditTxtSave;
    private TextView mEditTxtBio;
    private TextView mEditEditBio;
    private LinearLayout mEditLayoutBio;
    /**
     * Photo grid; its adapter list holds remote URLs, local file paths and empty strings for the
     * empty "add" cell.
     */
    private GridLayout mEditGridLayout;// 照片列表
    private CommAdapter<String> mAdapter;// 适配器
    private DatePickerDialog mDatePickerDialog;// 日历选择器


    /**
     * Eighteen years before the moment init ran; calendar starts at the same date and is replaced
     * by the stored birthday when that parses.
     */
    private Calendar maxCalendar;// 十八年前的今天
    /**
     * Also seeds the date picker, so the dialog opens on the stored birthday, or on the date
     * eighteen years back when there is none.
     */
    private Calendar calendar;// 选中日期
    private PermissionUtil permissionUtil;
    private RetrofitRequest baseRequest;// 基础请求
    private RetrofitRequest fileRequest;// 文件上传请求
    private Gson gson;
    /**
     * Size of mImgArr and the cap used when deciding whether to append an empty cell to the grid.
     */
    private int maxImg = 6;// 可上传最大图片数量
    /**
     * One slot per photo position, kept packed to the front; a slot holds the server URL once an
     * upload succeeds and an empty string or null when unused. Its indices line up with adapter
     * positions because both are filled in the same order.
     */
    private String[] mImgArr;// 照片链接
    /**
     * Written by the grid click handler and read later by the dialog and picker callbacks, so it
     * must stay unchanged until a pick or delete finishes.
     */
    private int clickPosition;// 点击的照片位置
    private int genderId = 0;// 性别，0-女士，1-男士
    /**
     * Starts at -1, which selectInterestedIn treats as no choice, so neither option is
     * highlighted.
     */
    private int interestedInId = -1;// 感兴趣性别，0-女士，1-男士

    private SoftKeyBoardListener softKeyBoardListener;

    /**
     * Request codes that tell onActivityResult which launched screen is returning.
     */
    private final int REQUEST_PHONE = 222;//验证手机
    private final int REQUEST_BIO = 333;//修改自我介绍
    private final int REQUEST_CAMERA = 777;//拍照
    private final int REQUEST_ALBUM = 888;//相册
    private final int REQUEST_PHOTO_CLIP = 999;//裁剪图片
    /**
     * Output location for the crop intent built in startPhotoZoom.
     */
    private Uri uritempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before init, because init writes user data into the views it finds;
        // setListener comes last so that no listener fires while the fields are being filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_edit);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call made at the end of init.
        unRegisterReceiver();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Looks up every view once and keeps it in a field; the methods below use these fields
        // directly and assume they are non-null.
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mEditGridLayout = findViewById(R.id.edit_grid_layout);
        mEditTxtName = findViewById(R.id.edit_txt_name);
        mEditTxtVoiceSignatureLabel = findViewById(R.id.edit_txt_voiceSignature_label);
        mEditTxtBirthday = findViewById(R.id.edit_txt_birthday);
        mEditTxtGender = findViewById(R.id.edit_txt_gender);
        mEditTxtEmail = findViewById(R.id.edit_txt_email);
        mEditTxtPhone = findViewById(R.id.edit_txt_phone);
        mEditEditName = findViewById(R.id.edit_edit_name);
        mEditTxtVoiceSignature = findViewById(R.id.edit_txt_voiceSignature);
        mEditTxtVoiceLength = findViewById(R.id.edit_txt_voice_length);
        mEditLayoutHasVoiceSignature = findViewById(R.id.edit_layout_has_voiceSignature);
        mEditLayoutVoiceSignature = findViewById(R.id.edit_layout_voiceSignature);
        mEditEditBirthday = findViewById(R.id.edit_edit_birthday);
        mEditEditEmail = findViewById(R.id.edit_edit_email);
        mEditEditPhone = findViewById(R.id.edit_edit_phone);
        mEditTxtInterested = findViewById(R.id.edit_txt_interested);
        mTxtGenderFemale = findViewById(R.id.txt_gender_female);
        mTxtGenderMale = findViewById(R.id.txt_gender_male);
        mTxtInterestedFemale = findViewById(R.id.txt_interested_female);
        mTxtInterestedMale = findViewById(R.id.txt_interested_male);
        mEditTxtSave = findViewById(R.id.edit_txt_save);
        mEditLayoutBio = findViewById(R.id.edit_layout_bio);
        mEditTxtBio = findViewById(R.id.edit_txt_bio);
        mEditEditBio = findViewById(R.id.edit_edit_bio);

        // Labels come from LanguageUtil keyed strings rather than layout text, so each key must
        // exist in its language table.
        LanguageUtil.setText(this, mTitleTxtName, "editPersonal");
        LanguageUtil.setText(this, mEditTxtName, "nickname");
        LanguageUtil.setText(this, mEditTxtVoiceSignatureLabel, "voiceSignature");
        LanguageUtil.setText(this, mEditTxtBirthday, "birthday");
        LanguageUtil.setText(this, mEditTxtGender, "gender");
        LanguageUtil.setText(this, mEditTxtEmail, "email");
        LanguageUtil.setText(this, mEditTxtPhone, "phone");
        LanguageUtil.setText(this, mEditTxtVoiceSignature, "setting");
        LanguageUtil.setHint(this, mEditEditEmail, "pleaseEnterEmail");
        LanguageUtil.setText(this, mEditTxtInterested, "InterestedIn");
        LanguageUtil.setText(this, mEditTxtSave, "save");
        LanguageUtil.setText(this, mEditTxtBio, "bio");
        LanguageUtil.setText(this, mTxtGenderFemale, "female");
        LanguageUtil.setText(this, mTxtGenderMale, "male");
        LanguageUtil.setText(this, mTxtInterestedFemale, "Girls");
        LanguageUtil.setText(this, mTxtInterestedMale, "Guys");
    }

    /**
     * 初始化数据
     */
    private void init() {
        // Two request objects: baseRequest for the JSON profile calls and fileRequest, built with
        // REQUEST_FILE, for multipart uploads.
        permissionUtil = new PermissionUtil(this);
        baseRequest = new RetrofitRequest();
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        gson = new Gson();
        softKeyBoardListener = new SoftKeyBoardListener(this);

        // Going back one year field at a time keeps the day of month, e.g. a date of 15 May now
        // becomes 15 May eighteen years earlier.
        maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, -18);
        calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);

        // Filled from the stored profile below; entries past maxImg are dropped, so a profile with
        // eight photos keeps only its first six.
        mImgArr = new String[maxImg];
        UserModel userModel = MyApplication.getApplication().getmUserModel();
        if (userModel != null) {
            mEditEditPhone.setText(userModel.getPhone());
            mEditEditName.setText(userModel.getName());
            // Shows the length with a suffix, e.g. 12 becomes "12s''".
            mEditTxtVoiceLength.setText(userModel.getVoiceLength() + "s''");
            if (userModel.getuPhotos() != null && userModel.getuPhotos().length > 0) {
                for (int i = 0; i < userModel.getuPhotos().length && i < maxImg; i++) {
                    mImgArr[i] = userModel.getuPhotos()[i].getUrl();
                }
            }
            // Only a "yyyy-MM-dd" value such as "1999-04-30" moves the picker; a value that fails
            // to parse is logged and the picker keeps its default date, although the raw text is
            // still shown.
            if (!TextUtils.isEmpty(userModel.getBirthday())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = sdf.parse(userModel.getBirthday());
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            mEditEditBirthday.setText(userModel.getBirthday());
            // Assigned directly as well as through selectGender, because selectGender leaves
            // genderId unchanged for any value other than 0 or 1.
            genderId = userModel.getGender();
            interestedInId = userModel.getInterestedIn();
            selectGender(genderId);
            selectInterestedIn(interestedInId);
            mEditEditEmail.setText(userModel.getEmail());
            // With no voice recorded the "setting" prompt shows; otherwise the row with the voice
            // length shows instead.
            if (TextUtils.isEmpty(userModel.getVoice())) {
                mEditTxtVoiceSignature.setVisibility(View.VISIBLE);
                mEditLayoutHasVoiceSignature.setVisibility(View.GONE);
            } else {
                mEditTxtVoiceSignature.setVisibility(View.GONE);
                mEditLayoutHasVoiceSignature.setVisibility(View.VISIBLE);
            }
            mEditEditBio.setText(userModel.getBios());
        }

        // Builds the grid list from the non-empty slots in order, so position i in the grid
        // matches mImgArr[i].
        List<String> list = new ArrayList<>();
        for (int i = 0; i < mImgArr.length; i++) {
            if (!TextUtils.isEmpty(mImgArr[i])) {
                list.add(mImgArr[i]);
            }
        }
        // The list holds at most maxImg entries, so this check passes and one empty entry is
        // added, which the grid shows as the cell for adding a photo.
        if (list.size() < maxImg + 1) {
            list.add("");
        }

        mAdapter = new CommAdapter<String>(this, list, R.layout.item_edit_image) {
            @Override
            public void convert(XQuickViewHolder helper, String item, int position) {
                LogUtil.e("CommAdapter item:" + item + ", position:" + position);
                // Empty entries skip image loading and keep the cell's default look; others hide
                // the default icon, show a progress bar and load the URL or local path through
                // Glide with rounded corners of radius 8.
                if (!TextUtils.isEmpty(item)) {
                    ImageView imageView = (ImageView) helper.getView(R.id.item_topic_grid_image);
                    ImageView imageView1 = (ImageView) helper.getView(R.id.item_topic_grid_normal);
                    ProgressBar progressBar = (ProgressBar) helper.getView(R.id.item_topic_grid_progress);
                    imageView1.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    RequestOptions options = new RequestOptions().transform(new GlideRoundTransform(DetailsEditActivity.this, 8));
                    Glide.with(DetailsEditActivity.this).load(item).apply(options).into(imageView);
                }
                // Every cell, empty or not, opens the photo dialog; the remembered position
                // decides which slot a pick replaces or a delete removes.
                helper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPosition = position;
                        ChoosePhotoDialog dialog = new ChoosePhotoDialog(DetailsEditActivity.this) {
                            @Override
                            public void btnClickShoot() {
                                // Each source runs only after its permission is granted; with no
                                // grant the dialog action does nothing here.
                                permissionUtil.initCameraPermission(new PermissionUtil.OnGrantedListener() {
                                    @Override
                                    public void onGranted() {
                                        headOpenCamera();
                                    }
                                });
                            }

                            @Override
                            public void btnClickPhoto() {
                                permissionUtil.initImagePermission(new PermissionUtil.OnGrantedListener() {
                                    @Override
                                    public void onGranted() {
                                        headOpenPhoto();
                                    }
                                });

                            }

                            @Override
                            public void btnClickDelete() {
                                // Clears the slot, then shifts each later slot left one place and
                                // blanks the last, e.g. [a,b,c,"",…] with position 1 becomes
                                // [a,c,"",…,""].
                                mImgArr[clickPosition] = "";
                                for (int i = clickPosition; i < mImgArr.length; i++) {
                                    if (i < mImgArr.length - 1) {
                                        mImgArr[i] = mImgArr[i + 1];
                                    } else {
                                        mImgArr[i] = "";
                                    }
                                }
                                // Removing the same position from the adapter keeps the grid
                                // aligned with the shifted array; the remaining URLs are then
                                // posted straight away.
                                mAdapter.remove(clickPosition);
                                setUserPhotos();
                            }
                        };
                        // The delete option is offered only on a cell that already holds a photo.
                        if (!TextUtils.isEmpty(item)) {
                            dialog.setHideDelete(false);
                        } else {
                            dialog.setHideDelete(true);
                        }
                        dialog.show();
                    }
                });

            }
        };
        mEditGridLayout.setAdapter(mAdapter);

        // Registered here and unregistered in onDestroy.
        registerReceiver();
    }

    /**
     * 打开摄像
     */
    private void headOpenCamera() {
        PictureSelectorManager.getInstance(this).openCamera(new PictureSelectorManager.OnCameraListener() {
            @Override
            public void onCameraResult(List<LocalMedia> media) {
                // For each result, the compressed file is used when the picker made one and the
                // real path otherwise. The local path replaces the tapped cell at once, an empty
                // cell is appended while the grid has fewer than seven entries, and the file is
                // uploaded; mImgArr only changes after the upload returns.
                for (int i = 0; i < media.size(); i++) {
                    if (media.get(i).isCompressed()) {
                        String path = media.get(i).getCompressPath();
                        LogUtil.e("新图片库拍摄压缩后：" + path);
                        mAdapter.set(clickPosition, path);
                        if (mAdapter.getCount() < maxImg + 1) {
                            mAdapter.add("");
                        }
                        uploadFile(new File(path));
                    } else {
                        String path = media.get(i).getRealPath();
                        mAdapter.set(clickPosition, path);
                        if (mAdapter.getCount() < maxImg + 1) {
                            mAdapter.add("");
                        }
                        uploadFile(new File(path));
                    }
                }
            }
        });
    }

    /**
     * 打开相册
     */
    private void headOpenPhoto() {
        // Same flow as headOpenCamera but fed by the gallery picker; every item in the result
        // writes to the same clickPosition.
        PictureSelectorManager.getInstance(this).openGallert(new PictureSelectorManager.OnGallertListener() {
            @Override
            public void onGallertResult(List<LocalMedia> selectList) {
                for (int i = 0; i < selectList.size(); i++) {
                    if (selectList.get(i).isCompressed()) {
                        String path = selectList.get(i).getCompressPath();
                        LogUtil.e("新图片库压缩后：" + path);
                        mAdapter.set(clickPosition, path);
                        if (mAdapter.getCount() < maxImg + 1) {
                            mAdapter.add("");
                        }
                        uploadFile(new File(path));
                    } else {
                        String path = selectList.get(i).getRealPath();
                        mAdapter.set(clickPosition, path);
                        if (mAdapter.getCount() < maxImg + 1) {
                            mAdapter.add("");
                        }
                        uploadFile(new File(path));
                    }
                }
            }
        });
    }

    /**
     * 设置监听
     */
    private void setListener() {
        // Every tappable view routes to onClick below, which switches on the view id.
        mTitleImgBack.setOnClickListener(this);
        mEditLayoutVoiceSignature.setOnClickListener(this);
        mEditEditBirthday.setOnClickListener(this);
        mEditEditPhone.setOnClickListener(this);
        mEditTxtSave.setOnClickListener(this);
        mEditLayoutBio.setOnClickListener(this);
        mTxtGenderFemale.setOnClickListener(this);
        mTxtGenderMale.setOnClickListener(this);
        mTxtInterestedFemale.setOnClickListener(this);
        mTxtInterestedMale.setOnClickListener(this);

        // The keyboard listener clears focus when the keyboard hides, which triggers the focus
        // handlers below.
        softKeyBoardListener.setListener(this);
        // While focused the text is start-aligned for editing; after focus is lost it is
        // end-aligned again.
        mEditEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditEditName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    mEditEditName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); //靠右显示
                }
            }
        });
        mEditEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditEditEmail.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    mEditEditEmail.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); //靠右显示
                }
            }
        });
    }

    /**
     * 选择性别
     */
    private void selectGender(int gender) {
        // Highlights the chosen option and clears the other; a value other than 0 or 1 changes
        // neither the views nor genderId.
        switch (gender) {
            case 0:
                genderId = 0;
                mTxtGenderFemale.setBackgroundResource(R.drawable.bg_edit_style_18);
                mTxtGenderMale.setBackground(null);
                break;
            case 1:
                genderId = 1;
                mTxtGenderFemale.setBackground(null);
                mTxtGenderMale.setBackgroundResource(R.drawable.bg_edit_style_18);
                break;
        }
    }

    /**
     * 选择感兴趣的性别
     */
    private void selectInterestedIn(int interested) {
        // Same pattern as selectGender; -1 or any other value leaves both options unhighlighted.
        switch (interested) {
            case 0:
                interestedInId = 0;
                mTxtInterestedFemale.setBackgroundResource(R.drawable.bg_edit_style_18);
                mTxtInterestedMale.setBackground(null);
                break;
            case 1:
                interestedInId = 1;
                mTxtInterestedFemale.setBackground(null);
                mTxtInterestedMale.setBackgroundResource(R.drawable.bg_edit_style_18);
                break;
        }
    }

    /**
     * 显示日历对话框
     */
    private void showDatePickerDialog() {
        // Opens the picker on the year, month and day currently held in calendar.
        mDatePickerDialog = new DatePickerDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
            @Override
            public void btnSubmit(int year, int month, int day) {
                // The month from btnSubmit is treated as 1-based: year 2001, month 3, day 7 shows
                // "2001-03-07" and sets calendar to March (index 2).
                String sMonth = month < 10 ? "0" + month : month + "";
                String sDay = day < 10 ? "0" + day : day + "";
                mEditEditBirthday.setText(year + "-" + sMonth + "-" + sDay);
                calendar.set(year, month - 1, day);
            }
        };
        mDatePickerDialog.showDialog();
    }

    /**
     * 设置用户信息
     */
    private void setUserInfo() {
        // Reads the token saved under "token"; the nickname and email are trimmed, while the
        // birthday text is sent as shown.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        final String nickName = mEditEditName.getText().toString().trim();
        final String birthday = mEditEditBirthday.getText().toString();
        final String email = mEditEditEmail.getText().toString().trim();
        // Runs on the io scheduler and delivers the result on the main thread, so the callback can
        // touch views; all three selections go in the same request.
        baseRequest.getApi().setUserInfo(token, nickName, birthday, genderId, interestedInId, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        // Only when success is 1 is the in-memory model updated from the values
                        // captured before the call, then stored back and broadcast so other
                        // listeners refresh.
                        if (httpModel.getSuccess() == 1) {
                            String languageByKey = LanguageUtil.getLanguageByKey(DetailsEditActivity.this, "saveed");
                            ToastUtil.showShortToastCenter(DetailsEditActivity.this, languageByKey);
                            UserModel userModel = MyApplication.getApplication().getmUserModel();
                            if (userModel != null) {
                                userModel.setName(nickName);
                                userModel.setGender(genderId);
                                userModel.setInterestedIn(interestedInId);
                                userModel.setBirthday(birthday);
                                userModel.setEmail(email);
                                MyApplication.getApplication().setmUserModel(userModel);
                                sendBroadcast(new Intent(ACTION_USER_INFO_CHANGE));
                            }
                        }
                    }
                });
    }

    /**
     * 保存用户照片
     */
    private void setUserPhotos() {
        // Joins the non-empty slots with commas in slot order, e.g. ["u1","","u3",…] gives
        // "u1,u3"; an array with no photos sends an empty string.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        String photos = "";
        for (int i = 0; i < mImgArr.length; i++) {
            if (!TextUtils.isEmpty(mImgArr[i])) {
                if (!TextUtils.isEmpty(photos)) {
                    photos = photos + ",";
                }
                photos = photos + mImgArr[i];
            }
        }
        // Sends only the photo list; on success the full profile is fetched again rather than
        // edited locally.
        baseRequest.getApi().setUserInfo(token, photos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 1) {
                            getMyUserInfo();
                        }
                    }
                });
    }

    /**
     * 获取我的信息
     */
    private void getMyUserInfo() {
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // Sends the token, the FCM token stored in MyApplication and the app's version name along
        // with the request.
        baseRequest.getApi().getMyInfo(token, MyApplication.FCM_TOKEN, AppUtil.getAppVersionName(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserModel>(this, progressDialog, false) {
                    @Override
                    protected void onSuccess(UserModel userModel) {
                        // On success the fetched model replaces the stored one and the change
                        // broadcast fires, which also runs mReceiver here.
                        if (userModel.getSuccess() == 1) {
                            MyApplication.getApplication().setmUserModel(userModel);
                            sendBroadcast(new Intent(ACTION_USER_INFO_CHANGE));
                        }
                    }
                });
    }

    /**
     * 上传文件
     */
    private void uploadFile(final File file) {
        // A null or missing file is skipped without any message, so the grid keeps its local path
        // and no URL is recorded.
        final String token = (String) SharedPreferencesUtil.get(this, "token");
        if (file != null && file.exists()) {
            LogUtil.e("上传图片file：" + file.getPath() + ", 文件大小：" + file.length());
            Map<String, RequestBody> requestMap = new HashMap<>();
            addMultiPart(requestMap, "token", token);
            addMultiPart(requestMap, "action", "upload");
            // The file name is sent as requestId; the response echoes it, which is how onSuccess
            // finds the grid cell this upload belongs to.
            addMultiPart(requestMap, "requestId", file.getName());
            addMultiPart(requestMap, "fileType", "image");
            addMultiPart(requestMap, "file", file);

            fileRequest.getApi().uploadFile(requestMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UploadModel>(this, progressDialog, true) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);

                        }

                        @Override
                        protected void onSuccess(UploadModel uploadModel) {
                            // Scans the adapter list up to the array length and writes the URL
                            // into each slot whose entry has the same file name, e.g. a cell
                            // ".../IMG_1.jpg" and requestId "IMG_1.jpg" fill that slot; several
                            // uploads in flight can thus finish in any order.
                            if (uploadModel.getSuccess() == 1) {
                                String url = uploadModel.getFileUrl();
                                LogUtil.e("file:" + file.getPath() + ", fileUrl:" + url);
                                for (int i = 0; i < mAdapter.getCount() && i < mImgArr.length; i++) {
                                    if (mAdapter.getData().get(i) != null && new File(mAdapter.getData().get(i)).getName().equals(uploadModel.getRequestId())) {
                                        mImgArr[i] = url;
                                    }
                                }
                                // Posts the whole list after each successful upload, so picking
                                // several images sends several updates.
                                setUserPhotos();
                            }
                        }
                    });
        }
    }

    /**
     * Turns a String into a UTF-8 text part and a File into an octet-stream part; values of any
     * other type are not added.
     */
    private void addMultiPart(Map<String, RequestBody> requestMap, String key, Object value) {
        if (value instanceof String) {
            requestMap.put(key, RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) value));
        } else if (value instanceof File) {
            File file = (File) value;
            try {
                // The file name is URL-encoded, e.g. "IMG 1.jpg" becomes "IMG+1.jpg".
                String str = URLEncoder.encode(file.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + str);
                RequestBody partBody = RequestBody.create(MediaType.parse("application/octet-stream"), (File) value);
                // The filename is folded into the map key: key "file" becomes file"; filename=
                // "IMG+1.jpg, so when the key is placed inside name="…" in the part header, the
                // header also carries a filename.
                requestMap.put(key + "\"; filename= \"" + str, partBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 点击事件
     *
     * @param v 点击View
     */
    @Override
    public void onClick(View v) {
        // Gender and interest taps change only local state and highlights; nothing reaches the
        // server until Save is tapped.
        switch (v.getId()) {
            case R.id.edit_txt_save:// 保存
                setUserInfo();
                break;
            case R.id.title_img_back:// 返回
                finish();

                break;
            case R.id.txt_gender_female:// 女士
                selectGender(0);
                break;
            case R.id.txt_gender_male:// 男士
                selectGender(1);
                break;
            case R.id.txt_interested_female:// 喜欢女士
                selectInterestedIn(0);
                break;
            case R.id.txt_interested_male:// 喜欢男士
                selectInterestedIn(1);
                break;
            case R.id.edit_edit_birthday:// 修改生日
                showDatePickerDialog();
                break;
            case R.id.edit_edit_phone:// 修改手机号
                startActivityForResult(new Intent(this, ResetPhoneActivity.class), REQUEST_PHONE);
                break;
            case R.id.edit_layout_bio:// 修改自我介绍
                startActivityForResult(new Intent(this, EditBioActivity.class), REQUEST_BIO);
                break;
            case R.id.edit_layout_voiceSignature://修改语音签名
                startActivity(new Intent(DetailsEditActivity.this, VoiceSignatureActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so both fields refresh whenever those screens close, whether
        // or not they saved anything.
        switch (requestCode) {
            case REQUEST_PHONE:
                // The "account" preference is the fallback; the phone in the app's user model wins
                // when that model exists.
                String iphone = (String) SharedPreferencesUtil.get(DetailsEditActivity.this, "account");
                if (MyApplication.getApplication() != null && MyApplication.getApplication().getmUserModel() != null) {
                    iphone = MyApplication.getApplication().getmUserModel().getPhone();
                }
                mEditEditPhone.setText(iphone);
                break;
            case REQUEST_BIO:
                if (MyApplication.getApplication().getmUserModel() != null) {
                    mEditEditBio.setText(MyApplication.getApplication().getmUserModel().getBios());
                }
                break;
        }
    }

    /**
     * 照片压缩
     */
    private void compressImage(String outFileName, String inFileName) {
        // Decodes the input file through ImageUtil with 1024 as its size argument, writes the
        // result to outFileName and uploads the new file.
        Bitmap bitmap = ImageUtil.compressImageFromFile(inFileName, 1024);
        int size = bitmap.getByteCount();
        File file = ImageUtil.compressImageFile(outFileName, bitmap);
        LogUtil.e("文件压缩后大小：" + FileUtil.getFileSize(file));
        uploadFile(file);
    }

    public void startPhotoZoom(Uri uri) {//裁剪照片专用

        Log.e("uri=====", uri + "");
        // Builds a crop request for a square 1:1 region scaled to 60 by 60 pixels, written to a
        // file rather than returned as data; the result comes back with REQUEST_PHOTO_CLIP.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 60);
        intent.putExtra("outputY", 60);
        // From API 24 the crop app gets read and write access to the uri through the flags and
        // ClipData, and the output overwrites the source uri itself; older versions write to
        // small.jpg at the top of external storage.
        if (Build.VERSION.SDK_INT >= 24) {
            //Android 7.0及以上授予URI读写权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uri));
            uritempFile = uri;
        } else

        {
            uritempFile = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath()

                    + "/small.jpg");
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);

        intent.putExtra("return-data", false);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 输出图片格式
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_PHOTO_CLIP);

    }

    /**
     * 当软键盘隐藏时监听
     *
     * @param height 高度
     */
    @Override
    public void keyBoardHide(int height) {
        // Clearing focus here fires the focus listeners set in setListener, which end-align the
        // name and email again.
        if (mEditEditName.hasFocus()) {
            mEditEditName.clearFocus();
        }
        if (mEditEditEmail.hasFocus()) {
            mEditEditEmail.clearFocus();
        }
    }

    /**
     * 当软键盘弹出时监听
     *
     * @param height 高度
     */
    @Override
    public void keyBoardShow(int height) {
    }

    /**
     * Only ACTION_USER_INFO_CHANGE passes the filter.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USER_INFO_CHANGE);
        registerReceiver(mReceiver, filter);
    }

    private void unRegisterReceiver() {
        // The catch stops onDestroy from failing if unregistering throws, for example when the
        // receiver is not registered.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field initializer, so it already exists when init registers it during onCreate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USER_INFO_CHANGE)) {
                UserModel userModel = MyApplication.getApplication().getmUserModel();
                // Refreshes only the voice-signature row: with a recorded voice it shows the
                // length as in init, otherwise it shows the prompt and clears the length text.
                if (userModel != null && !TextUtils.isEmpty(userModel.getVoice())) {
                    mEditTxtVoiceSignature.setVisibility(View.GONE);
                    mEditLayoutHasVoiceSignature.setVisibility(View.VISIBLE);
                    mEditTxtVoiceLength.setText(userModel.getVoiceLength() + "s''");
                } else {
                    mEditTxtVoiceSignature.setVisibility(View.VISIBLE);
                    mEditLayoutHasVoiceSignature.setVisibility(View.GONE);
                    mEditTxtVoiceLength.setText("");
                }
            }
        }
    };
}
