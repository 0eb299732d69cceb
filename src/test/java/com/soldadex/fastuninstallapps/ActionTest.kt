/*
 * Checks what FUA_Action_Activity does for each action on the Robolectric phone that Device sets
 * up. It covers which action each choice in the main screen's dialog starts, disabling, the system
 * uninstall dialog, root uninstall behind its warning, and apk extraction. act builds the same
 * intent the dialog sends: the action "com.soldadex.fastuninstallapps." plus a key, and the
 * package in the "package_name" extra. Outcomes are read from the activity's result code, compared
 * with the ShellCommands constants.
 */
package com.soldadex.fastuninstallapps

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import android.widget.ListView
import com.soldadex.fastuninstallapps.controller.FUA_Action_Activity
import com.soldadex.fastuninstallapps.controller.Settings_Activity
import com.soldadex.fastuninstallapps.logic.Shell
import com.soldadex.fastuninstallapps.logic.ShellCommands
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActionTest {

    /**
     * A getter rather than a stored value, so each use reads the application that is current when
     * it runs.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Starts the action screen with the intent that the action dialog sends. */
    private fun act(key: String, pkg: String): FUA_Action_Activity {
        val intent = Intent(context, FUA_Action_Activity::class.java)
                .setAction("com.soldadex.fastuninstallapps.$key")
                .putExtra("package_name", pkg)
        // setup() runs the whole start sequence up to resume, so whatever the activity does on
        // start has already happened when act returns.
        return Robolectric.buildActivity(FUA_Action_Activity::class.java, intent).setup().get()
    }

    /**
     * Null when no dialog has been shown yet; the cast throws if the latest dialog is some other
     * kind of dialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun actionDialogStartsTheChosenAction() {
        Device.install("com.example.notes", "Notes")
        Device.install("com.example.old", "Old", enabled = false)
        Device.install("com.android.phone", "Phone", system = true)
        val activity = Device.launch()
        // The first two tabs in pager order: user apps, then system apps.
        val (userTab, systemTab) = Device.tabs(activity).map { it.second }
        fun choose(list: ListView, pkg: String, choice: Int): Intent {
            // The row is found by its package text, so the click lands on pkg's row whatever order
            // the list is sorted in.
            val row = Device.packages(list).indexOf(pkg)
            list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
            // choice is a position in the dialog's list, and the same position means different
            // actions per row: choice 0 is disable for an enabled app but enable for a disabled
            // one.
            latestAlert()!!.listView.performItemClick(null, choice, choice.toLong())
            Device.idle()
            // The intent is taken off Robolectric's queue, so each call sees only the activity its
            // own choice started.
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val disable = choose(userTab, "com.example.notes", 0)
        assertEquals("com.soldadex.fastuninstallapps.disable", disable.action)
        assertEquals("com.example.notes", disable.getStringExtra("package_name"))
        assertEquals("com.soldadex.fastuninstallapps.enable", choose(userTab, "com.example.old", 0).action)
        assertEquals("com.soldadex.fastuninstallapps.uninstall", choose(userTab, "com.example.notes", 1).action)
        // On a system app the second choice is root uninstall, while on a user app it is the plain
        // uninstall.
        assertEquals("com.soldadex.fastuninstallapps.uninstall_root", choose(systemTab, "com.android.phone", 1).action)
        assertEquals("com.soldadex.fastuninstallapps.apk_extractor", choose(systemTab, "com.android.phone", 2).action)
    }

    @Test
    fun disableWithRootRunsPm() {
        Device.install("com.example.notes", "Notes")
        val screen = act("disable", "com.example.notes")
        // Disabling finishes within setup and reports RESULT_SUCCESS without any dialog.
        assertTrue(screen.isFinishing)
        assertEquals(ShellCommands.RESULT_SUCCESS, shadowOf(screen).resultCode)
    }

    @Test
    fun uninstallOfAUserAppOpensTheSystemDialog() {
        Device.install("com.example.notes", "Notes")
        val screen = act("uninstall", "com.example.notes")

        // The system uninstall screen is started as a plain activity, with the package given as a
        // package: URI.
        val delete = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.example.notes", delete.dataString)
        // RESULT_OK here, not one of the ShellCommands codes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun uninstallOfAnUnreadableApkSaysItIsNotInstalled() {
        val app = Device.install("com.example.notes", "Notes")
        // Makes the archive lookup of the app's own apk return null, which the action reports as
        // not installed.
        shadowOf(context.packageManager).setPackageArchiveInfo(app.sourceDir, null)
        act("uninstall", "com.example.notes")
        assertEquals(context.getString(R.string.app_is_not_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uninstallWithRootAfterTheWarningRemovesApkAndData() {
        val app = Device.install("com.android.fm", "Radio", system = true)
        val screen = act("uninstall_root", "com.android.fm")
        // Still open, waiting on the warning dialog, and the apk is untouched so far.
        assertFalse(screen.isFinishing)
        assertTrue(File(app.sourceDir).exists())
        // The screen view for this activity was logged by the tracker.
        assertTrue(ShadowLog.getLogsForTag("Tracker").any { "Image~FUA_Action_Activity" in it.msg })

        // Ticking the checkbox stores false right away, before any button is pressed.
        latestAlert()!!.findViewById<CheckBox>(R.id.cb_checkbox)!!.performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("warning_when_i_try_to_uninstall_system_app", true))
        // The negative button is the one that goes ahead with the removal; idle lets the posted
        // work run.
        latestAlert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Device.idle()
        assertFalse(File(app.sourceDir).exists())
        // The data folder goes too, not just the apk.
        assertFalse(File(app.dataDir).exists())
        assertTrue(screen.isFinishing)
        assertEquals(ShellCommands.RESULT_SUCCESS, shadowOf(screen).resultCode)
    }

    @Test
    fun settingsCheckBoxTurnsTheWarningOff() {
        val app = Device.install("com.android.fm", "Radio", system = true)
        val settings = Robolectric.buildActivity(Settings_Activity::class.java).setup().get()
        val list = (settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment)
                .view!!.findViewById<ListView>(android.R.id.list)
        // The first preference row is the warning checkbox, and clicking it turns the warning off.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("warning_when_i_try_to_uninstall_system_app", true))

        val screen = act("uninstall_root", "com.android.fm")
        // With the warning off, root uninstall shows no dialog and removes the apk at once.
        assertNull(latestAlert())
        assertFalse(File(app.sourceDir).exists())
        assertEquals(ShellCommands.RESULT_SUCCESS, shadowOf(screen).resultCode)
    }

    @Test
    fun apkExtractorCopiesTheApk() {
        val app = Device.install("com.example.notes", "Notes", bytes = 5000)
        val screen = act("apk_extractor", "com.example.notes")
        // The copy lands in FastUninstallApps on external storage, named after the package with
        // its dots turned into underscores.
        val copy = File(Environment.getExternalStorageDirectory(), "FastUninstallApps/com_example_notes.apk")
        // Compared byte for byte; Device fills the apk with a counting pattern, so a truncated or
        // shifted copy fails.
        assertArrayEquals(File(app.sourceDir).readBytes(), copy.readBytes())
        assertEquals(ShellCommands.RESULT_SUCCESS, shadowOf(screen).resultCode)
    }

    @Test
    fun missingPackagesAndFailingCommandsAreNoSuccess() {
        val commands = ShellCommands()
        // An unknown package gives RESULT_NO_SUCCESS rather than an exception.
        assertEquals(ShellCommands.RESULT_NO_SUCCESS, commands.uninstall_App(context, "com.example.gone", true))
        assertEquals(ShellCommands.RESULT_NO_SUCCESS, commands.apkExtractor(context, "com.example.gone"))

        val shell = Shell()
        assertTrue(shell.canSU())
        // stdout keeps the trailing newline from echo.
        assertEquals("fine\n", shell.su.runWaitFor("echo fine").stdout)
        // Any nonzero exit code, here 3, is no success.
        assertFalse(shell.su.runWaitFor("exit 3").success())
        assertFalse(shell.su.runWaitFor("pm list packages").success())
        // A program that can't start takes the IOException path, exit code -1.
        assertFalse(Shell.Command("no-such-program").runWaitFor("id").success())
    }
}
