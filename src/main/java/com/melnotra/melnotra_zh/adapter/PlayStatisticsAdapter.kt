/*
 * Turns each play-log record into a list row showing the product logo, the converted play date and
 * a localized play-time label. The list is read on every bind, so its owner can change it in place
 * and call notifyDataSetChanged to update the rows.
 */
package com.melnotra.melnotra_zh.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnotra.melnotra_zh.R
import com.melnotra.melnotra_zh.model.PlayLogsModel
import com.melnotra.melnotra_zh.utils.LanguageUtil
import com.melnotra.melnotra_zh.utils.TimeUtil

/**
 * data is held by reference, so the adapter sees the caller's in-place changes to that list.
 */
class PlayStatisticsAdapter(private val context: Context, private val data:List<PlayLogsModel>) : RecyclerView.Adapter<PlayStatisticsAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_play_statistics,parent,false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The placeholder is shown until the logo loads, so a recycled row does not keep showing
        // the previous row's image.
        Glide.with(context).load(data[position].productLogo).placeholder(R.drawable.bg_circle_1affffff).into(holder.img_product)
        holder.txt_play_date.text = TimeUtil.utc2Local(data[position].playDate)
        val languageByKey = LanguageUtil.getLanguageByKey(context, "playTime")
        // The label comes from LanguageUtil under the key playTime, and playLong is appended with
        // no separator, so any spacing must be in the label text.
        holder.txt_play_time.text = languageByKey+data[position].playLong
    }

    /**
     * Looks up the three views once per inflated row, so binding does not search the layout again.
     */
    inner class ViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView){
        var img_product: ImageView = itemView.findViewById(R.id.img_product)
        var txt_play_date: TextView = itemView.findViewById(R.id.txt_play_date)
        var txt_play_time: TextView = itemView.findViewById(R.id.txt_play_time)
    }
}
