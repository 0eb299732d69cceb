/*
 * Lazily builds one analytics tracker from the global_tracker config and returns that same
 * instance to every caller; synchronization stops concurrent first calls from creating two.
 */
package com.soldadex.fastuninstallapps.controller

import android.app.Application
import com.soldadex.fastuninstallapps.R
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class AnalyticsApplication: Application(){
    private var mTracker: Tracker? = null
    @Synchronized
    fun getDefaultTracker(): Tracker{
        if(mTracker==null){
            val analytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker(R.xml.global_tracker)
        }
        return mTracker!!
    }
}
