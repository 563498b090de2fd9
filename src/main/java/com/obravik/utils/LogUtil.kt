/*
 * Finds the calling frame from a new Throwable's stack trace on every call.
 */
package com.obravik.utils

import android.util.Log

/**
 * Log tagged with the calling class and method.
 */
object LogUtil {

    fun d(message: String = "") {
        val caller = caller()
        Log.d(caller.className.substringAfterLast('.'), "${caller.methodName}: $message")
    }

    fun e(message: String) {
        val caller = caller()
        Log.e(caller.className.substringAfterLast('.'), "${caller.methodName}: $message")
    }

    /**
     * The trace starts inside LogUtil, so the first frame from any other class is the caller. Its
     * class name is cut to the simple name, so com.obravik.ads.AdsManager gives AdsManager.
     */
    private fun caller() = Throwable().stackTrace.first { it.className != LogUtil::class.java.name }
}
