/*
 * Shows a list of socket users in a dialog sized to the activity's display, with a localized title
 * and two buttons. The list passed to the constructor is the same object handed to the adapter in
 * onCreate, so callers change that list and then call removeUser or addUser to refresh the view.
 * Those calls do nothing until onCreate has built the adapter.
 */
package com.melnotra.melnotra_zh.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.LineUserAdapter;
import com.melnotra.melnotra_zh.layoutmanager.WrapContentLinearLayoutManager;
import com.melnotra.melnotra_zh.model.socket.SocketUserModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 线上用户
 */
public class LineUserDialog extends Dialog implements View.OnClickListener{
    private Activity mActivity;
    private TextView txt_title;
    private Button btn_cancel,btn_complete;
    private List<SocketUserModel> mList;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager mLayoutManager;
    private LineUserAdapter mAdapter;
    private String mTitleId;
    private int mHallUserFlag;

    /**
     * Only stores the arguments; views and the adapter are created in onCreate when the dialog is
     * first shown.
     */
    public LineUserDialog(Activity activity, List<SocketUserModel> list,String titleId,int hallUserFlag){
        super(activity);
        mActivity = activity;
        mList = list;
        mTitleId = titleId;
        mHallUserFlag = hallUserFlag;
    }

    /**
     * Only notifies the adapter, so the caller must already have removed the entry at this
     * position from the shared list.
     */
    public void removeUser(int position) {
        if (mAdapter != null){
            LogUtil.e("SocketManager notifyItemRemoved:"+ position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * The argument is used only in the log line, e.g. a list of 5 after adding 2 logs 3; the whole
     * list is refreshed with notifyDataSetChanged.
     */
    public void addUser(List<SocketUserModel> socketUserModel) {
        if (mList != null && mAdapter != null){
            LogUtil.e("SocketManager notifyItemInserted (mList.size()-socketUserModel.size()):（"+mList.size()+"-"+socketUserModel.size()+")="+ (mList.size()-socketUserModel.size()));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_line_user);

        Window window = getWindow();
        if (window != null) {
            // Clears the default window background so only the layout's own background shows.
            window.setBackgroundDrawable(null);
            WindowManager.LayoutParams lp = window.getAttributes();
            int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            int height = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            LogUtil.e("sreenHeight:"+height);
            // For a 1080 x 1920 display this gives a 972 x 1344 dialog.
            lp.width = (int)(width*0.9);
            lp.height = (int)(height*0.7);
            window.setAttributes(lp);
        }

        txt_title = (TextView)findViewById(R.id.txt_title);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_complete = (Button)findViewById(R.id.btn_complete);
        // mTitleId is a key for LanguageUtil, like the literal keys used for the buttons.
        LanguageUtil.setText(mActivity, txt_title, mTitleId);
        LanguageUtil.setText(mActivity, btn_complete, "confirm");
        LanguageUtil.setText(mActivity, btn_cancel, "cancel");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new WrapContentLinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(mLayoutManager);
        // With a null list an empty one is made here, so the adapter always receives a non-null
        // list.
        if (mList == null){
            mList = new ArrayList<>();
        }
        mAdapter = new LineUserAdapter(mActivity, mList,mHallUserFlag);
        recyclerView.setAdapter(mAdapter);

        // A tap outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
        setListener();
    }
    private void setListener() {
        btn_cancel.setOnClickListener(this);
        btn_complete.setOnClickListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void show() {
        super.show();
    }
    @Override
    public void onClick(View v) {
        // Both buttons just dismiss the dialog; neither returns a result.
        if (R.id.btn_cancel == v.getId()){
            dismiss();
        }else if(R.id.btn_complete == v.getId()){
            dismiss();
        }
    }
}
