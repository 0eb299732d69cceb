/*
 * Feeds a list widget with one row per ApkElement. It inflates row_apk only when no recycled view
 * is offered, and caches the row's child views in a ViewHolder kept in the view's tag. getView
 * fills those cached views from the element at the given position. orderBy swaps in a re-sorted
 * list and asks the widget to redraw. The data list is the only source for getCount, getItem and
 * getView.
 */
package com.soldadex.fastuninstallapps.controller.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.soldadex.fastuninstallapps.R
import com.soldadex.fastuninstallapps.model.ApkElement

class Adapter_ApkItem(val context: Context, var data:List<ApkElement>): BaseAdapter() {
    companion object {
        val TAG = "Adapter_ApkItem"
    }
    var inflater: LayoutInflater? = LayoutInflater.from(context)


    /**
     * Every field starts null and is filled once, right after inflation; recycled rows read the
     * same instance back from the view's tag.
     */
    class ViewHolder(
            var rl_bandapk_row: RelativeLayout?=null,
            var iv_logoapk_row: ImageView?=null,
            var tv_nameapk_row: TextView?=null,
            var tv_packageapk_row:TextView?=null,
            var tv_firstInstall_row:TextView?=null,
            var tv_size_row:TextView?=null) {
    }


    /**
     * The lambda gets the current list and returns the list to show, and notifyDataSetChanged then
     * makes the widget bind its visible rows again from the new order.
     */
    fun orderBy(sort: (List<ApkElement>) -> List<ApkElement>){
        this.data = sort(data)
        this.notifyDataSetChanged()
    }

    override fun getItem(position: Int): ApkElement? {
        return data.get(position)
    }

    override fun getItemId(position: Int)=position.toLong()
    override fun getCount():Int = data.size


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view: View? = convertView
        val holder: ViewHolder?

        val element = data[position]
        // A fresh row is inflated without a parent, so the findViewById lookups below run once per
        // inflated row rather than on every bind.
        if (view == null) {
            view= inflater?.inflate(R.layout.row_apk,null)
            holder = ViewHolder()

            holder.tv_nameapk_row = view!!.findViewById(R.id.tv_nameapk_row) as TextView
            holder.tv_packageapk_row = view.findViewById(R.id.tv_packageapk_row) as TextView
            holder.iv_logoapk_row = view.findViewById(R.id.iv_logoapk_row) as ImageView
            holder.rl_bandapk_row = view.findViewById(R.id.rl_bandapk_rowrl_bandapk_row) as RelativeLayout
            holder.tv_firstInstall_row = view.findViewById(R.id.tv_firstInstall) as TextView
            holder.tv_size_row = view.findViewById(R.id.tv_size) as TextView

            view.tag = holder
        }else{
            holder = view.tag as ViewHolder
        }

        // Disabled apps are shown struck through; enabled ones take the plain flags of the package row
        if (holder?.tv_nameapk_row!=null) {
            holder?.tv_nameapk_row?.paintFlags = if (!element.enabled) (holder?.tv_nameapk_row!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG) else holder?.tv_packageapk_row!!.paintFlags
        }
        holder?.tv_nameapk_row?.text = element.name
        holder?.tv_packageapk_row?.text = element.package_apk
        holder?.tv_firstInstall_row?.text = element.firstInstall
        holder?.tv_size_row?.text = element.sizeS
        // With no image, a recycled row's bitmap is cleared.
        if (element.image != null){
            holder?.iv_logoapk_row?.setImageBitmap(element.image)
        } else {
            holder?.iv_logoapk_row?.setImageDrawable(null)
        }


        return view
    }


}
