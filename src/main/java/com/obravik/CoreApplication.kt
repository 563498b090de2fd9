package com.obravik

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.obravik.ads.AppOpenManager
import com.obravik.app.R
import com.obravik.constance.BLUETOOTH
import com.obravik.constance.MUSIC
import com.obravik.payment.PaymentManager
import com.obravik.utils.ThemeHelper
import com.obravik.utils.TinyDB

/**
 * Khởi tạo các service cho ứng dụng
 */
class CoreApplication : MultiDexApplication() {
    // Firebase Analytic
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var appOpenManager: AppOpenManager
    // Quản lý local data ứng dụng
    lateinit var tinyDB: TinyDB // Local data

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first because loadTheme reads tinyDB through instance (ThemeHelper); moving this
        // below loadTheme would throw UninitializedPropertyAccessException.
        instance = this

        // Quản lý mua hàng
        PaymentManager.instance.init(this)

        // Quản lý quảng cáo khi mở ứng dụng
        appOpenManager = AppOpenManager(this)

        // Khởi tạo Firebase Analytic
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Khởi tạo Local Database
        tinyDB = TinyDB(this)

        // Khởi tạo Firebase Remote Config
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) //3600s = 1h
                .setFetchTimeoutInSeconds(5)
                .build()
        // Neither async call is awaited, so onCreate goes on at once; the settings cap fetches at
        // one per hour and give up after 5 seconds.
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Load theme ứng dụng Light/Dark/Follow Os theme
        loadTheme()

        // Must follow the tinyDB assignment, which it reads directly.
        firstLaunch()
    }

    private fun loadTheme() {
        // Any value other than light or dark falls back to DEFAULT_MODE.
        when (ThemeHelper.getCurrentTheme()) {
            ThemeHelper.THEME.LIGHT_MODE -> ThemeHelper.applyTheme(ThemeHelper.THEME.LIGHT_MODE)
            ThemeHelper.THEME.DARK_MODE -> ThemeHelper.applyTheme(ThemeHelper.THEME.DARK_MODE)
            else -> ThemeHelper.applyTheme(ThemeHelper.THEME.DEFAULT_MODE)
        }
    }

    // Khởi tạo trạng thái khi cài đặt ứng dụng lần đầu
    private fun firstLaunch() {
        if (!tinyDB.getBoolean("STARTED")) {
            tinyDB.putString("MUSIC_ACTION_PLUG_IN", MUSIC.NONE.toString())
            tinyDB.putString("MUSIC_ACTION_PLUG_OUT", MUSIC.NONE.toString())
            tinyDB.putString("BLUETOOTH_ACTION_PLUG_IN", BLUETOOTH.NONE.toString())
            tinyDB.putString("BLUETOOTH_ACTION_PLUG_OUT", BLUETOOTH.NONE.toString())

            // Written after the four defaults, so a first run cut short writes them all again on
            // the next launch.
            tinyDB.putBoolean("STARTED", true)
        }
    }

    /**
     * Read only after onCreate has run; earlier access throws.
     */
    companion object {
        // Khởi tạo một đối tượng static để tham chiếu đến class
        lateinit var instance: CoreApplication
    }

    // Phiên bản cao cấp
    val isProVersion: Boolean
        get() = "Pro".equals("Ads", ignoreCase = true)

    // Có được hưởng quyền cao cấp không, đã mua hoặc là Pro version
    val isGodMode: Boolean
        get() = PaymentManager.instance.isPurchased() || isProVersion
}
