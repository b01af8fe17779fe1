package com.melnotra.melnotra_zh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnotra.melnotra_zh.MainActivity;
import com.melnotra.melnotra_zh.R;

public class PersonalNoticeFragment extends LazyLoadFragment {
    private MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_notice, null);
        return view;
    }

    @Override
    protected void lazyLoad() {
    }
}
