/*
 * Runs one package action (uninstall, root uninstall, disable, enable or APK extraction) on the
 * packages named in the launching intent, reports the outcome through setResult, then finishes.
 * onCreate takes the action from the intent action's last dot-separated segment and reads a
 * comma-separated "package_name" extra. onStart handles each package in turn, showing its icon and
 * label and calling startProcess. For root uninstalls, while the warning preference is on, a
 * dialog defers the work, and its buttons rewrite the action field before calling startProcess
 * themselves. Because startProcess reads the shared action and name fields, name must be set for a
 * package before that package is processed.
 */
package com.soldadex.fastuninstallapps.controller

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.soldadex.fastuninstallapps.R
import com.soldadex.fastuninstallapps.logic.FU_Action
import com.soldadex.fastuninstallapps.logic.Shell
import com.soldadex.fastuninstallapps.logic.ShellCommands
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import io.fabric.sdk.android.Fabric

class FUA_Action_Activity: AppCompatActivity() {

    /**
     * Null means the user pressed Cancel, which startProcess turns into RESULT_CANCELED.
     */
    private var action: FU_Action? =null
    /**
     * Comma-separated package names taken from the "package_name" extra.
     */
    private var packagesAPK: String?= null
    /**
     * Label of the package being processed, shown in the progress text.
     */
    private var name: String? = null
    private var noRoot: Boolean = false
    /**
     * Only set when the package extra is present.
     */
    private var sp: SharedPreferences? = null
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action)
        Fabric.with(this, Crashlytics())
        supportActionBar!!.elevation = 0f
        if(findViewById<Toolbar>(R.id.toolbar)!=null){
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        //get the action
        val actionParts = intent.action.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val actionString = actionParts[actionParts.size -1]
        action = FU_Action.getFU_Action(actionString)
        //get the package name
        packagesAPK = intent.getStringExtra("package_name")
        //test logging action and packageName
        if (packagesAPK != null) {
            Log.d(TAG, "ACTION: " + intent.action)
            Log.d(TAG, "PackageName: " + packagesAPK!!)
            //SharedPreferences
            sp = PreferenceManager.getDefaultSharedPreferences(this)
        } else {
            Log.d(TAG, "Null PackageApk")
            setResult(ShellCommands.RESULT_NO_SUCCESS)
            // Calling finish inside onCreate skips onStart, so onStart can assume packagesAPK is
            // non-null.
            finish()
        }
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // The cast only succeeds when this app's Application class is AnalyticsApplication;
        // otherwise it throws.
        mTracker = (application as AnalyticsApplication).getDefaultTracker()
    }

    override fun onStart() {
        super.onStart()

        Log.d(TAG, "EL ACTION ES: " + action!!.key)
        //get the aplicationInfo of the APK
        val pm = packageManager
        // Stays RESULT_OK unless a package fails or startProcess returns something else.
        var result = Activity.RESULT_OK
        var asking = false
        // For example, "a,b" runs both packages in order; the icon and label end up showing "b".
        for (pkg in packagesAPK!!.split(",")) {
            try {
                val appInfo = pm.getApplicationInfo(pkg, 0)
                //Assign the icon
                findViewById<ImageView>(R.id.iv_icon)!!.setImageBitmap(getBitmapIcon(appInfo.loadIcon(pm)))
                //Assign the name
                name = appInfo.loadLabel(pm).toString()
                Log.d(TAG, "Package: $name")
                if (action == FU_Action.UNINSTALL_ROOT) {

                    //if the checkBox isn't checked, ask the user
                    if (sp!!.getBoolean("warning_when_i_try_to_uninstall_system_app", true)) {
                        asking = true
                        // The dialog is asynchronous: this call returns at once and the loop moves
                        // on.
                        showCheckBox(pkg)
                    } else {
                        result = startProcess(pkg)
                    }
                } else {
                    result = startProcess(pkg)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d(TAG, "dice que ha petado")
                // A later package that succeeds overwrites this value.
                result = ShellCommands.RESULT_NO_SUCCESS
                e.printStackTrace()
            }

        }
        // The last package's result is handed on. While the warning dialog is open, its answer
        // sets the result and finishes instead.
        if (!asking) {
            setResult(result)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "Setting screen name: " + TAG)
        // The screen name is "Image~" followed by the tag, and it is re-sent on every resume.
        mTracker!!.setScreenName("Image~" + TAG)
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation finishes without setResult, so the caller gets the default
            // RESULT_CANCELED.
            android.R.id.home -> finish()
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true
    }

    /**
     * Returns RESULT_CANCELED when action is null (Cancel), RESULT_OK when the non-root path
     * already ran, -100 if no branch assigned a value, otherwise the ShellCommands result.
     */
    private fun startProcess(pack: String): Int {
        var result = -100

        if (action == null) {
            return Activity.RESULT_CANCELED
        } else {
            // The part of the key before the first underscore; a key such as "uninstall_root"
            // gives "uninstall". The key must be non-empty, or substring(0, 1) below throws.
            val textAction =
                    action!!
                            .key
                            .split("_".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()[0]

            // Builds text such as "Uninstall Maps...", using name from the package onStart is
            // currently handling.
            findViewById<TextView>(R.id.tv_action)!!
                    .text =
                    (textAction
                            .substring(0, 1)
                            .toUpperCase() + textAction.substring(1)
                            + " "
                            + name)
                    .plus("...")

            // The non-root uninstall runs here and sets noRoot, so the when block below is
            // skipped.
            if (action == FU_Action.UNINSTALL) {
                ShellCommands().uninstall_App(
                        this,
                        pack,
                        false)
                noRoot = true
            } else if (action == FU_Action.DISABLE
                    || action == FU_Action.ENABLE) {
                // Without su the non-root path runs at once and its return value is discarded;
                // with su the root branches in the when block below do the work.
                if (!Shell().canSU()) {
                    ShellCommands().enable_disable_App(
                            this,
                            pack,
                            true)
                    noRoot = true
                } else {
                    noRoot = false
                }

            } else {
                noRoot = false
            }

            if (noRoot) {
                // Reports success whatever the non-root call did.
                result = Activity.RESULT_OK
            } else {
                when (action) {
                    FU_Action.UNINSTALL_ROOT -> {
                        Log.d(TAG, "Entra en uninstall root")
                        result =
                                ShellCommands().uninstall_App(
                                        this,
                                        pack,
                                        true)
                        Log.d(TAG, "RESULT: $result")
                        // Returns straight away; the other branches fall through to the final
                        // return.
                        return result
                    }
                    FU_Action.DISABLE -> {
                        Log.d(TAG, "Entra en disable")
                        result =
                                ShellCommands().enable_disable_App(
                                        this,
                                        pack,
                                        true)
                        Log.d(TAG, "RESULT: $result")
                    }
                    FU_Action.ENABLE -> {
                        Log.d(TAG, "Entra en enable")
                        result =
                                ShellCommands().enable_disable_App(
                                        this,
                                        pack,
                                        false)
                        Log.d(TAG, "RESULT: $result")
                    }
                    FU_Action.UNINSTALL -> {
                        Log.d(TAG, "Entra en uninstall")
                        result =
                                ShellCommands().uninstall_App(
                                        this,
                                        pack,
                                        false)
                        Log.d(TAG, "RESULT: $result")
                    }
                    FU_Action.APK_EXTRACTOR -> {
                        Log.d(TAG, "Entra en extractor")
                        Log.d(TAG, "PackageName: " + pack)
                        result =
                                ShellCommands().apkExtractor(this, pack)
                    }
                    else -> {
                    }
                }
            }
        }
        return result
    }

    private fun showCheckBox(pack: String) {
        Log.d(TAG, "enseñamos el checkBox")
        val checkBoxView = View.inflate(this@FUA_Action_Activity, R.layout.checkbox, null)
        val checkBox =
                checkBoxView.findViewById<CheckBox>(R.id.cb_checkbox)
        // Stores the inverse: ticking "don't remind me" writes false, so later root uninstalls
        // skip the dialog and run directly.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            val editor = sp!!.edit()
            editor.putBoolean("warning_when_i_try_to_uninstall_system_app", !isChecked)
            editor.apply()
        }

        val tv = checkBoxView.findViewById<TextView>(R.id.tv_textView)
        // The warning text is formatted with the package name.
        tv.text = getString(R.string.before_deleting_disable, pack)

        checkBox.setText(R.string.not_redmind_me_again)
        // Not cancelable, so one of the three buttons must be pressed. Each one sets action, runs
        // startProcess, sets the result from it and finishes; when onStart is asking, this is the
        // only path that ends the activity.
        AlertDialog.Builder(this@FUA_Action_Activity)
                .setTitle(R.string.warning)
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton("Disable") { dialog, which ->
                    action = FU_Action.DISABLE
                    setResult(startProcess(pack))
                    finish()
                }
                .setNegativeButton("Uninstall") { dialog, which ->
                    action = FU_Action.UNINSTALL_ROOT
                    setResult(startProcess(pack))
                    finish()
                }
                .setNeutralButton("Cancel") { dialog, which ->
                    action = null
                    setResult(startProcess(pack))
                    finish()
                }
                .show()
    }

    private fun getBitmapIcon(icon: Drawable): Bitmap? {
        // Drawables that report no intrinsic size (for example -1) cannot size a bitmap, so they
        // give null.
        if (icon.intrinsicHeight <= 0 || icon.intrinsicWidth <= 0) {
            return null
        }
        if (icon is BitmapDrawable) {
            // A BitmapDrawable already holds a bitmap, so no drawing is needed.
            return icon.bitmap
        }
        // For example, a 48x48 vector icon is drawn into a new 48x48 ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(icon.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        // A drawable paints only inside its bounds, so without this it could draw nothing or the
        // wrong area.
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)

        return bitmap
    }

    companion object {

        /**
         * Used as the log tag and in the analytics screen name.
         */
        private val TAG = "FUA_Action_Activity"
    }

}
