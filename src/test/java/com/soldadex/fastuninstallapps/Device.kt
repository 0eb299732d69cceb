/*
 * Builds the Robolectric phone and reads its screen back as text. install writes an apk and a data
 * folder into a fresh temporary directory and registers a PackageInfo pointing at them with the
 * shadow package manager. launch starts the main activity and polls until its progress dialog
 * closes. tabs, rows and packages then turn the shown lists into comparable strings. Apps must be
 * installed before a load for that load to list them.
 */
package com.soldadex.fastuninstallapps

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.os.Looper
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.widget.ListView
import android.widget.TextView
import com.soldadex.fastuninstallapps.controller.FastUninstallApps_Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The Robolectric phone: apps installed with real APK files and data folders in temporary storage,
 * and the main screen as it shows them.
 */
object Device {
    private val packageManager get() = RuntimeEnvironment.getApplication().packageManager

    fun install(pkg: String, name: String, system: Boolean = false, enabled: Boolean = true, bytes: Int = 2048): ApplicationInfo {
        val dir = Files.createTempDirectory(pkg).toFile()
        // Each byte holds the low byte of its index, and the file length sets the size the app
        // shows; the default 2048 bytes shows as 2 KB.
        val apk = File(dir, "base.apk").apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
        // A data folder with one file in it, so deleting it has content to remove.
        val data = File(dir, "data").apply { mkdir(); File(this, "settings.xml").writeText("<map/>") }
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = name
            // Either FLAG_SYSTEM or no flags at all; this picks which tab the app lands in.
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            this.enabled = enabled
            sourceDir = apk.path
            publicSourceDir = apk.path
            dataDir = data.path
        }
        shadowOf(packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = info
            // The same install time for every app, so the date column matches in all rows.
            firstInstallTime = 1_500_000_000_000
        })
        return info
    }

    /** Starts the launcher activity and waits for its background load. */
    fun launch(): FastUninstallApps_Activity =
            Robolectric.buildActivity(FastUninstallApps_Activity::class.java).setup().get().also { waitForLoad(it) }

    fun waitForLoad(activity: FastUninstallApps_Activity) {
        var tries = 0
        do {
            Thread.sleep(10)
            // Polls every 10 ms, running main-looper work each time, until mPDialog is hidden or
            // 1000 tries have passed; after a timeout it returns without failing, and mPDialog
            // must already be non-null.
            idle()
        } while (activity.mPDialog!!.isShowing && ++tries < 1000)
    }

    /**
     * Runs the tasks queued on the main looper that are due now, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Each tab's title with its list. */
    fun tabs(activity: FastUninstallApps_Activity): List<Pair<String, ListView>> {
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val adapter = pager.adapter as FragmentPagerAdapter
        // The fragment for each page must already have its view, or the !! throws.
        return (0 until adapter.count).map { adapter.getPageTitle(it).toString() to list(adapter.getItem(it).view!!) }
    }

    /** The list shown in the main screen's container. */
    fun shownList(activity: FastUninstallApps_Activity) = list(activity.findViewById(R.id.container))

    private fun list(view: android.view.View) = view.findViewById<ListView>(R.id.lv_apps)

    /** What each row shows: name (~~struck through~~ when disabled), package, install date, size. */
    fun rows(list: ListView) = (0 until list.adapter.count).map { i ->
        val row = list.adapter.getView(i, null, list)
        // Joins four columns with " | ", for example "Notes | com.example.notes | <date> | 2 KB".
        listOf(R.id.tv_nameapk_row, R.id.tv_packageapk_row, R.id.tv_firstInstall, R.id.tv_size).joinToString(" | ") {
            val text = row.findViewById<TextView>(it)
            // Strike-through paint marks a disabled app, and it is rendered as ~~name~~.
            if (text.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0) "~~${text.text}~~" else text.text
        }
    }

    /**
     * Takes the second column, which relies on no app name containing " | ".
     */
    fun packages(list: ListView) = rows(list).map { it.split(" | ")[1] }
}
