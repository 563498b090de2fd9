/*
 * Gives the app one shared entry point to start, stop and check XService, keeping the "IS_ON" flag
 * in tinyDB in step with each attempt. Both start and stop first ask isMyServiceRunning, so each
 * acts only when the service's running state differs from the request, and repeated calls do
 * nothing.
 */
package com.obravik.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obravik.CoreApplication

class ServiceController private constructor() {
    /*
            * Instance of static nested class
            * will not get instantiated until we reference the Instance from the getInstance()
            * */
    private object Holder {
        val INSTANCE = ServiceController()
    }

    companion object {
        @JvmStatic
        val instance: ServiceController
            get() = Holder.INSTANCE

    }


    /**
     * Does nothing when XService is already running. On API 26+ it must use
     * startForegroundService, which obliges XService to call startForeground soon after; XService
     * does that from onStartCommand.
     */
    fun start() {
        val isrunning=isMyServiceRunning(XService::class.java)
        if (!isrunning) {
            // The flag is written before the start attempt and cleared again if starting fails.
            CoreApplication.instance.tinyDB.putBoolean("IS_ON", true)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CoreApplication.instance.applicationContext.startForegroundService(
                        Intent(CoreApplication.instance.applicationContext, XService::class.java)
                    )
                } else {
                    CoreApplication.instance.applicationContext.startService(
                        Intent(CoreApplication.instance.applicationContext, XService::class.java)
                    )
                }
            } catch (e: Exception) {
                // A refused start, such as an IllegalStateException for a start from the
                // background, is logged and the flag is set back to false.
                e.printStackTrace()
                CoreApplication.instance.tinyDB.putBoolean("IS_ON", false)
            }

        }
    }


    fun stop() {
        val isrunning=isMyServiceRunning(XService::class.java)
        if (isrunning) {
            CoreApplication.instance.tinyDB.putBoolean("IS_ON", false)
            CoreApplication.instance.applicationContext.stopService(
                Intent(CoreApplication.instance.applicationContext, XService::class.java)
            )
        }
    }


    /**
     * Matches by fully qualified class name; Integer.MAX_VALUE puts no cap on how many running
     * services are listed. On newer Android releases the list holds only the caller's own
     * services, which still includes XService.
     */
    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager =
            CoreApplication.instance.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

}
