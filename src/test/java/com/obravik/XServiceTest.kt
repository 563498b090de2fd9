/*
 * Checks XService. Starting it must put it in the foreground with a notification, and headset plug
 * broadcasts must make it dispatch the media keys named by MUSIC_ACTION_PLUG_IN and
 * MUSIC_ACTION_PLUG_OUT in the app's store. plug sends one android.intent.action.HEADSET_PLUG
 * broadcast and returns only the key events the audio shadow recorded after it, so each assertion
 * sees a single plug's effect.
 */
package com.obravik

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import com.obravik.app.R
import com.obravik.service.XService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun plug(state: Int?): List<Pair<Int, Int>> {
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val before = audio.dispatchedMediaKeyEvents.size
        // The state extra is left out when state is null, and the test expects no key for that
        // case. Following the broadcast's convention, 1 means plugged in and 0 means unplugged.
        app.sendBroadcast(Intent("android.intent.action.HEADSET_PLUG").apply { state?.let { putExtra("state", it) } })
        idle()
        return audio.dispatchedMediaKeyEvents.drop(before).map { it.keyCode to it.action }
    }

    /**
     * One press is a down event followed by an up event for the same key code, the pair each
     * handled plug is expected to dispatch.
     */
    private fun press(keyCode: Int) = listOf(keyCode to KeyEvent.ACTION_DOWN, keyCode to KeyEvent.ACTION_UP)

    @Test
    fun runsInTheForegroundWithItsNotification() {
        val service = Robolectric.buildService(XService::class.java, Intent(app, XService::class.java))
            .create().startCommand(0, 1).get()
        // Reads the notification passed to startForeground through the service's shadow.
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        assertEquals(app.getString(R.string.app_name), notification.contentTitle)
        assertEquals("is running", notification.contentText)
    }

    @Test
    fun plugStatesSendTheStoredMediaKeys() {
        // A second start request must not register the receiver again
        Robolectric.buildService(XService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        // The values are written after the service has started, so the expectations below require
        // them to be read on each broadcast rather than once at start.
        db.putString("MUSIC_ACTION_PLUG_IN", "PLAY")
        db.putString("MUSIC_ACTION_PLUG_OUT", "PAUSE")
        assertEquals(press(KeyEvent.KEYCODE_MEDIA_PLAY), plug(1))
        assertEquals(press(KeyEvent.KEYCODE_MEDIA_PAUSE), plug(0))
        // Changing plug-out to STOP between broadcasts is expected to change the dispatched key at
        // once.
        db.putString("MUSIC_ACTION_PLUG_OUT", "STOP")
        assertEquals(press(KeyEvent.KEYCODE_MEDIA_STOP), plug(0))
        assertEquals(emptyList<Pair<Int, Int>>(), plug(null))
        // NONE is expected to dispatch nothing.
        db.putString("MUSIC_ACTION_PLUG_IN", "NONE")
        assertEquals(emptyList<Pair<Int, Int>>(), plug(1))
    }
}
