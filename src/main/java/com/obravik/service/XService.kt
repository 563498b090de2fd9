/*
 * Runs as a foreground service that listens for headset plug broadcasts for as long as it is
 * alive, and turns each plug-in or plug-out into user-chosen actions. onCreate fetches the audio
 * manager and registers the receiver, onStartCommand posts the ongoing notification and enters the
 * foreground, and onDestroy unregisters the receiver. The receiver reads the "state" extra and
 * calls executeCMD, which looks up the stored music and Bluetooth choices in tinyDB and then sends
 * simulated media key presses or switches the Bluetooth adapter.
 */
package com.obravik.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import com.obravik.CoreApplication
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.constance.BLUETOOTH
import com.obravik.constance.MUSIC
import com.obravik.utils.LogUtil

class XService : Service() {
    private lateinit var mAudioManager: AudioManager
    private val TAG = "XService"
    private  var mNotificationManager: NotificationManager? = null
    /**
     * Shared by createNotificationChannel and the builder in createNotification, so the
     * notification is posted to the channel created just before it.
     */
    private  val CHANNEL_ID = "sample_xservice_headphone_channel"
    private  val NOTIFICATION_ID = 45232
    private  var mBuilder: NotificationCompat.Builder? = null
    private  var mNotification: Notification? = null
    /**
     * HEADSET_PLUG is a sticky broadcast, so registering for it delivers the last known plug state
     * at once, and executeCMD can run as soon as the service is created.
     */
    private val mIntentFilter =
        IntentFilter("android.intent.action.HEADSET_PLUG")

       /**
        * The flag picks the key set: true reads "MUSIC_ACTION_PLUG_IN" and
        * "BLUETOOTH_ACTION_PLUG_IN", false reads the PLUG_OUT keys. Stored values are compared
        * with the enum names through toString, so a stored "PAUSE" calls pauseMusic, and a value
        * matching no name does nothing.
        */
       private fun executeCMD(isPlugin:  Boolean) {

        if (isPlugin) {
            val MUSIC_ACTION = CoreApplication.instance.tinyDB.getString("MUSIC_ACTION_PLUG_IN")
            val BLUETOOTH_ACTION =
                CoreApplication.instance.tinyDB.getString("BLUETOOTH_ACTION_PLUG_IN")

            LogUtil.d("MUSIC: $MUSIC_ACTION")
            LogUtil.d("BLUETOOTH: $BLUETOOTH_ACTION")

            if (MUSIC_ACTION != MUSIC.NONE.toString()) {
                if (MUSIC_ACTION == MUSIC.PLAY.toString()) {
                    playMusic()
                } else if (MUSIC_ACTION == MUSIC.PAUSE.toString()) {
                    pauseMusic()
                } else if (MUSIC_ACTION == MUSIC.STOP.toString()) {
                    stopMusic()
                }
            }

            // Bluetooth actions run only on API 28 and below; on newer releases the stored
            // Bluetooth choice is read and logged but not applied.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (BLUETOOTH_ACTION != BLUETOOTH.NONE.toString()) {
                    if (BLUETOOTH_ACTION == BLUETOOTH.ON.toString()) {
                        try {
                            // getDefaultAdapter returns null on a device without Bluetooth, hence
                            // the safe call; any exception from enable is caught and ignored.
                            val btAdapter = BluetoothAdapter.getDefaultAdapter()
                            btAdapter?.enable()
                        } catch (e: Exception) {
                        }

                    } else if (BLUETOOTH_ACTION == BLUETOOTH.OFF.toString()) {
                        try {
                            val btAdapter = BluetoothAdapter.getDefaultAdapter()
                            btAdapter?.disable()
                        } catch (e: Exception) {
                        }

                    }
                }
            }
        } else {
            val MUSIC_ACTION = CoreApplication.instance.tinyDB.getString("MUSIC_ACTION_PLUG_OUT")
            val BLUETOOTH_ACTION =
                CoreApplication.instance.tinyDB.getString("BLUETOOTH_ACTION_PLUG_OUT")
            LogUtil.d("MUSIC_PLUG_OUT: $MUSIC_ACTION")
            LogUtil.d("BLUETOOTH_PLUG_OUT: $BLUETOOTH_ACTION")
            if (MUSIC_ACTION != MUSIC.NONE.toString()) {
                if (MUSIC_ACTION == MUSIC.PLAY.toString()) {
                    playMusic()

                } else if (MUSIC_ACTION == MUSIC.PAUSE.toString()) {
                    pauseMusic()

                } else if (MUSIC_ACTION == MUSIC.STOP.toString()) {
                    stopMusic()

                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (BLUETOOTH_ACTION != BLUETOOTH.NONE.toString()) {

                    if (BLUETOOTH_ACTION == BLUETOOTH.ON.toString()) {
                        // Unlike the plug-in branch, this path has no try around enable and
                        // disable, so an exception here reaches onReceive.
                        val btAdapter = BluetoothAdapter.getDefaultAdapter()
                        btAdapter?.enable()
                    } else if (BLUETOOTH_ACTION == BLUETOOTH.OFF.toString()) {
                        val btAdapter = BluetoothAdapter.getDefaultAdapter()
                        btAdapter?.disable()
                    }
                }
            }
        }
    }


    /**
     * Only started, never bound, so binding requests get no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs on every start request. A service started with startForegroundService must call
     * startForeground quickly. START_STICKY has the system recreate the service after it is killed,
     * passing a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        // Every start request rebuilds the notification and reposts it under the same
        // NOTIFICATION_ID, so repeated starts update the one notification instead of adding more.
        createNotification()
        return Service.START_STICKY
    }

    /**
     * Runs once per service instance, before the first onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()

        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Set before the receiver that uses it is registered, once per service instance.
        mAudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Registered after mAudioManager is set, because the sticky delivery can reach playMusic
        // and the other key methods right away.
        registerReceiver(broadCastReceiver, mIntentFilter)

    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadCastReceiver)
    }


    /**
     * A missing "state" extra gives -1 and falls into the empty else branch, like any value other
     * than 0 or 1.
     */
    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {

                LogUtil.d(intent.toString())
                val state = intent.getIntExtra("state", -1)

                // 0 = headset unplugged, 1 = headset plugged in
                when (state) {
                    0 -> {
                        executeCMD(false)
                    }
                    1 -> {
                        executeCMD( true)
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * The channel is created first because, on API 26+, a notification posted to a channel that
     * does not exist is not shown. Ongoing and not auto-cancel keep it from being swiped or
     * dismissed when tapped.
     */
    private  fun createNotification() {
        Log.d(TAG, "#createNotification")
        createNotificationChannel()
        mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("is running")
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_headset)
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents in apps targeting API 31+. The request
        // code is the current time cut down to Int, and tapping the notification opens
        // MainActivity.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        mBuilder?.setContentIntent(pendingIntent)
        mNotification = mBuilder?.build()
        // Called from onStartCommand, which meets the startForeground deadline that
        // startForegroundService in ServiceController sets.
        startForeground(NOTIFICATION_ID, mNotification)
    }

    private  fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.app_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(channel)
        }
    }


     /**
      * A down event followed by an up event with the same timestamps makes one complete button
      * press, which the system sends to the active media session. This needs mAudioManager, which
      * is set in onCreate.
      */
     fun playMusic() {
        LogUtil.d("play music")
        val eventtime = SystemClock.uptimeMillis()
        val downEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
        mAudioManager.dispatchMediaKeyEvent(downEvent)
        val upEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
        mAudioManager.dispatchMediaKeyEvent(upEvent)
    }

    /**
     * Same down-then-up press as playMusic, with KEYCODE_MEDIA_PAUSE.
     */
    fun pauseMusic() {
        LogUtil.d("pause music")
        val eventtime = SystemClock.uptimeMillis()
        val downEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
        mAudioManager.dispatchMediaKeyEvent(downEvent)
        val upEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
        mAudioManager.dispatchMediaKeyEvent(upEvent)
    }

    /**
     * Same press sequence with KEYCODE_MEDIA_STOP; how a player handles a stop differs from one
     * app to another.
     */
    fun stopMusic() {
        LogUtil.d("stop music")
        val eventtime = SystemClock.uptimeMillis()
        val downEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 0)
        mAudioManager.dispatchMediaKeyEvent(downEvent)
        val upEvent =
            KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP, 0)
        mAudioManager.dispatchMediaKeyEvent(upEvent)
    }


}
