// Stand-in for the views that Kotlin Android Extensions generates for this layout: each is looked
// up by its id.
package kotlinx.android.synthetic.main.activity_fast_uninstall_apps

import android.app.Activity
import android.support.v4.widget.DrawerLayout
import android.widget.LinearLayout
import android.widget.ListView
import com.soldadex.fastuninstallapps.R

val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.drawer_menu: ListView get() = findViewById(R.id.drawer_menu)
val Activity.left_drawer: LinearLayout get() = findViewById(R.id.left_drawer)
