/*
 * Drives the ads of one activity. checkGDPR gathers consent first, and only after that initializes
 * the Mobile Ads SDK and hands control back through onReady; the screen can then load a banner, an
 * interstitial or the shared app-open ad. The interstitial is held in one field that
 * loadInterstitial fills and showInterstitial empties, so each loaded ad is shown at most once.
 * onNext is the single continuation of showInterstitial, whether an ad shows, fails to show or was
 * never loaded.
 */
package com.obravik.ads

import android.app.Activity
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.obravik.CoreApplication
import com.obravik.utils.LogUtil

/**
 * Ads of one screen. [onNext] runs when the interstitial closes, or at once when none is loaded.
 */
class AdsManager(private val activity: Activity, private val onNext: () -> Unit) {
    // Created on first use: the activity may not have a context yet when this manager is built
    val adsConsentManager by lazy { AdsConsentManager(activity) }
    /**
     * Set by a successful load and cleared on load failure, after the ad closes, or when it fails
     * to show; null makes showInterstitial continue at once.
     */
    private var interstitialAd: InterstitialAd? = null

    fun checkGDPR(container: ViewGroup, onReady: () -> Unit) {
        adsConsentManager.gatherConsent(activity) { formError ->
            formError?.let { LogUtil.e(it.message) }
            // A form error is only logged. The decision rests on canRequestAds alone, so earlier
            // consent still lets ads run after a failed form.
            if (adsConsentManager.canRequestAds) {
                MobileAds.initialize(activity)
                onReady()
            } else {
                // Without consent the container is emptied so no banner stays visible, and onReady
                // is never called.
                container.removeAllViews()
            }
        }
    }

    fun loadResumeAds() {
        // Delegates to the application-wide AppOpenManager, which ignores the call while a load is
        // pending, an ad is waiting, or god mode is on.
        CoreApplication.instance.appOpenManager.fetchAd()
    }

    fun loadBanner(container: ViewGroup, @StringRes adUnitId: Int) {
        val adView = AdView(activity).apply {
            adSize = AdSize.BANNER
            this.adUnitId = activity.getString(adUnitId)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) = LogUtil.e(error.message)
            }
        }
        // Clearing first means a second loadBanner call replaces the old banner instead of
        // stacking another one.
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitial(@StringRes adUnitId: Int) {
        InterstitialAd.load(activity, activity.getString(adUnitId), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // A later successful load overwrites an ad that has not been shown yet.
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    LogUtil.e(error.message)
                    interstitialAd = null
                }
            })
    }

    fun showInterstitial() {
        // With no ad loaded, the screen moves straight on.
        val ad = interstitialAd ?: return onNext()
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Cleared before onNext so the shown ad is never reused; showing another one needs
                // a new loadInterstitial call.
                interstitialAd = null
                onNext()
            }

            // A failed show still moves the screen on, so the user is never left waiting.
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                interstitialAd = null
                onNext()
            }
        }
        ad.show(activity)
    }
}
