/*
 * Carries out app management actions for a package name: enabling or disabling it, uninstalling
 * it, opening its system details screen and copying its APK to external storage. The root paths
 * first ask a Shell object's canSU and then send pm, mount or rm commands through its su member.
 * Without that, the code hands over to system screens by starting intents from the given Context.
 * Public methods report an Int status from the companion constants, where RESULT_UNKNOWN means a
 * system screen was opened and the outcome is left to the user.
 */
package com.soldadex.fastuninstallapps.logic

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.soldadex.fastuninstallapps.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class ShellCommands {
    companion object {
        private val TAG = "ShellCommands"

        private val ACCESS_ROOT = "access_root"
        private val ROOT_MODE = "root_mode"

        /**
         * Status codes returned by the public methods; callers compare against these values.
         */
        val RESULT_SUCCESS = 100
        val RESULT_NO_SUCCESS = 200
        val RESULT_UNKNOWN = 300
        val RESULT_NOT_ROOT_ACCESS = 400
    }
    /**
     * Opens the system uninstall prompt for the package without waiting for or reporting the
     * outcome, and shows a toast if the package cannot be found.
     */
    private fun removeAppWithoutRoot(context: Context, package_app: String) {
        val pm = context.packageManager
        try {
            val isPackageInstalled = isPackageInstalled(package_app, context)
            // A missing package is sent into the NameNotFoundException handler, so every
            // not-installed case shows the same toast.
            if (!isPackageInstalled) {
                throw NameNotFoundException("The app isn't installed")
            }

            val ai = pm.getApplicationInfo(package_app, PackageManager.GET_META_DATA)
            // The package name in the URI is read back from the APK file at sourceDir; if that
            // parse returns null, the NullPointerException handler shows the not-installed toast.
            val i = Intent(Intent.ACTION_DELETE,
                    Uri.fromParts("package", context.packageManager.getPackageArchiveInfo(ai.sourceDir, 0).packageName, null))
            // The context may not be an Activity, so startActivity needs the new-task flag.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(i)
        } catch (e: NullPointerException) {
            Toast.makeText(context, R.string.app_is_not_installed, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        } catch (e: NameNotFoundException) {
            Toast.makeText(context, R.string.app_is_not_installed, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

    }

    /**
     * Returns true when the package manager resolves the package and false when it throws
     * NameNotFoundException.
     */
    private fun isPackageInstalled(packagename: String, context: Context): Boolean {
        val pm = context.packageManager
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA)
        } catch (e: NameNotFoundException) {
            return false
        }

        return true
    }

    fun showInstalledAppDetails(context: Context, packageName: String) {
        val SCHEME = "package"
        val APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName"
        val APP_PKG_NAME_22 = "pkg"
        val APP_DETAILS_PACKAGE_NAME = "com.android.settings"
        val APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails"

        val intent = Intent()
        val apiLevel = Build.VERSION.SDK_INT
        // From API 9 the public details action with a package URI is used; older releases target
        // the settings activity by class name, with an extra key that differs on API 8.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts(SCHEME, packageName, null)
            intent.data = uri
        } else { // below 2.3
            val appPkgName = if (apiLevel == Build.VERSION_CODES.FROYO) APP_PKG_NAME_22 else APP_PKG_NAME_21
            intent.action = Intent.ACTION_VIEW
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME)
            intent.putExtra(appPkgName, packageName)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun canSU(cmd: Shell) : Boolean{
        return cmd.canSU();
    }

    /**
     * When canSU is true, runs pm disable or pm enable and maps the command result to SUCCESS or
     * NO_SUCCESS. Otherwise it opens the details screen using the application context and returns
     * RESULT_UNKNOWN.
     */
    fun enable_disable_App(context: Context, packageName: String, disable: Boolean): Int {
        val cmd = Shell()
        var result:Int;
        if(canSU(cmd)){
            val command : String
            if (disable) {
                command = "pm "+ "disable " + packageName
            } else {
                command = "pm "+ "enable " + packageName
            }
            val cResult = cmd.su.runWaitFor(command)
            result = RESULT_NO_SUCCESS
            if (cResult.success()) {
                result = RESULT_SUCCESS
            }
        }else{
            showInstalledAppDetails(context.applicationContext, packageName)
            result = RESULT_UNKNOWN
        }
        return result
    }

    /**
     * With needRoot, deletes the app's data and source directories after remounting /system
     * read-write; without it, falls back to the uninstall prompt and returns RESULT_UNKNOWN.
     */
    fun uninstall_App(context: Context, packageName: String, needRoot:Boolean): Int {
        var result: Int;
        if(needRoot) {
            val cmd = Shell()
            if (canSU(cmd)) {
                try {
                    val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
                    var cResult = cmd.su.runWaitFor("mount -o rw,remount /system")
                    Log.d(TAG, "Uninstall_app, result1: " + cResult.stdout)
                    // The rm commands run only if the remount succeeded. cResult then holds the
                    // dataDir removal result, so the returned status reflects either the failed
                    // remount or that removal.
                    if (cResult.success()) {
                        cResult = cmd.su.runWaitFor("rm -rf " + appInfo.dataDir)
                        cmd.su.runWaitFor("rm -rf " + appInfo.sourceDir)
                    }
                    // /system is remounted read-only on both branches, using run instead of
                    // runWaitFor.
                    cmd.su.run("mount -o ro,remount /system")
                    result = RESULT_NO_SUCCESS
                    if (cResult.success()) {
                        result = RESULT_SUCCESS
                    }
                } catch (e: NameNotFoundException) {
                    result = RESULT_NO_SUCCESS
                    e.printStackTrace()
                }
            } else {
                // Root was requested but canSU returned false.
                result = RESULT_NOT_ROOT_ACCESS
            }
        }else{
            Log.d(TAG, "Entra en uninstall")
            removeAppWithoutRoot(context, packageName)
            result = RESULT_UNKNOWN
        }
        return result
    }

    /**
     * Copies the installed APK into a FastUninstallApps folder on external storage; for example,
     * com.foo.bar is saved as com_foo_bar.apk.
     */
    fun apkExtractor(context: Context, packageName : String) : Int{
        var result = RESULT_NO_SUCCESS
        try{
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            val folder = File(Environment.getExternalStorageDirectory().path + "/FastUninstallApps/")

            if(!folder.exists())
                // mkdir creates only this one level. If it fails, the failure shows up as an
                // IOException from the copy.
                folder.mkdir()

            val apkOrg = File(appInfo.sourceDir)
            val apkDest = File(folder.path + "/" + packageName.replace(".", "_")
                + ".apk")
            copy(apkOrg, apkDest)
            // Reached only after the copy completes; a NameNotFoundException or IOException leaves
            // the result at RESULT_NO_SUCCESS.
            result = RESULT_SUCCESS
        }catch(e: NameNotFoundException){
            e.printStackTrace()
        }catch(e: IOException){
            e.printStackTrace()
        }
        return result
    }

    @Throws(IOException::class)
    private fun copy(orgF: File, destF: File) {

        val `in` = FileInputStream(orgF)
        var out: FileOutputStream? = null
        // Both streams are closed, also when the copy fails.
        try {
            out = FileOutputStream(destF)

            // Reads in 1024-byte chunks until read returns -1 at end of file, writing only the len
            // bytes actually read each time.
            val buf = ByteArray(1024)
            var len: Int = 0
            do {
                len = `in`.read(buf)
                if (len > 0) {
                    out.write(buf, 0, len)
                }
            } while (len > 0)
        } finally {
            `in`.close()
            // out is null when the FileOutputStream constructor itself threw.
            out?.close()
        }
        println("File Copied..")

    }

}
