/*
 * Robolectric tests for the launch path: the splash started from the launcher intent, its open
 * counter and its choice between intro and main screen, the remote-config timeout timer, and the
 * intro's exit buttons. Stored values under keys such as INTRO, COUNTER and STARTED are seeded
 * before a launch or checked after it.
 */
package com.obravik

import android.content.Intent
import android.widget.Button
import com.obravik.app.IntroActivity
import com.obravik.app.LogoActivity
import com.obravik.app.LogoActivityRemoteConfigTimer
import com.obravik.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Starts LogoActivity with the package's launcher intent and runs it through setup, so create,
     * start and resume have run before the test looks at it.
     */
    private fun launcher(): LogoActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LogoActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Class name of the next activity this one started, or null when none is queued; each call
     * removes that entry from the queue.
     */
    private fun LogoActivity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun firstRunStoresDefaultsCountsAndOpensIntro() {
        // These values already hold before any launch, so they are set up at application start,
        // not by the splash.
        listOf("MUSIC_ACTION_PLUG_IN", "MUSIC_ACTION_PLUG_OUT", "BLUETOOTH_ACTION_PLUG_IN", "BLUETOOTH_ACTION_PLUG_OUT")
            .forEach { assertEquals("NONE", db.getString(it)) }
        assertTrue(db.getBoolean("STARTED"))
        val logo = launcher()
        assertEquals(2, db.getInt("COUNTER"))
        // With no INTRO stored, the splash opens IntroActivity and finishes itself.
        assertEquals(IntroActivity::class.java.name, logo.next())
        assertTrue(logo.isFinishing)
    }

    @Test
    fun storedIntroOpensMainAndCounterPast100GoesBackTo10() {
        db.putBoolean("INTRO", true)
        // Seeding 100 makes this launch push the counter past 100, and the stored value becomes
        // 10.
        db.putInt("COUNTER", 100)
        val logo = launcher()
        assertEquals(10, db.getInt("COUNTER"))
        assertEquals(MainActivity::class.java.name, logo.next())
    }

    @Test
    fun remoteConfigTimeoutOpensNextScreenAfterFiveSeconds() {
        val logo = launcher()
        // Drains the start made by launcher(), so the later check sees only what the timer opens.
        logo.next()
        val isTimeout = Ref.BooleanRef()
        LogoActivityRemoteConfigTimer(isTimeout, logo).start()
        // After 4 of the 5 seconds, onFinish has not run yet.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertFalse(isTimeout.element)
        // The fifth second fires onFinish, which sets the flag and opens the next screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(isTimeout.element)
        // INTRO is not stored in this test, so the timer's openNextScreen lands on IntroActivity.
        assertEquals(IntroActivity::class.java.name, logo.next())
    }

    @Test
    fun introSkipOrDoneStoresIntroAndOpensMain() {
        // Two paths: Skip alone, or Next then Done. Each starts from INTRO reset to false and a
        // fresh IntroActivity.
        for (path in listOf(listOf("Skip"), listOf("Next", "Done"))) {
            db.putBoolean("INTRO", false)
            val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            val root = intro.window.decorView
            // Buttons are found by their label text in the window's view tree.
            path.forEach { label -> root.find { it is Button && it.text == label }!!.performClick(); idle() }
            assertTrue(db.getBoolean("INTRO"))
            // Both paths must store INTRO, open MainActivity and finish the intro.
            val next: Intent = shadowOf(intro).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component?.className)
            assertTrue(intro.isFinishing)
        }
    }
}
