/*
 * Pages a ViewPager through views that the caller has already built, one per photo, using the same
 * position to index pagerView, photos and imageList. instantiateItem finds each page's image,
 * loads the photo blurred through GlideImageUtil according to the photo's sex and viewSex, and
 * attaches the view to the pager. A tap on the image opens SexSettingsActivity when the user has
 * sex photos and viewSex is 0. Otherwise it opens ImagePreview at that index, provided imageList
 * has an entry for it.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.SexSettingsActivity;
import com.melnotra.melnotra_zh.image_preview.ImagePreview;
import com.melnotra.melnotra_zh.model.UserPhotosModel;
import com.melnotra.melnotra_zh.utils.GlideImageUtil;

import java.util.List;

/**
 * 用户照片ViewPager
 *
 */
public class UserPhotosPagerAdapter extends PagerAdapter {

    private List<View> pagerView;
    private Context mContext;
    private UserPhotosModel[] photos;
    /**
     * Together with viewSex, this decides whether a tap opens settings or the preview.
     */
    private boolean isHasSexPhotos;
    private int viewSex;
    private int userId;
    private List<String> imageList;

    public UserPhotosPagerAdapter(Context context, List<View> pagerView, int viewSex, boolean isHasSexPhotos,
                                  List<String> imageList, UserPhotosModel[] photos, int userId) {
        this.mContext = context;
        this.pagerView = pagerView;
        this.viewSex = viewSex;
        this.isHasSexPhotos = isHasSexPhotos;
        this.imageList = imageList;
        this.photos = photos;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return pagerView.size();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // A position past the current list size skips removal instead of throwing, for example
        // when pagerView has shrunk since the page was added.
        if (position < pagerView.size())
            ((ViewPager) container).removeView(pagerView.get(position));
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        // Views are reused from the list rather than inflated, so every page view must contain
        // item_details_image.
        ImageView imageView = pagerView.get(position).findViewById(R.id.item_details_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHasSexPhotos && viewSex == 0) {
                    Intent intent = new Intent(mContext, SexSettingsActivity.class);
                    mContext.startActivity(intent);
                } else if (imageList != null && imageList.size() > position) {
                    //点击查看图片
                    ImagePreview.getInstance()
                            .setContext(mContext)
                            .setUserId(userId)
                            .setIndex(position)//预览第几张图片
                            .setImageList(imageList)
                            .setFolderName("melnotra_zh/image")
                            .setEnableDragClose(true)
                            .start();
                }
            }
        });
        // photos must have at least getCount() entries, because it is indexed with the same
        // position as pagerView.
        GlideImageUtil.loadBlurredImage(mContext, photos[position].getUrl(), imageView, 0, 0,
                photos[position].getSex(), viewSex);
        ((ViewPager) container).addView(pagerView.get(position));
        // Returning the page view itself lets isViewFromObject match it by identity.
        return pagerView.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
