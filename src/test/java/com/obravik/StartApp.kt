/*
 * Follows the app's own chain of launches: each activity is built and set up from the intent the
 * previous one started, and the loop ends at the first activity that starts nothing, which is the
 * one drawn.
 */
package com.obravik

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start (README): launches the app under Robolectric as the phone's launcher does, lets it
 * move on from the splash, prints the activity on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs the main looper's posted work, so a startActivity made from a posted callback
            // is recorded before nextStartedActivity is read.
            ShadowLooper.idleMainLooper()
            intent = shadowOf(activity).nextStartedActivity
        }
        // If the package has no launch intent, the loop never runs, activity stays null and the !!
        // throws.
        val view = activity!!.window.decorView
        // createBitmap throws when the laid-out decor view has zero width or height, and NATIVE
        // graphics mode is what makes draw put real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("On screen: ${activity.javaClass.name} (target/screenshot.png)")
    }
}
