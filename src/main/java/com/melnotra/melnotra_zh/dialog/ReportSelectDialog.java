/*
 * Bottom popup for choosing a report reason from a JSON object cached in shared preferences under
 * "complaintReasons". Keys and display values go into two parallel lists, and only the values are
 * shown by the adapter. On submit the adapter's selected position maps back to its key, which is
 * passed to btnSubmit with the trimmed extra text. When no cache exists, a fetch is requested
 * through the application object and the list shows empty this time. showDialog wraps the view
 * with XPopup with automatic focus and keyboard turned off.
 */
package com.melnotra.melnotra_zh.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.adapter.ReportSelectAdapter;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.melnotra_zh.utils.ToastUtil;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 举报原因
 */
public abstract class ReportSelectDialog extends BottomPopupView implements View.OnClickListener {

    private Context mContext;

    private Gson mGson;

    private TextView mTxtTitle;
    private Button mBtnSubmit;
    private TextView report_txt_label;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ReportSelectAdapter mAdapter;

    private List<String> mList;
    /**
     * Same index as mList: mKeys.get(i) is the key for the value shown at row i.
     */
    private List<String> mKeys;

    private LinearLayout report_layout_content;
    private EditText report_edit_content;
    private TextView report_txt_count;

    /**
     * Used only in the counter text, shown as for example "0/240".
     */
    private int maxLength = 240;

    public ReportSelectDialog(Context context) {
        super(context);
        mContext = context;
        mGson = new Gson();
    }

    @Override
    protected int getMaxHeight() {
        // Popup height is capped at 85% of the screen height.
        return (int) (XPopupUtils.getScreenHeight(getContext())*0.85f);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mTxtTitle = findViewById(R.id.report_select_txt_title);
        mRecyclerView = findViewById(R.id.report_select_recyclerView);
        report_txt_label = findViewById(R.id.report_txt_label);

        report_layout_content = findViewById(R.id.report_layout_content);
        report_edit_content = findViewById(R.id.report_edit_content);
        report_txt_count = findViewById(R.id.report_txt_count);


        mBtnSubmit = findViewById(R.id.report_select_btn_submit);
        String report = LanguageUtil.getLanguageByKey(mContext, "reportReason");
        report_txt_label.setText(report + ":");

        LanguageUtil.setText(mContext,mTxtTitle,"reportReason");
        LanguageUtil.setText(mContext,mBtnSubmit,"submit");
        report_txt_count.setText(report_edit_content.getText().length()+"/"+maxLength);

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mKeys = new ArrayList<>();
        mList = new ArrayList<>();
        String complaintReasons = (String) SharedPreferencesUtil.get(mContext, "complaintReasons");
        // Covers both null and "" from preferences.
        if (!TextUtils.isEmpty(complaintReasons)) {
            JsonObject object = mGson.fromJson(complaintReasons, JsonObject.class);
            // Both lists are filled in one loop over the key set, so their indexes always line up
            // and their order follows the key set's iteration order.
            Set<String> keySet = object.getAsJsonObject().keySet();
            for (String key : keySet) {
                String value = object.getAsJsonObject().get(key).getAsString();
                mKeys.add(key);
                mList.add(value);
            }

        } else {
            String token = (String) SharedPreferencesUtil.get(mContext, "token");
            // Passes the saved token to the application's complaintReasons request; mKeys and
            // mList stay empty for this showing.
            MyApplication.getApplication().complaintReasons(token);
        }

        // The adapter is given mList itself, so the values it shows are the ones indexed alongside
        // mKeys.
        mAdapter = new ReportSelectAdapter(mContext, mList);
        mRecyclerView.setAdapter(mAdapter);

        mBtnSubmit.setOnClickListener(this);


        report_edit_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recounts the full field length after each edit.
                report_txt_count.setText(report_edit_content.getText().length()+"/"+maxLength);
            }
        });
    }

    public void showDialog() {
        XPopup.Builder builder = new XPopup.Builder(mContext);
        BasePopupView select = builder.
                autoFocusEditText(false).
                autoOpenSoftInput(false)
                .asCustom(this);

        select.show();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_report_select;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_select_btn_submit:
                int clickPosition = mAdapter.getClickPosition();
                // -1 means no row is selected; the dialog then stays open and shows a toast.
                if (clickPosition != -1) {
                    String key = mKeys.get(clickPosition);
                    String content = report_edit_content.getText().toString().trim();
                    btnSubmit(key,content);
                    dismiss();
                }else{
                    ToastUtil.showShortToast(mContext,"请选择举报理由");
                }

                break;

            default:
                break;
        }
    }

    /**
     * The key comes from the cached JSON object; the reason is the trimmed extra text and may be
     * empty.
     */
    public abstract void btnSubmit(String key,String reason);

}
