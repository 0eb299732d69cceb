/*
 * Drives FastUninstallApps_Activity on the Robolectric phone: its tabs of user and system apps,
 * the drawer's sections, search, sorting, back presses, and how it answers results from the action
 * screen. Apps are installed through Device before the load that should list them, and lists are
 * read back as Device.rows strings. ours keeps only rows containing com.example, so the user-tab
 * checks see just the apps each test installed.
 */
package com.soldadex.fastuninstallapps

import android.app.Activity
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.soldadex.fastuninstallapps.controller.FastUninstallApps_Activity
import com.soldadex.fastuninstallapps.controller.Settings_Activity
import com.soldadex.fastuninstallapps.logic.FU_Action
import com.soldadex.fastuninstallapps.logic.ShellCommands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The support toolbar acting as action bar; its menu holds the search and sort items.
     */
    private fun FastUninstallApps_Activity.menu(): Menu =
            findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu

    private fun FastUninstallApps_Activity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)

    /** Robolectric draws no frames: runs the drawer's slide to its end, frame by frame. */
    private fun FastUninstallApps_Activity.settleDrawer() = repeat(60) {
        // Each step moves the clock 16 ms, so 60 steps cover about a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer().computeScroll()
    }

    private fun FastUninstallApps_Activity.tapDrawerRow(row: Int) {
        // Opened without animation so the click happens on an open drawer; the click is expected
        // to close it.
        drawer().openDrawer(GravityCompat.START, false)
        findViewById<ListView>(R.id.drawer_menu).performItemClick(null, row, row.toLong())
        settleDrawer()
        assertFalse(drawer().isDrawerOpen(GravityCompat.START))
    }

    private fun ours(list: ListView) = Device.rows(list).filter { "com.example" in it }

    @Test
    fun listsInstalledAppsInTheirTabs() {
        Device.install("com.example.notes", "Notes")
        Device.install("com.android.phone", "Phone", system = true)
        val tabs = Device.tabs(Device.launch())

        assertEquals(listOf("USER APPS", "SYSTEM APPS"), tabs.map { it.first })
        // 2 KB comes from Device's default 2048-byte apk.
        assertEquals(listOf("Notes | com.example.notes | 14/07/17 | 2 KB"), ours(tabs[0].second))
        assertEquals(listOf("Phone | com.android.phone | 14/07/17 | 2 KB"), Device.rows(tabs[1].second))
    }

    @Test
    fun turningThePhoneWhileLoadingStillListsTheApps() {
        Device.install("com.example.notes", "Notes")
        // Started but not made visible, and recreated before the background load posts its answer.
        val controller = Robolectric.buildActivity(FastUninstallApps_Activity::class.java).create().start().resume()
        // Turned before the load's answer reaches the main thread.
        val activity = controller.recreate().get().also { Device.waitForLoad(it) }

        assertEquals(1, ours(Device.tabs(activity)[0].second).size)
    }

    @Test
    fun drawerRowsOpenTheirSections() {
        Device.install("com.example.old", "Old", enabled = false)
        Device.install("com.android.fm", "Radio", system = true, enabled = false)
        Device.install("com.example.notes", "Notes")
        val activity = Device.launch()
        val drawerRows = activity.findViewById<ListView>(R.id.drawer_menu).let { menu ->
            (0 until menu.count).map { menu.adapter.getView(it, null, menu).findViewById<TextView>(R.id.tv_name).text }
        }
        assertEquals(listOf("Apps", "Disabled apps", "Settings"), drawerRows)

        activity.tapDrawerRow(1)
        // The disabled section takes disabled apps from both user and system sets and strikes them
        // through; the cut drops the columns from the install date on.
        assertEquals(listOf("~~Old~~ | com.example.old", "~~Radio~~ | com.android.fm"),
                Device.rows(Device.shownList(activity)).map { it.substringBeforeLast(" | 14") })

        activity.tapDrawerRow(2)
        // The Settings row starts Settings_Activity instead of swapping the container.
        assertEquals(Settings_Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.tapDrawerRow(0)
        // Back to Apps restores the tab pager.
        assertNotNull(activity.findViewById(R.id.pager))
    }

    @Test
    fun searchShowsEachMatchOnceAndCollapsesToApps() {
        Device.install("com.example.notes", "Notes")
        Device.install("com.example.old", "Old notes", enabled = false)
        Device.install("com.android.phone", "Phone", system = true)
        val activity = Device.launch()
        val search = activity.menu().findItem(R.id.action_search)
        val adView = activity.findViewById<View>(R.id.adView)

        search.expandActionView()
        Device.idle()
        // Expanding search hides the ad banner and replaces the pager with a single list.
        assertEquals(View.GONE, adView.visibility)
        assertNull(activity.findViewById(R.id.pager))
        (search.actionView as android.support.v7.widget.SearchView).setQuery("notes", false)
        Device.idle()
        // The match is case-sensitive, so "Notes" is found through its package com.example.notes
        // and "Old notes" through its name; each is listed once.
        assertEquals(listOf("com.example.notes", "com.example.old"), Device.packages(Device.shownList(activity)))

        search.collapseActionView()
        Device.idle()
        // Collapsing search brings back the ad and the tabs.
        assertEquals(View.VISIBLE, adView.visibility)
        assertNotNull(activity.findViewById(R.id.pager))
    }

    @Test
    fun ordersShownListsByNameOrSize() {
        Device.install("com.example.a", "Alpha", bytes = 3 shl 20)
        Device.install("com.example.b", "Beta", bytes = 10 shl 10)
        Device.install("com.example.d", "Delta", enabled = false, bytes = 2 shl 20)
        Device.install("com.example.g", "Gamma", enabled = false, bytes = 5 shl 10)
        val activity = Device.launch()
        val userTab = Device.tabs(activity)[0].second
        fun names(list: ListView) = ours(list).map { it.substringBefore(" |").trim('~') }

        activity.menu().performIdentifierAction(R.id.action_order_by_size, 0)
        // Ascending by apk size, disabled and enabled mixed: Gamma 5 KB, Beta 10 KB, Delta 2 MB,
        // Alpha 3 MB.
        assertEquals(listOf("Gamma", "Beta", "Delta", "Alpha"), names(userTab))
        activity.menu().performIdentifierAction(R.id.action_order_by_name, 0)
        assertEquals(listOf("Alpha", "Beta", "Delta", "Gamma"), names(userTab))

        activity.tapDrawerRow(1)
        activity.menu().performIdentifierAction(R.id.action_order_by_size, 0)
        // Sorting also applies to the disabled section: Gamma at 5 KB comes before Delta at 2 MB.
        assertEquals(listOf("Gamma", "Delta"), names(Device.shownList(activity)))
    }

    @Test
    fun backClosesTheDrawerThenGoesToAppsThenLeavesOnASecondPress() {
        val activity = Device.launch()
        activity.drawer().openDrawer(GravityCompat.START, false)
        // The first back press only closes an open drawer.
        activity.onBackPressed()
        activity.settleDrawer()
        assertFalse(activity.drawer().isDrawerOpen(GravityCompat.START))

        activity.tapDrawerRow(1)
        // From another section, back returns to Apps.
        activity.onBackPressed()
        Device.idle()
        assertNotNull(activity.findViewById(R.id.pager))

        activity.onBackPressed()
        // At Apps the first press only shows a toast; the second one finishes.
        assertEquals(activity.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun actionResultsReloadOrShowTheirMessage() {
        // Nothing is installed yet, so the first load lists none of ours.
        val controller = Robolectric.buildActivity(FastUninstallApps_Activity::class.java).setup()
        val activity = controller.get().also { Device.waitForLoad(it) }
        fun answer(resultCode: Int) {
            // setAction starts the action screen for a result, and receiveResult hands back the
            // given code as if that screen had finished.
            activity.setAction("Notes", "com.example.notes", FU_Action.DISABLE)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        }
        Device.install("com.example.notes", "Notes")
        // Android hands the result on before the screen resumes; here the reload ends before that.
        controller.pause()
        answer(Activity.RESULT_OK)
        // RESULT_OK starts a reload, shown by the progress dialog.
        assertTrue(activity.mPDialog!!.isShowing)
        Device.waitForLoad(activity)
        controller.resume()
        assertEquals(1, ours(Device.tabs(activity)[0].second).size)

        Device.install("com.example.game", "Game")
        mapOf(ShellCommands.RESULT_SUCCESS to R.string.all_right,
                ShellCommands.RESULT_NO_SUCCESS to R.string.not_perform_the_action,
                ShellCommands.RESULT_NOT_ROOT_ACCESS to R.string.not_root_access,
                ShellCommands.RESULT_UNKNOWN to R.string.unknow_error).forEach { (code, message) ->
            answer(code)
            // Each ShellCommands code shows its own toast.
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertTrue(activity.mPDialog!!.isShowing)
        Device.waitForLoad(activity)
        // A reload is running after the codes, and it picks up the game installed before them, so
        // two of ours are listed.
        assertEquals(2, ours(Device.tabs(activity)[0].second).size)
    }

    @Test
    fun resumeSendsAScreenView() {
        Device.launch()
        // Resuming sends a screen view named after the activity.
        assertTrue(ShadowLog.getLogsForTag("Tracker").any { "Image~FastUninstallApps_Activity" in it.msg })
    }
}
