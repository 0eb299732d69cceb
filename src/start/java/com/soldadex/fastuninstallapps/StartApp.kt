package com.soldadex.fastuninstallapps

import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would, under Robolectric: the launcher activity on a phone with a user
 * app, a system app and a disabled one, and prints what its main screen shows once loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        Device.install("com.example.notes", "Notes", bytes = 3 shl 20)
        Device.install("com.example.game", "Old Game", enabled = false, bytes = 700 shl 10)
        Device.install("com.android.phone", "Phone", system = true, bytes = 12 shl 20)
        val activity = Device.launch()

        println("\n== ${activity.title} ==\nDrawer:")
        val menu = activity.findViewById<ListView>(R.id.drawer_menu)
        for (i in 0 until menu.count) {
            println("  " + menu.adapter.getView(i, null, menu).findViewById<TextView>(R.id.tv_name).text)
        }
        for ((title, list) in Device.tabs(activity)) {
            println("Tab $title:")
            Device.rows(list).forEach { println("  $it") }
        }
    }
}
