/*
 * Logs a "rate" analytics event carrying the given flag as is_rated.
 */
package com.obravik.utils

import android.os.Bundle
import com.obravik.CoreApplication

object AnalyticsUtils {

    fun rateEvent(isRated: Boolean) {
        CoreApplication.instance.firebaseAnalytics.logEvent("rate", Bundle().apply {
            putBoolean("is_rated", isRated)
        })
    }
}
