/*
 * Shows the current user's own profile: header photos with page dots, a voice greeting, basic
 * details, and two fragment tabs for topics and modes. A cached UserModel held by MyApplication is
 * rendered first; getMyInfo then fetches a fresh copy, stores it back in MyApplication and sends
 * the "user.info.change" broadcast, and mReceiver answers by calling initUserInfo again. Changing
 * the avatar goes through the photo dialog, then a permission check, the picker, uploadFile,
 * setMyHead, and the same broadcast, so every data change reaches the screen through one redraw
 * path. Pull-to-refresh reruns getMyInfo and refreshes both fragments, while scroll and drag
 * listeners fade the toolbar and stretch the photo area. The receiver and the MediaPlayer are
 * released in onDestroy.
 */
package com.melnotra.melnotra_zh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.melnotra.melnotra_zh.adapter.FragmentAdapter;
import com.melnotra.melnotra_zh.adapter.UserPhotosPagerAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.ChoosePhotoDialog;
import com.melnotra.melnotra_zh.fragment.PersonalMModeFragment;
import com.melnotra.melnotra_zh.fragment.PersonalMTopicFragment;
import com.melnotra.melnotra_zh.http.HttpModel;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.UploadModel;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.model.UserPhotosModel;
import com.melnotra.melnotra_zh.picker.PictureSelectorManager;
import com.melnotra.melnotra_zh.utils.AppUtil;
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
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The activity acts as its own click handler, its own page listener for the photo pager, and its
 * own prepared, completion and error listener for the voice MediaPlayer.
 */
public class PersonalDetailsActivity2 extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Client for ordinary API calls: profile fetch and avatar update.
     */
    private RetrofitRequest baseRequest;
    /**
     * Separate client built with REQUEST_FILE, used only for the multipart image upload in
     * uploadFile.
     */
    private RetrofitRequest fileRequest;
    private Gson gson;
    private PermissionUtil permissionUtil;

    private LinearLayout mTitleLayout;
    private ImageView mTitleImgBack;
    private TextView mTitleTxtEdit;
    private RelativeLayout mLayoutPhoto;
    private ViewPager mViewPager;
    private LinearLayout mLayoutDots;
    private LinearLayout mLayoutVoice;
    private ImageView mImgVoice;
    private ImageView mImgVoiceB;
    private TextView mTxtVoiceTime;
    /**
     * Replaced on every initUserInfo call and left as an empty array when the user has no photos,
     * so code that reads it by pager position finds an array rather than null.
     */
    private UserPhotosModel[] photos;

    private TextView mDetailsTxtName;
    private TextView mDetailsTxtConstellation;
    private TextView mDetailsTxtId;
    private TextView mDetailsTxtLocation;
    private TextView mDetailsTxtFans;
    private TextView mDetailsTxtFocus;
    private ImageView mDetailsImgGender;
    private TextView mDetailsTxtIdLabel;
    private TextView mDetailsTxtFansLabel;
    private TextView mDetailsTxtFocusLabel;
    private TextView mTxtLocationLabel;

    private LinearLayout mLayoutInterestedIn;
    private TextView mTxtInterestedInLabel;
    private TextView mTxtInterestedIn;

    private TabLayout mTabs;
    private SmartRefreshLayout mRefreshLayout;
    private ViewPager mFragmentViewPager;
    private AppBarLayout mAppbarLayout;
    private Toolbar mToolbar;

    private CircleImageView mImgHead;
    private LinearLayout mLayoutEdit;
    private LinearLayout mLayoutChat;
    private LinearLayout mLayoutFollow;
    private TextView mTxtEdit;
    private TextView mTxtChat;
    private TextView mTxtFollow;
    private Toolbar mToolbarPlaceholder;

    private FragmentAdapter mFragmentAdapter;
    private PersonalMTopicFragment mPersonalMTopicFragment;
    private PersonalMModeFragment mPersonalMModeFragment;
    private List<Fragment> fragments;
    /**
     * One inflated page per photo, kept at the same index as the matching URL in imageList and the
     * matching dot in mLayoutDots.
     */
    private List<View> pagerView;
    /**
     * Photo URLs in display order; the full-screen preview receives this list together with the
     * tapped position.
     */
    private List<String> imageList;
    /**
     * Null whenever no clip is loaded; releasePlay disposes of it and sets it back to null, so it
     * is never reused across clips.
     */
    private MediaPlayer mediaPlayer;
    private final int firstAlpha = 0;// 透明
    /**
     * Set by initUserInfo to 0 or 1 from whether a voice URL exists; the voice click handler moves
     * it 1→2 to play and 2→1 to stop, and onCompletion returns it to 1.
     */
    private int isVoiceStauts = 0;// 0:未录制 1:录制完成 2:正在播放

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before init, because init reads the views it finds. setListener runs
        // last, because it attaches listeners to the fragments that init creates.
        setContentView(R.layout.activity_personal_details2);

        initView();
        init();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any playing clip and drops the receiver, so a late broadcast or player callback
        // does not touch the views of a destroyed activity.
        releasePlay();
        unRegisterReceiver();
    }

    private void initView() {

        mTitleLayout = findViewById(R.id.title_layout);
        mTitleImgBack = findViewById(R.id.title_img_back);
        mTitleTxtEdit = findViewById(R.id.title_txt_edit);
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
        mTxtEdit = findViewById(R.id.details_txt_edit);
        mTxtChat = findViewById(R.id.details_txt_chat);
        mTxtFollow = findViewById(R.id.details_txt_follow);
        mTxtLocationLabel = findViewById(R.id.details_txt_location_label);
        mToolbarPlaceholder = findViewById(R.id.title_bar);

        // 语言
        LanguageUtil.setText(this, mTitleTxtEdit, "editPersonal");
        // The ID label is built from the app name plus " ID:" rather than taken from a single
        // translated key.
        String idLabel = LanguageUtil.getLanguageByKey(this, "app_name");
        mDetailsTxtIdLabel.setText(idLabel + " ID:");
        LanguageUtil.setText(this, mDetailsTxtFansLabel, "fansCount");
        LanguageUtil.setText(this, mDetailsTxtFocusLabel, "followCount");
        LanguageUtil.setText(this, mTxtChat, "chat");
        LanguageUtil.setText(this, mTxtFollow, "followCount");
        String location = LanguageUtil.getLanguageByKey(this, "country");
        mTxtLocationLabel.setText(location + ":");
        String interestedIn = LanguageUtil.getLanguageByKey(this, "InterestedIn");
        mTxtInterestedInLabel.setText(interestedIn + ":");
        LanguageUtil.setText(this, mTxtEdit, "editPersonal");

        // On one's own profile only the edit action is shown; the title-bar edit text, chat and
        // follow stay hidden.
        mTitleTxtEdit.setVisibility(View.GONE);
        mLayoutChat.setVisibility(View.GONE);
        mLayoutFollow.setVisibility(View.GONE);

        // Both the scrolling toolbar and its placeholder are padded for the status bar, so they
        // line up while they cross-fade.
        StatusBarUtil.fitTitleBar(this, mToolbar);
        StatusBarUtil.fitTitleBar(this, mToolbarPlaceholder);

    }

    private void init() {
        permissionUtil = new PermissionUtil(this);
        baseRequest = new RetrofitRequest();
        fileRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_FILE);
        gson = new Gson();

        // Only pull-down refresh is used here; paging is left to the fragments.
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false);
        List<String> tabs = new ArrayList<>();
        tabs.add(LanguageUtil.getLanguageByKey(this, "topicTitle"));
        tabs.add(LanguageUtil.getLanguageByKey(this, "mode"));
        for (int i = 0; i < tabs.size(); i++) {
            TabLayout.Tab tab = mTabs.newTab();
            tab.setText(tabs.get(i));
            // The tag records the tab's index.
            tab.setTag(i);
            mTabs.addTab(tab);
        }

        fragments = new ArrayList<>();
        mPersonalMTopicFragment = new PersonalMTopicFragment();
        fragments.add(mPersonalMTopicFragment);
        mPersonalMModeFragment = new PersonalMModeFragment();
        fragments.add(mPersonalMModeFragment);
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),  fragments, tabs);
        mFragmentViewPager.setAdapter(mFragmentAdapter);
        // setupWithViewPager rebuilds the tab strip from the fragment adapter, which also receives
        // the same title list, so the tab strip follows the pager.
        mTabs.setupWithViewPager(mFragmentViewPager);
        // The selection listener is attached only later in setListener, so the first tab's bold
        // style is applied here by hand.
        if (mTabs.getTabCount() > 0) {
            TabLayout.Tab tab = mTabs.getTabAt(0);
            changeTabTextView(tab, true);
        }

        // The cached model is drawn at once, so the screen is not blank while getMyInfo is in
        // flight. It is skipped when nothing is cached yet.
        UserModel userModel = MyApplication.getApplication().getmUserModel();
        if (userModel != null)
            initUserInfo(userModel);

        getMyInfo();
        // Registered after the first render; every later redraw comes through this receiver.
        registerReceiver();
    }

    private void setListener() {
        mTitleImgBack.setOnClickListener(this);
        mLayoutEdit.setOnClickListener(this);
        mTitleTxtEdit.setOnClickListener(this);
        mImgHead.setOnClickListener(this);
        mLayoutVoice.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);
        // Each fragment reports its item count, and the count is appended to that fragment's tab
        // title.
        if (mPersonalMTopicFragment != null)
            mPersonalMTopicFragment.setmListener(new PersonalMTopicFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String count) {
                    if (mTabs.getTabCount() > 0) {
                        TabLayout.Tab tab = mTabs.getTabAt(0);
                        String label = LanguageUtil.getLanguageByKey(PersonalDetailsActivity2.this, "topicTitle");
                        // For example, a count of "12" with the label "Topics" gives the tab text
                        // "Topics 12". A count arriving before the tabs exist is ignored by the
                        // size check.
                        tab.setText(label + " " + count);
                    }
                }
            });
        if (mPersonalMModeFragment != null)
            mPersonalMModeFragment.setmListener(new PersonalMModeFragment.OnItemCountChangeListener() {
                @Override
                public void getItemCount(String count) {
                    // The check needs more than one tab, because the mode fragment owns index 1.
                    if (mTabs.getTabCount() > 1) {
                        TabLayout.Tab tab = mTabs.getTabAt(1);
                        String label = LanguageUtil.getLanguageByKey(PersonalDetailsActivity2.this, "mode");
                        tab.setText(label + " " + count);
                    }
                }
            });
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
                // verticalOffset runs from 0, fully expanded, down to minus the total scroll
                // range, fully collapsed. With a range of 300 and an offset of -150, 255/300*-150
                // = -127.5, abs gives 127, so the toolbar is about half opaque.
                int alpha = (int) Math.abs(255.0f / appBarLayout.getTotalScrollRange() * verticalOffset);
                // The back button's background fades the opposite way: 255-127 = 128 in the
                // example. mutate gives this view its own drawable state, so changing the alpha
                // does not affect other users of the same drawable resource.
                mTitleImgBack.getBackground().mutate().setAlpha(255 - alpha);
                // The toolbar colour is fixed by the three integer resources; only its alpha
                // follows the scroll.
                mToolbar.setBackgroundColor(Color.argb(alpha,
                        getResources().getInteger(R.integer.toolbar_red),
                        getResources().getInteger(R.integer.toolbar_green),
                        getResources().getInteger(R.integer.toolbar_blue)));
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh reloads the profile and both fragments. The spinner is stopped only in
                // getMyInfo's onError or onComplete.
                getMyInfo();
                if (mPersonalMTopicFragment != null)
                    mPersonalMTopicFragment.onRefresh();
                if (mPersonalMModeFragment != null)
                    mPersonalMModeFragment.onRefresh();
            }
        });
        mRefreshLayout.setOnMultiListener(new SimpleMultiListener() {
            @Override
            public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                LogUtil.e("onHeaderMoving " + "isDragging:" + isDragging + ", percent:" + percent + ", offset:" + offset
                        + ", headerHeight:" + headerHeight + ", maxDragHeight:" + maxDragHeight + ", layout:" + mLayoutPhoto.getHeight() + ", " + mLayoutPhoto.getWidth());
                // The toolbar fades out while the header is pulled: percent 0.5 gives alpha 0.5,
                // and any overscroll past 1 is clamped to fully transparent.
                mToolbar.setAlpha((1 - Math.min(percent, 1)));

                ViewGroup.LayoutParams layoutParams = mLayoutPhoto.getLayoutParams();
                // The photo area grows by the drag offset on top of its 210dp base, so pulling
                // down 120px makes it dip2px(210)+120 pixels tall and it springs back as the
                // offset returns to 0.
                layoutParams.height = MeasureUtil.dip2px(PersonalDetailsActivity2.this, 210) + offset;
                mLayoutPhoto.setLayoutParams(layoutParams);
            }
        });
    }

    // 修改tab的字体样式
    public void changeTabTextView(TabLayout.Tab tab, boolean isSel) {
        // The custom text view is created lazily on first use, so the same tab can later be
        // switched between the bold and normal styles without being inflated again.
        if (tab.getCustomView() == null) {
            tab.setCustomView(R.layout.tab_layout_text);
        }
        TextView title = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
        if (isSel) {
            title.setTextAppearance(this, R.style.TabLayoutBoldTextSize);
        } else {
            title.setTextAppearance(this, R.style.TabLayoutNormalTextSize);
        }
    }

    private void playVoice(String url) {
        // An empty or null URL leaves any current playback untouched.
        if (TextUtils.isEmpty(url))
            return;
        // Any previous player is released first, so only one clip plays at a time.
        releasePlay();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // Preparation runs asynchronously, and playback starts only in onPrepared. Exceptions
            // from setDataSource are logged, and the player then stays created but unprepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlay() {
        // Safe to call repeatedly: the null check plus the reset to null make a second call do
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void initUserInfo(UserModel userModel) {
        // The avatar is loaded into a custom target that sets the drawable on mImgHead itself, and
        // the placeholder icon is used as the placeholder while loading.
        Glide.with(this)
                .load(userModel.getHeadIcon())
                .placeholder(R.mipmap.ic_personal_head)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        mImgHead.setImageDrawable(resource);
                    }
                });
        // The head view receives the user's king value and grade icon along with this activity as
        // its context.
        mImgHead.setKing(userModel.getKing(), this, userModel.getGradeIcon());
        mDetailsTxtName.setText(userModel.getName());
        mDetailsTxtConstellation.setText(userModel.getConstellation());
        // The numbers are turned into strings first; TextView.setText with a bare int would treat
        // it as a string resource id.
        mDetailsTxtId.setText(userModel.getUserId() + "");
        mDetailsTxtFans.setText(userModel.getFansCount() + "");
        mDetailsTxtFocus.setText(userModel.getFocusCount() + "");
        // Gender 1 shows the men icon and 2 the transgender icon; every other value, including 0,
        // falls through to the women icon.
        if (userModel.getGender() == 1)
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_men));
        else if (userModel.getGender() == 2)
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_transgender));
        else
            mDetailsImgGender.setImageDrawable(getResources().getDrawable(R.mipmap.ic_details_women));

        // A negative value hides the row. 0, 1 and 2 map to Girls, Guys and Trans; any other
        // non-negative value shows the row but keeps whatever text it had before.
        if (userModel.getInterestedIn() < 0) {
            mLayoutInterestedIn.setVisibility(View.GONE);
        } else {
            mLayoutInterestedIn.setVisibility(View.VISIBLE);
            if (userModel.getInterestedIn() == 2) {
                LanguageUtil.setText(PersonalDetailsActivity2.this, mTxtInterestedIn, "Trans");
            } else if (userModel.getInterestedIn() == 1) {
                LanguageUtil.setText(PersonalDetailsActivity2.this, mTxtInterestedIn, "Guys");
            } else if (userModel.getInterestedIn() == 0) {
                LanguageUtil.setText(PersonalDetailsActivity2.this, mTxtInterestedIn, "Girls");
            }
        }

        // Without a voice URL the mic icon invites recording (state 0). With one, the listen icon
        // and the length are shown (state 1).
        if (TextUtils.isEmpty(userModel.getVoice())) {
            isVoiceStauts = 0;
            mImgVoice.setImageResource(R.mipmap.ic_mic);
            mImgVoiceB.setVisibility(View.GONE);
            mTxtVoiceTime.setText(LanguageUtil.getLanguageByKey(this, "voiceRecording"));
        } else {
            isVoiceStauts = 1;
            mImgVoice.setImageResource(R.mipmap.ic_listen);
            mImgVoiceB.setVisibility(View.VISIBLE);
            // A voice length of 15 is shown as 15''.
            mTxtVoiceTime.setText(userModel.getVoiceLength() + "''");
        }

        // With no city, only the country is shown, e.g. "France"; otherwise both are joined, e.g.
        // "France, Paris".
        if (TextUtils.isEmpty(userModel.getCity())) {
            mDetailsTxtLocation.setText(userModel.getCountry());
        } else {
            mDetailsTxtLocation.setText(userModel.getCountry() + ", " + userModel.getCity());
        }

        // Everything built from the previous model is cleared first, so a redraw after a broadcast
        // never piles up duplicate dots or pages.
        photos = new UserPhotosModel[0];
        imageList = new ArrayList<>();
        pagerView = new ArrayList<>();
        mLayoutDots.removeAllViews();
        // Each photo gets one page view, one dot and one URL, added in the same order so that
        // index i means the same photo in all three.
        if (userModel.getuPhotos() != null && userModel.getuPhotos().length > 0) {
            photos = userModel.getuPhotos();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < photos.length; i++) {
                View view = inflater.inflate(R.layout.item_details_image, null, false);
                pagerView.add(view);

                ImageView imageView = new ImageView(PersonalDetailsActivity2.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        MeasureUtil.dip2px(PersonalDetailsActivity2.this, 7),
                        MeasureUtil.dip2px(PersonalDetailsActivity2.this, 7));
                // Each dot is a 7dp square with a 6dp end margin. Only the first dot starts
                // selected, which matches the pager opening at position 0.
                params.setMarginEnd(MeasureUtil.dip2px(PersonalDetailsActivity2.this, 6));
                imageView.setLayoutParams(params);
                if (i == 0) {
                    imageView.setBackground(getResources().getDrawable(R.drawable.dot_select));
                } else {
                    imageView.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
                }
                mLayoutDots.addView(imageView);
                imageList.add(photos[i].getUrl());
            }
        }

        // A new adapter is set on each redraw, so the pager shows the new page list and returns to
        // the first photo.
        mViewPager.setAdapter(new UserPhotosPagerAdapter(this, pagerView, 1, false,
                imageList, photos, userModel.getUserId()));
    }

    PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return pagerView.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are returned as the key objects by instantiateItem, so a plain identity check
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // The bounds check keeps destroyItem from indexing past pagerView when the list has
            // been rebuilt with fewer photos.
            if (position < pagerView.size())
                ((ViewPager) container).removeView(pagerView.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ImageView imageView = pagerView.get(position).findViewById(R.id.item_details_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the full-screen preview at the tapped index with drag-to-close
                    // turned on, but only while imageList still holds that position.
                    if (imageList != null && imageList.size() > position)
                        ImagePreview.getInstance()
                                .setContext(PersonalDetailsActivity2.this)
                                .setIndex(position)
                                .setImageList(imageList)
                                .setFolderName("melnotra_zh/image")
                                .setEnableDragClose(true).start();
                }
            });
            Glide.with(PersonalDetailsActivity2.this)
                    .load(photos[position])
                    .into(imageView);
            ((ViewPager) container).addView(pagerView.get(position));
            return pagerView.get(position);
        }
    };

    private void headOpenCamera() {
        // Every photo returned by the camera is uploaded and shown on the avatar at once, before
        // the server confirms it.
        PictureSelectorManager.getInstance(this).openCamera(new PictureSelectorManager.OnCameraListener() {
            @Override
            public void onCameraResult(List<LocalMedia> result) {
                for (int i = 0; i < result.size(); i++) {
                    // The compressed copy is used when the picker produced one; otherwise the
                    // original file path is used.
                    if (result.get(i).isCompressed()) {
                        String compressPath = result.get(i).getCompressPath();
                        LogUtil.e("新图片库拍摄压缩后：" + compressPath + ", 文件是否存在：" + Uri.parse(compressPath).getPath());
                        uploadFile(new File(compressPath));
                        Glide.with(PersonalDetailsActivity2.this)
                                .load(PictureMimeType.isContent(compressPath) ? Uri.parse(compressPath) : compressPath)
                                .placeholder(R.mipmap.ic_personal_head)
                                .into(mImgHead);
                    } else {
                        String realPath = result.get(i).getRealPath();
                        uploadFile(new File(realPath));
                        Glide.with(PersonalDetailsActivity2.this)
                                .load(PictureMimeType.isContent(realPath) ? Uri.parse(realPath) : realPath)
                                .placeholder(R.mipmap.ic_personal_head)
                                .into(mImgHead);
                    }
                }
            }
        });
    }

    private void headOpenPhoto() {
        // Same flow as the camera path, but for pictures chosen from the gallery.
        PictureSelectorManager.getInstance(this).openGallert(new PictureSelectorManager.OnGallertListener() {
            @Override
            public void onGallertResult(List<LocalMedia> result) {
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).isCompressed()) {
                        String compressPath = result.get(i).getCompressPath();
                        LogUtil.e("新图片库压缩后：" + compressPath + ", 文件是否存在：" + Uri.parse(compressPath).getPath());
                        uploadFile(new File(compressPath));
                        Glide.with(PersonalDetailsActivity2.this)
                                .load(PictureMimeType.isContent(compressPath) ? Uri.parse(compressPath) : compressPath)
                                .placeholder(R.mipmap.ic_personal_head)
                                .into(mImgHead);
                    } else {
                        String realPath = result.get(i).getRealPath();
                        uploadFile(new File(realPath));
                        Glide.with(PersonalDetailsActivity2.this)
                                .load(PictureMimeType.isContent(realPath) ? Uri.parse(realPath) : realPath)
                                .placeholder(R.mipmap.ic_personal_head)
                                .into(mImgHead);
                    }
                }
            }
        });
    }

    private void showHeadAction() {
        // The dialog's shoot and photo buttons each ask for the needed permission first and open
        // the picker only when it is granted; delete does nothing.
        ChoosePhotoDialog dialog = new ChoosePhotoDialog(PersonalDetailsActivity2.this) {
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
        // The delete option is hidden, since this dialog only replaces the avatar.
        dialog.setHideDelete(true);
        dialog.show();
    }

    private void getMyInfo() {
        // The session token saved in SharedPreferences is sent with every request from this
        // screen.
        String token = (String) SharedPreferencesUtil.get(PersonalDetailsActivity2.this, "token");
        // The FCM token and the app version name go along with the profile request. The work runs
        // on the io scheduler and results arrive on the main thread, so the callbacks can touch
        // views.
        baseRequest.getApi().getMyInfo(token, MyApplication.FCM_TOKEN, AppUtil.getAppVersionName(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<UserModel>(this, progressDialog, false) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The refresh spinner is stopped on both the error and the completion
                        // path, so a failed pull does not leave it spinning.
                        if (mRefreshLayout != null)
                            mRefreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (mRefreshLayout != null)
                            mRefreshLayout.finishRefresh();
                    }

                    @Override
                    protected void onSuccess(UserModel userModel) {
                        // Only a reply with success == 1 replaces the cached model; anything else
                        // leaves the screen showing the old data.
                        if (userModel.getSuccess() == 1) {
                            MyApplication.getApplication().setmUserModel(userModel);
                            // The broadcast reaches this screen's own mReceiver, which redraws
                            // from the model just stored.
                            sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                        }
                    }
                });
    }

    private void setMyHead(String fileIma, String filePath) {
        String token = (String) SharedPreferencesUtil.get(PersonalDetailsActivity2.this, "token");
        // The server gets the uploaded file's URL; fileIma is used only to update the local cache.
        baseRequest.getApi().setUserHead(token, filePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<HttpModel>(this, progressDialog, true) {
                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (httpModel.getSuccess() == 1) {
                            String saved = LanguageUtil.getLanguageByKey(PersonalDetailsActivity2.this, "saveed");
                            ToastUtil.showShortToastCenter(PersonalDetailsActivity2.this, saved);
                            // On success the cached model's head icon becomes the local file path,
                            // and the broadcast then redraws from it. Without a cached model only
                            // the broadcast is sent.
                            if (MyApplication.getApplication().getmUserModel() != null)
                                MyApplication.getApplication().getmUserModel().setHeadIcon(fileIma);
                            sendBroadcast(new Intent("com.melnotra.melnotra_zh.action.user.info.change"));
                        } else {
                            String saveFailed = LanguageUtil.getLanguageByKey(PersonalDetailsActivity2.this, "saveFailed");
                            ToastUtil.showShortToastCenter(PersonalDetailsActivity2.this, saveFailed);
                        }
                    }
                });
    }

    private void uploadFile(File file) {
        String token = (String) SharedPreferencesUtil.get(PersonalDetailsActivity2.this, "token");
        // A null or missing file is skipped without any request or message.
        if (file != null && file.exists()) {
            LogUtil.e("上传图片file：" + file.getPath());
            Map<String, RequestBody> map = new HashMap<>();
            addMultiPart(map, "token", token);
            addMultiPart(map, "action", "upload");
            // The file name doubles as the request id, so two uploads of files with the same name
            // send the same id.
            addMultiPart(map, "requestId", file.getName());
            addMultiPart(map, "fileType", "image");
            // The file part is added last through the same helper; its map key also carries the
            // file name.
            addMultiPart(map, "file", file);

            fileRequest.getApi().uploadFile(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscribe<UploadModel>(this, progressDialog, true) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        protected void onSuccess(UploadModel uploadModel) {
                            if (uploadModel.getSuccess() == 1) {
                                String fileUrl = uploadModel.getFileUrl();
                                LogUtil.e("file:" + file.getPath() + ", fileUrl:" + fileUrl);
                                // 上传成功后获取文件url。调用更改用户资料接口
                                setMyHead(file.getPath(), fileUrl);
                            }
                        }
                    });
        }
    }

    private void addMultiPart(Map<String, RequestBody> request, String name, Object object) {
        if (object instanceof String) {
            // Plain fields are sent as UTF-8 text parts.
            request.put(name, RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) object));
        } else if (object instanceof File) {
            RequestBody requestBody;
            File file = (File) object;
            String fileName;
            try {
                // The name is URL-encoded so that spaces and non-ASCII characters fit in the
                // header, for example "my photo.jpg" becomes "my+photo.jpg".
                fileName = URLEncoder.encode(file.getName(), "UTF-8");
                Log.i("UploadFile", "getRequestParams: " + fileName);
                requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), (File) object);
                // The key closes the quoted part name and appends a filename attribute, so the
                // Content-Disposition header of this part also carries the encoded file name.
                request.put(name + "\"; filename= \"" + fileName, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.title_img_back:
                finish();
                break;
            case R.id.title_txt_edit:
            // The title text and the edit row both open the same edit screen.
            case R.id.details_layout_edit:
                startActivity(new Intent(this, DetailsEditActivity.class));
                break;
            case R.id.details_img_head:
                showHeadAction();
                break;
            case R.id.details_layout_voice:
                // The voice row has three states. With a clip (1) it starts playback and shows the
                // animated wave (2). While playing (2) it stops and shows the still wave (1). With
                // no clip (0) it opens the recording screen.
                if (isVoiceStauts == 1) {
                    // The URL comes from the cached model in MyApplication, the same model the
                    // last initUserInfo call drew.
                    playVoice(MyApplication.getApplication().getmUserModel().getVoice());
                    isVoiceStauts = 2;
                    Glide.with(this)
                            .load(R.mipmap.ic_voice_play_b)
                            .placeholder(R.mipmap.ic_wave)
                            .into(mImgVoiceB);
                } else if (isVoiceStauts == 2) {
                    releasePlay();
                    isVoiceStauts = 1;
                    mImgVoiceB.setImageResource(R.mipmap.ic_wave);
                } else if (isVoiceStauts == 0) {
                    intent = new Intent(this, VoiceSignatureActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.e("pageSelected position:" + position);
        // Only the dot at the selected index gets the selected drawable; all others are reset,
        // which keeps exactly one dot highlighted.
        for (int i = 0; i < mLayoutDots.getChildCount(); i++) {
            ImageView imageView = (ImageView) mLayoutDots.getChildAt(i);
            if (position == i) {
                imageView.setBackground(getResources().getDrawable(R.drawable.dot_select));
            } else {
                imageView.setBackground(getResources().getDrawable(R.drawable.dot_unselect));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once async preparation finishes; a failure to start is logged and the state stays
        // at 2 until the row is tapped again.
        try {
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When playback ends naturally, the state and the wave icon return to "ready to play", so
        // the next tap starts the clip again.
        isVoiceStauts = 1;
        mImgVoiceB.setImageResource(R.mipmap.ic_wave);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e("OnError what:" + what + ", extra:" + extra);
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which resets the state to 1.
        return false;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This screen listens only for the profile-change action that getMyInfo and setMyHead
        // send.
        intentFilter.addAction("com.melnotra.melnotra_zh.action.user.info.change");
        registerReceiver(mReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the exception is caught and logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again before redrawing from the model now held by
            // MyApplication.
            if (intent.getAction().equals("com.melnotra.melnotra_zh.action.user.info.change")) {
                initUserInfo(MyApplication.getApplication().getmUserModel());
            }
        }
    };
}
