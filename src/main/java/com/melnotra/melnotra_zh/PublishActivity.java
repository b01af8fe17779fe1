/*
 * Lets the user write a titled post whose body mixes text and pictures, then publishes it as HTML.
 * Each picture taken with the camera or picked from the album is inserted into the editor by its
 * local path and uploaded at once; mPendingUploads counts uploads still in flight, and
 * replacePathMap maps each local path to its server URL once the upload succeeds. Tapping either
 * publish button hides it behind a progress bar and starts a polling thread that waits until the
 * counter reaches zero. It then posts WHAT_PUBLISH to mHandler, so topicSend runs on the main
 * thread. topicSend swaps the local paths in the editor text for URLs, builds the HTML and sends
 * it.
 */
package com.melnotra.melnotra_zh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.TopicSendModel;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.SoftKeyboardUtil;
import com.melnotra.melnotra_zh.utils.StringUtils;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.PictureAndTextEditorView;
import com.luck.picture.lib.entity.LocalMedia;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PublishActivity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    public static final String EXTRA_POST_ID = "extra_post_id";  //父级栏目id

    private ImageView mTitleBack;
    private TextView mTxtPublish;
    private ProgressBar mTitleProgress;
    private EditText mEditTitle;
    private PictureAndTextEditorView mEditContent;
    private LinearLayout mLayoutEdit;    //编辑部分
    private LinearLayout mLayoutAction;
    private ImageView mImgCamera;
    private ImageView mImgAlbum;
    private TextView mTxtComplete;
    private ProgressBar mProgress;

    private PermissionUtil permissionUtil;
    private RetrofitRequest fileRequest; //文件请求
    private RetrofitRequest baseRequest; //网络请求
    private CompositeDisposable mCompositeDisposable;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置日期格式
    private String mCategorieId; //文章分类ID
    /**
     * Local picture path to uploaded URL; a path is stored with an empty value when inserted and
     * overwritten with the URL only when its upload reports success.
     */
    private Map<String, String> replacePathMap = new HashMap<>();
    /**
     * Collects the URL of every successful upload, in the order the uploads complete.
     */
    private List<String> mImgList = new ArrayList<>(); //图片链接
    private Thread publishThread;
    /**
     * Incremented in uploadFile before each request is sent and decremented when it ends; the
     * publish thread waits for this to reach zero.
     */
    private volatile int mPendingUploads = 0; //正在上传的图片数量
    private static final int WHAT_PUBLISH = 1;  // 发布消息
    private final int REQUEST_CAMERA = 777;   //拍照请求
    private final int REQUEST_ALBUM = 888;    //相册请求

    /**
     * Built while the activity is constructed on the main thread, so it dispatches there; the
     * polling thread uses it to move the publish call off its own thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case WHAT_PUBLISH:
                    topicSend();
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });

    // 当前者编辑框输入内容以<img>为结尾时，点击按键删除图片
    private boolean isImage = false;
    /**
     * Start and end offsets of the span to remove in afterTextChanged, and the <img> count
     * recorded before the edit.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    private int mTagCount = 0;

    /**
     * Views handed to SoftKeyboardUtil when the keyboard is hidden after a successful publish.
     */
    private List<View> mEditList;   //不需要虚拟键盘的View集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable = null;
        }
        // Interrupts a publish thread that may still be polling, so it returns without posting
        // WHAT_PUBLISH after the activity is gone.
        stopSync();
    }

    private void initView() {
        mTitleBack = (ImageView) findViewById(R.id.title_img_back);
        mTxtPublish = (TextView) findViewById(R.id.publish_txt_publish);
        mTitleProgress = (ProgressBar) findViewById(R.id.publish_title_progress);
        mEditTitle = (EditText) findViewById(R.id.publish_edit_title);
        mEditContent = (PictureAndTextEditorView) findViewById(R.id.publish_edit_content);
        mLayoutEdit = (LinearLayout) findViewById(R.id.publish_layout_edit);
        mLayoutAction = (LinearLayout) findViewById(R.id.publish_layout_action);
        mImgCamera = (ImageView) findViewById(R.id.publish_img_camera);
        mImgAlbum = (ImageView) findViewById(R.id.publish_img_album);
        mTxtComplete = (TextView) findViewById(R.id.publish_txt_complete);
        mProgress = (ProgressBar) findViewById(R.id.publish_progress);

        LanguageUtil.setText(this, mTxtPublish, "publish");
        LanguageUtil.setHint(this, mEditTitle, "enterTitle");
        LanguageUtil.setHint(this, mEditContent, "enterContent");
        LanguageUtil.setText(this, mImgCamera, "shoot");
        LanguageUtil.setText(this, mImgAlbum, "photo");
        LanguageUtil.setText(this, mTxtComplete, "publish");

        mEditList = new ArrayList<>();
        mEditList.add(mEditTitle);
        mEditList.add(mEditContent);
    }

    private void init() {
        if (getIntent() != null) {
            // Category id sent with the post; it stays null if the extra is absent.
            mCategorieId = getIntent().getStringExtra(EXTRA_POST_ID);
        }
        permissionUtil = new PermissionUtil(this);
        mCompositeDisposable = new CompositeDisposable();
        baseRequest = new RetrofitRequest();
        // Two clients: fileRequest is built in file mode for image uploads, baseRequest is used
        // for the publish call.
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
        mTxtPublish.setOnClickListener(this);
        mImgCamera.setOnClickListener(this);
        mImgAlbum.setOnClickListener(this);
        mEditContent.addTextChangedListener(this);
        mEditContent.setOnFocusChangeListener(this);
        mTxtComplete.setOnClickListener(this);
    }

    //将编辑文本转换为html格式
    private String textToHtml(){
        // Starts from the raw editor text, where pictures appear as their local paths.
        String content = mEditContent.getText().toString();
        // Each inserted path is replaced by its URL, or by an empty string if its upload has not
        // succeeded.
        for(String key : replacePathMap.keySet()){
            content = content.replace(key, replacePathMap.get(key));
        }
        // Non-greedy, so each tag pair is rewritten on its own: with path P mapped to U,
        // "<img>P</img>" becomes <img src="U" alt= />.
        content = content.replaceAll("<img>(.*?)</img>", "<img src=\"$1\" alt= />");
        return content;
    }

    //上传图片文件
    private void uploadFile(final File file){
        // The login token stored in shared preferences goes into every upload as a text part.
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // A null or missing file sends nothing and leaves the counter unchanged, so publishing
        // does not wait for it.
        if(file != null && file.exists()){
            LogUtil.e("上传图片file：" + file.getPath());
            HashMap<String, RequestBody> map = new HashMap<>();
            addMultiPart(map, "token", token);
            addMultiPart(map, "action", "upload");
            addMultiPart(map, "fileType", "image");
            addMultiPart(map, "file", file);
            // Counted before the request is subscribed, so a publish thread started right after
            // this call already sees the upload as pending.
            mPendingUploads++;
            fileRequest.getApi().uploadFile(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UploadModel>(this, null, false) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // In RxJava a stream ends in either onError or onComplete, never both,
                            // so each upload lowers the counter exactly once.
                            mPendingUploads--;
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                            mPendingUploads--;
                        }

                        @Override
                        protected void onSuccess(UploadModel model) {
                            // Only a success flag of 1 records the URL; any other result leaves
                            // the path mapped to an empty string, which drops the picture from the
                            // HTML.
                            if(model.getSuccess() == 1){
                                //上传成功，将新添加的图片进行转化为html格式链接
                                String fileUrl = model.getFileUrl();
                                LogUtil.e("file:" + file.getPath() + ", fileUrl:" + fileUrl);
                                // Keyed by the same path passed to insertBitmap, which is the text
                                // textToHtml searches for.
                                replacePathMap.put(file.getPath(), fileUrl);
                                mImgList.add(fileUrl);
                            }
                        }
                    });
        }
    }

    // 文章内容发布
    private void topicSend() {
        // Clears the reference to the polling thread, which has finished by the time this message
        // arrives.
        stopSync(); //停止同步
        String token = (String) SharedPreferencesUtil.get(this, "token");
        // Millisecond timestamp of the moment of sending.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String title = mEditTitle.getText().toString();
        // The converted body is wrapped in a single div element.
        String content = "<div>"+textToHtml()+"</div>";
        LogUtil.e("content:" + content);
        baseRequest.getApi().topicSend(token, timeStamp, mCategorieId, title, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<TopicSendModel>(MyApplication.getApplication(), null, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the two publish buttons come back and their progress bars are
                        // hidden, so the user can try again.
                        if(mTxtComplete.getVisibility() == View.GONE){
                            mProgress.setVisibility(View.GONE);
                            mTxtComplete.setVisibility(View.VISIBLE);
                        }
                        if(mTxtPublish.getVisibility() == View.GONE){
                            mTitleProgress.setVisibility(View.GONE);
                            mTxtPublish.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Completion restores the buttons the same way; after a successful publish
                        // the activity has already called finish.
                        if(mTxtComplete.getVisibility() == View.GONE){
                            mProgress.setVisibility(View.GONE);
                            mTxtComplete.setVisibility(View.VISIBLE);
                        }
                        if(mTxtPublish.getVisibility() == View.GONE){
                            mTitleProgress.setVisibility(View.GONE);
                            mTxtPublish.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    protected void onSuccess(TopicSendModel model) {
                        // Only a success flag of 1 shows the message, hides the keyboard and
                        // closes the screen; any other value leaves the form open for editing.
                        if(model.getSuccess() == 1){
                            //发布成功
                            String msg = LanguageUtil.getLanguageByKey(PublishActivity.this, "published");
                            ToastUtil.showShortToastCenter(PublishActivity.this, msg);
                            SoftKeyboardUtil.hideSoftKeyboard(PublishActivity.this, mEditList);
                            finish();
                        }
                    }
                });
    }

    private void startSync() {
        // Interrupts any earlier polling thread first, so at most one publish is ever waiting.
        stopSync();
        LogUtil.e("startSync()");
        publishThread = new Thread(){
            @Override
            public void run() {
                // Checks the volatile counter every 100 ms; with no uploads pending the loop is
                // skipped and publishing starts at once.
                while(mPendingUploads > 0){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from stopSync, during a repeated tap or onDestroy, ends the
                        // thread without publishing.
                        return;
                    }
                }
                // Hands the publish back to the main thread, where topicSend reads and changes
                // views.
                mHandler.sendEmptyMessage(WHAT_PUBLISH);
            }
        };
        publishThread.start();
    }

    private void stopSync() {
        // Safe to call when no thread is running; the field is cleared so the next startSync
        // starts fresh.
        if (publishThread == null) return;
        publishThread.interrupt();
        publishThread = null;
    }

    //启动相机
    private void headOpenCamera() {
        PictureSelectorManager.getInstance(this).openCamera(new PictureSelectorManager.OnCameraListener() {
            @Override
            public void onCameraResult(List<LocalMedia> medias) {
                // The loop condition also covers a null media list, which inserts nothing.
                for (int i = 0; medias != null && i < medias.size(); i++) {
                    // A compressed picture is inserted and uploaded by its compressed path, any
                    // other by its real path.
                    if(medias.get(i).isCompressed()){
                        String path = medias.get(i).getCompressPath();
                        LogUtil.e("新图片库拍摄压缩后："+path);
                        mEditContent.insertBitmap(path, true);
                        // Registers the path with an empty URL straight away, so text written
                        // before the upload finishes still drops the picture.
                        replacePathMap.put(path,"");
                        uploadFile(new File(path));
                    }else{
                        String path = medias.get(i).getRealPath();
                        mEditContent.insertBitmap(path, true);
                        replacePathMap.put(path,"");
                        uploadFile(new File(path));
                    }
                    // Here the keyboard is opened once per picture, inside the loop; the album
                    // handler opens it once after the loop.
                    SoftKeyboardUtil.openKeyBoard(PublishActivity.this, mEditContent);
                }
            }
        });
    }

    //启动相册
    private void headOpenPhoto() {
        PictureSelectorManager.getInstance(this).openGallert(new PictureSelectorManager.OnGallertListener() {
            @Override
            public void onGallertResult(List<LocalMedia> medias) {
                // Same handling as the camera result: compressed path when available, else the
                // real path, each registered and uploaded.
                for (int i = 0; medias != null && i < medias.size(); i++) {
                    if(medias.get(i).isCompressed()){
                        String path = medias.get(i).getCompressPath();
                        LogUtil.e("新图片库压缩后："+path);
                        mEditContent.insertBitmap(path, true);
                        replacePathMap.put(path,"");
                        uploadFile(new File(path));
                    }else{
                        String path = medias.get(i).getRealPath();
                        mEditContent.insertBitmap(path, true);
                        replacePathMap.put(path,"");
                        uploadFile(new File(path));
                    }
                }
                SoftKeyboardUtil.openKeyBoard(PublishActivity.this, mEditContent);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_img_back:   //标题返回
                finish();
                break;
            case R.id.publish_txt_publish:  //标题发布
            // Both buttons share one action: with a non-empty trimmed title and body they are
            // hidden behind progress bars and the publish thread starts; otherwise the tap does
            // nothing.
            case R.id.publish_txt_complete: //底部完成按钮
                String title = mEditTitle.getText().toString().trim();
                String content = mEditContent.getText().toString().trim();
                if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)){
                    //标题、内容不为空，则开启上传
                    mTxtComplete.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                    mTxtPublish.setVisibility(View.GONE);
                    mTitleProgress.setVisibility(View.VISIBLE);
                    startSync();
                }
                break;
            case R.id.publish_img_camera:  //拍照
                // The camera opens only after PermissionUtil reports the permission as granted.
                permissionUtil.initCameraPermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        //调取拍照功能，拍照结束后上传
                        headOpenCamera();
                    }
                });
                break;
            case R.id.publish_img_album:   //相册
                // The album opens only after the image permission is granted.
                permissionUtil.initImagePermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        //调取相册功能，获取图片完成后上传
                        headOpenPhoto();
                    }
                });
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The camera and album bar is visible only while the content editor has focus.
        if(hasFocus){
            mLayoutAction.setVisibility(View.VISIBLE);
        }else{
            mLayoutAction.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    // 实现光标处前一字符的删除功能
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        String content = s.toString();
        // Records the position of the previous <img> tag and the current tag count, but only when
        // this condition holds; in every other case the flag is cleared.
        if(count == 1 && content.substring(start,start+1).equals("<img>") && start > 0){
            int index = content.lastIndexOf("<img>", start-1);
            if(index > 0){
                isImage = true;
                mTagCount = StringUtils.countString(content, "<img>");
                startIndex = index;
                endIndex = start;
                return;
            }
        }
        isImage = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Acts only when beforeTextChanged set the flag for this edit, and clears it at once.
        if(isImage){
            isImage = false;
            int count = StringUtils.countString(s.toString(), "<img>");
            // Removes the recorded span only if the edit took away exactly one <img> tag, with a
            // length check before deleting.
            if(mTagCount - count == 1){
                try {
                    if (s.length() > startIndex && s.length() > endIndex-1) {
                        s.delete(startIndex, endIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 增加文件或参数到MultiPart请求
     * @param map
     * @param key
     * @param object
     */
    private static void addMultiPart(Map<String, RequestBody> map, String key, Object object) {
        // Only String and File values are handled; any other type adds no part.
        RequestBody requestBody;
        if(object instanceof String){
            //请求参数
            String value = (String) object;
            // Plain text parameters are sent as UTF-8 text/plain parts.
            requestBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), value);
            map.put(key, requestBody);
        }else if(object instanceof File){
            //请求文件
            File file = (File) object;
            try {
                // URL-encodes the file name, so a name "a b.jpg" becomes "a+b.jpg".
                String encodedName = URLEncoder.encode(file.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + encodedName);
                requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), (File)object);
                // The key is extended with a quoted filename clause; when it is placed inside
                // name="..." the header reads name="file"; filename= "a+b.jpg". If encoding fails,
                // the exception is printed and no file part is added.
                map.put(key+"\"; filename= \"" + encodedName, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取应用详情页面intent
     *
     * @return intent
     */
    public static Intent getAppDetailSettingIntent(Context context) {
        Intent localIntent = new Intent();
        // NEW_TASK lets the intent be started from a context that is not an activity.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Points the system settings screen at this app's own package.
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return localIntent;
    }
}
