/*
 * Sets up process-wide services when the app starts and holds shared session state that other code
 * reaches through the static getApplication() accessor. onCreate stores the instance, then
 * registers the background observer, the crash handler, refresh-layout defaults, activity
 * callbacks, the IWXAPI client and MobSDK. It then builds the single RetrofitRequest, loads cached
 * language data and asks the server for update information. Language data lives in CacheUtil JSON
 * files: an "allLanguages" index plus one pack file per language key, and the current language's
 * pack is parsed into languageJson. checkUpdate merges server language packs into these files, and
 * once its stream completes it reloads the index and the current pack. The remaining request
 * methods are single-shot calls that store their results through SharedPreferencesUtil or show a
 * dialog.
 */
package com.melnotra.melnotra_zh.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.crash.CrashHandler;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.manager.UpgradeManager;
import com.melnotra.melnotra_zh.model.CheckUpdateModel;
import com.melnotra.melnotra_zh.model.ComplaintReasonsModel;
import com.melnotra.melnotra_zh.model.LanguageModel;
import com.melnotra.melnotra_zh.model.PlayLogsModel;
import com.melnotra.melnotra_zh.model.ProductModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.observer.AppBackgroundObserver;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.AppManager;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.mob.MobSDK;
import com.scwang.smart.refresh.footer.BallPulseFooter;
import com.scwang.smart.refresh.header.BezierRadarHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    /**
     * Assigned at the top of onCreate, so getApplication() returns null before the Application has
     * been created.
     */
    private static MyApplication myApplication;
    /**
     * Static, so setDeviceCode called through any reference changes the value for every caller; it
     * starts empty and is sent by setPlayLogs.
     */
    private static String deviceCode = "";
    private UserModel mUserModel;
    private Integer userId;
    private ProductModel mProductModel;
    /**
     * Public and mutable; getUserInfo sends whatever value it holds at call time, which is empty
     * until other code assigns it.
     */
    public static String FCM_TOKEN = "";          // 设备token
    private int unReadMelnotraChat = 0;

    private String deviceName = "";
    private String deviceAddress = "";

    private String requestId;

    /**
     * Parsed pack for the current language; it stays null, or keeps the previous pack, when the
     * cached file is empty or fails to parse.
     */
    private JSONObject languageJson;

    /**
     * Shared by every request method here; onCreate builds it before checkUpdate runs, and the
     * other request methods need it to exist before they are called.
     */
    private RetrofitRequest baseRequest;

    /**
     * Stays null if creating the client threw in onCreate.
     */
    private static IWXAPI mWxApi;

    // 是否需要显示蓝牙连接页面用户指引
    private boolean isBluetoothShowGuide = true;
    // 版本检测是否更新了语言数据
    private boolean isNewCheckUpdate = false;
    // 是否需要显示时间线创建界面用户指引
    private boolean isLineCreateShowGuide = true;

    private UserModel mMelnotraModel;

    /**
     * 获取MyApplication
     */
    public static MyApplication getApplication() {
        // Returns the instance stored in onCreate, or null if called before that point.
        return myApplication;
    }

    public static IWXAPI getWxApi() {
        return mWxApi;
    }

    /**
     * 解决64K问题
     */
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the base context, so it must follow super.attachBaseContext; it
        // also runs before onCreate, which then loads app classes.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * 当终止应用程序对象时调用,不保证一定被调用
     * 当模拟器终止时调用，真实设备不回调
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.e("Application onTerminate()");
    }

    /**
     * 应用被创建
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getApplication() already works for the initialisers and callbacks
        // below.
        myApplication = this;
        // 进入后台监听
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppBackgroundObserver());
        CrashHandler.getInstance().init(this);

        // 初始化刷新
        initSmartRefreshLayout();
        // 界面回调
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        // 微信

        try {
            // Any exception from creating or registering the client is printed and swallowed, so
            // startup continues with mWxApi possibly null.
            mWxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_id), true);
            if (mWxApi != null) {
                mWxApi.registerApp(getString(R.string.wx_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化MobSDK
        MobSDK.init(this);

        // Built before the language steps so that checkUpdate, which runs last, can use it.
        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);

        // 处理语言
        languageWork();

        // 初始化语言列表数据
        initLanguageList();
        // 初始化语言包数据
        initLanguage();
        // 版本检测
        checkUpdate();
    }

    /**
     * 当配置信息改变时触发
     *
     * @param newConfig 新配置信息
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language after each configuration change; on Android 7 and later
        // languageWork does nothing.
        languageWork();
    }

    /**
     * 低内存时
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtil.e("Application onLowMemory()");
        // Closes every activity tracked by AppManager when the system reports low memory.
        AppManager.getInstance().finishAllActivity();
    }

    /**
     * 刷新布局
     */
    private void initSmartRefreshLayout() {
        // Registers global factories, so SmartRefreshLayout instances created after this call get
        // this header and footer by default.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // The colours are applied to the layout each time a header is created for it.
                layout.setPrimaryColorsId(R.color.transparent, R.color.smartRefreshPrimaryColor);
                return new BezierRadarHeader(context);
            }
        });

        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                BallPulseFooter footer = new BallPulseFooter(context);
                // The dot colour comes from this Application's resources, not from the context
                // passed in.
                footer.setAnimatingColor(getResources().getColor(R.color.app_style_color));
                return footer;
            }
        });
    }

    /**
     * 处理语言
     */
    private void languageWork() {
        // 获取当前语言
        String currLanguage = LanguageUtil.getCurrLanguage(this);
        // 小于安卓7
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The application language is only changed here below API 24; on newer versions the
            // method reads the current language and does nothing further.
            LanguageUtil.changeAppLanguage(getApplication(), currLanguage);
        }
    }

    /**
     * 初始化语言列表数据
     */
    private void initLanguageList() {
        // Builds the LanguageModel list from the cached index, which comes in two shapes. A JSON
        // object's keys name per-language pack files; each pack, minus its "langs" member, becomes
        // one array entry, and the new array is written back. An array is read directly. Example:
        // the index {"en":…,"fr":…} with both pack files cached becomes [en summary, fr summary].
        LogUtil.e("initLanguageList()");
        List<LanguageModel> languageList = new ArrayList<>();
        JsonArray allLangJsonArray;

        // 获取本地数据
        String str = CacheUtil.readJson(myApplication, "allLanguages");
        // When no index is cached, setLanguageList is not called, so LanguageUtil keeps whatever
        // list it already had.
        if (!TextUtils.isEmpty(str)) {
            try {
                Gson gson = new Gson();
                JsonElement element = gson.fromJson(str, JsonElement.class);
                if (element.isJsonObject()) {
                    allLangJsonArray = new JsonArray();
                    JsonObject jsonObject = element.getAsJsonObject();
                    // Only the keys are used, as pack file names; their values are ignored.
                    Set<String> keys = jsonObject.keySet();
                    for (String key : keys) {
                        JsonObject langJsonObject;
                        // 获取对应语言json数据
                        String langJson = CacheUtil.readJson(myApplication, key);
                        // A key whose pack file is empty or not a JSON object is left out of the
                        // rewritten index.
                        if (!TextUtils.isEmpty(langJson)) {
                            JsonElement json = gson.fromJson(langJson, JsonElement.class);
                            if (json.isJsonObject()) {
                                langJsonObject = json.getAsJsonObject();
                                langJsonObject.remove("langs");
                                LogUtil.e("langJsonObject:" + langJsonObject);
                                // Missing fields become empty strings; a field present as JSON
                                // null throws on getAsString, which ends the loop in the catch
                                // below.
                                String iso = langJsonObject.get("iso") == null ? "" : langJsonObject.get("iso").getAsString();
                                String version = langJsonObject.get("version") == null ? "" : langJsonObject.get("version").getAsString();
                                String name = langJsonObject.get("name") == null ? "" : langJsonObject.get("name").getAsString();
                                LanguageModel languageModel = new LanguageModel(iso, version, name);
                                languageList.add(languageModel);
                                allLangJsonArray.add(langJsonObject);
                            }
                        }
                    }

                    String beanJson = allLangJsonArray.toString();
                    // Rewrites the index as an array, so later startups take the array branch.
                    CacheUtil.writeJson(myApplication, beanJson, "allLanguages", false);
                } else if (element.isJsonArray()) {
                    JsonArray jsonArray = element.getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (jsonArray.get(i).isJsonObject()) {
                            JsonObject langJsonObject = jsonArray.get(i).getAsJsonObject();
                            String iso = langJsonObject.get("iso") == null ? "" : langJsonObject.get("iso").getAsString();
                            String version = langJsonObject.get("version") == null ? "" : langJsonObject.get("version").getAsString();
                            String name = langJsonObject.get("name") == null ? "" : langJsonObject.get("name").getAsString();
                            LanguageModel languageModel = new LanguageModel(iso, version, name);
                            languageList.add(languageModel);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Still runs after an exception, with the models collected before it.
            LanguageUtil.setLanguageList(languageList);
        }
    }

    /**
     * 初始化语言包数据
     */
    public void initLanguage() {
        LogUtil.e("initLanguage()");
        // 获取当前语言简写
        String currLanguage = LanguageUtil.getCurrLanguage(myApplication);
        try {
            // The current language code is also the pack's cache file name, matching the per-key
            // files that checkUpdate writes.
            String str = CacheUtil.readJson(myApplication, currLanguage);
            if (!TextUtils.isEmpty(str)) {
                languageJson = new JSONObject(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept in its own try so the picture selector is refreshed even when the pack failed to
        // parse.
        try {
            // 刷新图片选择器语言
            PictureSelectorManager.refreshLanguage(myApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化语言包数据
     */
    public void initLanguage(String currLanguage) {
        // Same as initLanguage() but for a code given by the caller, and without refreshing the
        // picture selector.
        LogUtil.e("initLanguage()");
        try {
            String str = CacheUtil.readJson(myApplication, currLanguage);
            if (!TextUtils.isEmpty(str)) {
                languageJson = new JSONObject(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        String token = (String) SharedPreferencesUtil.get(getApplication(), "token");
        // The request is only sent when a non-empty token is stored, and the user model is only
        // replaced when the response has success 1.
        if (!(token == null || "".equals(token))) {
            baseRequest.getApi()
                    .getMyInfo(token, FCM_TOKEN, AppUtil.getAppVersionName(getApplication()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UserModel>(getApplication(), null, false) {
                        @Override
                        protected void onSuccess(UserModel userModel) {
                            if (userModel.getSuccess() == 1) {
                                getApplication().setmUserModel(userModel);
                            }
                        }
                    });
        }
    }

    /**
     * 检测版本更新
     */
    private void checkUpdate() {
        // Clears the previous upgrade info first, so a response without a new version leaves no
        // old upgrade data behind.
        SharedPreferencesUtil.remove(myApplication, "newVersion");
        SharedPreferencesUtil.remove(myApplication, "newVersionForcibly");
        SharedPreferencesUtil.remove(myApplication, "newVersionPrompt");
        SharedPreferencesUtil.remove(myApplication, "newVersionDesc");

        // Read once, before the request; the merge in onSuccess starts from this snapshot, not
        // from the file as it is when the response arrives.
        final String allLanguages = CacheUtil.readJson(myApplication, "allLanguages");
        String langVersions = LanguageUtil.getVersionAllLangs(allLanguages);
        String token = (String) SharedPreferencesUtil.get(getApplication(), "token");
        baseRequest.getApi().checkUpdate(token, langVersions, 1, "Android", AppUtil.getAppVersionName(myApplication))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<CheckUpdateModel>(myApplication, null, false) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (isNewCheckUpdate) {
                            isNewCheckUpdate = false;
                            // 刷新语言列表
                            initLanguageList();
                            // 刷新语言
                            initLanguage();
                        }
                    }

                    @Override
                    protected void onSuccess(CheckUpdateModel checkUpdateModel) {
                        // Nothing is stored unless the response has success 1.
                        if (checkUpdateModel.getSuccess() == 1) {
                            try {
                                // 商店地址
                                SharedPreferencesUtil.put(myApplication, "storeUrl", checkUpdateModel.getStoreUrl());
                                // 联系用户id
                                SharedPreferencesUtil.put(myApplication, "contactUserId", checkUpdateModel.getContactUserId());
                                if (checkUpdateModel.getRoomVoice() != null) {
                                    SharedPreferencesUtil.put(myApplication, "roomVoice", checkUpdateModel.getRoomVoice());
                                }
                                // 临时token
                                if (checkUpdateModel.getToken() != null) {
                                    SharedPreferencesUtil.put(myApplication, "tempToken", checkUpdateModel.getToken());
                                }
                                // 关于文本
                                if (checkUpdateModel.getAboutApp() != null) {
                                    SharedPreferencesUtil.put(myApplication, "aboutApp", checkUpdateModel.getAboutApp());
                                }
                                // 版权文本
                                if (checkUpdateModel.getCopyright() != null) {
                                    SharedPreferencesUtil.put(myApplication, "copyright", checkUpdateModel.getCopyright());
                                }
                                // 主页背景图
                                if (checkUpdateModel.getMainBackgroundUrl() != null) {
                                    SharedPreferencesUtil.put(myApplication, "mainBackgroundUrl", checkUpdateModel.getMainBackgroundUrl());
                                }
                                // 升级信息
                                if (checkUpdateModel.getNewVersion() != null) {
                                    // The four upgrade keys are written together, and only when a
                                    // new version is given; they match the removals at the start
                                    // of checkUpdate.
                                    SharedPreferencesUtil.put(myApplication, "newVersion", checkUpdateModel.getNewVersion());
                                    SharedPreferencesUtil.put(myApplication, "newVersionForcibly", checkUpdateModel.getNewVersionForcibly());
                                    SharedPreferencesUtil.put(myApplication, "newVersionPrompt", checkUpdateModel.getNewVersionPrompt());
                                    SharedPreferencesUtil.put(myApplication, "newVersionDesc", checkUpdateModel.getNewVersionDesc());

                                    // The upgrade flow starts on the current activity unless there
                                    // is none or it is LunchActivity. getLocalClassName drops the
                                    // app package prefix, so the name must match exactly after
                                    // that prefix.
                                    if (AppManager.getInstance().currentActivity() != null
                                            && !"LunchActivity".equals(AppManager.getInstance().currentActivity().getLocalClassName())) {
                                        UpgradeManager.initUpgrade(AppManager.getInstance().currentActivity());
                                    }
                                }
                            } catch (Exception e) {
                                // An exception while saving these values does not stop the
                                // language merge below.
                                e.printStackTrace();
                            }

                            // 语言
                            if (checkUpdateModel.getAllLangs() != null && checkUpdateModel.getAllLangs().isJsonObject()) {
                                try {
                                    JsonArray allLangJsonArray;
                                    // Gson returns null for an empty or null index string, so
                                    // merging then starts from a new empty array.
                                    allLangJsonArray = new Gson().fromJson(allLanguages, JsonArray.class);
                                    if (allLangJsonArray == null) {
                                        allLangJsonArray = new JsonArray();
                                    }

                                    JsonObject allLangJsonObject = checkUpdateModel.getAllLangs().getAsJsonObject();
                                    Set<String> keys = allLangJsonObject.keySet();
                                    for (String key : keys) {
                                        // A key whose value is missing, empty or JSON null counts
                                        // as a deletion; any other value is taken as the new pack.
                                        if (allLangJsonObject.get(key) != null && !TextUtils.isEmpty(allLangJsonObject.get(key).toString()) && !"null".equals(allLangJsonObject.get(key).toString())) {
                                            // 获取新json数据
                                            JsonObject langJsonObject = allLangJsonObject.get(key).getAsJsonObject();
                                            String langJsonObjectString = langJsonObject.toString();
                                            // The full pack, including "langs", is cached under
                                            // its key before "langs" is removed for the index
                                            // entry.
                                            CacheUtil.writeJson(myApplication, langJsonObjectString, key, false);

                                            langJsonObject.remove("langs");
                                            boolean isAdd = true;
                                            // 更新
                                            for (int i = 0; i < allLangJsonArray.size(); i++) {
                                                if (allLangJsonArray.get(i) != null && allLangJsonArray.get(i).isJsonObject()) {
                                                    JsonObject langJsonObject2 = allLangJsonArray.get(i).getAsJsonObject();
                                                    String iso = langJsonObject2.get("iso") == null ? "" : langJsonObject2.get("iso").getAsString();
                                                    if (key.equals(iso) && allLangJsonObject.get(key).isJsonObject()) {
                                                        allLangJsonArray.set(i, langJsonObject);
                                                        isAdd = false;
                                                    }
                                                }
                                            }
                                            if (isAdd) {
                                                allLangJsonArray.add(langJsonObject);
                                            }
                                        } else {
                                            CacheUtil.deleteJson(myApplication, key);
                                            // 删除
                                            for (int i = allLangJsonArray.size() - 1; i >= 0; i--) {
                                                if (allLangJsonArray.get(i) != null && allLangJsonArray.get(i).isJsonObject()) {
                                                    JsonObject langJsonObject2 = allLangJsonArray.get(i).getAsJsonObject();
                                                    String iso = langJsonObject2.get("iso") == null ? "" : langJsonObject2.get("iso").getAsString();
                                                    if (key.equals(iso)) {
                                                        allLangJsonArray.remove(i);
                                                    }
                                                }
                                            }
                                        }

                                        // Set for both updates and deletions, so onComplete
                                        // reloads in either case.
                                        isNewCheckUpdate = true;
                                    }

                                    // Written once after the loop; an exception anywhere in the
                                    // loop skips this write.
                                    String beanJson = allLangJsonArray.toString();
                                    CacheUtil.writeJson(myApplication, beanJson, "allLanguages", false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 重置服务器
     */
    private void resetServer() {
        // Sends the fixed address and ignores every callback, errors included.
        baseRequest.getApi().resetServer("https://app.vendor.example/server")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 获取举报理由
     *
     * @param token
     */
    public void complaintReasons(String token) {
        baseRequest.getApi().complaintReasons(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<ComplaintReasonsModel>(myApplication, null, false) {
                    @Override
                    protected void onSuccess(ComplaintReasonsModel complaintReasonsModel) {
                        // Saved only when success is 1 and the reasons come as a JSON object; the
                        // whole object is stored as one string under "complaintReasons".
                        if (complaintReasonsModel.getSuccess() == 1 && complaintReasonsModel.getComplaintReasons() != null && complaintReasonsModel.getComplaintReasons().isJsonObject()) {
                            // 保存
                            SharedPreferencesUtil.put(myApplication, "complaintReasons", complaintReasonsModel.getComplaintReasons().getAsJsonObject().toString());
                            for (String key : complaintReasonsModel.getComplaintReasons().getAsJsonObject().keySet()) {
                                // getAsString is called on each value, so a value that is not a
                                // primitive throws after the save has already happened.
                                LogUtil.e("举报理由：" + "key:" + key + ", value:" + complaintReasonsModel.getComplaintReasons().getAsJsonObject().get(key).getAsString());
                            }
                        }
                    }
                });
    }

    /**
     * 提交错误信息
     *
     * @param errInfo
     */
    public void submitError(String token, String errInfo) {
        // Uses the token passed by the caller; the response body is ignored.
        baseRequest.getApi().submitError(token, "android", AppUtil.getAppVersionName(myApplication), errInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(myApplication, null, false) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {

                    }
                });
    }

    public void submitError(String errInfo) {
        // Same request as the two-argument overload, but uses the token stored in preferences.
        String token = (String) SharedPreferencesUtil.get(getApplication(), "token");
        baseRequest.getApi().submitError(token, "android", AppUtil.getAppVersionName(myApplication), errInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(myApplication, null, false) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {

                    }
                });
    }

    /**
     * 上传播放日志
     *
     * @param playState 播放状态
     */
    public void setPlayLogs(int playState) {
        String token = (String) SharedPreferencesUtil.get(getApplication(), "token");
        // Sends the stored token, the static device code and the play state.
        baseRequest.getApi().setPlayLogs(token, getApplication().getDeviceCode(), playState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<PlayLogsModel>(myApplication, null, false) {
                    @Override
                    protected void onSuccess(PlayLogsModel setPlayLogsModel) {
                        // 公告
                        if (setPlayLogsModel.getSuccess() == 1 && !TextUtils.isEmpty(setPlayLogsModel.getOverMsg())) {
                            DialogUtil.showTipsDialog(AppManager.getInstance().currentActivity(), null, setPlayLogsModel.getOverMsg(), null);
                        }
                    }
                });
    }


    public UserModel getmUserModel() {
        return mUserModel;
    }

    public void setmUserModel(UserModel mUserModel) {
        this.mUserModel = mUserModel;
    }

    /**
     * Returns the value set by setUserId; it is kept apart from mUserModel.
     */
    public Integer getUserId_2() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public ProductModel getmProductModel() {
        return mProductModel;
    }

    public void setmProductModel(ProductModel mProductModel) {
        this.mProductModel = mProductModel;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        // Writes the static field, so the new code is seen through every reference to the class.
        MyApplication.deviceCode = deviceCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Null until initLanguage has parsed a cached pack.
     */
    public JSONObject getLanguageJson() {
        return languageJson;
    }

    /**
     * Defaults to true and is only held in memory, so it resets each time the process starts.
     */
    public boolean isBluetoothShowGuide() {
        return isBluetoothShowGuide;
    }

    public void setBluetoothShowGuide(boolean bluetoothShowGuide) {
        isBluetoothShowGuide = bluetoothShowGuide;
    }

    /**
     * Also defaults to true and resets with the process.
     */
    public boolean isLineCreateShowGuide() {
        return isLineCreateShowGuide;
    }

    public void setLineCreateShowGuide(boolean lineCreateShowGuide) {
        isLineCreateShowGuide = lineCreateShowGuide;
    }

    public UserModel getmMelnotraModel() {
        return mMelnotraModel;
    }

    public void setmMelnotraModel(UserModel mMelnotraModel) {
        this.mMelnotraModel = mMelnotraModel;
    }

    /**
     * An in-memory counter, only changed through setUnReadMelnotraChat; it starts at 0.
     */
    public int getUnReadMelnotraChat() {
        return unReadMelnotraChat;
    }

    public void setUnReadMelnotraChat(int unReadMelnotraChat) {
        this.unReadMelnotraChat = unReadMelnotraChat;
    }
}
