// Stand-in for the Google Analytics tracker: each hit is logged with the screen name, not sent.
package com.google.android.gms.analytics

import android.util.Log

class Tracker {
    private var screenName: String? = null

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(hit: Map<String, String>) {
        Log.i("Tracker", "hit $hit, screen $screenName")
    }
}
