/*
 * Base fragment that calls lazyLoad() the first time the fragment is both started and visible,
 * whichever of onStart or setUserVisibleHint comes last. isLoad is set after that call and never
 * cleared in this class, so it marks that loading has happened.
 */
package com.melnotra.melnotra_zh.fragment;

import androidx.fragment.app.Fragment;

/**
 * 懒加载抽象类
 */

public abstract class LazyLoadFragment extends Fragment{
    protected boolean isPrepared = false;  // UI是否已准备好(在onStart中置为true)
    protected boolean isLoad = false;      // 是否已加载过

    @Override
    public void onStart() {
        super.onStart();
        isPrepared = true;
        if (getUserVisibleHint() && isPrepared) {
            if (isLoad != true) {
                lazyLoad();
            }
            isLoad = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //防止出现fragment的ui还没准备好时，isPrepared=false，这里的数据提前真正加载了。
        //在显示状态
        if (getUserVisibleHint() && isPrepared) {
            //1.判断是否已经初始化过。2.如果没有，才调用。
            if (isLoad != true) {
                lazyLoad();
            }
            isLoad = true;
        }
    }

    /**
     * Has no body here, and this class never calls it.
     */
    public void loadData() {
    }

    /**
     * 具体的刷新数据的方法，模板方法
     */
    protected abstract void lazyLoad();
}
