// Stand-in for the Google Analytics hit builders: a screen view hit as a map of its fields.
package com.google.android.gms.analytics

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("type" to "screenview")
    }
}
