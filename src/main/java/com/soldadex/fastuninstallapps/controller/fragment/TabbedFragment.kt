/*
 * Routes installed-app lists to two pager pages, one per type, nested in this fragment. A list
 * that arrives while the fragment is resumed goes straight to its page if that page exists.
 * Otherwise the list is stored by type and handed over when the adapter creates the page or at the
 * next resume. Pages are created lazily and cached in a map keyed by position, which is also the
 * type. onCreate must run before setData or paging, since both use the map it creates.
 */
package com.soldadex.fastuninstallapps.controller.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.soldadex.fastuninstallapps.R
import com.soldadex.fastuninstallapps.model.ApkElement
import java.util.Locale

/**
 * Hosts two pages (0 user apps, 1 system apps) and routes app lists to them, buffering lists that
 * arrive before their page exists or while it is paused.
 */
class TabbedFragment : Fragment() {

    /**
     * Pages keyed by position, so type 0 and 1; filled only by getItem.
     */
    private var mMapFragment: MutableMap<Int, FastUninstallApps_Fragment>? = null
    /**
     * Lists waiting for delivery, keyed by type; null when nothing waits, and recreated on demand
     * by setData.
     */
    private var mTempMApk: MutableMap<Int, List<ApkElement>>? = null


    companion object {
        val TAG = TabbedFragment::class.java.simpleName
        private val F_USER_APPS = 0
        private var F_SYSTEM_APPS = 1

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        mMapFragment = HashMap()
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        val v = inflater!!.inflate(R.layout.fragment_tabbed, container, false)
        val fragmentManager = childFragmentManager
        val mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager)

        // Set up the ViewPager with the sections adapter.
        val mViewPager = v.findViewById(R.id.pager) as ViewPager
        mViewPager.setAdapter(mSectionsPagerAdapter)

        return v
    }

    override fun onResume() {
        super.onResume()
        // Lists that arrived while paused go to the pages that exist; the others wait for getItem.
        mTempMApk?.filterKeys { mMapFragment!!.containsKey(it) }?.forEach {
            // The loop runs over the filtered copy, so removing entries from mTempMApk here does
            // not change what is iterated.
            mMapFragment!![it.key]?.setData(context, it.value)
            mTempMApk!!.remove(it.key)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setData(type: Int, data: List<ApkElement>) {
        Log.d(TAG, "Llegan datos, SetData")
        Log.d(TAG, "llega el TYPE: $type")
        Log.d(TAG, "Hay: ${data.size}, datos")
        if (isResumed) {
            Log.d(TAG, "soy visible")
            // A list for a page not yet built is not stored on this path.
            if (mMapFragment!!.containsKey(type)) {
                mMapFragment!![type]?.setData(context, data)
            }

        } else {
            // Keep the data until the page fragment is created, or until resume if it exists
            Log.d(TAG, "soy invisible")
            if (mTempMApk == null)
                mTempMApk = HashMap()
            // A later list of the same type replaces the waiting one.
            mTempMApk!![type] = data

        }
    }

    /**
     * Sorting reaches only pages already in the map; each page receives a lambda that sorts its
     * list by name.
     */
    fun orderByName() = mMapFragment?.forEach {
        it.value.orderBy { it.sortedBy { it.name } }
    }

    fun orderBySize() = mMapFragment?.forEach {
        it.value.orderBy { it.sortedBy { it.size } }
    }


    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 2
        }

        /**
         * FragmentPagerAdapter calls this when it needs a page for a position; the cached fragment
         * is reused on later calls.
         */
        override fun getItem(position: Int): FastUninstallApps_Fragment? {

            if (!mMapFragment!!.containsKey(position)) {
                val fragment = FastUninstallApps_Fragment()
                val args = Bundle()
                // The page reads its type from this argument.
                args.putInt("type", position)
                fragment.arguments = args
                mMapFragment!![position] = fragment

                if (mTempMApk != null) {
                    if (mTempMApk!!.containsKey(position)) {
                        fragment.setData(context, mTempMApk!![position]!!)
                        mTempMApk!!.remove(position)
                        // Once the buffer is empty it becomes null, so setData allocates a fresh
                        // map next time.
                        if (mTempMApk!!.isEmpty()) {
                            mTempMApk!!.clear()
                            mTempMApk = null
                            System.gc()
                        }
                    }
                }
            }

            return mMapFragment!![position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Generate title based on item position
            val l = Locale.getDefault()
            when (position) {
                F_USER_APPS -> return getString(R.string.title_user_apps).toUpperCase(l)
                F_SYSTEM_APPS -> return getString(R.string.title_system_apps).toUpperCase(l)
            }
            // Any position other than 0 or 1 has no title.
            return null
        }
    }
}
