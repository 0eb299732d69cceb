/*
 * Runs the app's main screen, where a navigation drawer switches one container between a tabbed
 * list of user and system apps, a list of disabled apps and a search list, or opens the settings
 * screen. Installed apps load in the background into mTempMApps, a map of lists by TypeApp, while
 * a progress dialog is up. Each navigateTo then pushes the current lists into the fragment it
 * shows. A fragment asking for an action on an app calls setAction, which starts another activity
 * for a result, and a successful result reloads every list through init.
 */
package com.soldadex.fastuninstallapps.controller

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.soldadex.fastuninstallapps.R
import com.soldadex.fastuninstallapps.controller.adapter.menu.MenuAdapter
import com.soldadex.fastuninstallapps.controller.adapter.menu.MenuElement
import com.soldadex.fastuninstallapps.controller.fragment.FastUninstallApps_Fragment
import com.soldadex.fastuninstallapps.controller.fragment.TabbedFragment
import com.soldadex.fastuninstallapps.logic.FU_Action
import com.soldadex.fastuninstallapps.logic.OnFastUninstallSendData
import com.soldadex.fastuninstallapps.logic.RetrieveApks
import com.soldadex.fastuninstallapps.logic.ShellCommands
import com.soldadex.fastuninstallapps.logic.TypeApp
import com.soldadex.fastuninstallapps.model.ApkElement
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_fast_uninstall_apps.*

import org.jetbrains.anko.async

/**
 * Acts as the OnFastUninstallSendData target of its fragments but accepts only setAction, since
 * both list-setting callbacks throw.
 */
class FastUninstallApps_Activity : AppCompatActivity(), OnFastUninstallSendData, FastUninstallAct {

    private var drawerToggle: ActionBarDrawerToggle? = null
    private var mDisableAppsFragment: FastUninstallApps_Fragment? = null
    private var mSearchAppsFragment: FastUninstallApps_Fragment? = null

    /**
     * mCurrentSection is what is on screen now, settings included. mLastSection is the last
     * fragment section, which init returns to after a reload. Both stay -1 until the first
     * navigateTo.
     */
    private var mCurrentSection: Int = -1
    private var mLastSection = -1

    private var mDrawerTitle: CharSequence = ""
    private var mTitle: CharSequence = ""

    private var mAdView: AdView? = null
    private var mTracker: Tracker? = null
    internal var mPDialog: ProgressDialog? = null
    internal var mTabbedFragment: TabbedFragment? = null

    companion object {
        private val TAG = "FastUninstallApps_Activity"

        /**
         * Section ids double as drawer list positions, because the click listener passes the
         * clicked position straight to navigateTo. ID_SEARCH has no drawer entry and is reached
         * only through the search action.
         */
        private val ID_APPS = 0
        private val ID_DISABLE_APPS = ID_APPS + 1
        private val ID_SETTING = ID_DISABLE_APPS + 1
        private val ID_SEARCH = ID_SETTING + 1
    }

    /**
     * Holds one list per TypeApp and is replaced whole on each reload. Both navigateTo and search
     * read it, so every key must have a list.
     */
    internal var mTempMApps: Map<TypeApp, List<ApkElement>>? = null
    private var numLoaded: Int? = 0
    /**
     * Time in milliseconds of the last back press on the apps section, 0 until the first one.
     */
    private var mBackPressed: Long? = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fast_uninstall_apps)
        supportActionBar!!.elevation = 0f
        mTitle = title
        mDrawerTitle = mTitle

        val drawerItems = resources.getStringArray(R.array.drawer_titles)
        val menuElement = ArrayList<MenuElement>()
        // The indexes must follow the order of drawer_titles and of the ID constants, or a click
        // would open the wrong section.
        menuElement.add(ID_APPS, MenuElement(R.drawable.ic_android, drawerItems[ID_APPS]))
        menuElement.add(ID_DISABLE_APPS, MenuElement(R.drawable.ic_disable_android, drawerItems[ID_DISABLE_APPS]))
        menuElement.add(ID_SETTING, MenuElement(R.drawable.ic_settings, drawerItems[ID_SETTING]))

        drawer_menu.adapter = MenuAdapter(this, menuElement)
        drawer_menu.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ -> navigateTo(i) }

        drawerToggle = object : ActionBarDrawerToggle(this,
                drawer_layout,
                findViewById(R.id.toolbar) as Toolbar?,
                R.string.drawer_open,
                R.string.drawer_close) {

            // Opening the drawer shows the activity title and closing it shows mDrawerTitle, and
            // onCreate starts both from the same title. supportInvalidateOptionsMenu rebuilds the
            // menu, which runs configureSearchView again.
            override fun onDrawerOpened(drawerView: View?) {
                super.onDrawerOpened(drawerView)
                supportActionBar!!.title = title
                supportInvalidateOptionsMenu()
                drawerToggle?.syncState()
            }

            override fun onDrawerClosed(drawerView: View?) {
                super.onDrawerClosed(drawerView)
                supportActionBar!!.title = mDrawerTitle
                supportInvalidateOptionsMenu()
                drawerToggle?.syncState()
            }
        }

        drawer_layout.setDrawerListener(drawerToggle)
        if (findViewById<View>(R.id.toolbar) != null) {
            setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        drawerToggle?.syncState()

        Log.d(TAG, "Started")

        // These instances live as long as the activity, so navigateTo reuses them and replaces the
        // container only when the target fragment is not visible.
        mTabbedFragment = TabbedFragment()
        mDisableAppsFragment = FastUninstallApps_Fragment()
        mSearchAppsFragment = FastUninstallApps_Fragment()

        // The first navigateTo opens the apps section.
        mLastSection = ID_APPS

        Fabric.with(this, Crashlytics())

        mAdView = findViewById(R.id.adView) as AdView
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)

        // The cast requires the app's Application class to be AnalyticsApplication.
        val application = application as AnalyticsApplication
        mTracker = application.getDefaultTracker()

        init()
    }

    private fun init() {
        mTempMApps = mapOf(TypeApp.USER_APP to ArrayList<ApkElement>(),
                TypeApp.SYSTEM_APP to ArrayList<ApkElement>(),
                TypeApp.DISABLE_APP to ArrayList<ApkElement>())

        // Shows the last section with the empty lists just set, which clears stale entries before
        // the reload. After an action taken in the disabled section, this reopens that section.
        navigateTo(mLastSection)

        showProgressDialog()
        numLoaded = 0

        var retrieveApks = RetrieveApks(this)

        // Carga las aplicaciones en segundo plano y refresca la sección actual al terminar
        async {
            // execute runs on the background thread started by async, and its result is applied
            // only on the UI thread below.
            val apps = retrieveApks.execute()
            runOnUiThread {
                // A screen destroyed meanwhile (turned or left) leaves the lists to the next one.
                if (supportFragmentManager.isDestroyed) return@runOnUiThread
                mTempMApps = apps
                navigateTo(mLastSection)
                mPDialog?.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "Setting screen name: " + TAG)
        // A screen view hit is sent on every resume, not just the first.
        mTracker?.setScreenName("Image~" + TAG)
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroy() {
        // Dismissed here so that, if loading is still running, the dialog does not outlive the
        // window it belongs to.
        mPDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_fast_uninstall_apps, menu)
        configureSearchView(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId

        // The toggle consumes taps on the drawer icon, so nothing else is needed for them.
        if (drawerToggle!!.onOptionsItemSelected(item)) {

        } else if (id == R.id.home) {
            finish()
        } else if (id == R.id.action_order_by_name) {
            mTabbedFragment?.orderByName()
            // The disabled list is sorted through a lambda on its list, while the search fragment
            // is not reordered here.
            mDisableAppsFragment?.orderBy { it.sortedBy { it.name } }
        } else if (id == R.id.action_order_by_size) {
            mTabbedFragment?.orderBySize()
            mDisableAppsFragment?.orderBy { it.sortedBy { it.size } }
        }
        // Every item counts as handled, unmatched ones included.
        return true
    }

    private fun configureSearchView(menu: Menu?) {

        menu?.let {
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return search(query)
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return search(newText)
                }

                // Each query rebuilds the results from all lists in mTempMApps, so the results
                // follow the latest reload.
                fun search(newQuery: String): Boolean {
                    mSearchAppsFragment?.let { it.setData(applicationContext, filter(newQuery, mTempMApps)) }
                    return true
                }
            })

            val onActionExpandListener = object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                    // Expanding the search swaps in the search fragment and hides the ad.
                    // Collapsing always returns to the apps section, whichever section was open
                    // before.
                    navigateTo(ID_SEARCH)
                    (findViewById(R.id.adView) as AdView).visibility = View.GONE
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                    navigateTo(ID_APPS)
                    (findViewById(R.id.adView) as AdView).visibility = View.VISIBLE
                    return true
                }
            }

            MenuItemCompat.setOnActionExpandListener(searchItem, onActionExpandListener)
        }
    }


    override fun onBackPressed() {
        val drawerOpen = drawer_layout.isDrawerOpen(left_drawer)
        if (drawerOpen)
            drawer_layout.closeDrawers()
        else if (mCurrentSection != ID_APPS) {
            navigateTo(ID_APPS)
        } else {
            // Example: mBackPressed starts at 0, so a first press at time T gives 2000 > T, which
            // is false, and shows the toast before storing T. A second press at T+1500 gives
            // T+2000 > T+1500, so the activity exits. A press at T+2500 instead shows the toast
            // again and restarts the window.
            if (mBackPressed!! + 2000 > System.currentTimeMillis())
                super.onBackPressed()
            else
                Toast.makeText(baseContext, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show()
            mBackPressed = System.currentTimeMillis()
        }
    }

    private fun showProgressDialog() {
        // The dialog is indeterminate. init opens one on each reload, and the loader's UI-thread
        // block dismisses it.
        mPDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.loading_information), true)
    }

    /**
     * Each section with a fragment records both section fields and pushes its data. Settings
     * starts another activity and updates only mCurrentSection, so a back press after returning
     * from it goes to the apps section instead of exiting. The drawer closes in every case, even
     * for an unknown position.
     */
    private fun navigateTo(position: Int) {
        if (position == ID_APPS) {
            if (!mTabbedFragment!!.isVisible) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mTabbedFragment, TabbedFragment.TAG)
                        .commit()
            }
            Log.d(TAG, "Le vamos a enchufar los datos otra vez")
            // The lists are pushed every time, even when already visible. Throws if mTempMApps
            // has no list for the type. init() always sets all three keys.
            mTabbedFragment?.setData(TypeApp.USER_APP.ordinal, mTempMApps!![TypeApp.USER_APP]!!)
            mTabbedFragment?.setData(TypeApp.SYSTEM_APP.ordinal, mTempMApps!![TypeApp.SYSTEM_APP]!!)
            mCurrentSection = position
            mLastSection = position
        } else if (position == ID_DISABLE_APPS) {
            if (!mDisableAppsFragment!!.isVisible) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mDisableAppsFragment).commit()
            }
            mCurrentSection = position
            mLastSection = position
            // Like the tabbed lists, the disabled list is pushed every time, even when already
            // visible.
            mDisableAppsFragment?.setData(this, mTempMApps!![TypeApp.DISABLE_APP]!!)
        } else if (position == ID_SETTING) {
            mCurrentSection = position
            val intent = Intent(this, Settings_Activity::class.java)
            // Request code 1 matches no branch of onActivityResult, so returning from settings
            // reaches only the superclass.
            startActivityForResult(intent, 1)

        } else if (position == ID_SEARCH) {
            if (!mSearchAppsFragment!!.isVisible) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, mSearchAppsFragment).commit()
            }
            mCurrentSection = position
            mLastSection = position
        }
        drawer_layout.closeDrawer(left_drawer)
    }

    /**
     * Callback recibido al finalizar la acción realizada sobre una aplicación
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 0 comes from setAction. RESULT_SUCCESS and RESULT_OK reload every list through
        // init, while the failure codes only show a message and keep the current lists.
        if (requestCode == 0) {
            if (resultCode == ShellCommands.RESULT_SUCCESS) {
                toast(R.string.all_right, this).show()
                init()
            } else if (resultCode == Activity.RESULT_OK) {
                init()
            } else if (resultCode == ShellCommands.RESULT_NO_SUCCESS) {
                toast(R.string.not_perform_the_action, this).show()
            } else if (resultCode == ShellCommands.RESULT_NOT_ROOT_ACCESS) {
                Toast.makeText(this, R.string.not_root_access, Toast.LENGTH_LONG).show()
            } else if (resultCode == ShellCommands.RESULT_UNKNOWN) {
                toast(R.string.unknow_error, this).show()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun setElements(list: List<ApkElement>, type: TypeApp) {
        //No debe llegarme nada aqui, dado que esto es la activity principal
        throw UnsupportedOperationException()
    }

    /**
     * Data flows only from this activity into the fragments through their setData, so this
     * callback throws if it is ever called.
     */
    override fun setDisableApps(list: List<ApkElement>) {
        throw UnsupportedOperationException()
    }

    override fun setAction(name: String, packageName: String, action: FU_Action) {
        val intentAction = Intent(this, FUA_Action_Activity::class.java)
        // The action string is the package prefix plus the FU_Action key. Only the package name
        // travels in the extras, and the app name is dropped.
        intentAction.action = "com.soldadex.fastuninstallapps." + action.key
        intentAction.putExtra("package_name", packageName)
        startActivityForResult(intentAction, 0)
    }

    /**
     * Merges all lists in the map's iteration order, keeping elements equal under ApkElement's
     * equals only once, then keeps those whose name or package contains the query. A null map
     * gives an empty list. Example: for the query "cam", an element named "Camera" with package
     * "com.x.camera" matches through its package, since "Camera" does not contain "cam".
     */
    fun filter(query: String, map: Map<*, List<ApkElement>>?): List<ApkElement> {
        // A set, as a disabled app stands both in its own list and in the disabled one.
        val elements = LinkedHashSet<ApkElement>()
        if (map != null) {
            for ((_, value) in map.entries)
                elements.addAll(value)
        }
        val collection = ArrayList<ApkElement> ()

        for (element : ApkElement in elements) {
            // The match is case-sensitive, and an empty query matches every element because every
            // string contains "". The infix or evaluates both sides.
            if (element.name.contains(query) or element.package_apk.contains(query))
                collection.add(element)
        }
        return collection
    }

    /**
     * Returns the toast without showing it, so callers must call show().
     */
    fun toast(messageId: Int, context: Context) : Toast {
        return Toast.makeText(context, messageId, Toast.LENGTH_LONG)
    }
}
