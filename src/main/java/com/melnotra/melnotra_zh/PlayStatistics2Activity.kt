/*
 * Shows a paged list of play-log records fetched from the playLogs API call. Pull-to-refresh
 * clears the requestId cursor and requests with mNew 1, while load-more sends 0 with the stored
 * cursor. In onSuccess an empty cursor clears the list before the new records are appended. The
 * datas list is the same object the adapter reads, so the fragment changes it in place and then
 * notifies the adapter. Each successful response also passes its totalCount to an optional
 * listener.
 */
package com.melnotra.melnotra_zh

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnotra.melnotra_zh.adapter.PlayStatisticsAdapter
import com.melnotra.melnotra_zh.http.RetrofitRequest
import com.melnotra.melnotra_zh.http.RxSubscribe
import com.melnotra.melnotra_zh.model.PlayLogsListModel
import com.melnotra.melnotra_zh.model.PlayLogsModel
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PlayStatistics2Activity : Fragment() {

    /**
     * Set in onCreate by casting the host activity, so the fragment must be attached to a
     * BaseActivity or the cast throws.
     */
    private lateinit var baseActivity : BaseActivity
    private val baseRequest = RetrofitRequest()
    lateinit var refresh_layout : RefreshLayout
    private lateinit var recycler_data : RecyclerView
    /**
     * The adapter keeps this same list, so rows added here appear once the adapter is notified.
     */
    lateinit var datas : ArrayList<PlayLogsModel>
    lateinit var mAdapter : PlayStatisticsAdapter
    /**
     * Paging cursor sent with every request; it is empty for a fresh load and is replaced by each
     * non-empty requestId a response returns.
     */
    var requestId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity = activity as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_play_statistics, null)
        initView(view)
        // Order matters: init needs the views found by initView, and setListener's autoRefresh
        // starts the first request, which fills the adapter built in init.
        init()
        setListener()
        return view
    }

    fun initView(view: View){
        refresh_layout = view.findViewById(R.id.refresh_layout)
        recycler_data = view.findViewById(R.id.recycler_data)
    }

    fun init(){
        recycler_data.layoutManager = LinearLayoutManager(baseActivity)
        recycler_data.addItemDecoration(DividerItemDecoration(baseActivity,DividerItemDecoration.VERTICAL))
        datas = ArrayList()
        mAdapter = PlayStatisticsAdapter(baseActivity,datas)
        recycler_data.adapter = mAdapter
    }
    fun setListener(){
        refresh_layout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                requestId = ""
                playLogs(1)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                playLogs(0)
            }
        })
        refresh_layout.autoRefresh()
    }

    /**
     * Only usable after onCreateView has set refresh_layout, since the lateinit field throws
     * before that.
     */
    fun onRefresh(){
        refresh_layout.autoRefresh()
    }

    /**
     * mNew is 1 for a refresh and 0 for load-more; requestId is read when the request is built, so
     * the refresh callback clears it first.
     */
    fun playLogs(mNew:Int){
        val token = SharedPreferencesUtil.get(baseActivity,"token")
        val observable = baseRequest.api.playLogs(
            token.toString(), mNew,requestId
        ).subscribeOn(
            Schedulers.io()
        )
        .observeOn(
            AndroidSchedulers.mainThread()
        )
        // The request runs on the io scheduler and its results arrive on the main thread, so these
        // callbacks can touch views directly.
        observable.subscribe(object : RxSubscribe<PlayLogsListModel?>(baseActivity,null,false){
            override fun onError(e: Throwable) {
                super.onError(e)
                // Both finish calls run whichever action started the request, so the active
                // indicator stops either way.
                refresh_layout.finishRefresh()
                refresh_layout.finishLoadMore()
            }

            override fun onComplete() {
                super.onComplete()
                refresh_layout.finishRefresh()
                refresh_layout.finishLoadMore()
            }

            override fun onSuccess(t: PlayLogsListModel?) {
                if (t != null) {
                    if(t.success == 1){
                        // Example: after a pull-to-refresh requestId is empty, so old rows are
                        // dropped; if the response carries abc, the next load-more sends abc and
                        // its rows are appended instead.
                        if(TextUtils.isEmpty(requestId)){
                            datas.clear()
                        }
                        // A response with no requestId keeps the old cursor, so if a refresh
                        // returns none, the next load-more also clears the list.
                        if(!TextUtils.isEmpty(t.requestId)){
                            requestId = t.requestId;
                        }
                        if(t.playLogs != null && t.playLogs!!.isNotEmpty()){
                            datas.addAll(t.playLogs!!)
                            mAdapter.notifyDataSetChanged()
                        }
                        // Reported on every successful response, even when no new records arrive.
                        if(mListener != null) {
                            mListener!!.getItemCount(t.totalCount)
                        }
                    }
                }
            }
        })
    }

    var mListener : OnItemCountChangeListener? = null
    public interface OnItemCountChangeListener{
        fun getItemCount(count:String)
    }

    public fun setmListener(mListener: OnItemCountChangeListener?){
        this.mListener = mListener
    }
}
