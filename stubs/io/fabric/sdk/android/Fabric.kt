// Stand-in for the Fabric crash-reporting service: starting its kits does nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) {}
}
