/*
 * Acts as the launch screen: it bumps a launch counter, waits for the billing connection callback,
 * then fetches Firebase Remote Config under a timer. It then opens MainActivity or IntroActivity
 * depending on the INTRO flag in tinyDB.
 */
package com.obravik.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.app.databinding.ActivityLogoBinding
import com.obravik.payment.PaymentManager
import com.obravik.utils.LogUtil
import kotlin.jvm.internal.Ref

class LogoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        count()

        PaymentManager.instance.connectToGoogleBilling {
            LogUtil.d("[GoogleBilling] $it")
            loadRemoteConfig()
        }
    }

    //*** private ***

    // Count when open app
    private var counter = 0
    private fun count() {
        // A missing key counts as 1, so the first launch stores 2; once the value passes 100 it
        // wraps to 10, e.g. stored 100 becomes 101, then 10.
        counter = CoreApplication.instance.tinyDB.getIntWithDefault("COUNTER", 1) + 1
        if (counter > 100) {
            // Reset
            counter = 10
        }
        CoreApplication.instance.tinyDB.putInt("COUNTER", counter)
    }


    private fun loadRemoteConfig() {
        LogUtil.d()

        // isTimeout is handed to the timer; the completion listener does nothing once its element
        // is true, and otherwise cancels the timer before moving on.
        val isTimeout = Ref.BooleanRef()
        val remoteConfigTimer = LogoActivityRemoteConfigTimer(isTimeout, this)
        remoteConfigTimer.start()

        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (!isTimeout.element) {
                    remoteConfigTimer.cancel()
                    if (task.isSuccessful) {
                        LogUtil.e("[RemoteConfig] OK")
                    } else {
                        LogUtil.e("[RemoteConfig] failed")
                    }
                    // Reached on success and on failure alike, so a failed fetch still leaves the
                    // logo screen.
                    openNextScreen()
                }
            }
    }

    internal fun openNextScreen() {
        LogUtil.d()

        val i: Intent = if (CoreApplication
            .instance.tinyDB.getBoolean("INTRO")
        ) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, IntroActivity::class.java)
        }
        startActivity(i)
        finish()
    }
}
