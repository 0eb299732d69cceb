/*
 * A fragment that lists installed-app entries and turns a tap on a row into an action request for
 * its host activity. The owner pushes data through setData, which builds a new adapter and binds
 * it at once if the list view exists. If the view does not exist yet, onCreateView binds the
 * stored adapter later, so setData may come before or after view creation. A tap opens a
 * three-choice dialog whose labels depend on the entry's enabled and user-app flags, and the
 * chosen FU_Action goes to FastUninstallAct.setAction. onResume reads an optional "type" argument
 * into a field.
 */
package com.soldadex.fastuninstallapps.controller.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.soldadex.fastuninstallapps.R
import com.soldadex.fastuninstallapps.controller.FastUninstallAct
import com.soldadex.fastuninstallapps.controller.adapter.Adapter_ApkItem
import com.soldadex.fastuninstallapps.logic.FU_Action
import com.soldadex.fastuninstallapps.logic.TypeApp
import com.soldadex.fastuninstallapps.model.ApkElement

class FastUninstallApps_Fragment : Fragment(), AdapterView.OnItemClickListener {

    companion object {
        private val TAG = "FastUninstallApps_Fragment"
    }

    private var type: TypeApp? = null
    private var adapter: Adapter_ApkItem? = null

    private var mListView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")

        val mView = inflater!!.inflate(R.layout.fragment_fastunninstallapps, container, false)

        mListView = mView.findViewById<ListView>(R.id.lv_apps)

        val tv_empty = mView.findViewById<TextView>(android.R.id.empty)
        // The empty TextView is shown while the adapter is unset or has no items.
        mListView!!.emptyView = tv_empty
        mListView!!.onItemClickListener = this
        mListView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // A garbage collection is requested only when scrolling settles to idle, not on
                // every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    System.gc()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })

        // Binds an adapter that setData built before the view existed; if setData has not run yet,
        // the list stays empty until it does.
        adapter?.let {mListView!!.adapter = it}
        return mView
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Recogemos los argumentos del fragment
        val args = arguments
        if (args != null) {
            // Tomamos el tipo de APP (Sistema, usuario o deshabilitada)
            if (args.containsKey("type")) {
                // The type is re-read on every resume; if the key is absent, the previous value is
                // kept.
                type = getType(args.getInt("type"))
                Log.d(TAG, "LLEGA UNO CON EL TYPE: " + type!!)
            }
        }
    }

    /**
     * Turns an ordinal back into a TypeApp; any int other than the USER_APP or SYSTEM_APP ordinal
     * falls to DISABLE_APP, so an argument of 7 yields DISABLE_APP.
     */
    private fun getType(type: Int): TypeApp {
        return when (type) {
            TypeApp.USER_APP.ordinal -> TypeApp.USER_APP
            TypeApp.SYSTEM_APP.ordinal -> TypeApp.SYSTEM_APP
            else -> TypeApp.DISABLE_APP
        }
    }


    fun setData(context: Context, data: List<ApkElement>) {
        Log.d(TAG, "Nos llaman a SetData")
        Log.d(TAG, "Data tiene: " + data.size + ", elements")
        Log.d(TAG, "EL LISTVIEW ES NULO: " + (mListView == null))
        Log.d(TAG, "EL adapter ES NULO: " + (adapter == null))
        // Each call replaces any previous adapter with a fresh one over the given list.
        adapter = Adapter_ApkItem(context, data)
        if (mListView != null) {
            mListView!!.adapter = adapter
            adapter!!.notifyDataSetChanged()

        }
    }

    fun orderBy(sort: (List<ApkElement>) -> List<ApkElement>) {
        // Does nothing before the first setData, because the adapter is still null.
        adapter?.orderBy(sort)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter!!.getItem(position)
        // needRoot is the negation of the user-app flag, so entries that are not user apps get the
        // root uninstall choice.
        createActionDialog(item!!.name, item.package_apk, item.isEnabled(), item.isUser_app().not()).show()
    }

    fun createActionDialog(name: String, packageName: String, enabled: Boolean, needRoot: Boolean): Dialog {
        // Array order defines the meaning of `which` below: 0 toggles enabled state, 1 uninstalls
        // and 2 extracts, so reordering here requires changing the listener.
        val items = arrayOf<CharSequence>(
                getString(if (enabled) R.string.disable else R.string.enable),
                getString(if (needRoot) R.string.uninstall_need_root else R.string.uninstall),
                getString(R.string.apk_extractor))

        val builder = AlertDialog.Builder(activity!!)
                .setTitle(R.string.dialog_title_action)
                .setCancelable(true)
                .setItems(items, { dialog, which ->
                    val selected =
                            if (which == 0) {
                                if (enabled) FU_Action.DISABLE else FU_Action.ENABLE
                            } else if (which == 1) {
                                if (needRoot) FU_Action.UNINSTALL_ROOT else FU_Action.UNINSTALL
                            } else {
                                FU_Action.APK_EXTRACTOR
                            }
                    (activity as FastUninstallAct).setAction(name, packageName, selected)
                })

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



}
