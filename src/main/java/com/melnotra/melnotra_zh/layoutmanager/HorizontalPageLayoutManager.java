/*
 * Pairs a RecyclerView layout manager with the page-decoration "last position" queries; each query
 * answers false for every position, and default layout params come back null.
 */
package com.melnotra.melnotra_zh.layoutmanager;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalPageLayoutManager extends RecyclerView.LayoutManager implements PageDecorationLastJudge{
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return null;
    }

    @Override
    public boolean isLastColumn(int position) {
        return false;
    }

    @Override
    public boolean isLastRow(int position) {
        return false;
    }

    @Override
    public boolean isPageLast(int position) {
        return false;
    }

}
