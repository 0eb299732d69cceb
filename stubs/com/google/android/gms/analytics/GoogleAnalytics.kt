// Stand-in for the Google Analytics service: it hands out trackers that only log their hits.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {
    fun newTracker(configResId: Int) = Tracker()

    companion object {
        private val instance = GoogleAnalytics()
        fun getInstance(context: Context) = instance
    }
}
