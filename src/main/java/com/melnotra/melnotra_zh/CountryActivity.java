/*
 * Lets the user pick a country, or a city within a country, from a server-provided region list and
 * returns the choice to the caller. On creation it reads any current selection from the launching
 * intent and shows it in a header. It then fetches the region tree off the main thread and
 * flattens it depth-first into nodes that carry parent id, parent name and depth. The inner
 * adapter keeps a list of collapsed parent ids and rebuilds the visible rows from it whenever a
 * parent row is tapped. Tapping a leaf writes the choice back into the activity's fields, puts it
 * into a result intent and finishes.
 */
package com.melnotra.melnotra_zh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.http.RxSubscribe;
import com.melnotra.melnotra_zh.model.CountryModel;
import com.melnotra.melnotra_zh.model.Node;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CountryActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mTitleBack;
    private TextView mTitleName;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    private TextView mTxtTarget, mTxtAll;

    private RetrofitRequest baseRequest;

    /**
     * Selected country id, 0 when none was passed in. Rows are compared against it to place the
     * check mark, and it is overwritten when a leaf is tapped.
     */
    private int countryId = 0;
    /**
     * Selected city id; 0 means a country alone is chosen.
     */
    private int cityId = 0;

    private TextView mTxtCountry;

    private String countryName;
    private String cityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        // initView must run before init, because init writes to mTxtCountry and configures
        // mRecyclerView, both looked up there.
        initView();
        init();
        setListener();
    }

    private void initView() {
        mTitleBack = findViewById(R.id.title_img_back);
        mTitleName = findViewById(R.id.title_txt_name);
        mRecyclerView = findViewById(R.id.country_recycler);
        mTxtTarget = findViewById(R.id.txt_target);
        mTxtAll = findViewById(R.id.txt_all);
        mTxtCountry = findViewById(R.id.txt_country);

        LanguageUtil.setText(this, mTitleName, "pleaseSelectCountry");
        LanguageUtil.setText(this, mTxtTarget, "targetedArea");
        LanguageUtil.setText(this, mTxtAll, "all");
    }

    private void init() {
        if (getIntent() != null) {
            // Missing extras leave the ids at 0 and the names null, so no row gets the check mark
            // and the header text is not set.
            countryId = getIntent().getIntExtra("countryId", 0);
            cityId = getIntent().getIntExtra("cityId", 0);
            countryName = getIntent().getStringExtra("countryName");
            cityName = getIntent().getStringExtra("cityName");
        }

        LogUtil.e("countryId:" + countryId + ", cityId:" + cityId);

        initCurrCountry();

        baseRequest = new RetrofitRequest(RetrofitRequest.EnumRequest.REQUEST_BASE);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        getCountry();
    }

    private void initCurrCountry() {
        // Shows the selection as "country, city", or the country alone when the city name is null
        // or empty. With no country name the text is left unchanged. Example: names A and B give
        // "A, B".
        if (null != countryName && countryName.length() > 0) {
            String country = "";
            if (null != cityName && cityName.length() > 0) {
                country = countryName + ", " + cityName;
            } else {
                country = countryName;
            }

            mTxtCountry.setText(country);
        }
    }

    private void setListener() {
        mTitleBack.setOnClickListener(this);
    }

    //初始化 addressList（嵌套list）
    private List<Node> initCountryData(CountryModel.City[] citys, int fatherId, String fatherName, int level) {
        // Flattens the tree in pre-order: each region is added, followed recursively by its
        // descendants with level + 1 and itself as parent. Example: country 1 with cities 5 and 6
        // gives [1 (parent 0, level 0), 5 (parent 1, level 1), 6 (parent 1, level 1)].
        List<Node> countryList = new ArrayList<Node>();
        for (int i = 0; i < citys.length; i++) {
            Node node = new Node(citys[i].getId(), citys[i].getName(), fatherId, fatherName, level);
            // Only a non-null, non-empty sub-array counts as children; an empty array yields a
            // leaf.
            if (citys[i].getCitys() != null && citys[i].getCitys().length > 0) {
                //当前地区含有下级地区
                node.setHasChild(true);
            }
            countryList.add(node);

            if (node.isHasChild()) {
                List<Node> children = initCountryData(citys[i].getCitys(), citys[i].getId(), citys[i].getName(), level + 1);
                countryList.addAll(children);
            }
        }

        return countryList;
    }

    //获取地区list
    private void getCountry() {
        // The request runs on the io scheduler and the reply is delivered on the main thread,
        // where the RecyclerView may be touched. The adapter is built only when success is 1 and
        // the country array is non-null; any other reply leaves the list empty.
        baseRequest.getApi().getCountry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscribe<CountryModel>(this, progressDialog) {
                    @Override
                    protected void onSuccess(CountryModel countryModel) {
                        if (countryModel.getSuccess() == 1) {
                            if (null != countryModel.getCountrys()) {
                                List<Node> nodeList = initCountryData(countryModel.getCountrys(), 0, "", 0);
                                // The number of top-level countries is used only as the initial
                                // capacity of the visible list.
                                CountryAdapter countryAdapter = new CountryAdapter(CountryActivity.this, nodeList, countryModel.getCountrys().length);
                                mRecyclerView.setAdapter(countryAdapter);
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_img_back == v.getId()) {
            appManager.finishActivity();
        }
    }

    /**
     * Shows the flattened nodes as an indented list whose parents can be expanded and collapsed.
     */
    class CountryAdapter extends RecyclerView.Adapter {
        private Context mContext;
        private List<Node> mCitys;
        private List<Integer> shrinkCityIdList;//处于收起状态的地区id

        private Node currentChosenCity;//当前选中的地区

        public CountryAdapter(Context context, List<Node> list, int count) {
            mContext = context;
            mCitys = list;
            cityShownList = new ArrayList<Node>(count);
            shrinkCityIdList = new ArrayList<>();

            // Every node with children starts collapsed, so at first only top-level rows are
            // visible.
            for (int i = 0; i < mCitys.size(); i++) {
                if (mCitys.get(i).isHasChild()) {
                    //含有下级
                    shrinkCityIdList.add(mCitys.get(i).getId());
                }
            }

            if (null != mCitys && mCitys.size() > 0) {
                currentChosenCity = mCitys.get(0);
            }
            // cityShownList has already been created here, which initCustomerShownList needs
            // because it clears and refills it.
            initCustomerShownList();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout mLayoutCountry;
            private TextView mTxtCountry;
            private ImageView mImgCountry;
            private ImageView mImgConfirm;

            public MyViewHolder(View itemView) {
                super(itemView);
                mLayoutCountry = itemView.findViewById(R.id.item_layout_country);
                mImgCountry = itemView.findViewById(R.id.item_img_country);
                mImgConfirm = itemView.findViewById(R.id.item_img_country_confirm);
                mTxtCountry = itemView.findViewById(R.id.item_txt_country);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CountryAdapter.MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_country, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CountryAdapter.MyViewHolder myViewHolder = (CountryAdapter.MyViewHolder) holder;
            myViewHolder.mTxtCountry.setText(cityShownList.get(position).getName());
            if (cityShownList.get(position).isHasChild()) {
                // A collapsed parent shows the side arrow and an expanded one the down arrow;
                // leaves show no arrow.
                if (shrinkCityIdList.contains(cityShownList.get(position).getId())) {
                    myViewHolder.mImgCountry.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_personal_arrow));
                } else {
                    myViewHolder.mImgCountry.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_personal_arrow_down));
                }
                myViewHolder.mImgCountry.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.mImgCountry.setVisibility(View.GONE);
            }

            // The check mark is hidden first because holders are reused. It is then shown only on
            // the row matching the selection: a top-level leaf whose id equals countryId, or a
            // child whose parent is countryId and whose id is cityId. On that row the arrow is
            // hidden.
            myViewHolder.mImgConfirm.setVisibility(View.GONE);
            if (cityShownList.get(position).getPid() == 0) {
                //当前为一级城市
                if (countryId == cityShownList.get(position).getId() && !cityShownList.get(position).isHasChild()) {
                    myViewHolder.mImgCountry.setVisibility(View.GONE);
                    myViewHolder.mImgConfirm.setVisibility(View.VISIBLE);
                }
            } else {
                //当前为二级城市
                if (countryId == cityShownList.get(position).getPid() && cityId == cityShownList.get(position).getId()) {
                    myViewHolder.mImgCountry.setVisibility(View.GONE);
                    myViewHolder.mImgConfirm.setVisibility(View.VISIBLE);
                }
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) myViewHolder.mTxtCountry.getLayoutParams();
            // The indent grows by 20dp, converted to pixels, per level. Level 0 has no margin,
            // level 1 gets 20dp and level 2 gets 40dp.
            layoutParams.setMargins(MeasureUtil.dip2px(CountryActivity.this, 20) * cityShownList.get(position).getLevel(), 0, 0, 0);
            myViewHolder.mTxtCountry.setLayoutParams(layoutParams);

            myViewHolder.mLayoutCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind time. notifyDataSetChanged below
                    // rebinds every row, so the listeners pick up the new positions.
                    if (cityShownList.get(position).isHasChild()) {
                        if (shrinkCityIdList.contains(cityShownList.get(position).getId())) {
                            shrinkCityIdList.remove(cityShownList.get(position).getId());
                        } else {
                            shrinkCityIdList.add(cityShownList.get(position).getId());
                        }
                        // Toggling the id and then rebuilding the visible list hides or shows that
                        // parent's direct children.
                        initCustomerShownList();
                        notifyDataSetChanged();
                    } else {
                        currentChosenCity = cityShownList.get(position);
                        // A top-level pick resets the city to id 0 and an empty name. A child pick
                        // takes the country id and name from its parent.
                        if (currentChosenCity.getPid() == 0) {
                            countryId = currentChosenCity.getId();
                            countryName = currentChosenCity.getName();
                            cityId = 0;
                            cityName = "";
                        } else {
                            countryId = currentChosenCity.getPid();
                            countryName = currentChosenCity.getpName();
                            cityId = currentChosenCity.getId();
                            cityName = currentChosenCity.getName();
                        }
                        // The header is refreshed before the activity finishes.
                        initCurrCountry();
                        Intent intent = new Intent();
                        intent.putExtra("countryId", countryId);
                        intent.putExtra("countryName", countryName);
                        intent.putExtra("cityId", cityId);
                        intent.putExtra("cityName", cityName);
                        // The caller receives result code 11 together with these four extras;
                        // finishing goes through appManager.
                        setResult(11, intent);
                        appManager.finishActivity();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count covers visible rows only, not every loaded node.
            return cityShownList.size();
        }

        /**
         * Rows currently shown, in display order, so adapter positions index into this list.
         */
        private List<Node> cityShownList;

        public void initCustomerShownList() {
            cityShownList.clear();

            for (int i = 0; i < mCitys.size(); i++) {
                Node node = mCitys.get(i);
                // A node is hidden only when its direct parent's id is in the collapsed list.
                // Order follows mCitys, so children stay directly under their parent.
                if (!shrinkCityIdList.contains(node.getPid())) {
                    cityShownList.add(node);
                }
            }
        }
    }
}
