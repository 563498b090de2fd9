/*
 * Shows an app-open ad each time the app returns to the foreground, which it detects by counting
 * started activities through lifecycle callbacks registered at construction. fetchAd keeps at most
 * one ad loaded and at most one load in flight. showAdIfAvailable uses that ad, and onAdClosed
 * clears it and starts the next load, so each ad is shown once. God mode blocks both loading and
 * showing.
 */
package com.obravik.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.obravik.CoreApplication
import com.obravik.app.LogoActivity
import com.obravik.app.R
import com.obravik.utils.LogUtil

/**
 * Shows an app-open ad when the app comes back to the foreground; never in god mode, never over
 * the splash.
 */
class AppOpenManager(private val application: Application) : Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    /**
     * Blocks a second load while the first is pending; it is reset on success and on failure
     * alike.
     */
    private var isLoading = false
    /**
     * Set just before show and cleared in onAdClosed, so a foreground return during the ad does
     * not show it again.
     */
    private var isShowing = false
    /**
     * Number of activities between onStart and onStop; 0 means the app is in the background.
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun fetchAd() {
        if (isLoading || appOpenAd != null || CoreApplication.instance.isGodMode) return
        isLoading = true
        AppOpenAd.load(application, application.getString(R.string.app_open), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoading = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    LogUtil.e(error.message)
                    isLoading = false
                }
            })
    }

    private fun showAdIfAvailable(activity: Activity) {
        val ad = appOpenAd
        // The splash check keeps the loaded ad for the next foreground return instead of dropping
        // it.
        if (ad == null || isShowing || CoreApplication.instance.isGodMode || activity is LogoActivity) return
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() = onAdClosed()

            override fun onAdFailedToShowFullScreenContent(error: AdError) = onAdClosed()
        }
        isShowing = true
        ad.show(activity)
    }

    private fun onAdClosed() {
        appOpenAd = null
        isShowing = false
        // Preloads the next ad at once; fetchAd still returns early in god mode.
        fetchAd()
    }

    // The first started activity after none were means the app came to the foreground
    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old count, so going from 0 to 1 shows the ad and 1 to 2
        // does not. When one activity opens another, the new one starts before the old one stops,
        // so the count never falls to 0 during the switch.
        if (startedActivities++ == 0) showAdIfAvailable(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Paired with onActivityStarted; reaching 0 makes the next start count as a foreground
        // return.
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
