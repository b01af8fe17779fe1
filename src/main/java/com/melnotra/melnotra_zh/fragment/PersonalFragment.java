/*
 * Shows the signed-in user's own profile inside MainActivity. The page holds header photos with
 * page dots, the avatar, name and counts, a voice clip, and three child list pages under tabs.
 * When the view is created, the views are bound and the cached profile JSON from shared
 * preferences is drawn at once. A network fetch then redraws the page, replaces the cache, and may
 * download or delete a launch ad. Pull to refresh repeats that fetch and reloads each child page,
 * and the children report item counts back into the tab titles. Tapping the avatar runs pick or
 * shoot, upload, set head URL and broadcast.
 */
package com.melnotra.melnotra_zh.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.DetailsEditActivity;
import com.melnotra.melnotra_zh.InfoActivity;
import com.melnotra.melnotra_zh.MainActivity;
import com.melnotra.melnotra_zh.PlayStatistics2Activity;
import com.melnotra.melnotra_zh.QRCodeActivity;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.SettingActivity;
import com.melnotra.melnotra_zh.VoiceSignatureActivity;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.adapter.UserPhotosPagerAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ChoosePhotoDialog;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.model.UserPhotosModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.AppUtil;
import com.melnotra.melnotra_zh.utils.CacheUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.PermissionUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * 个人主页
 */
public class PersonalFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Host activity cast in onCreate; every view helper, request callback and intent in this class
     * goes through it, so the fragment only works while attached to a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Two Retrofit wrappers: this default one serves the JSON calls and the ad download, while the
     * file-mode one below is used only for the multipart avatar upload.
     */
    private RetrofitRequest baseRequest;
    private RetrofitRequest fileRequest;
    private Gson gson;
    private PermissionUtil permissionUtil;
    /**
     * Set true at the end of initView; initUserInfo returns before touching any view while it is
     * still false.
     */
    private boolean isCreateView = false;
    /**
     * Lets the redirect to InfoActivity for an empty name fire at most once per fragment instance,
     * even though initUserInfo runs for both the cached and the fetched profile.
     */
    private boolean isFirst = true;

    private ImageView mImgScan;
    private ImageView mImgSetting;
    private Toolbar mToolbar,mToolbarPlaceholder;
    private CircleImageView mImgHead;
    private TextView mTxtEdit;
    private TextView mTxtChat;
    private TextView mTxtFollow;
    private LinearLayout mLayoutEdit;
    private LinearLayout mLayoutChat;
    private LinearLayout mLayoutFollow;
    private RelativeLayout mLayoutPhoto;
    private ViewPager mViewPager;
    private LinearLayout mLayoutDots;
    private LinearLayout mLayoutVoice;
    private ImageView mImgVoice;
    private ImageView mImgVoiceB;
    private TextView mTxtVoiceTime;
    private TextView mDetailsTxtName;
    private ImageView mDetailsImgGender;
    private TextView mDetailsTxtConstellation;
    private TextView mDetailsTxtIdLabel;
    private TextView mDetailsTxtId;
    private TextView mDetailsTxtFansLabel;
    private TextView mDetailsTxtFans;
    private TextView mDetailsTxtFocusLabel;
    private TextView mDetailsTxtFocus;
    private TextView mDetailsTxtLocation;
    private TextView mTxtLocationLabel;
    private TextView mTxtInterestedInLabel;
    private TextView mTxtInterestedIn;
    private LinearLayout mLayoutInterestedIn;
    private TabLayout mTabs;
    private ViewPager mFragmentViewPager;
    private FragmentAdapter mFragmentAdapter;
    private AppBarLayout mAppbarLayout;

    /**
     * The three child pages are kept in fields so setListener and the refresh handler can reach
     * them; the same objects make up the list handed to FragmentAdapter.
     */
    private PlayStatistics2Activity mPersonalPlayStatistics;
    private PersonalMModeFragment mPersonalMModeFragment;
    private PersonalMCollectionModeFragment mModeCollectFragment;
    private SmartRefreshLayout mRefreshLayout;
    private List<Fragment> fragments;

    /**
     * Written by onClick, initUserInfo and onCompletion; onClick chooses its action from this
     * value.
     */
    private int isVoiceStauts = 0;  //0:没有语音；1：有语音未播放；2：播放中
    /**
     * photos, imageList and pagerView are rebuilt together in initUserInfo and stay index-aligned:
     * entry i of each belongs to the i-th photo and to the i-th dot in mLayoutDots.
     */
    private UserPhotosModel[] photos;
    private List<String> imageList;  //图片路径集合
    private List<View> pagerView;  //图片展示布局集合

    private final int firstAlpha = 0;
    /**
     * At most one player exists at a time; playVoice releases the previous one before creating
     * another, and releasePlay nulls this field.
     */
    private MediaPlayer mediaPlayer;

    public PersonalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the hosting activity is of any other type.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Request code for the InfoActivity launch; because the launch goes through the activity, the
     * result is delivered to MainActivity's onActivityResult, not to this fragment.
     */
    public static final int requestInfo = 112;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_personal_details2, null);
        // Order matters: initView binds views and sets isCreateView, init needs those views and
        // creates the child fragments, and setListener then attaches callbacks to those children.
        initView(view);
        init();
        setListener();
        return view;
    }

    /**
     * Binds every view and writes the fixed localized labels; it must run before init and
     * initUserInfo, which write into these fields.
     */
    private void initView(View view) {
        mImgScan = view.findViewById(R.id.title_img_scan);
        mImgSetting = view.findViewById(R.id.title_img_setting);
        mLayoutPhoto = view.findViewById(R.id.details_layout_photo);
        mViewPager = view.findViewById(R.id.details_view_pager);
        mLayoutDots = view.findViewById(R.id.details_layout_dots);
        mLayoutVoice = view.findViewById(R.id.details_layout_voice);
        mImgVoice = view.findViewById(R.id.details_img_voice);
        mImgVoiceB = view.findViewById(R.id.details_img_voice_b);
        mTxtVoiceTime = view.findViewById(R.id.details_txt_voice_time);
        mDetailsTxtName = view.findViewById(R.id.details_txt_name);
        mDetailsTxtConstellation = view.findViewById(R.id.details_txt_constellation);
        mDetailsTxtId = view.findViewById(R.id.details_txt_id);
        mDetailsTxtLocation = view.findViewById(R.id.details_txt_location);
        mDetailsTxtFans = view.findViewById(R.id.details_txt_fans);
        mDetailsTxtFocus = view.findViewById(R.id.details_txt_focus);
        mDetailsTxtIdLabel = view.findViewById(R.id.details_txt_id_label);
        mDetailsTxtFansLabel = view.findViewById(R.id.details_txt_fans_label);
        mDetailsTxtFocusLabel = view.findViewById(R.id.details_txt_focus_label);
        mDetailsImgGender = view.findViewById(R.id.details_img_gender);
        mLayoutInterestedIn = view.findViewById(R.id.details_layout_interestedIn);
        mTxtInterestedInLabel = view.findViewById(R.id.details_txt_interestedIn_label);
        mTxtInterestedIn = view.findViewById(R.id.details_txt_interestedIn);
        mTabs = view.findViewById(R.id.details_tabs);
        mRefreshLayout = view.findViewById(R.id.details_refreshLayout);
        mFragmentViewPager = view.findViewById(R.id.details_fragment_view_pager);
        mAppbarLayout = view.findViewById(R.id.appbar_layout);
        mToolbar = view.findViewById(R.id.toolbar);
        mImgHead = view.findViewById(R.id.details_img_head);
        mLayoutEdit = view.findViewById(R.id.details_layout_edit);
        mLayoutChat = view.findViewById(R.id.details_layout_chat);
        mLayoutFollow = view.findViewById(R.id.details_layout_follow);
        mTxtEdit = view.findViewById(R.id.details_txt_edit);
        mTxtChat = view.findViewById(R.id.details_txt_chat);
        mTxtFollow = view.findViewById(R.id.details_txt_follow);
        mTxtLocationLabel = view.findViewById(R.id.details_txt_location_label);
        mToolbarPlaceholder=view.findViewById(R.id.title_bar);



        // Labels are built from localized strings plus a suffix, e.g. an app name X gives "X ID:",
        // and the country and interested-in labels get a trailing colon the same way.
        String appName = LanguageUtil.getLanguageByKey(mainActivity, "app_name");
        mDetailsTxtIdLabel.setText(appName + " ID:");
        LanguageUtil.setText(mainActivity, mDetailsTxtFansLabel, "fansCount");
        LanguageUtil.setText(mainActivity, mDetailsTxtFocusLabel, "followCount");
        LanguageUtil.setText(mainActivity, mTxtChat, "chat");
        LanguageUtil.setText(mainActivity, mTxtFollow, "followCount");
        String location = LanguageUtil.getLanguageByKey(mainActivity, "country");
        mTxtLocationLabel.setText(location + ":");
        String InterestedIn = LanguageUtil.getLanguageByKey(mainActivity, "InterestedIn");
        mTxtInterestedInLabel.setText(InterestedIn + ":");
        LanguageUtil.setText(mainActivity, mTxtEdit, "editPersonal");

        // 隐藏聊天与关注布局
        mLayoutChat.setVisibility(View.GONE);
        mLayoutFollow.setVisibility(View.GONE);
        StatusBarUtil.fitTitleBar(mainActivity,mToolbar);
        StatusBarUtil.fitTitleBar(mainActivity,mToolbarPlaceholder);
        isCreateView = true;
    }

    /**
     * Creates the request helpers, builds the three tabs and their child pages, draws the cached
     * profile if one parses, then starts the network fetch.
     */
    private void init() {
        baseRequest = new RetrofitRequest();
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        gson = new Gson();
        permissionUtil = new PermissionUtil(mainActivity);

        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false);//是否启用上拉加载功能

        List<String> titles = new ArrayList<>();
        titles.add(LanguageUtil.getLanguageByKey(mainActivity, "mode"));
        titles.add(LanguageUtil.getLanguageByKey(mainActivity, "modeMenuCollect"));
        titles.add(LanguageUtil.getLanguageByKey(mainActivity, "playRecord"));
        // Each tab gets its localized title and its index as tag; the same three titles are passed
        // to FragmentAdapter, so tab i and page i line up.
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = mTabs.newTab();
            tab.setText(titles.get(i));
            tab.setTag(i);
            mTabs.addTab(tab);
        }

        // Page order mode, collection, play record must match the title order above and the tab
        // indexes 0 to 2 used by the count listeners in setListener.
        fragments = new ArrayList<>();
        mPersonalMModeFragment = new PersonalMModeFragment();
        fragments.add(mPersonalMModeFragment);
        mModeCollectFragment = new PersonalMCollectionModeFragment();
        fragments.add(mModeCollectFragment);
        mPersonalPlayStatistics = new PlayStatistics2Activity();
        fragments.add(mPersonalPlayStatistics);

        mFragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragments, titles);
        // A limit equal to the page count, 3, keeps every child page created, so each can keep
        // reporting its count and receive onRefresh while off screen.
        mFragmentViewPager.setOffscreenPageLimit(fragments.size());
        mFragmentViewPager.setAdapter(mFragmentAdapter);
        mTabs.setupWithViewPager(mFragmentViewPager);
        //初始化第一个默认选中为粗体
        if (mTabs.getTabCount() > 0) {
            // The tab-selected listener is only added in setListener, so the first tab's bold
            // style has to be applied here by hand.
            changeTabTextView(mTabs.getTabAt(0), true);
        }

        //读取本地个人信息
        UserModel userModel = null;
        // Any failure while reading or parsing the cached JSON, including a wrong stored type, is
        // printed and leaves userModel null, so a bad cache only skips the early draw.
        try {
            String userModelStr = (String) SharedPreferencesUtil.get(mainActivity, "userModel");
            userModel = gson.fromJson(userModelStr, UserModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (userModel != null) {
            LogUtil.e("SharedPreferencesUtil 读取到用户信息");
            initUserInfo(userModel);
        }

        //获取用户信息
        getMyInfo();
    }

    /**
     * Wires clicks, photo paging, tab styling, child count callbacks, the collapsing header fade
     * and pull to refresh.
     */
    private void setListener() {
        mImgScan.setOnClickListener(this);
        mImgSetting.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mLayoutEdit.setOnClickListener(this);
        mLayoutVoice.setOnClickListener(this);

        mViewPager.addOnPageChangeListener(this);

        // Each child reports a count string that is appended to its tab's localized title, e.g.
        // count "12" on page 0 shows the mode title followed by " 12"; the tab count check keeps
        // getTabAt from returning null.
        if (mPersonalMModeFragment != null) {
            mPersonalMModeFragment.setmListener(new PersonalMModeFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String itemCount) {
                    if (mTabs.getTabCount() > 0) {
                        mTabs.getTabAt(0).setText(LanguageUtil.getLanguageByKey(mainActivity, "mode") + " " + itemCount);
                    }
                }
            });
        }
        if (mModeCollectFragment != null) {
            mModeCollectFragment.setmListener(new PersonalMCollectionModeFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String itemCount) {
                    if (mTabs.getTabCount() > 1) {
                        mTabs.getTabAt(1).setText(LanguageUtil.getLanguageByKey(mainActivity, "modeMenuCollect") + " " + itemCount);
                    }
                }
            });
        }
        if (mPersonalPlayStatistics != null) {
            mPersonalPlayStatistics.setmListener(new PlayStatistics2Activity.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String itemCount) {
                    if (mTabs.getTabCount() > 2) {
                        mTabs.getTabAt(2).setText(LanguageUtil.getLanguageByKey(mainActivity, "playRecord") + " " + itemCount);
                    }
                }
            });
        }

        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabTextView(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabTextView(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mAppbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Maps the collapse offset to 0..255, e.g. a scroll range of 300 and offset -150
                // give 255/300 × -150 = -127.5, absolute and truncated to 127.
                int temp = (int) Math.abs((255 / (float) appBarLayout.getTotalScrollRange()) * verticalOffset);//得到实际的透明度
                // mutate gives each icon background its own drawable state, so changing its alpha
                // does not affect other views that share the same drawable resource.
                mImgScan.getBackground().mutate().setAlpha(255 - temp);
                mImgSetting.getBackground().mutate().setAlpha(255 - temp);
                // The toolbar colour comes from integer resources with alpha temp, so the bar goes
                // from transparent when expanded to opaque when collapsed while the icon
                // backgrounds fade the opposite way.
                mToolbar.setBackgroundColor(Color.argb(temp, getResources().getInteger(R.integer.toolbar_red), getResources().getInteger(R.integer.toolbar_green), getResources().getInteger(R.integer.toolbar_blue)));
            }
        });

        //下拉刷新加载布局
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh reloads this profile and each child page's own list; only getMyInfo
                // ends the refresh spinner, in both its error and complete paths.
                getMyInfo();
                if (mPersonalMModeFragment != null) {
                    mPersonalMModeFragment.onRefresh();
                }
                if (mModeCollectFragment != null) {
                    mModeCollectFragment.onRefresh();
                }
                if (mPersonalPlayStatistics != null) {
                    mPersonalPlayStatistics.onRefresh();
                }
            }
        });
        mRefreshLayout.setOnMultiListener(new SimpleMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                LogUtil.e("onHeaderMoving isDragging:" + isDragging + ", percent:" + percent + ", offset:" + offset + ", headerHeight:" + headerHeight + ", maxDragHeight:" + maxDragHeight + ", layout:" + mLayoutPhoto.getHeight() + ", " + mLayoutPhoto.getWidth());
                // percent passes 1 when the header is pulled past its normal height; Math.min
                // keeps the alpha at or above 0, so the toolbar fades out fully as the header
                // opens.
                mToolbar.setAlpha(1 - Math.min(percent, 1));
                ViewGroup.LayoutParams params = mLayoutPhoto.getLayoutParams();
                // The photo block stretches with the pull: with an offset of 60px its height is
                // 210dp in pixels plus 60, and it returns to 210dp when the offset is back to 0.
                params.height = MeasureUtil.dip2px(mainActivity, 210) + offset;
                mLayoutPhoto.setLayoutParams(params);
            }
        });

    }

    /**
     * 改变Tab字体大小,粗体
     *
     * @param isSelected 是否选中
     */
    public void changeTabTextView(TabLayout.Tab tab, boolean isSelected) {

        // A custom text layout is installed on first use so the style can be set on its
        // android.R.id.text1 view; later calls reuse the same view.
        if (tab.getCustomView() == null) {
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView tabContent = tab.getCustomView().findViewById(android.R.id.text1);
        if (isSelected) {
            tabContent.setTextAppearance(mainActivity, R.style.TabLayoutBoldTextSize);
        } else {
            tabContent.setTextAppearance(mainActivity, R.style.TabLayoutNormalTextSize);
        }
    }

    /**
     * An empty URL is ignored. Preparation is asynchronous: onPrepared starts playback and
     * onCompletion resets the state, while an exception from setting the source is only printed.
     */
    private void playVoice(String voice) {
        if (TextUtils.isEmpty(voice)) {
            return;
        }
        // Releasing first makes sure an earlier player stops and frees its resources before the
        // new clip is prepared.
        releasePlay();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voice);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists, so onClick and playVoice can call it unconditionally.
     */
    private void releasePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Draws a profile into the views. It runs on start once from cache and once from the network,
     * and again after each refresh, so every list and dot strip it builds is reset first.
     */
    public void initUserInfo(UserModel userModel) {
        // This check comes before the isCreateView guard, so the redirect can fire even when the
        // views are not yet bound.
        if (isFirst && TextUtils.isEmpty(userModel.getName())) {
            isFirst = false;
            String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
            Intent intent = new Intent(mainActivity, InfoActivity.class);
            intent.putExtra("token", token);
            mainActivity.startActivityForResult(intent, requestInfo);
        }
        if (!isCreateView) return;
        // A custom target sets the drawable on the avatar itself once loading finishes; the
        // placeholder icon shows meanwhile.
        Glide.with(mainActivity).load(userModel.getHeadIcon()).placeholder(R.mipmap.ic_personal_head).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                mImgHead.setImageDrawable(resource);
            }
        });
        mImgHead.setKing(userModel.getKing(), mainActivity, userModel.getGradeIcon());
        mDetailsTxtName.setText(userModel.getName());
        mDetailsTxtConstellation.setText(userModel.getConstellation());
        // Appending "" turns the numbers into strings; passing an int straight to setText would be
        // read as a string resource id.
        mDetailsTxtId.setText(userModel.getUserId() + "");
        mDetailsTxtFans.setText(userModel.getFansCount() + "");
        mDetailsTxtFocus.setText(userModel.getFocusCount() + "");
        // Gender 1 shows the men icon, 2 the transgender icon, and any other value, 0 included,
        // the women icon.
        if (userModel.getGender() == 1) {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_men));
        } else if (userModel.getGender() == 2) {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_women));
        }
        //小于0:还没有选择
        if (userModel.getInterestedIn() < 0) {
            mLayoutInterestedIn.setVisibility(View.GONE);
        } else {
            mLayoutInterestedIn.setVisibility(View.VISIBLE);
            // Only 0, 1 and 2 map to a text; any other value of 0 or above shows the row with
            // whatever text it already held.
            if (userModel.getInterestedIn() == 2) {
                LanguageUtil.setText(mainActivity, mTxtInterestedIn, "Trans");
            } else if (userModel.getInterestedIn() == 1) {
                LanguageUtil.setText(mainActivity, mTxtInterestedIn, "Guys");
            } else if (userModel.getInterestedIn() == 0) {
                LanguageUtil.setText(mainActivity, mTxtInterestedIn, "Girls");
            }
        }
        // An empty voice URL means state 0 and a recording prompt; otherwise state 1 and the
        // length followed by two apostrophes, e.g. 8 gives 8''.
        if (TextUtils.isEmpty(userModel.getVoice())) {
            isVoiceStauts = 0;
            mImgVoice.setImageResource(R.mipmap.ic_mic);
            mImgVoiceB.setVisibility(View.GONE);
            mTxtVoiceTime.setText(LanguageUtil.getLanguageByKey(mainActivity, "voiceRecording"));
        } else {
            isVoiceStauts = 1;
            mImgVoice.setImageResource(R.mipmap.ic_listen);
            mImgVoiceB.setVisibility(View.VISIBLE);
            mTxtVoiceTime.setText(userModel.getVoiceLength() + "''");
        }
        // Location is the country alone when there is no city, else "country, city", e.g. France
        // and Lyon give "France, Lyon".
        if (TextUtils.isEmpty(userModel.getCity())) {
            mDetailsTxtLocation.setText(userModel.getCountry());
        } else {
            mDetailsTxtLocation.setText(userModel.getCountry() + ", " + userModel.getCity());
        }
        // Starting empty means a profile without photos gets an adapter with no pages and no dots.
        photos = new UserPhotosModel[0];
        imageList = new ArrayList<>();
        pagerView = new ArrayList<>();
        // 先清除指示点
        mLayoutDots.removeAllViews();
        // One page view and one 7dp dot with a 6dp end margin are made per photo, with only the
        // first dot selected; with 3 photos the strip shows three dots and page 0 is marked.
        if (userModel.getuPhotos() != null && userModel.getuPhotos().length > 0) {
            // 资源获取
            photos = userModel.getuPhotos();
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            for (int i = 0; i < photos.length; i++) {
                // 创建显示的布局
                View view = inflater.inflate(R.layout.item_details_image, null, false);
                pagerView.add(view);

                /* 创建图片位置小图标 */
                ImageView dotView = new ImageView(mainActivity);
                // 设置布局属性
                LinearLayout.LayoutParams ivDotParams = new LinearLayout.LayoutParams(MeasureUtil.dip2px(mainActivity, 7), MeasureUtil.dip2px(mainActivity, 7));
                ivDotParams.setMarginEnd(MeasureUtil.dip2px(mainActivity, 6));
                dotView.setLayoutParams(ivDotParams);
                // 判断位置，放入对应图片
                if (i == 0) {
                    dotView.setBackground(getResources().getDrawable(R.drawable.dot_select));
                } else {
                    dotView.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
                }
                mLayoutDots.addView(dotView);
                imageList.add(photos[i].getUrl());
            }
        }
        //显示页面pageAdapter
        UserPhotosPagerAdapter viewAdapter = new UserPhotosPagerAdapter(mainActivity, pagerView, 1, false, imageList, photos, userModel.getUserId());
        // A new adapter is set on every call, which puts the photo pager back on its first page,
        // matching the first dot selected above.
        mViewPager.setAdapter(viewAdapter);

        // Posts what=1 with the head icon URL in obj and the king value in arg1 to MainActivity's
        // handler, which acts on it outside this class.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = userModel.getHeadIcon();
        msg.arg1 = userModel.getKing();
        mainActivity.mHandler.sendMessage(msg);
    }

    /**
     * 头像相机拍照获取照片信息
     */
    private void headOpenCamera() {
        // For each returned item the compressed path is used when the item was compressed, else
        // the real path; the file is uploaded and the avatar is shown at once from the local copy,
        // loading paths PictureMimeType treats as content as a Uri.
        PictureSelectorManager.getInstance(mainActivity).openCamera(new PictureSelectorManager.OnCameraListener() {
            @Override
            public void onCameraResult(List<LocalMedia> result) {
                for (int i = 0; i < result.size(); i++) {
                    //判断是否压缩过
                    if (result.get(i).isCompressed()) {
                        String picturePath = result.get(i).getCompressPath();
                        LogUtil.e("新图片库拍摄压缩后：" + picturePath + ", 文件是否存在：" + Uri.parse(picturePath).getPath());
                        uploadFile(new File(picturePath));
                        Glide.with(mainActivity).load(PictureMimeType.isContent(picturePath) ? Uri.parse(picturePath) : picturePath).placeholder(R.mipmap.ic_personal_head).into(mImgHead);
                    } else {
                        String picturePath = result.get(i).getRealPath();
                        uploadFile(new File(picturePath));
                        Glide.with(mainActivity).load(PictureMimeType.isContent(picturePath) ? Uri.parse(picturePath) : picturePath).placeholder(R.mipmap.ic_personal_head).into(mImgHead);
                    }
                }
            }
        });
    }

    // 相册获取
    private void headOpenPhoto() {
        // Same flow as headOpenCamera, but the items come from the gallery picker.
        PictureSelectorManager.getInstance(mainActivity).openGallert(new PictureSelectorManager.OnGallertListener() {
            @Override
            public void onGallertResult(List<LocalMedia> result) {
                for (int i = 0; i < result.size(); i++) {
                    //判断是否压缩过
                    if (result.get(i).isCompressed()) {
                        String picturePath = result.get(i).getCompressPath();
                        LogUtil.e("新图片库压缩后：" + picturePath + ", 文件是否存在：" + Uri.parse(picturePath).getPath());
                        uploadFile(new File(picturePath));
                        Glide.with(mainActivity).load(PictureMimeType.isContent(picturePath) ? Uri.parse(picturePath) : picturePath).placeholder(R.mipmap.ic_personal_head).into(mImgHead);
                    } else {
                        String picturePath = result.get(i).getRealPath();
                        uploadFile(new File(picturePath));
                        Glide.with(mainActivity).load(PictureMimeType.isContent(picturePath) ? Uri.parse(picturePath) : picturePath).placeholder(R.mipmap.ic_personal_head).into(mImgHead);
                    }
                }
            }
        });
    }

    /**
     * Each choice first requests the matching permission and opens the picker only once it is
     * granted; the delete button is hidden and its handler does nothing.
     */
    private void showHeadAction() {
        ChoosePhotoDialog choosePhotoDialog = new ChoosePhotoDialog(mainActivity) {
            @Override
            public void btnClickShoot() {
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
            }
        };
        choosePhotoDialog.setHideDelete(true);
        choosePhotoDialog.show();
    }

    /**
     * Fetches the profile with the stored token, the FCM token and the app version name; the
     * request runs on the io scheduler and the callbacks on the main thread.
     */
    public void getMyInfo() {
        String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
        baseRequest.getApi().getMyInfo(token, MyApplication.FCM_TOKEN, AppUtil.getAppVersionName(mainActivity)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new RxSubscribe<UserModel>(mainActivity, mainActivity.progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The null check only matters if the fetch finishes after the view was
                        // never bound.
                        if (mRefreshLayout != null) {
                            mRefreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (mRefreshLayout != null) {
                            mRefreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    protected void onSuccess(final UserModel userModel) {
                        // Only success 1 changes anything: the page, the application-wide model
                        // and the cached JSON that init reads on the next start are all replaced.
                        if (userModel.getSuccess() == 1) {
                            initUserInfo(userModel);
                            MyApplication.getApplication().setmUserModel(userModel);
                            String userModel2 = gson.toJson(userModel);
                            SharedPreferencesUtil.put(mainActivity, "userModel", userModel2);
                            SharedPreferencesUtil.put(mainActivity, "adsVersion", userModel.getAdsVersion());

                            // **************************************************************** 【 本 次 启 动 广 告 页 】
                            // 有广告页且本地没有该版本时下载，没有广告页时删除本地缓存
                            if (!TextUtils.isEmpty(userModel.getAdsVersion())) {
                                if (!CacheUtil.adsVersionExists(mainActivity, userModel.getAdsVersion())) {
                                    // 本地没有当前广告页版本号
                                    downloadAds(userModel.getAdsVersion(), userModel.getAdsImage(), userModel.getAdsContent());
                                } else {
                                    // 下载过了
                                    LogUtil.e("Ads已存在版本号" + userModel.getAdsVersion() + "的广告页");
                                }
                            } else {
                                // 没有广告页
                                LogUtil.e("Ads没有返回广告页");
                                // 删除缓存
                                CacheUtil.deleteAds(mainActivity);
                            }

                            // **************************************************************** 【 本 次 启 动 广 告 页 】
                        }
                    }
                });
    }

    /**
     * Reads the whole response into memory, decodes it to a Bitmap and hands it to CacheUtil with
     * the version and content. Results are observed on a new thread, so decoding and saving run
     * off the main thread and nothing here touches views.
     */
    private void downloadAds(final String adsVersion, String url, final String content) {
        LogUtil.e("开始下载广告页 版本号：" + adsVersion + ", 图片URL:" + url + ", 网页标签：" + content);
        baseRequest.getApi().download(url).subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread()).subscribe(new DisposableObserver<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                LogUtil.e("Ads下载响应成功");
                try {
                    byte[] bytes = body.bytes();
                    LogUtil.e("Ads图片数据：" + bytes.length);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    CacheUtil.saveAds(mainActivity, adsVersion, bitmap, content);
                } catch (Exception e) {
                    LogUtil.e("Ads下载 出错:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("Ads下载响应错误:" + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogUtil.e("Ads下载响应完成");
            }
        });
    }


    /**
     * path is the local file shown as avatar and url its uploaded copy. The server is given the
     * URL, and on success the in-memory model stores the local path as head icon before the
     * broadcast goes out.
     */
    private void setMyHead(final String path, final String url) {
        String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
        baseRequest.getApi().setUserHead(token, url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new RxSubscribe<HttpModel>(mainActivity, mainActivity.progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 1) {//保存成功
                            String saveed = LanguageUtil.getLanguageByKey(mainActivity, "saveed");
                            ToastUtil.showShortToastCenter(mainActivity, saveed);
                            //缓存本地头像路径
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                MyApplication.getApplication().getmUserModel().setHeadIcon(path);
                            }
                            // Receivers registered for this action are told that the user info
                            // changed.
                            mainActivity.sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                        } else {//保存失败
                            String saveFailed = LanguageUtil.getLanguageByKey(mainActivity, "saveFailed");
                            ToastUtil.showShortToastCenter(mainActivity, saveFailed);
                        }
                    }
                });
    }

    /**
     * Sends the image as multipart with the token, action upload, the file name as requestId and
     * fileType image; on success the returned URL goes to setMyHead. A null or missing file skips
     * the request with no message.
     */
    private void uploadFile(final File file) {
        String token = (String) SharedPreferencesUtil.get(mainActivity, "token");
        if (file != null && file.exists()) {
            LogUtil.e("上传图片file：" + file.getPath());
            Map<String, RequestBody> params = new HashMap<>();
            addMultiPart(params, "token", token);
            addMultiPart(params, "action", "upload");
            addMultiPart(params, "requestId", file.getName());
            addMultiPart(params, "fileType", "image");
            addMultiPart(params, "file", file);
            fileRequest.getApi().uploadFile(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new RxSubscribe<UploadModel>(mainActivity, mainActivity.progressDialog, true) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        protected void onSuccess(UploadModel uploadModel) {
                            if (uploadModel.getSuccess() == 1) {
                                String fileUrl = uploadModel.getFileUrl();
                                LogUtil.e("file:" + file.getPath() + ", fileUrl:" + fileUrl);
                                setMyHead(file.getPath(), fileUrl);
                            }
                        }
                    });
        }
    }

    /**
     * Strings become text/plain UTF-8 parts and Files become octet-stream parts; any other value
     * type adds nothing, and an encoding failure drops that part after printing the error.
     */
    private void addMultiPart(Map<String, RequestBody> params, String key, Object value) {
        if (value instanceof String) {
            RequestBody textBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) value);
            params.put(key, textBody);
        } else if (value instanceof File) {
            File file = (File) value;
            try {
                String name = URLEncoder.encode(file.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + name);
                RequestBody filedBody = RequestBody.create(MediaType.parse("application/octet-stream"), (File) value);
                // The key closes the name quote and appends a filename, e.g. key file and name a
                // b.jpg give the key file"; filename= "a+b.jpg, because URLEncoder turns spaces
                // into +.
                params.put(key + "\"; filename= \"" + name, filedBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: scan needs camera permission first, settings and edit open their
        // screens directly, the avatar opens the photo dialog, and the voice row acts on
        // isVoiceStauts.
        switch (v.getId()) {
            case R.id.title_img_scan: {
                permissionUtil.initCameraPermission(new PermissionUtil.OnGrantedListener() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(mainActivity, QRCodeActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            }
            case R.id.title_img_setting: {
                startActivity(new Intent(mainActivity, SettingActivity.class));
                break;
            }

            case R.id.details_img_head: {
                showHeadAction();
                break;
            }
            case R.id.details_layout_edit:
            case R.id.title_txt_edit: {
                startActivity(new Intent(mainActivity, DetailsEditActivity.class));
                break;
            }
            case R.id.details_layout_voice: {
                // State 1 plays the clip from the application-wide model and animates the wave,
                // state 2 stops playback and shows the still wave, and state 0 opens voice
                // recording.
                if (isVoiceStauts == 1) {
                    playVoice(MyApplication.getApplication().getmUserModel().getVoice());
                    isVoiceStauts = 2;
                    Glide.with(this).load(R.mipmap.ic_voice_play_b).placeholder(R.mipmap.ic_wave).into(mImgVoiceB);
                } else if (isVoiceStauts == 2) {
                    releasePlay();
                    isVoiceStauts = 1;
                    mImgVoiceB.setImageResource(R.mipmap.ic_wave);
                } else if (isVoiceStauts == 0) {
                    startActivity(new Intent(mainActivity, VoiceSignatureActivity.class));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Selects the dot whose index equals the new page and clears the others; e.g. moving to page 2
     * of 4 leaves only dot 2 selected.
     */
    @Override
    public void onPageSelected(int i) {
        // 修改指示器
        for (int dotPosition = 0; dotPosition < mLayoutDots.getChildCount(); dotPosition++) {
            ImageView dotView = (ImageView) mLayoutDots.getChildAt(dotPosition);
            if (i == dotPosition) {
                dotView.setBackground(getResources().getDrawable(R.drawable.dot_select));
            } else {
                dotView.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Resets to state 1 so the next tap plays again; the player object stays until the next
     * playVoice or releasePlay.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        isVoiceStauts = 1;
        mImgVoiceB.setImageResource(R.mipmap.ic_wave);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
