/*
 * Robolectric tests for the main screen: the music and Bluetooth radio groups, the service switch,
 * the about, guide, theme, pro and privacy menu items, the back-press rate prompt, the one-time
 * warning, and the banner in normal and god mode. Item visibility is read from a menu built by
 * menu(). Remote config and the running-service list are changed through reflection and
 * Robolectric shadows.
 */
package com.obravik

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.app.AboutActivity
import com.obravik.app.GuideActivity
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.service.XService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Inflates menu_main into a throwaway PopupMenu's menu and runs the activity's
     * onPrepareOptionsMenu on it, so each item's visibility can be read.
     */
    private fun MainActivity.menu() = PopupMenu(this, binding.root).menu.also {
        menuInflater.inflate(R.menu.menu_main, it)
        onPrepareOptionsMenu(it)
    }

    @Test
    fun radioGroupsShowAndStoreTheChoice() {
        // Stored before the launch, so the checked radio button has to come from storage.
        db.putString("MUSIC_ACTION_PLUG_IN", "PLAY")
        val main = launchMain()
        assertTrue(main.binding.rbPlay.isChecked)
        main.binding.rbPause.performClick()
        assertEquals("PAUSE", db.getString("MUSIC_ACTION_PLUG_IN"))
        // rbPlayPlugOut belongs to the plug-out group and writes MUSIC_ACTION_PLUG_OUT, leaving
        // the plug-in choice at PAUSE.
        main.binding.rbPlayPlugOut.performClick()
        assertTrue(main.binding.rbPlayPlugOut.isChecked)
        assertEquals("PLAY", db.getString("MUSIC_ACTION_PLUG_OUT"))
        // The Bluetooth buttons are disabled at this SDK level, which matches BLUETOOTH being used
        // only on API 28 and below.
        assertFalse(main.binding.rbBluetoothOn.isEnabled)
        assertFalse(main.binding.rbBluetoothOffPlugOut.isEnabled)
    }

    @Test
    fun switchStartsAndStopsTheService() {
        val main = launchMain()
        // Turning the switch on stores IS_ON and starts XService.
        main.binding.swONOFF.performClick()
        assertTrue(db.getBoolean("IS_ON"))
        assertEquals(XService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // XService is put into the shadow ActivityManager's running list, so the next launch must
        // show the switch checked.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, XService::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        val again = launchMain()
        assertTrue(again.binding.swONOFF.isChecked)
        // Turning it off clears IS_ON and stops XService.
        again.binding.swONOFF.performClick()
        assertFalse(db.getBoolean("IS_ON"))
        assertEquals(XService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun aboutAndGuideOpenAtOnceWithNoInterstitial() {
        // With no interstitial loaded, each item must start its activity immediately.
        val main = launchMain()
        shadowOf(main).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        shadowOf(main).clickMenuItem(R.id.action_guide)
        assertEquals(GuideActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun themeChoiceIsAppliedStoredAndAppliedAtNextStart() {
        val main = launchMain()
        val modes = listOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Items are picked in reverse order, index 2 then 1 then 0, so the last choice is index 0,
        // MODE_NIGHT_NO, stored as LIGHT_MODE.
        for ((index, mode) in modes.withIndex().reversed()) {
            shadowOf(main).clickMenuItem(R.id.action_theme)
            val dialog = latestDialog() as AlertDialog
            dialog.listView.performItemClick(null, index, index.toLong())
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        assertEquals("LIGHT_MODE", db.getString("THEME"))
        // The mode is reset before the application's onCreate runs again, so MODE_NIGHT_NO
        // afterwards can only come from the stored THEME.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        CoreApplication.instance.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun backAsksOnceToRateThenWantsASecondPress() {
        db.putInt("COUNTER", 2)
        val main = launchMain()
        // The first back press shows the do-you-like prompt and stores RATED at once, before any
        // answer.
        main.onBackPressedDispatcher.onBackPressed()
        val prompt = latestDialog() as AlertDialog
        assertEquals(app.getString(R.string.do_you_like), prompt.text(android.R.id.message))
        assertTrue(db.getBoolean("RATED"))
        // The negative button closes the prompt, and the Play review request is detected through
        // the log.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        // The Play review library asks the Play Store for the in-app review flow
        assertTrue(ShadowLog.getLogs().any { "requestInAppReview" in it.msg })

        // With RATED stored, a second press opens no new dialog and shows the press-again toast
        // instead.
        main.onBackPressedDispatcher.onBackPressed()
        assertSame(prompt, latestDialog())
        assertEquals(app.getString(R.string.msg_press_one_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun warningShowsOnceAboveP() {
        // The first launch shows the warning and stores SHOW_WARNING.
        launchMain()
        val warning = latestDialog() as AlertDialog
        assertEquals("This application may not work on some model devices!", warning.text(android.R.id.message))
        assertTrue(db.getBoolean("SHOW_WARNING"))
        launchMain()
        // The second launch shows no new dialog, so the latest dialog is still the first warning.
        assertSame(warning, latestDialog())
    }

    @Test
    fun proItemFollowsRemoteConfigAndOpensItsPlayPage() {
        val main = launchMain()
        // With MENU_PRO empty, the pro item is hidden.
        assertFalse(main.menu().findItem(R.id.action_pro).isVisible)
        @Suppress("UNCHECKED_CAST")
        val values = FirebaseRemoteConfig::class.java.getDeclaredField("defaults")
            .apply { isAccessible = true }.get(FirebaseRemoteConfig.getInstance()) as HashMap<String, String>
        values["MENU_PRO"] = "com.example.pro"
        try {
            assertTrue(main.menu().findItem(R.id.action_pro).isVisible)
            shadowOf(main).clickMenuItem(R.id.action_pro)
            assertEquals("market://details?id=com.example.pro", shadowOf(main).nextStartedActivity.dataString)
        } finally {
            // Reset in finally, so a failed assertion does not leave the item visible for other
            // tests in the same process.
            values["MENU_PRO"] = ""
        }
    }

    @Test
    fun privacyItemHiddenWhenNotRequiredAndFormErrorToasts() {
        val main = launchMain()
        // No privacy options are required, so the item is hidden; forcing a click gives a toast
        // with the form error instead.
        assertFalse(main.menu().findItem(R.id.action_privacy_settings).isVisible)
        shadowOf(main).clickMenuItem(R.id.action_privacy_settings)
        assertEquals("No privacy options form is available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bannerAfterConsentAndNoAdsInGodMode() {
        // After consent, the banner container holds an AdView.
        assertTrue(launchMain().binding.bannerAdViewContainer.getChildAt(0) is AdView)
        // With remove_ads owned, a new main screen must leave the banner container empty.
        handToPayment(owned = mapOf("inapp" to listOf("remove_ads")))
        try {
            assertEquals(0, launchMain().binding.bannerAdViewContainer.childCount)
        } finally {
            // Runs with no arguments even when the assertion fails.
            handToPayment()
        }
    }
}
