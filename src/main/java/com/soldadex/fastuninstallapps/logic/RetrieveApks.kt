/*
 * Lists installed apps from PackageManager, or from `pm list packages` output when that call
 * throws. execute splits them by the system flag into user and system lists and builds an
 * ApkElement for each, with label, install date, APK size and icon. It then gathers the disabled
 * apps from both lists, sorts all three by label and returns them keyed by TypeApp. The
 * PackageManager sits in the companion, so each new instance overwrites it for all instances.
 */
package com.soldadex.fastuninstallapps.logic

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.soldadex.fastuninstallapps.model.ApkElement
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

class  RetrieveApks (private val context: Context) {

    companion object {
        private var TAG = "RetrieveApks"
        private var mPManager: PackageManager? = null
        private val TYPE_APPS = listOf(TypeApp.USER_APP, TypeApp.SYSTEM_APP)
    }

    init {
        mPManager = context.packageManager
    }

    private var mUserAppList    : ArrayList<ApkElement>?= null
    private var mSystemAppList  : ArrayList<ApkElement>?= null
    private var mDisableAppList : List<ApkElement>?= null

    /**
     * Each call replaces all three lists, so results never pile up across calls, and the returned
     * map holds the same list objects the instance keeps.
     */
    fun execute(): Map<TypeApp, List<ApkElement>>? {
        // Create new List
        mUserAppList    = ArrayList()
        mSystemAppList  = ArrayList()
        mDisableAppList = ArrayList()

        val packages = getApps()
        for (typeApp in TYPE_APPS){
            // the system flag bit matches the ordinal of the app type
            val lstapp = packages.filter {
                (it.flags and ApplicationInfo.FLAG_SYSTEM == typeApp.ordinal)
            }

            lstapp.forEach {appInfo ->
                val app =  appInfo.loadLabel(mPManager)?.toString() ?: ""
                // Stays empty when getPackageInfo can't find the package.
                var installTime = ""
                // package info
                try {
                    val pckInfo = mPManager!!.getPackageInfo(appInfo.packageName, 0)
                    installTime = getStringDate(pckInfo.firstInstallTime)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                // Zero when no file exists at sourceDir.
                val size = getSize(appInfo.sourceDir)
                val apkElement = ApkElement(
                    app,
                    appInfo.packageName,
                    typeApp == TypeApp.USER_APP,
                    appInfo.enabled,
                    size.toInt(),
                    getSizeS(size),
                    installTime,
                    appInfo.sourceDir,
                    appInfo.loadIcon(mPManager)
                )
                if (typeApp == TypeApp.USER_APP)
                    mUserAppList!!.add(apkElement)
                else
                    mSystemAppList!!.add(apkElement)
            }
        }

        // User apps come before system apps here, and the sort below then orders them by label.
        mDisableAppList = mUserAppList?.filter { !it.enabled }?.plus(mSystemAppList!!.filter { !it.enabled })

        // String ordering is case-sensitive, so any label starting with an uppercase letter sorts
        // before one starting with a lowercase letter.
        mUserAppList?.sortBy { it.name }
        mSystemAppList?.sortBy { it.name }
        mDisableAppList = mDisableAppList?.sortedBy { it.name }

        return mapOf(
            TypeApp.USER_APP to mUserAppList!!,
            TypeApp.SYSTEM_APP to mSystemAppList!!,
            TypeApp.DISABLE_APP to mDisableAppList!!
        )
    }

    /**
     * Any exception, not only a specific one, switches to the shell fallback.
     */
    private fun getApps() = try {
        mPManager!!.getInstalledApplications(0).also {
            Log.d(TAG, "getInstalledApplications")
        }
    } catch (e: Exception) {
        getInstalledApplicationBF().also {
            Log.d(TAG, "getInstalledApplicationsBF")
        }
    }

    private fun getInstalledApplicationBF(): List<ApplicationInfo> {
        val applications = mutableListOf<ApplicationInfo>()
        var process: Process? = null
        var bR: BufferedReader? = null
        try {
            process = Runtime.getRuntime().exec("pm list packages")
            bR = BufferedReader(InputStreamReader(process.inputStream))
            var line: String? = null

            while (bR.readLine()?.also { line = it } != null) {
                // Lines look like package:name, and only the text after the first colon is kept. A
                // line with no colon is kept whole, because indexOf gives -1.
                val packageName = line!!.substring(line!!.indexOf(':') + 1)
                // A package that can't be resolved is left out.
                val applicationInfo: ApplicationInfo =
                    try { mPManager!!.getApplicationInfo(packageName, 0) }
                    catch (e: PackageManager.NameNotFoundException) { continue }
                applications.add(applicationInfo)
            }
            process.waitFor()
        } finally {
            // Closing the reader also closes the process output stream it wraps.
            bR?.close()
        }
        return applications
    }

    /**
     * Formats in the default locale and time zone as a two-digit day, month and year.
     */
    private fun getStringDate(date: Long) = SimpleDateFormat("dd/MM/yy").format(Date(date))

    private fun getSize(dir: String) = if(File(dir).exists()) {File(dir).length()} else 0L

    private fun getSizeS(dir:String) = getSizeS(getSize(dir))

    /**
     * Integer division truncates at each step. For example, 1,572,864 bytes is 1536 KB and then 1
     * MB, giving "1 MB", while 512,000 bytes is 500 KB and 0 MB, giving "500 KB".
     */
    private fun getSizeS(size:Long) = (size / 1024).let {
            (it / 1024).let { mb ->
                if (mb >= 1) {
                    "$mb MB"
                } else {
                    "$it KB"
                }
            }
    }
}
