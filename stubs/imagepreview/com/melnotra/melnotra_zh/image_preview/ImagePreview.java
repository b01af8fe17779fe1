// Stand-in for the vendored BigImageViewPager image viewer (cc.shinichi.library ImagePreview), which no registry serves:
// only the builder calls the app makes; shows the images full screen in ImagePreviewActivity.
package com.melnotra.melnotra_zh.image_preview;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ImagePreview {

    private static final ImagePreview INSTANCE = new ImagePreview();

    private Context mContext;
    private List<String> mImageList;
    private int mIndex;

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Context context) {
        mContext = context;
        return this;
    }

    public ImagePreview setImageList(List<String> imageList) {
        mImageList = imageList;
        return this;
    }

    public ImagePreview setIndex(int index) {
        mIndex = index;
        return this;
    }

    // not used by the stand-in: download folder, drag-to-close, topic/user id
    public ImagePreview setFolderName(String folderName) {
        return this;
    }

    public ImagePreview setEnableDragClose(boolean enableDragClose) {
        return this;
    }

    public ImagePreview setTopicId(Integer topicId) {
        return this;
    }

    public ImagePreview setUserId(int userId) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(mContext, ImagePreviewActivity.class);
        intent.putStringArrayListExtra(ImagePreviewActivity.EXTRA_IMAGE_LIST, new ArrayList<>(mImageList));
        intent.putExtra(ImagePreviewActivity.EXTRA_INDEX, mIndex);
        mContext.startActivity(intent);
        mContext = null;
    }
}
