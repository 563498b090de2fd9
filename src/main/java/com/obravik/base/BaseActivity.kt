/*
 * Provides a generic activity base that builds its view binding by reflection, sets up the status
 * bar and a loading dialog, and asks subclasses to load ads unless the app runs in god mode. While
 * alive it listens on LocalBroadcastManager for purchase results and drops broadcasts under a
 * second apart. It then shows either a success dialog that relaunches the app or a failure dialog.
 */
package com.obravik.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewbinding.ViewBinding
import com.android.billingclient.api.BillingClient
import com.obravik.CoreApplication
import com.obravik.app.LoadingDialog
import com.obravik.app.R
import com.obravik.utils.DialogUtil
import com.obravik.utils.LogUtil
import com.obravik.utils.extension.string
import java.lang.reflect.ParameterizedType
import kotlin.system.exitProcess

abstract class BaseActivity<B : ViewBinding> : AppCompatActivity() {

    private val TAG = "BaseActivity"

    /**
     * Throws if read before onCreate has assigned _binding; after that it returns the same
     * instance.
     */
    val binding: B get() = _binding!!
    private var _binding: B? = null
    private lateinit var mLoadingDialog: LoadingDialog

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the first type argument of the runtime class's direct superclass, so a subclass
        // must extend BaseActivity<SomeBinding> directly; that binding class's static
        // inflate(LayoutInflater) is invoked with a null receiver.
        _binding = (((javaClass.genericSuperclass as ParameterizedType)
            .actualTypeArguments.first()) as Class<*>).getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as B
        setContentView(binding.root)
        setupStatusBar()
        mLoadingDialog = LoadingDialog(this)

        // loadADS runs after the binding and the loading dialog exist, so implementations may use
        // both.
        if (CoreApplication.instance.isGodMode) {
            LogUtil.d("Run in god mode")
        } else {
            loadADS()
        }
    }

    fun exit() {
        finish()
        // finish alone would leave the process running; exitProcess(0) ends it right after.
        exitProcess(0)
    }

    abstract fun loadADS()

    //*** Handle status bar ***
    private fun setupStatusBar() {
        // Only on API 35 and above: dark status bar icons in light mode, light icons in night
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Status bar text color
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
        }
    }

    fun showLoading() {
        mLoadingDialog.show()
    }

    fun hideLoading() {
        mLoadingDialog.dismiss()
    }


    private var lastTime: Long = 0
    override fun onResume() {
        super.onResume()
        // The receiver listens from the first resume until onDestroy, including while the activity
        // is paused.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mBroadcastReceiverBuyProduct, mIntentFilterBuyProduct)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverBuyProduct)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent filter for buy product
         */
        const val INTENT_FILTER_BUY_PRODUCT: String = "COM.OBRAVIK.INTENT_FILTER_BUY_PRODUCT"

        /**
         * Purchase response code
         */
        const val PURCHASE_RESPONSE_CODE: String = "PURCHASE_RESPONSE_CODE"
    }

    /**
     * Intent filter
     */
    private val mIntentFilterBuyProduct = IntentFilter(INTENT_FILTER_BUY_PRODUCT)

    private val mBroadcastReceiverBuyProduct: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ignore broadcasts arriving within one second of the previous one
            val currentTime = System.currentTimeMillis()
            // lastTime starts at 0, so the first broadcast always passes; it is updated even for
            // dropped broadcasts, so broadcasts arriving every 500 ms keep being dropped after the
            // first.
            val timeInterval = currentTime - lastTime
            lastTime = System.currentTimeMillis()
            if (timeInterval < 1000) return

            if (intent != null && intent.hasExtra(PURCHASE_RESPONSE_CODE)) {
                // hasExtra was checked, so any code other than BillingResponseCode.OK, e.g.
                // USER_CANCELED, takes the failure branch.
                val purchaseResponseCode = intent.getIntExtra(PURCHASE_RESPONSE_CODE, -1)

                if (purchaseResponseCode == BillingClient.BillingResponseCode.OK) {
                    // premium upgrade bought
                    Log.d(TAG, "Purchase is premium upgrade. Congratulating user.")
                    with(DialogUtil) {
                        this@BaseActivity.showBottomDialog(
                            "Subscription",
                            string(R.string.purchase_success),
                            {
                                // Relaunches the app's launch activity in a new task, clearing
                                // activities above it, then finishes this one.
                                val intent =
                                    packageManager.getLaunchIntentForPackage(packageName)
                                if (intent != null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(intent)
                                finish()
                            }
                        )
                    }
                } else {
                    with(DialogUtil) {
                        this@BaseActivity.showBottomDialog(
                            "Subscription",
                            string(R.string.purchase_unsuccess)
                        )
                    }
                }
            }
        }
    }
}
