/*
 * Shows the app's settings: onCreate puts a PreferenceFragment built from R.xml.preferences into
 * the activity's content view, and the action bar's up arrow closes the screen.
 */
package com.soldadex.fastuninstallapps.controller

import android.os.Bundle
import android.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.soldadex.fastuninstallapps.R

/**
 * Settings screen; its values live in the default SharedPreferences.
 */
class Settings_Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start, because after a recreation the fragment manager has already
        // restored the fragment.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Returns true for every item, so any menu item counts as handled, not only up.
        return true
    }

    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
        }
    }
}
