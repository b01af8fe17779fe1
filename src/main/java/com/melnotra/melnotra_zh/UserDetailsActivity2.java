/*
 * Shows another user's profile screen for the `userId` passed in the launching intent. It loads
 * that user from the server with the stored token and fills the header: avatar, names, counts,
 * gender, interest, voice clip, location and a swipeable photo strip with dot indicators. Two
 * fragment tabs below the header list the user's topics and modes. The loaded `mUserModel` is the
 * shared state that every action (follow, alias, block, report, chat, voice, photo preview) reads
 * and updates. `onCreate` must call `initView`, `init` and `setListener` in that order, because
 * each step uses views or fragments created by the step before.
 */
package com.melnotra.melnotra_zh;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.adapter.UserPhotosPagerAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DBMessageUtil;
import com.melnotra.melnotra_zh.db.DBUserUtil;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.dialog.ReportSelectDialog;
import com.melnotra.melnotra_zh.dialog.SelectFollowDialog;
import com.melnotra.melnotra_zh.fragment.PersonalMModeFragment;
import com.melnotra.melnotra_zh.fragment.PersonalMTopicFragment;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.BlockModel;
import com.melnotra.melnotra_zh.model.FollowModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.model.UserPhotosModel;
import com.melnotra.melnotra_zh.utils.DialogUtil;
import com.melnotra.melnotra_zh.utils.GlideImageUtil;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.StatusBarUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.melnotra.melnotra_zh.view.CircleImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click handler for the header buttons and as the page listener for the photo
 * `ViewPager`. It also receives the `MediaPlayer` prepared and completion callbacks, so one player
 * instance can drive the voice button state.
 */
public class UserDetailsActivity2 extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {


    private ImageView mTitleImgBack;//标题栏 返回
    private ImageView mTitleImgMore;//标题栏 更多按钮
    private TextView mTitleTxtName;//标题栏 用户名称

    /**
     * Container of the photo pager; its height is stretched in `onHeaderMoving` while the user
     * pulls down to refresh.
     */
    private RelativeLayout mLayoutPhoto;
    private ViewPager mViewPager;//用户头像图片
    private LinearLayout mLayoutDots;//头像图片点线
    private LinearLayout mLayoutVoice;
    private ImageView mImgVoice;//播放语音
    private ImageView mImgVoiceB;//播放语音波浪
    private TextView mTxtVoiceTime;//语音长度
    private TextView mDetailsTxtName;//名称
    private TextView mDetailsTxtConstellation;//星座
    private TextView mDetailsTxtId;//Id
    private TextView mDetailsTxtLocation;//地址（国家，地区）
    private TextView mDetailsTxtFans;//粉丝数
    private TextView mDetailsTxtFocus;//关注数
    private TextView mDetailsTxtIdLabel;//Id 字段
    private TextView mDetailsTxtFansLabel;//粉丝字段
    private TextView mDetailsTxtFocusLabel;//关注字段
    private ImageView mDetailsImgGender;//性别(1:男 2:跨性别 其他:女)
    private LinearLayout mLayoutInterestedIn;
    private TextView mTxtInterestedInLabel;//InterestedIn
    private TextView mTxtInterestedIn;//InterestedIn 内容
    private TabLayout mTabs;
    private SmartRefreshLayout mRefreshLayout;
    private ViewPager mFragmentViewPager;//Tab 对应的Fragment
    private AppBarLayout mAppbarLayout;
    private Toolbar mToolbar;
    /**
     * Second title bar; it gets the same status-bar fitting as `mToolbar` in `initView`.
     */
    private Toolbar mToolbarPlaceholder;

    private CircleImageView mImgHead;
    private LinearLayout mLayoutEdit;//编辑（隐藏）
    private LinearLayout mLayoutChat;//聊天按钮
    private LinearLayout mLayoutFollow;//关注按钮
    private ImageView mImgFollow;//关注按钮 图片
    private ProgressBar mProgressFollow;//关注按钮 等待弹框
    private TextView mTxtChat;//聊天按钮文字
    private TextView mTxtFollow;//关注按钮文字
    private TextView mTxtLocationLabel;//地址字段
    private FragmentAdapter mFragmentAdapter;//Fragment
    private PersonalMTopicFragment mPersonalMTopicFragment;//话题
    private PersonalMModeFragment mPersonalMModeFragment;//摸式

    /**
     * Helper and writable database are opened in `init` and closed in `closeDB` from `onDestroy`.
     */
    private DatabaseHelper dbHepler;
    private SQLiteDatabase dbWrite;
    private Gson gson;

    private List<Fragment> fragments;

    /**
     * Last successful profile response; it stays null until `getUserInfo` succeeds, which is why
     * most actions return early or are only reachable once it is set.
     */
    private UserModel mUserModel;
    /**
     * Stays 0 when the intent carries no `"userId"` extra; 0 then blocks the network load, the tab
     * fragments and refresh work.
     */
    private int userId = 0;//用户Id
    /**
     * Index-aligned with `imageList` and `pagerView`: entry i of each describes the same photo
     * page.
     */
    private UserPhotosModel[] photos;
    private List<String> imageList;
    /**
     * Set once any photo has sex flag 1; it decides whether tapping a photo opens the preview or
     * the sex settings screen.
     */
    private boolean isHasSexPhotos = false;
    private MediaPlayer mediaPlayer;
    /**
     * Voice button state: 0 means no voice clip, 1 means a clip is ready to play, 2 means it is
     * playing. `onClick` and `onCompletion` move between 1 and 2.
     */
    private int isVoiceStauts = 0;

    private List<View> pagerView;
    private RetrofitRequest baseRequest;

    /**
     * Request code for the chat screen; `onActivityResult` only reads the block flag for this
     * code.
     */
    public static int REQUEST_USER_INFO = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details2);
        // Views must be bound before `init` fills tabs and before `setListener` attaches handlers
        // to them.
        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database first, then frees any `MediaPlayer` so a playing clip stops with the
        // screen.
        closeDB();
        releasePlay();
    }

    /**
     * Binds every view and sets the localized label texts that do not depend on the loaded user.
     */
    private void initView() {
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleImgMore = findViewById(R.id.title_img_more);
        mTitleTxtName = findViewById(R.id.title_txt_name);
        mLayoutPhoto = findViewById(R.id.details_layout_photo);
        mViewPager = findViewById(R.id.details_view_pager);
        mLayoutDots = findViewById(R.id.details_layout_dots);
        mLayoutVoice = findViewById(R.id.details_layout_voice);
        mImgVoice = findViewById(R.id.details_img_voice);
        mImgVoiceB = findViewById(R.id.details_img_voice_b);
        mTxtVoiceTime = findViewById(R.id.details_txt_voice_time);
        mDetailsTxtName = findViewById(R.id.details_txt_name);
        mDetailsTxtConstellation = findViewById(R.id.details_txt_constellation);
        mDetailsTxtId = findViewById(R.id.details_txt_id);
        mDetailsTxtLocation = findViewById(R.id.details_txt_location);
        mDetailsTxtFans = findViewById(R.id.details_txt_fans);
        mDetailsTxtFocus = findViewById(R.id.details_txt_focus);
        mDetailsTxtIdLabel = findViewById(R.id.details_txt_id_label);
        mDetailsTxtFansLabel = findViewById(R.id.details_txt_fans_label);
        mDetailsTxtFocusLabel = findViewById(R.id.details_txt_focus_label);
        mDetailsImgGender = findViewById(R.id.details_img_gender);
        mLayoutInterestedIn = findViewById(R.id.details_layout_interestedIn);
        mTxtInterestedInLabel = findViewById(R.id.details_txt_interestedIn_label);
        mTxtInterestedIn = findViewById(R.id.details_txt_interestedIn);
        mTabs = findViewById(R.id.details_tabs);
        mRefreshLayout = findViewById(R.id.details_refreshLayout);
        mFragmentViewPager = findViewById(R.id.details_fragment_view_pager);
        mAppbarLayout = findViewById(R.id.appbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mImgHead = findViewById(R.id.details_img_head);
        mLayoutEdit = findViewById(R.id.details_layout_edit);
        mLayoutChat = findViewById(R.id.details_layout_chat);
        mLayoutFollow = findViewById(R.id.details_layout_follow);
        mTxtChat = findViewById(R.id.details_txt_chat);
        mTxtFollow = findViewById(R.id.details_txt_follow);
        mTxtLocationLabel = findViewById(R.id.details_txt_location_label);
        mProgressFollow = findViewById(R.id.details_progress_follow);

        mToolbarPlaceholder = findViewById(R.id.title_bar);

        String appName = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "app_name");
        // The ID label is built from the localized app name, e.g. "<app name> ID:".
        mDetailsTxtIdLabel.setText(appName + " ID:");
        LanguageUtil.setText(this, mDetailsTxtFansLabel, "fansCount");
        LanguageUtil.setText(this, mDetailsTxtFocusLabel, "followCount");
        LanguageUtil.setText(this, mTxtChat, "chat");
        // The follow button starts with the `"followCount"` text; `initFollow` later swaps between
        // `"followed"` and this key.
        LanguageUtil.setText(this, mTxtFollow, "followCount");
        String country = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "country");
        mTxtLocationLabel.setText(country + ":");
        String interestedIn = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "InterestedIn");
        mTxtInterestedInLabel.setText(interestedIn + ":");

        // Follow and edit controls start hidden.
        mLayoutFollow.setVisibility(View.GONE);
        mLayoutEdit.setVisibility(View.GONE);

        // Both title bars are padded for the status bar so they do not sit under it.
        StatusBarUtil.fitTitleBar(this, mToolbar);
        StatusBarUtil.fitTitleBar(this, mToolbarPlaceholder);
    }

    private void init() {
        if (getIntent() != null) {
            // A missing extra yields the default 0, which later disables loading.
            userId = getIntent().getIntExtra("userId", 0);
        }
        baseRequest = new RetrofitRequest();
        dbHepler = new DatabaseHelper(this);
        // The writable handle is kept open for the life of the activity and released in `closeDB`.
        dbWrite = dbHepler.getWritableDatabase();
        gson = new Gson();
        // Only pull-down refresh is used; loading more is off because the header has no paged
        // content.
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false);

        // Two tab titles, topics then modes; their order must match the fragment order added
        // below.
        String[] titleList = new String[2];
        titleList[0] = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "topicTitle");
        titleList[1] = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "mode");

        List<String> title = new ArrayList<String>();
        title.add(titleList[0]);
        title.add(titleList[1]);

        for (int i = 0; i < title.size(); i++) {
            TabLayout.Tab newTab = mTabs.newTab();
            newTab.setText(title.get(i));
            // Each tab's tag is its position, 0 or 1.
            newTab.setTag(i);
            mTabs.addTab(newTab);
        }

        fragments = new ArrayList<Fragment>();
        // The fragments need a real user id, so with id 0 no adapter is set and only the bare tabs
        // remain.
        if (userId != 0) {
            mPersonalMTopicFragment = new PersonalMTopicFragment("" + userId);
            fragments.add(mPersonalMTopicFragment);
            mPersonalMModeFragment = new PersonalMModeFragment("" + userId);
            fragments.add(mPersonalMModeFragment);

            mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments, title);
            mFragmentViewPager.setAdapter(mFragmentAdapter);
            // `setupWithViewPager` rebuilds the tabs from the adapter, replacing the tabs added in
            // the loop above.
            mTabs.setupWithViewPager(mFragmentViewPager);
            if (mTabs.getTabCount() > 0) {
                // Applies the bold style to the first tab, since the selection listener is not
                // attached yet and would not fire for it.
                changeTabTextView(mTabs.getTabAt(0), true);
            }
        }

        // Starts the first load; with `userId` 0 this returns at once.
        getUserInfo();
    }

    /**
     * Attaches all handlers; it relies on `init` having created the fragments, otherwise the count
     * listeners below are skipped.
     */
    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mTitleImgMore.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mLayoutVoice.setOnClickListener(this);
        mLayoutFollow.setOnClickListener(this);
        mLayoutChat.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);

        if (mPersonalMTopicFragment != null) {
            // When the topic fragment reports its item count, tab 0 becomes e.g. "Topics 12"
            // (localized title, a space, then the count string).
            mPersonalMTopicFragment.setmListener(new PersonalMTopicFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String count) {
                    if (mTabs.getTabCount() > 0) {
                        mTabs.getTabAt(0).setText(LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "topicTitle") + " " + count);
                    }
                }
            });
        }
        if (mPersonalMModeFragment != null) {
            // Same as the topic listener, but for tab 1 and the mode count.
            mPersonalMModeFragment.setmListener(new PersonalMModeFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String count) {
                    if (mTabs.getTabCount() > 1) {
                        mTabs.getTabAt(1).setText(LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "mode") + " " + count);
                    }
                }
            });
        }
        // Keeps the selected tab bold and the others normal.
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab p1) {
                changeTabTextView(p1, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab p1) {
                changeTabTextView(p1, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab p1) {
            }
        });
        mAppbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout p1, int p2) {
                // `p2` runs from 0 (fully expanded) to minus the total scroll range (collapsed),
                // so `a` grows from 0 to 255. With a range of 400 and `p2` = -200, `a` = |255/400
                // * -200| = 127. The back and more button backgrounds fade out by the same amount
                // that the title text and toolbar colour fade in.
                int a = (int) Math.abs(255f / p1.getTotalScrollRange() * p2);
                // `mutate` gives each button its own drawable state, so changing the alpha does
                // not alter other views sharing that background.
                mTitleImgBack.getBackground().mutate().setAlpha(255 - a);
                mTitleImgMore.getBackground().mutate().setAlpha(255 - a);
                mTitleTxtName.setTextColor(Color.argb(a, 255, 255, 255));
                mToolbar.setBackgroundColor(Color.argb(a, getResources().getInteger(R.integer.toolbar_red), getResources().getInteger(R.integer.toolbar_green), getResources().getInteger(R.integer.toolbar_blue)));
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(RefreshLayout p1) {
                // A refresh reloads the profile and both fragment lists; `getUserInfo` ends the
                // refresh animation when its request finishes.
                if (userId != 0) {
                    getUserInfo();
                    if (mPersonalMTopicFragment != null) {
                        mPersonalMTopicFragment.onRefresh();
                    }
                    if (mPersonalMModeFragment != null) {
                        mPersonalMModeFragment.onRefresh();
                    }
                } else {
                    // With no user there is nothing to load, so the spinner is closed after 300
                    // ms.
                    mRefreshLayout.finishRefresh(300);
                }
            }
        });

        mRefreshLayout.setOnMultiListener(new SimpleMultiListener() {

            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                // The toolbar fades as the header is pulled: at 40% pull its alpha is 0.6, and
                // past a full pull `min` keeps it at 0.
                mToolbar.setAlpha(1 - Math.min(percent, 1));

                ViewGroup.LayoutParams headerLayoutParams = mLayoutPhoto.getLayoutParams();
                // The photo area grows by the pull offset above its 210 dp base, e.g. 60 px of
                // pull makes it dip2px(210) + 60 px high.
                headerLayoutParams.height = MeasureUtil.dip2px(UserDetailsActivity2.this, 210)
                        + offset;
                mLayoutPhoto.setLayoutParams(headerLayoutParams);
            }

        });
    }

    /**
     * Lazily gives the tab the `tab_layout_text` custom view, then sets the bold style when `show`
     * is true and the normal style when it is false.
     */
    public void changeTabTextView(TabLayout.Tab tab, boolean show) {
        if (tab.getCustomView() == null) {
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
        if (show) {
            tv.setTextAppearance(this, R.style.TabLayoutBoldTextSize);
        } else {
            tv.setTextAppearance(this, R.style.TabLayoutNormalTextSize);
        }
    }

    private void playVoice(String voiceUrl) {
        // No URL means nothing to play and the current player is left as is.
        if (TextUtils.isEmpty(voiceUrl)) return;
        // Drops any earlier player so only one clip plays at a time.
        releasePlay();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voiceUrl);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Preparation runs asynchronously; playback starts in `onPrepared`, and a bad source
            // is only logged by the catch.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly: the field is nulled after release, so a second call does nothing.
     */
    private void releasePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Renders the follow button for a status: 1 shows the `"followed"` text in the style colour on
     * a bordered background, and any other value shows the follow label in white.
     */
    private void initFollow(int status) {
        if (status == 1) {
            if (mImgFollow != null) {
                mImgFollow.setVisibility(View.GONE);
            }
            mTxtFollow.setVisibility(View.VISIBLE);
            LanguageUtil.setText(this, mTxtFollow, "followed");
            mTxtFollow.setTextColor(getResources().getColor(R.color.app_style_color));
            mLayoutFollow.setBackground(getResources().getDrawable(R.drawable.bg_corners_border_style_15));
        } else {
            if (mImgFollow != null) {
                mImgFollow.setVisibility(View.VISIBLE);
            }
            mTxtFollow.setVisibility(View.VISIBLE);
            LanguageUtil.setText(this, mTxtFollow, "followCount");
            mTxtFollow.setTextColor(getResources().getColor(R.color.white));
            mLayoutFollow.setBackground(getResources().getDrawable(R.drawable.bg_edit_style_15));
        }
        // Re-enables the button and hides the spinner that `follow` shows while its request is
        // pending.
        mLayoutFollow.setEnabled(true);
        mProgressFollow.setVisibility(View.GONE);
    }

    /**
     * Fills every header view from a profile, and rebuilds the photo pages and dots from scratch
     * each time. It is called after a load and again after an alias change.
     */
    private void initUserInfo(UserModel userInfoData) {
        int viewSex = 0;
        // The viewer's own `viewSex` setting (0 when no user is stored) decides, together with
        // each image's sex flag, how `GlideImageUtil` loads the avatar and photos.
        if (MyApplication.getApplication().getmUserModel() != null) {
            viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
        }
        GlideImageUtil.loadBlurredImage(UserDetailsActivity2.this, userInfoData.getHeadIcon(), mImgHead, R.mipmap.ic_personal_head, 0, userInfoData.getHeadSex(), viewSex);
        mImgHead.setKing(userInfoData.getKing(), UserDetailsActivity2.this, userInfoData.getGradeIcon());
        mTitleTxtName.setText(userInfoData.getName());
        // A non-empty alias set by the viewer replaces the user's name in the body; the title bar
        // always shows the real name.
        if (TextUtils.isEmpty(userInfoData.getAlias())) {
            mDetailsTxtName.setText(userInfoData.getName());
        } else {
            mDetailsTxtName.setText(userInfoData.getAlias());
        }
        mDetailsTxtConstellation.setText(userInfoData.getConstellation());
        mDetailsTxtId.setText("" + userInfoData.getUserId());
        mDetailsTxtFans.setText("" + userInfoData.getFansCount());
        mDetailsTxtFocus.setText("" + userInfoData.getFocusCount());

        // Gender 1 and 2 get their own icons; any other value falls to the women icon.
        if (userInfoData.getGender() == 1) {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_men));
        } else if (userInfoData.getGender() == 2) {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_transgender));
        } else {
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_women));
        }

        // A negative interest hides the row. The values 2, 1 and 0 map to Trans, Guys and Girls;
        // any other non-negative value shows the row with its earlier text.
        if (userInfoData.getInterestedIn() < 0) {
            mLayoutInterestedIn.setVisibility(View.GONE);
        } else {
            mLayoutInterestedIn.setVisibility(View.VISIBLE);
            if (userInfoData.getInterestedIn() == 2) {
                LanguageUtil.setText(this, mTxtInterestedIn, "Trans");
            } else if (userInfoData.getInterestedIn() == 1) {
                LanguageUtil.setText(this, mTxtInterestedIn, "Guys");
            } else if (userInfoData.getInterestedIn() == 0) {
                LanguageUtil.setText(this, mTxtInterestedIn, "Girls");
            }
        }

        // No voice URL sets state 0 and hides the voice row; otherwise the state becomes 1 so a
        // tap can start playback.
        if (TextUtils.isEmpty(userInfoData.getVoice())) {
            isVoiceStauts = 0;
            mImgVoice.setImageResource(R.mipmap.ic_mic);
            mImgVoiceB.setVisibility(View.GONE);
            mTxtVoiceTime.setText(LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "voiceRecording"));
            mLayoutVoice.setVisibility(View.GONE);
        } else {
            isVoiceStauts = 1;
            mImgVoice.setImageResource(R.mipmap.ic_listen);
            mImgVoiceB.setVisibility(View.VISIBLE);
            // The length is shown with two apostrophes as a seconds mark, e.g. 15 gives "15''".
            mTxtVoiceTime.setText(userInfoData.getVoiceLength() + "''");
            mLayoutVoice.setVisibility(View.VISIBLE);
        }

        // Location reads "Country, City", or only the country when the city is empty.
        if (TextUtils.isEmpty(userInfoData.getCity())) {
            mDetailsTxtLocation.setText(userInfoData.getCountry());
        } else {
            mDetailsTxtLocation.setText(userInfoData.getCountry() + ", " + userInfoData.getCity());
        }

        // Lists and dots are reset before refilling, so a reload does not duplicate pages or dots.
        photos = new UserPhotosModel[0];
        imageList = new ArrayList<String>();
        pagerView = new ArrayList<View>();
        mLayoutDots.removeAllViews();
        // With no photos the pager keeps whatever adapter it had, and no dots are drawn.
        if (userInfoData.getuPhotos() != null && userInfoData.getuPhotos().length > 0) {
            photos = userInfoData.getuPhotos();
            LayoutInflater layoutInflater = LayoutInflater.from(UserDetailsActivity2.this);

            for (int i = 0; i < photos.length; i++) {
                // One inflated page per photo, so `pagerView` index i matches `photos[i]`.
                View view = layoutInflater.inflate(R.layout.item_details_image, null, false);
                pagerView.add(view);

                ImageView i_view = new ImageView(UserDetailsActivity2.this);
                // Each dot is 7 dp square with a 6 dp end gap; only the first starts as selected,
                // matching the pager's initial page.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MeasureUtil.dip2px(UserDetailsActivity2.this, 7),
                        MeasureUtil.dip2px(UserDetailsActivity2.this, 7));
                layoutParams.setMarginEnd(MeasureUtil.dip2px(UserDetailsActivity2.this, 6));
                i_view.setLayoutParams(layoutParams);
                if (i == 0) {
                    i_view.setBackground(getResources().getDrawable(R.drawable.dot_select));
                } else {
                    i_view.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
                }
                mLayoutDots.addView(i_view);

                if (photos[i].getSex() == 1) {
                    isHasSexPhotos = true;
                }

                imageList.add(photos[i].getUrl());
            }

            // The pager gets the pages, URLs and photo models together, plus the viewer's
            // `viewSex` and the sex-photo flag, so it can decide how each image is shown.
            mViewPager.setAdapter(new UserPhotosPagerAdapter(UserDetailsActivity2.this, pagerView, viewSex, isHasSexPhotos, imageList, photos, userInfoData.getUserId()));
        }
    }

    /**
     * Fetches the profile on an IO thread and handles the result on the main thread. Only a
     * response with success 1 updates the model, the header, the follow button and the local user
     * record.
     */
    private void getUserInfo() {
        if (userId == 0) return;
        // The token saved in preferences authorises every request on this screen.
        final String token = (String) SharedPreferencesUtil.get(UserDetailsActivity2.this, "token");

        baseRequest.getApi().getUserInfo(token, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserModel>(UserDetailsActivity2.this, progressDialog, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Both error and completion end the refresh animation, so a pull never
                        // spins forever.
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
                    protected void onSuccess(UserModel data) {
                        if (data.getSuccess() == 1) {
                            mUserModel = data;
                            initUserInfo(data);
                            initFollow(data.getIsFans());

                            // Saves the fetched user to the local database so message screens can
                            // use the same details.
                            DBUserUtil.insertDBMessageUserByUserDetails(data);
                        }
                    }
                });
    }


    /**
     * status 0:取消关注 1:关注
     */
    private void follow(final int status) {
        // Sends a follow (1) or unfollow (0) request, with the button locked and showing a spinner
        // until the request ends.
        if (mUserModel == null) {
            return;
        }
        // Disabling the button prevents a second request while one is pending; `initFollow`
        // enables it again.
        mLayoutFollow.setEnabled(false);
        if (mImgFollow != null && mImgFollow.getVisibility() == View.VISIBLE) {
            mImgFollow.setVisibility(View.INVISIBLE);
        }
        mTxtFollow.setVisibility(View.INVISIBLE);
        mProgressFollow.setVisibility(View.VISIBLE);
        mLayoutFollow.setBackground(getResources().getDrawable(R.drawable.bg_corners_border_style_15));
        final String token = (String) SharedPreferencesUtil.get(UserDetailsActivity2.this, "token");
        // The target is the loaded user's id, not the intent extra.
        baseRequest.getApi().follow(token, mUserModel.getUserId(), status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<FollowModel>(UserDetailsActivity2.this, progressDialog, false) {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the button is redrawn from the unchanged `isFans`, restoring
                        // the state shown before the tap.
                        initFollow(mUserModel.getIsFans());
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Runs after `onSuccess`, so `isFans` already holds the server's new
                        // status and the button shows it.
                        initFollow(mUserModel.getIsFans());
                    }

                    @Override
                    protected void onSuccess(FollowModel data) {
                        if (data.getSuccess() == 1) {
                            //data.getFollow() 状态 1:关注 其他:未关注
                            mUserModel.setIsFans(data.getFollow());
                            // After a follow, the viewer's own follow count and this user's fan
                            // count each go up by 1; after an unfollow both go down by 1. This is
                            // done only when a logged-in user model exists, and a broadcast tells
                            // other screens the user info changed.
                            if (data.getFollow().intValue() == 1) {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() + 1);
                                    mUserModel.setFansCount(mUserModel.getFansCount() + 1);
                                    mDetailsTxtFans.setText("" + mUserModel.getFansCount());
                                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                            } else {
                                if (MyApplication.getApplication().getmUserModel() != null) {
                                    MyApplication.getApplication().getmUserModel().setFocusCount(MyApplication.getApplication().getmUserModel().getFocusCount() - 1);
                                    mUserModel.setFansCount(mUserModel.getFansCount() - 1);
                                    mDetailsTxtFans.setText("" + mUserModel.getFansCount());
                                    sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                                }
                            }
                        }

                    }
                });
    }


    /**
     * Sends the block flag for the loaded user. It has no null check and relies on its only
     * caller, the more-menu dialog, which is created only when `mUserModel` is set.
     */
    private void setUserBlackList(final int blockStatus) {

        final String token = (String) SharedPreferencesUtil.get(UserDetailsActivity2.this, "token");

        baseRequest.getApi().setUserBlackList(token, Integer.valueOf(mUserModel.getUserId()), blockStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<BlockModel>(UserDetailsActivity2.this, progressDialog, true) {

                    @Override
                    protected void onSuccess(BlockModel data) {
                        if (data.getSuccess() == 1) {
                            mUserModel.setIsBlocked(data.getIsBlocked());
                            // When the server reports the user as blocked, the screen returns
                            // result code 108 with `"blockUserId"` so the caller can drop this
                            // user, then closes. Otherwise it only shows a "removed" toast.
                            if (data.getIsBlocked() == 1) {
                                String successlyBlocked = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "successfullyBlocked");
                                ToastUtil.showShortToastCenter(UserDetailsActivity2.this, successlyBlocked);
                                Intent intent = new Intent();
                                intent.putExtra("blockUserId", mUserModel.getUserId());
                                setResult(108, intent);
                                appManager.finishActivity();
                            } else {
                                String removed = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "removed");
                                ToastUtil.showShortToastCenter(UserDetailsActivity2.this, removed);
                            }

                        }
                    }
                });
    }

    /*
     *
     * 投诉
     */
    private void complaint(String reportTitle, String content) {
        // Reports the loaded user under the type `"user"` with the chosen title and free text, and
        // shows a toast on success.
        if (mUserModel == null) {
            return;
        }

        final String token = (String) SharedPreferencesUtil.get(UserDetailsActivity2.this, "token");
        baseRequest.getApi().complaint(token, mUserModel.getUserId(), "user", reportTitle, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(UserDetailsActivity2.this, progressDialog, true) {

                    @Override
                    protected void onSuccess(HttpModel data) {
                        if (data.getSuccess() == 1) {
                            String reportedSuccess = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "reportedSuccess");
                            ToastUtil.showShortToastCenter(UserDetailsActivity2.this, reportedSuccess);
                        }
                    }
                });
    }

    /*
     *
     * 备注
     */
    private void setUserAlias(final String userAlias) {
        if (mUserModel == null) {
            return;
        }

        final String token = (String) SharedPreferencesUtil.get(UserDetailsActivity2.this, "token");
        // Saves the viewer's alias for this user on the server.
        baseRequest.getApi().setUserAlias(token, mUserModel.getUserId(), userAlias)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(UserDetailsActivity2.this, progressDialog, true) {

                    @Override
                    protected void onSuccess(HttpModel data) {
                        if (data.getSuccess() == 1) {
                            mUserModel.setAlias(userAlias);
                            //更新备注，更新联系人信息
                            if (MyApplication.getApplication().getmUserModel() != null) {
                                // The stored contact alias is keyed by both the target id and the
                                // viewer's id, so it needs a logged-in user.
                                DBMessageUtil.updateDBAlias(mUserModel.getUserId(), MyApplication.getApplication().getmUserModel().getUserId(), userAlias);
                            }
                            // Re-renders the header so the new alias replaces the displayed name
                            // at once; this also rebuilds the photo pages.
                            initUserInfo(mUserModel);
                            String saveed = LanguageUtil.getLanguageByKey(UserDetailsActivity2.this, "saveed");
                            ToastUtil.showShortToastCenter(UserDetailsActivity2.this, saveed);
                        }

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Routes each tap by view id; most actions need `mUserModel` and do nothing before the
        // profile has loaded.
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.title_img_more:
                // The more menu offers alias editing, follow toggle, block and report; each
                // callback acts on the currently loaded user.
                if (mUserModel != null) {
                    SelectFollowDialog selectFollowDialog = new SelectFollowDialog(UserDetailsActivity2.this) {
                        @Override
                        public void btnClickNickName() {
                            DialogUtil.showEditDialog2(UserDetailsActivity2.this, "remarks", mUserModel.getAlias(), null, null, new DialogUtil.OnEditContentCallback() {
                                        @Override
                                        public void onEditContent(String content) {
                                            //备注
                                            setUserAlias(content);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void btnClickFollow() {
                            // The current `isFans` picks the opposite request: 1 sends an
                            // unfollow, anything else sends a follow.
                            if (mUserModel.getIsFans() == 1) {
                                //取消关注
                                follow(0);
                            } else {
                                //关注
                                follow(1);
                            }
                        }

                        @Override
                        public void btnClickBlack() {
                            if (mUserModel.getIsBlocked() == 1) {
                                setUserBlackList(1);
                            } else {
                                setUserBlackList(0);
                            }
                        }

                        @Override
                        public void btnClickReport() {
                            //投诉
                            ReportSelectDialog reportSelectDialog = new ReportSelectDialog(UserDetailsActivity2.this) {
                                @Override
                                public void btnSubmit(String reportTitle, String content) {
                                    //投诉
                                    complaint(reportTitle, content);
                                }
                            };
                            reportSelectDialog.showDialog();
                        }
                    };
                    // The dialog gets the current follow and block state before it is shown.
                    selectFollowDialog.setFollow(mUserModel.getIsFans());
                    selectFollowDialog.setIsBlocked(mUserModel.getIsBlocked());
                    selectFollowDialog.show();
                }
                break;
            case R.id.details_layout_voice:
                // State 1 starts playback and shows the animated wave; state 2 stops it and
                // restores the still wave. In state 0 the row is hidden, so nothing happens.
                if (isVoiceStauts == 1) {
                    playVoice(mUserModel.getVoice());
                    isVoiceStauts = 2;
                    Glide.with(UserDetailsActivity2.this).load(R.mipmap.ic_voice_play_b).placeholder(R.mipmap.ic_wave).into(mImgVoiceB);
                } else if (isVoiceStauts == 2) {
                    releasePlay();
                    isVoiceStauts = 1;
                    mImgVoiceB.setImageResource(R.mipmap.ic_wave);
                }
                break;
            case R.id.details_layout_follow:
                if (mUserModel != null) {
                    if (mUserModel.getIsFans() == 1) {
                        //取消关注
                        follow(0);
                    } else {
                        //关注
                        follow(1);
                    }
                }
                break;
            case R.id.details_img_head:
                if (mUserModel != null) {
                    // Tapping the avatar opens the sex settings screen only when the avatar's sex
                    // flag is 1.
                    if (mUserModel.getHeadSex() == 1) {
                        Intent intent = new Intent(UserDetailsActivity2.this, SexSettingsActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.details_layout_chat:
                if (mUserModel != null) {
                    // Works on a clone so the alias can be shown as the chat name without renaming
                    // the profile kept here.
                    UserModel userModel = (UserModel) mUserModel.clone();
                    if (!TextUtils.isEmpty(mUserModel.getAlias())) {
                        userModel.setName(mUserModel.getAlias());
                    }
                    Intent intent = new Intent(UserDetailsActivity2.this, ChatActivity.class);
                    intent.putExtra("userModel", userModel);
                    // `firstChat` is 1 when no stored messages exist with this user and 0
                    // otherwise.
                    intent.putExtra("firstChat", DBMessageUtil.getMessageCountByUser(userModel.getUserId()) > 0 ? 0 : 1);
                    // Started for a result so a block done inside the chat can be copied back into
                    // `mUserModel`.
                    startActivityForResult(intent, REQUEST_USER_INFO);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_USER_INFO && data != null) {
                // -1 marks a missing extra; only a real value replaces the stored block state, and
                // any exception while reading is only logged.
                int isBlocked = data.getIntExtra("IsBlocked", -1);
                if (isBlocked != -1 && mUserModel != null) {
                    mUserModel.setIsBlocked(isBlocked);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int p1) {
    }

    @Override
    public void onPageScrolled(int p1, float p2, int p3) {
    }

    @Override
    public void onPageSelected(int p1) {
        LogUtil.e("pageSelected position:" + p1);
        // Moves the selected dot to the new page; this assumes the dots were built one per page,
        // in the same order.
        for (int i = 0; i < mLayoutDots.getChildCount(); i++) {
            ImageView img = (ImageView) mLayoutDots.getChildAt(i);
            if (p1 == i) {
                img.setBackground(getResources().getDrawable(R.drawable.dot_select));
            } else {
                img.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
            }
        }
    }

    /**
     * Pager adapter over `pagerView`: each position shows the prepared page for that index, with
     * its image loaded and a click handler attached.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {
        public int getCount() {    //获得size
            return pagerView.size();
        }

        @Override
        public void destroyItem(View view, int position, Object object) {  //销毁Item
            ((ViewPager) view).removeView(pagerView.get(position));
        }

        @Override
        public Object instantiateItem(View container, final int position) {    //实例化Item
            View item = pagerView.get(position);
            ImageView item_details_image = item.findViewById(R.id.item_details_image);
            item_details_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewSex = 0;
                    if (MyApplication.getApplication().getmUserModel() != null) {
                        viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
                    }
                    // When any photo has sex flag 1 and the viewer's `viewSex` is 0, a tap sends
                    // the viewer to the sex settings screen instead of the preview.
                    if (isHasSexPhotos && viewSex == 0) {
                        Intent intent = new Intent(UserDetailsActivity2.this, SexSettingsActivity.class);
                        startActivity(intent);
                    } else {
                        // The preview opens at the tapped index over the whole URL list, with
                        // drag-to-close enabled.
                        if (imageList != null && imageList.size() > position) {
                            ImagePreview.getInstance().setContext(UserDetailsActivity2.this)
                                    .setUserId(mUserModel.getUserId())
                                    .setIndex(position)
                                    .setImageList(imageList)
                                    .setFolderName("melnotra_zh/image")
                                    .setEnableDragClose(true)
                                    .start();
                        }
                    }
                }
            });

            int viewSex = 0;
            if (MyApplication.getApplication().getmUserModel() != null) {
                viewSex = MyApplication.getApplication().getmUserModel().getViewSex();
            }
            // The image is loaded with the photo's own sex flag and the viewer's setting, so each
            // page can differ.
            GlideImageUtil.loadBlurredImage(UserDetailsActivity2.this, photos[position].getUrl(), item_details_image, 0, 0, photos[position].getSex(), viewSex);


            ((ViewPager) container).addView(pagerView.get(position));
            // The page view itself is the key object, which is why `isViewFromObject` compares by
            // identity.
            return pagerView.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {    //判断是否是来自Object
            return arg0 == arg1;
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Runs once asynchronous preparation is done; a failure to start is only logged.
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a clip the button returns to the ready state, so the next tap plays the
        // clip again.
        isVoiceStauts = 1;
        mImgVoiceB.setImageResource(R.mipmap.ic_wave);
    }

    /**
     * 关闭创建的数据库
     */
    private void closeDB() {
        // 关闭数据库
        if (dbWrite != null) {
            // The database handle is closed before its helper; each is skipped if it was never
            // opened.
            dbWrite.close();
        }
        if (dbHepler != null) {
            dbHepler.close();
        }
    }
}
