/*
 * Runs the main settings screen. It restores the saved music and Bluetooth actions for plug in and
 * plug out from the shared tinyDB store into four radio groups, and writes each new selection back
 * under the same keys. A switch starts or stops the background service. For ads, loadADS loads ads
 * only after the consent check. The About and Guide menu items record a target in mScreen and then
 * show an interstitial; the callback given to AdsManager reads that target in gotoNextScreen. Back
 * presses go to a one-time rating prompt or need a second press within two seconds to exit.
 */
package com.obravik.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import com.google.android.ump.FormError
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.ads.AdsManager
import com.obravik.app.databinding.ActivityMainBinding
import com.obravik.base.BaseActivity
import com.obravik.constance.BLUETOOTH
import com.obravik.constance.MUSIC
import com.obravik.payment.PaymentManager
import com.obravik.service.ServiceController
import com.obravik.service.XService
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.DialogUtil
import com.obravik.utils.LogUtil
import com.obravik.utils.extension.drawable
import com.obravik.utils.extension.string
import com.obravik.utils.extension.toast
import com.obravik.utils.openGooglePlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseActivity<ActivityMainBinding>() {
    /**
     * The lambda given here calls gotoNextScreen, which acts on mScreen, so any caller must set
     * mScreen before asking AdsManager to show an interstitial.
     */
    private val adsManager: AdsManager = AdsManager(this) { this.gotoNextScreen() }
    /**
     * Time in milliseconds of the last back press that showed the press-again toast; 0 until the
     * first such press.
     */
    private var mBackPressed: Long = 0
    /**
     * Destination read by gotoNextScreen; null means no screen is opened.
     */
    private var mScreen: SCREEN? = null
    /**
     * Only checkPermission sets this, and only on API 28 or lower; nothing resets it, so on newer
     * versions it stays false.
     */
    private var isHaveBluetoothPermission = false

    enum class SCREEN {
        ABOUT, GUIDE
    }

    /**
     * Order matters here: the back callback and warning dialog are set up first, and init attaches
     * the listeners only after load has restored the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.app_name)
        onBackPress()
        showWarningDialog()
        // Dispatchers.Main posts this block instead of running it inline, so checkPermission runs
        // after onCreate returns, which is after init.
        CoroutineScope(Dispatchers.Main).launch {
            checkPermission()
        }
        init()
    }

    /**
     * Ads are requested only inside the checkGDPR callback, so no resume, banner or interstitial
     * load starts before the consent step completes.
     */
    override fun loadADS() {
        LogUtil.d()
        val bannerAdViewContainer = binding.bannerAdViewContainer
        adsManager.checkGDPR(bannerAdViewContainer) {
            adsManager.loadResumeAds()
            adsManager.loadBanner(bannerAdViewContainer, R.string.banner_main)
            adsManager.loadInterstitial(R.string.interstitial)
        }
    }

    override
    /**
     * Runs before the menu is shown and re-evaluates visibility from live purchase, consent and
     * remote config state, so changes take effect the next time the menu is prepared.
     */
    fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemInappPurchase = menu.findItem(R.id.action_purchase)
        val itemGuide = menu.findItem(R.id.action_guide)
        val itemPro = menu.findItem(R.id.action_pro)
        val itemPrivacySetting = menu.findItem(R.id.action_privacy_settings)

        if (itemPrivacySetting != null) {
            itemPrivacySetting.isVisible = adsManager.adsConsentManager.isPrivacyOptionsRequired
        }

        if (itemInappPurchase != null) {
            // Example: purchase active with god mode on hides the item; purchase active with god
            // mode off shows it. In this branch the title is left as inflated.
            if (PaymentManager.instance.isInAppPurchaseActive) {
                itemInappPurchase.isVisible = !CoreApplication.instance.isGodMode
            } else {
                // Not active: the item is hidden only when god mode is on and there is no current
                // plan; every other case shows it.
                if (CoreApplication
                        .instance.isGodMode && PaymentManager.instance.currentPlan == null
                ) {
                    itemInappPurchase.isVisible = false
                } else {
                    itemInappPurchase.isVisible = true
                }

                // The title switches to "Subscription" whenever a plan exists, even when god mode
                // hid the item.
                if (PaymentManager.instance.currentPlan != null) {
                    itemInappPurchase.title = "Subscription"
                } else {
                    itemInappPurchase.title = string(R.string.remove_ads_donate)
                }
            }
        }
        if (itemGuide != null) {
            itemGuide.isVisible = true
        }
        // The Pro item depends on both items being present, because showing it also moves Guide
        // into the overflow menu.
        if (itemPro != null && itemGuide != null) {
            val productName =
                FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            // A non-empty MENU_PRO remote config value both shows Pro and is the product that
            // action_pro opens.
            if (productName.isNotEmpty()) {
                itemGuide.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                itemPro.isVisible = true
            } else {
                itemPro.isVisible = false
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * About and Guide do not start activities directly; they record the target and leave
     * navigation to the AdsManager callback. Returning true marks the item handled, so the
     * superclass is skipped.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId
        if (id == R.id.action_about) {
            mScreen = SCREEN.ABOUT
            adsManager.showInterstitial()
            return true
        } else if (id == R.id.action_purchase) {
            with(DialogUtil) { showRemoveAdsDialog() }
            return true
        } else if (id == R.id.action_guide) {
            mScreen = SCREEN.GUIDE
            adsManager.showInterstitial()
            return true
        } else if (id == R.id.action_pro) {
            val productName =
                FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            openGooglePlay(this, productName)
            return true
        } else if (id == R.id.action_theme) {
            with(DialogUtil) { showThemeSettingDialog() }
            return true
        } else if (id == R.id.action_privacy_settings) {
            // Only a non-null FormError produces a toast; a successful form gives no feedback
            // here.
            adsManager.adsConsentManager.showPrivacyOptionsForm(
                this
            ) { formError: FormError? ->
                if (formError != null) {
                    this.toast(formError.message)
                }
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onBackPress() {
        // Passing true enables the callback at once, so every back press on this screen comes here
        // instead of the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The rating prompt needs RATED unset and a COUNTER of at least 2. For example,
                // with COUNTER at 1 the press goes straight to the double-press path.
                if (CoreApplication.instance.tinyDB.getBoolean("RATED")
                        .not() && CoreApplication.instance.tinyDB.getInt("COUNTER") >= 2
                ) {
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(string(R.string.do_you_like))
                        .setCancelable(true)
                        .setNegativeButton(
                            (string(R.string.rate)) + " 4* 5*"
                        ) { _: DialogInterface?, _: Int ->
                            AnalyticsUtils.rateEvent(false)
                            // The rate button logs the event with false and then opens the rating
                            // dialog; only the exit button leaves the app from this prompt.
                            with(DialogUtil) { this@MainActivity.showRateDialog() }
                        }
                        .setPositiveButton(
                            R.string.exit
                        ) { _: DialogInterface?, _: Int -> exit() }.create().show()
                    // RATED is stored right after show, before any button is tapped, so cancelling
                    // the dialog still prevents it from appearing again.
                    CoreApplication.instance.tinyDB.putBoolean("RATED", true)
                } else {
                    // Example: a first press at 10000 ms stores that time; a second at 11500 exits
                    // because 12000 > 11500, while a second at 12500 toasts again and resets the
                    // time.
                    if (mBackPressed + 2000 > System.currentTimeMillis()) {
                        exit()
                    } else {
                        toast(string(R.string.msg_press_one_again))
                        mBackPressed = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    /**
     * Contains no suspension point; on API 28 or lower it grants the flag, and on newer versions
     * it leaves it untouched.
     */
    suspend fun checkPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            isHaveBluetoothPermission = true
        }
    }

    private fun init() {
        // load runs before any listener is attached, so checking the restored buttons does not
        // write back to tinyDB or start or stop the service.
        load()

        // Each choice is stored as the MUSIC enum's string form, the same form load looks up; an
        // id that matches no button stores nothing.
        binding.rgMusic.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId == binding.rbMusicNone.id) {
                CoreApplication.instance.tinyDB.putString("MUSIC_ACTION_PLUG_IN", MUSIC.NONE.toString())
            } else if (checkedId == binding.rbPlay.id) {
                CoreApplication.instance.tinyDB.putString("MUSIC_ACTION_PLUG_IN", MUSIC.PLAY.toString())
            } else if (checkedId == binding.rbStop.id) {
                CoreApplication.instance.tinyDB.putString("MUSIC_ACTION_PLUG_IN", MUSIC.STOP.toString())
            } else if (checkedId == binding.rbPause.id) {
                CoreApplication.instance.tinyDB.putString("MUSIC_ACTION_PLUG_IN", MUSIC.PAUSE.toString())
            }
        }

        binding.rgBluetooth.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (!isHaveBluetoothPermission) {
                binding.rgBluetooth.check(binding.rbBluetoothNone.id)
                CoreApplication.instance.tinyDB.putString(
                    "BLUETOOTH_ACTION_PLUG_IN",
                    BLUETOOTH.NONE.toString()
                )
                // Retries the permission check, which can only grant the flag on API 28 or lower.
                CoroutineScope(Dispatchers.Main).launch {
                    checkPermission()
                }
            } else {
                if (checkedId == binding.rbBluetoothNone.id) {
                    CoreApplication.instance.tinyDB.putString(
                        "BLUETOOTH_ACTION_PLUG_IN",
                        BLUETOOTH.NONE.toString()
                    )
                } else if (checkedId == binding.rbBluetoothOn.id) {
                    CoreApplication.instance.tinyDB.putString(
                        "BLUETOOTH_ACTION_PLUG_IN",
                        BLUETOOTH.ON.toString()
                    )
                } else if (checkedId == binding.rbBluetoothOff.id) {
                    CoreApplication.instance.tinyDB.putString(
                        "BLUETOOTH_ACTION_PLUG_IN",
                        BLUETOOTH.OFF.toString()
                    )
                }
            }
        }

        // Plug-out mirrors the plug-in music group under its own key.
        binding.rgMusicPlugOut.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId == binding.rbMusicNonePlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "MUSIC_ACTION_PLUG_OUT",
                    MUSIC.NONE.toString()
                )
            } else if (checkedId == binding.rbPlayPlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "MUSIC_ACTION_PLUG_OUT",
                    MUSIC.PLAY.toString()
                )
            } else if (checkedId == binding.rbStopPlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "MUSIC_ACTION_PLUG_OUT",
                    MUSIC.STOP.toString()
                )
            } else if (checkedId == binding.rbPausePlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "MUSIC_ACTION_PLUG_OUT",
                    MUSIC.PAUSE.toString()
                )
            }
        }

        // Unlike the plug-in Bluetooth group, this one stores choices with no permission check.
        binding.rgBluetoothPlugOut.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId == binding.rbBluetoothNonePlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "BLUETOOTH_ACTION_PLUG_OUT",
                    BLUETOOTH.NONE.toString()
                )
            } else if (checkedId == binding.rbBluetoothOnPlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "BLUETOOTH_ACTION_PLUG_OUT",
                    BLUETOOTH.ON.toString()
                )
            } else if (checkedId == binding.rbBluetoothOffPlugOut.id) {
                CoreApplication.instance.tinyDB.putString(
                    "BLUETOOTH_ACTION_PLUG_OUT",
                    BLUETOOTH.OFF.toString()
                )
            }
        }

        // This listener fires only on changes after init, because load set the switch's initial
        // state before it was attached.
        binding.swONOFF.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                ServiceController.instance.start()
            } else {
                ServiceController.instance.stop()
            }
        }

        // Above API 28 all six Bluetooth buttons are disabled, matching the flag that stays false
        // there. At or below, they are enabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            binding.rbBluetoothNone.isEnabled = false
            binding.rbBluetoothOn.isEnabled = false
            binding.rbBluetoothOff.isEnabled = false
            binding.rbBluetoothNonePlugOut.isEnabled = false
            binding.rbBluetoothOnPlugOut.isEnabled = false
            binding.rbBluetoothOffPlugOut.isEnabled = false
        } else {
            binding.rbBluetoothNone.isEnabled = true
            binding.rbBluetoothOn.isEnabled = true
            binding.rbBluetoothOff.isEnabled = true
            binding.rbBluetoothNonePlugOut.isEnabled = true
            binding.rbBluetoothOnPlugOut.isEnabled = true
            binding.rbBluetoothOffPlugOut.isEnabled = true
        }
    }

    /**
     * If the stored value matches no key, for example before any choice was saved, nothing runs
     * and the group keeps its layout default.
     */
    private fun setRadioButtonChecked(action: String, actions: Map<String, () -> Unit>) {
        actions[action]?.invoke()
    }

    private fun load() {
        val musicActionPlugIn = CoreApplication.instance.tinyDB.getString("MUSIC_ACTION_PLUG_IN")
        val bluetoothActionPlugIn = CoreApplication.instance.tinyDB.getString("BLUETOOTH_ACTION_PLUG_IN")

        // Keys use the same toString form as the listeners write, so a saved value maps back to
        // exactly one button.
        val musicButtons = mapOf(
            MUSIC.NONE.toString() to { binding.rbMusicNone.isChecked = true },
            MUSIC.PLAY.toString() to { binding.rbPlay.isChecked = true },
            MUSIC.PAUSE.toString() to { binding.rbPause.isChecked = true },
            MUSIC.STOP.toString() to { binding.rbStop.isChecked = true }
        )

        val bluetoothButtons = mapOf(
            BLUETOOTH.NONE.toString() to { binding.rbBluetoothNone.isChecked = true },
            BLUETOOTH.ON.toString() to { binding.rbBluetoothOn.isChecked = true },
            BLUETOOTH.OFF.toString() to { binding.rbBluetoothOff.isChecked = true }
        )

        setRadioButtonChecked(musicActionPlugIn, musicButtons)
        setRadioButtonChecked(bluetoothActionPlugIn, bluetoothButtons)

        val musicActionPlugOut = CoreApplication.instance.tinyDB.getString("MUSIC_ACTION_PLUG_OUT")
        val bluetoothActionPlugOut = CoreApplication.instance.tinyDB.getString("BLUETOOTH_ACTION_PLUG_OUT")

        val musicButtonsPlugOut = mapOf(
            MUSIC.NONE.toString() to { binding.rbMusicNonePlugOut.isChecked = true },
            MUSIC.PLAY.toString() to { binding.rbPlayPlugOut.isChecked = true },
            MUSIC.PAUSE.toString() to { binding.rbPausePlugOut.isChecked = true },
            MUSIC.STOP.toString() to { binding.rbStopPlugOut.isChecked = true }
        )

        val bluetoothButtonsPlugOut = mapOf(
            BLUETOOTH.NONE.toString() to { binding.rbBluetoothNonePlugOut.isChecked = true },
            BLUETOOTH.ON.toString() to { binding.rbBluetoothOnPlugOut.isChecked = true },
            BLUETOOTH.OFF.toString() to { binding.rbBluetoothOffPlugOut.isChecked = true }
        )

        setRadioButtonChecked(musicActionPlugOut, musicButtonsPlugOut)
        setRadioButtonChecked(bluetoothActionPlugOut, bluetoothButtonsPlugOut)

        // The switch mirrors whether XService is running now, not a stored preference.
        binding.swONOFF.isChecked = ServiceController.instance
            .isMyServiceRunning(XService::class.java)
    }

    /**
     * mScreen is never cleared, so each later callback reopens the last chosen screen; while it is
     * null, nothing opens.
     */
    private fun gotoNextScreen() {
        if (mScreen == SCREEN.ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (mScreen == SCREEN.GUIDE) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    private fun showWarningDialog() {
        // Shown only above API 28, and only once: SHOW_WARNING is stored right after show. Both
        // buttons just dismiss, so the choice is not recorded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (!CoreApplication.instance.tinyDB.getBoolean("SHOW_WARNING")) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Warning")
                builder.setIcon(drawable(R.drawable.ic_warning))
                builder.setCancelable(false)
                builder.setMessage("This application may not work on some model devices!")
                builder.setPositiveButton(
                    "OK"
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                builder.setNegativeButton(
                    "Cancel"
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                val alertDialog = builder.create()
                alertDialog.show()
                CoreApplication.instance.tinyDB.putBoolean("SHOW_WARNING", true)
            }
        }
    }
}
