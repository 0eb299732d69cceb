/*
 * Binds a list of MenuElement entries to row_menu rows, each showing an icon resource and a name.
 * A new row gets a ViewHolder holding its icon and text views, stored in the view's tag. A
 * recycled row reuses that holder, so each call to getView only sets the two values.
 */
package com.soldadex.fastuninstallapps.controller.adapter.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.soldadex.fastuninstallapps.R

class MenuAdapter (context: Context, private val data:List<MenuElement>) : BaseAdapter(){
    private val TAG = "MenuAdapter"
    private var inflater:LayoutInflater? = LayoutInflater.from(context)


    override fun getCount(): Int = data.size

    override fun getItem(position: Int): Any {
        return data.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }

    companion object {
        /**
         * Lives in the companion, so it counts row_menu inflations across all MenuAdapter
         * instances and is never reset.
         */
        private var convertViewCounter = 0
    }

    class ViewHolder constructor(
            var iv_icon: ImageView,
            var tv_name: TextView)


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        if (convertView==null) {
            view = inflater!!.inflate(R.layout.row_menu,null)
            convertViewCounter++
            val iv_i = view.findViewById(R.id.iv_icon) as ImageView
            val tv_n = view.findViewById(R.id.tv_name) as TextView

            holder = ViewHolder(iv_i, tv_n)

            view.tag = holder
        }
        else{
            view = convertView
            holder = convertView.tag as ViewHolder
        }


        val current_element = data.get(position)
        /**
         * The icon is set as a drawable resource id and the name as plain text. Both are set on
         * every bind, so a recycled row shows no stale entry.
         */
        holder.iv_icon.setImageResource(current_element.icon)
        holder.tv_name.setText(current_element.name)


        return view
    }

}
