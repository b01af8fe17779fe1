/*
 * Runs the settings screen: three switches (accepting friend requests, hiding online status,
 * keeping play records), a set of rows that open other screens, cache clearing, a contact-us chat
 * and logout. Switch states come from the app-wide user model when the view is built. A tap flips
 * the flag and icon at once, then sends the new value to the server. A reply with success 0 flips
 * it back, and success 1 writes it into the user model and saves that model as JSON in
 * preferences. The database is opened in init and closed in onDestroy, and a broadcast receiver
 * plus onResume keep the contact-us unread dot current.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.melnotra.melnotra_zh.AboutActivity;
import com.melnotra.melnotra_zh.BaseActivity;
import com.melnotra.melnotra_zh.ChatActivity;
import com.melnotra.melnotra_zh.LanguageActivity;
import com.melnotra.melnotra_zh.LoginActivity;
import com.melnotra.melnotra_zh.MessageRemindActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.SecurityActivity;
import com.melnotra.melnotra_zh.SexSettingsActivity;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.DataCleanManager;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Also serves as the single click listener for every clickable row and switch, dispatching on view
 * id in onClick.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate by casting the host, so hosting this fragment in an activity that is not a
     * BaseActivity throws ClassCastException; it serves as the Context and supplies the shared
     * gson, progressDialog and appManager.
     */
    private BaseActivity baseActivity;
    private TextView mTxtMessageRemind, mTxtAddFriendOn, mTxtStealth, mTxtPlayLogs, mTxtViewSex, mTxtClearCache, mTxtCacheValue, mTxtChangeLanguage, mTxtSecurity, mTxtAboutus, mTxtContactus, mTxtLogout;
    private ImageView mImgAddFriendOn, mImgStealth, mImgPlayLogs, mImgContactusDot;
    private LinearLayout mLayoutViewSex, mLayoutClearCache, mLayoutMessageRemind, mLayoutChangeLanguage, mLayoutSecurity, mLayoutAboutus,
            mLayoutLogout;
    private ConstraintLayout mLayoutContactus;
    private View mResetLine;
    /**
     * Defaults apply when no user model is loaded; init only overrides them for specific values,
     * e.g. chatUpState 2 leaves this true, because only 0 turns it off.
     */
    private boolean isAddFriendOn = true;
    private boolean isStealth = false;
    private boolean isPlayLogs = true;
    /**
     * Created in init, so it is null until onCreateView has run; every request method relies on
     * that order.
     */
    private RetrofitRequest baseRequest;
    private DatabaseHelper dbHepler;
    /**
     * Opened once in init and used only by insertDBMessageUser; closeDB releases it with its
     * helper.
     */
    private SQLiteDatabase dbWrite;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so baseActivity is set before initView passes it to
        // LanguageUtil.
        baseActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the unread dot on every resume, covering messages read in ChatActivity while
        // this screen was in the background; the dot view exists by now because onCreateView runs
        // before onResume.
        initUnReadMelnotraChat();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what init set up: closes the database and unregisters the receiver, and dismisses
        // any dialog DialogUtil still shows.
        closeDB();
        DialogUtil.dismissDialog();
        unRegisterReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root the layout's own layout_ parameters on its top element are not applied;
        // the container decides the size.
        View view = inflater.inflate(R.layout.fragment_setting, null);
        // Order matters: init and setListener dereference the views that initView looks up, so
        // initView must come first.
        initView(view);
        init();
        setListener();
        return view;
    }

    private void initView(View view) {
        mTxtMessageRemind = view.findViewById(R.id.setting_txt_messageRemind);
        mTxtAddFriendOn = view.findViewById(R.id.setting_txt_addFriendOn);
        mTxtStealth = view.findViewById(R.id.setting_txt_stealth);
        mTxtPlayLogs = view.findViewById(R.id.setting_txt_playLogs);
        mTxtViewSex = view.findViewById(R.id.setting_txt_viewSex);
        mTxtClearCache = view.findViewById(R.id.setting_txt_clearCache);
        mTxtCacheValue = view.findViewById(R.id.setting_txt_cacheValue);
        mTxtChangeLanguage = view.findViewById(R.id.setting_txt_changeLanguage);
        mTxtSecurity = view.findViewById(R.id.setting_txt_security);
        mTxtAboutus = view.findViewById(R.id.setting_txt_aboutus);
        mTxtContactus = view.findViewById(R.id.setting_txt_contactus);
        mTxtLogout = view.findViewById(R.id.setting_txt_logout);

        mImgAddFriendOn = view.findViewById(R.id.setting_img_addFriendOn);
        mImgStealth = view.findViewById(R.id.setting_img_stealth);
        mImgPlayLogs = view.findViewById(R.id.setting_img_playLogs);

        mLayoutViewSex = view.findViewById(R.id.setting_layout_viewSex);
        mLayoutClearCache = view.findViewById(R.id.setting_layout_clearCache);
        mLayoutMessageRemind = view.findViewById(R.id.setting_layout_messageRemind);
        mLayoutChangeLanguage = view.findViewById(R.id.setting_layout_changeLanguage);
        mLayoutSecurity = view.findViewById(R.id.setting_layout_security);
        mLayoutAboutus = view.findViewById(R.id.setting_layout_aboutus);
        mLayoutContactus = view.findViewById(R.id.setting_layout_contactus);
        mLayoutLogout = view.findViewById(R.id.setting_layout_logout);
        mResetLine = view.findViewById(R.id.setting_reset_line);

        mImgContactusDot = view.findViewById(R.id.setting_img_contactus_dot);

        // Labels are filled by key through LanguageUtil rather than from string resources, so they
        // follow the app's chosen language.
        LanguageUtil.setText(baseActivity, mTxtMessageRemind, "messageRemind");
        LanguageUtil.setText(baseActivity, mTxtAddFriendOn, "addFriendOn");
        LanguageUtil.setText(baseActivity, mTxtStealth, "hideOnline");
        LanguageUtil.setText(baseActivity, mTxtPlayLogs, "playRecord");
        LanguageUtil.setText(baseActivity, mTxtViewSex, "sensitiveContent");
        LanguageUtil.setText(baseActivity, mTxtClearCache, "clearCache");
        LanguageUtil.setText(baseActivity, mTxtChangeLanguage, "changeLanguage");
        LanguageUtil.setText(baseActivity, mTxtSecurity, "accountSecurity");
        LanguageUtil.setText(baseActivity, mTxtAboutus, "aboutus");
        LanguageUtil.setText(baseActivity, mTxtContactus, "contactUs");
        LanguageUtil.setText(baseActivity, mTxtLogout, "logout");
    }

    private void init() {
        baseRequest = new RetrofitRequest();
        // The helper and writable database are opened here and kept open for the fragment's life
        // so the contact-us path can write without reopening.
        dbHepler = new DatabaseHelper(baseActivity);
        dbWrite = dbHepler.getWritableDatabase();

        // A null user model keeps the field defaults, e.g. friend requests on, stealth off, play
        // records on.
        if (MyApplication.getApplication().getmUserModel() != null) {
            if (MyApplication.getApplication().getmUserModel().getChatUpState() == 0) {
                isAddFriendOn = false;
            }
            if (MyApplication.getApplication().getmUserModel().getStealth() == 1) {
                isStealth = true;
            }
            if (MyApplication.getApplication().getmUserModel().getPlayLogs() == 0) {
                isPlayLogs = false;
            }
        }

        // Icons must be synced after the flags are settled, since the layout's own drawables may
        // not match them.
        changeSwitch(mImgAddFriendOn, isAddFriendOn);
        changeSwitch(mImgStealth, isStealth);
        changeSwitch(mImgPlayLogs, isPlayLogs);

        // Shows the cache size once at build time; only the clear-cache row refreshes it later.
        mTxtCacheValue.setText(DataCleanManager.getCacheSize(baseActivity));
        // Registered here and released in onDestroy; the receiver field is already initialised at
        // construction, so it is never null at this point.
        registerReceiver();
    }

    private void initUnReadMelnotraChat() {
        // Any count above zero shows the dot; zero or less removes it from layout with GONE rather
        // than leaving blank space.
        if (MyApplication.getApplication().getUnReadMelnotraChat() > 0) {
            mImgContactusDot.setVisibility(View.VISIBLE);
        } else {
            mImgContactusDot.setVisibility(View.GONE);
        }
    }

    /**
     * The switches react through their images, while the other entries react through their whole
     * row layouts, so taps on the labels of the switch rows do nothing.
     */
    private void setListener() {
        mLayoutMessageRemind.setOnClickListener(this);
        mLayoutAboutus.setOnClickListener(this);
        mLayoutChangeLanguage.setOnClickListener(this);
        mLayoutSecurity.setOnClickListener(this);
        mLayoutContactus.setOnClickListener(this);

        mImgAddFriendOn.setOnClickListener(this);
        mImgStealth.setOnClickListener(this);
        mImgPlayLogs.setOnClickListener(this);
        mLayoutViewSex.setOnClickListener(this);
        mLayoutClearCache.setOnClickListener(this);
        mLayoutLogout.setOnClickListener(this);
    }

    /**
     * Only picks which of two mipmaps to show; it does not touch the flags, so callers must update
     * the flag and icon together.
     */
    private void changeSwitch(ImageView mImageView, boolean state) {
        if (state) {
            mImageView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_switch_on));
        } else {
            mImageView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_switch_off));
        }
    }

    /**
     * Expects onClick to have flipped isAddFriendOn already, so it sends the new state. Example:
     * off to on sends 1. A reply with success 0 restores false and the off icon. Success 1 stores
     * 1 in the user model. Any other success value leaves the switch flipped without touching the
     * model.
     */
    private void setChatUpState() {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        // Captured as a local so the success handler records exactly the value sent, even if
        // another tap has changed the field before the reply arrives.
        Integer chatUpState = isAddFriendOn ? 1 : 0;

        baseRequest.getApi().setChatUpState(token, chatUpState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(baseActivity, baseActivity.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 0) {
                            // Reverting flips the current field, not the sent value, so a second
                            // tap made while this request was pending changes what this reverts
                            // to.
                            isAddFriendOn = !isAddFriendOn;
                            changeSwitch(mImgAddFriendOn, isAddFriendOn);
                        } else if (httpModel.getSuccess() == 1) {
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                MyApplication.getApplication().getmUserModel().setChatUpState(chatUpState);

                                // Saving the whole model keeps the stored userModel JSON in step
                                // with memory, so the choice survives a restart.
                                String userModelStr = baseActivity.gson.toJson(MyApplication.getApplication().getmUserModel());
                                SharedPreferencesUtil.put(baseActivity, "userModel", userModelStr);
                            }
                        }
                    }
                });
    }

    /**
     * Same request-then-confirm cycle as setChatUpState, for hiding online status: 1 means hidden,
     * and the stored stealth value is what init later reads back as true.
     */
    private void setStealth() {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        Integer stealth = isStealth ? 1 : 0;

        baseRequest.getApi().setStealth(token, stealth)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(baseActivity, baseActivity.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 0) {
                            isStealth = !isStealth;
                            changeSwitch(mImgStealth, isStealth);
                        } else if (httpModel.getSuccess() == 1) {
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                MyApplication.getApplication().getmUserModel().setStealth(stealth);

                                String userModelStr = baseActivity.gson.toJson(MyApplication.getApplication().getmUserModel());
                                SharedPreferencesUtil.put(baseActivity, "userModel", userModelStr);
                            }
                        }
                    }
                });
    }

    /**
     * Same cycle again for play records: 0 switches recording off, matching the check in init that
     * turns isPlayLogs false on 0.
     */
    private void setPlayLogs() {
        String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
        Integer playLogs = isPlayLogs ? 1 : 0;

        baseRequest.getApi().setPlayLogs(token, playLogs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(baseActivity, baseActivity.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 0) {
                            isPlayLogs = !isPlayLogs;
                            changeSwitch(mImgPlayLogs, isPlayLogs);
                        } else if (httpModel.getSuccess() == 1) {
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                MyApplication.getApplication().getmUserModel().setPlayLogs(playLogs);

                                String userModelStr = baseActivity.gson.toJson(MyApplication.getApplication().getmUserModel());
                                SharedPreferencesUtil.put(baseActivity, "userModel", userModelStr);
                            }
                        }
                    }
                });
    }

    /**
     * Opens a chat with the contact user; uses the in-memory contact model when present, otherwise
     * fetches it by id first, so only the first tap per app session pays for a request.
     */
    private void getMelnotraInfo() {
        if (MyApplication.getApplication().getmMelnotraModel() != null) {
            Intent intent = new Intent(baseActivity, ChatActivity.class);
            intent.putExtra("userModel", MyApplication.getApplication().getmMelnotraModel());
            intent.putExtra("firstChat", 0);
            startActivity(intent);
            // The dot is hidden as soon as the chat opens; a later broadcast or onResume can show
            // it again if unread count stays above zero.
            mImgContactusDot.setVisibility(View.GONE);
        } else {
            String token = (String) SharedPreferencesUtil.get(baseActivity, "token");
            // Falls back to id 1 when the preference lookup yields null; a stored value replaces
            // it and is cast straight to int.
            int contactUserId = 1;
            Object contactUserIdObj = SharedPreferencesUtil.get(baseActivity, "contactUserId", 1);
            if (contactUserIdObj != null) {
                contactUserId = (int) contactUserIdObj;
            }

            baseRequest.getApi().getUserInfo(token, contactUserId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UserModel>(baseActivity, baseActivity.progressDialog) {
                        @Override
                        protected void onSuccess(UserModel userModel) {
                            // A null user from the server does nothing: no chat opens and the dot
                            // stays.
                            if (userModel != null) {
                                // The contact is written to the message-user table before the chat
                                // opens, so chat screens reading that table can find its name and
                                // icon.
                                insertDBMessageUser(userModel);
                                // Caching it here is what lets the next tap take the in-memory
                                // branch above.
                                MyApplication.getApplication().setmMelnotraModel(userModel);
                                Intent intent = new Intent(baseActivity, ChatActivity.class);
                                intent.putExtra("userModel", userModel);
                                intent.putExtra("firstChat", 0);
                                startActivity(intent);
                                mImgContactusDot.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Copies six profile fields into the message-user table; replace inserts a new row, or
     * replaces one that clashes on a unique key, so repeated fetches do not pile up duplicates.
     */
    private void insertDBMessageUser(UserModel userModel) {
        if (userModel == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("userId", userModel.getUserId());
            values.put("king", userModel.getKing());
            values.put("gradeIcon", userModel.getGradeIcon());
            values.put("name", userModel.getName());
            values.put("gender", userModel.getGender());
            values.put("headIcon", userModel.getHeadIcon());
            dbWrite.replace(DatabaseHelper.TABLE_MESSAGE_USER, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null checks cover a fragment destroyed before its view was created, when init never opened
     * anything.
     */
    private void closeDB() {
        if (dbWrite != null) {
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.setting_img_addFriendOn:
                // The flag and icon change before the request so the tap feels immediate; the
                // request method may later flip them back.
                isAddFriendOn = !isAddFriendOn;
                changeSwitch(mImgAddFriendOn, isAddFriendOn);
                setChatUpState();
                break;
            case R.id.setting_img_stealth:
                isStealth = !isStealth;
                changeSwitch(mImgStealth, isStealth);
                setStealth();
                break;
            case R.id.setting_img_playLogs:
                isPlayLogs = !isPlayLogs;
                changeSwitch(mImgPlayLogs, isPlayLogs);
                setPlayLogs();
                break;
            case R.id.setting_layout_viewSex:
                intent = new Intent(baseActivity, SexSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_clearCache:
                // The size is re-read right after cleaning so the label shows whatever remains,
                // not an assumed zero.
                DataCleanManager.cleanApplicationData(baseActivity);
                mTxtCacheValue.setText(DataCleanManager.getCacheSize(baseActivity));
                break;
            case R.id.setting_layout_messageRemind:
                intent = new Intent(baseActivity, MessageRemindActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_aboutus:
                intent = new Intent(baseActivity, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_changeLanguage:
                intent = new Intent(baseActivity, LanguageActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_security:
                intent = new Intent(baseActivity, SecurityActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_contactus:
                getMelnotraInfo();
                break;
            case R.id.setting_layout_logout:
                // Nothing is cleared unless the confirm button is pressed; the string arguments
                // are language keys like those passed to LanguageUtil.
                DialogUtil.showConfirmDialog(baseActivity, "prompt", "areYouSureSignouAccount", null, "confirm", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Dropping the in-memory user first means other code sees no logged-in
                            // user even if a later step throws.
                            MyApplication.getApplication().setmUserModel(null);

                            // Keep app-wide settings across the preference reset
                            String language = (String) SharedPreferencesUtil.get(baseActivity, "language");
                            int contactUserId = 0;
                            // Defaults to 0 here, unlike the fallback of 1 in getMelnotraInfo, and
                            // whatever is read is written back after the clear.
                            Object contactUserIdObj = SharedPreferencesUtil.get(baseActivity, "contactUserId", 0);
                            if (contactUserIdObj != null) {
                                contactUserId = (int) contactUserIdObj;
                            }
                            String storeUrl = (String) SharedPreferencesUtil.get(baseActivity, "storeUrl");
                            String roomVoice = (String) SharedPreferencesUtil.get(baseActivity, "roomVoice");
                            String tempToken = (String) SharedPreferencesUtil.get(baseActivity, "tempToken");
                            String aboutApp = (String) SharedPreferencesUtil.get(baseActivity, "aboutApp");
                            String mCopyright = (String) SharedPreferencesUtil.get(baseActivity, "copyright");
                            String mainBackgroundUrl = (String) SharedPreferencesUtil.get(baseActivity, "mainBackgroundUrl");
                            String bluetoothConnAddress = (String) SharedPreferencesUtil.get(baseActivity, "bluetoothConnAddress");
                            String productAllData = (String) SharedPreferencesUtil.get(baseActivity, "product_all_data");
                            // Read with a false default so the cast to boolean has a value to
                            // unbox when the key was never saved.
                            boolean agree = (boolean) SharedPreferencesUtil.get(baseActivity, "agree_privacy_notice", false);

                            // Clearing removes every key, including the token and saved userModel,
                            // so the saved values above must all be read before this line and put
                            // back after it.
                            SharedPreferencesUtil.clear(baseActivity);
                            SharedPreferencesUtil.put(baseActivity, "language", language);
                            SharedPreferencesUtil.put(baseActivity, "contactUserId", contactUserId);
                            SharedPreferencesUtil.put(baseActivity, "storeUrl", storeUrl);
                            SharedPreferencesUtil.put(baseActivity, "roomVoice", roomVoice);
                            SharedPreferencesUtil.put(baseActivity, "tempToken", tempToken);
                            SharedPreferencesUtil.put(baseActivity, "aboutApp", aboutApp);
                            SharedPreferencesUtil.put(baseActivity, "copyright", mCopyright);
                            SharedPreferencesUtil.put(baseActivity, "mainBackgroundUrl", mainBackgroundUrl);
                            SharedPreferencesUtil.put(baseActivity, "bluetoothConnAddress", bluetoothConnAddress);
                            SharedPreferencesUtil.put(baseActivity, "product_all_data", productAllData);
                            SharedPreferencesUtil.put(baseActivity, "agree_privacy_notice", agree);

                            // Stops any scan and releases the shared Bluetooth manager so no
                            // device work continues for the logged-out user.
                            BleManager.getInstance(baseActivity).stopLeScan();
                            BleManager.getInstance(baseActivity).release();
                            Intent intent = new Intent(baseActivity, LoginActivity.class);
                            baseActivity.startActivity(intent);
                            // The login screen is started first and then kept while every other
                            // activity, this host included, is finished, leaving login as the only
                            // screen.
                            baseActivity.appManager.finishAllOtherActivity(LoginActivity.class);
                        } catch (Exception e) {
                            // An exception partway through leaves logout incomplete, e.g.
                            // preferences cleared but no switch to the login screen.
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Listens for the app's new-message action so the unread dot can change while this screen is
     * visible, not only on resume.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.message.new");
        baseActivity.registerReceiver(mReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which happens if the view was never built; the catch absorbs it.
        try {
            baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the dot
     * view directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the new-message action triggers a refresh, which re-reads the app-wide unread
            // count rather than anything carried in the intent.
            if (intent.getAction().equals("com.melnotra.melnotra_zh.action.message.new")) {
                initUnReadMelnotraChat();
            }
        }
    };
}
