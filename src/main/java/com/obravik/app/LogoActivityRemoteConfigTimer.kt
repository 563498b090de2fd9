package com.obravik.app

import android.os.CountDownTimer
import kotlin.jvm.internal.Ref

/**
 * Gives remote config 5 seconds; when they run out first, the splash moves on without it.
 */
class LogoActivityRemoteConfigTimer(
    private val isTimeout: Ref.BooleanRef,
    private val activity: LogoActivity
) : CountDownTimer(5000, 1000) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        isTimeout.element = true
        activity.openNextScreen()
    }
}
