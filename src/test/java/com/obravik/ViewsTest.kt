/*
 * Checks two custom views on their own, each built with a launched MainActivity as context.
 * AppView should load an icon through Picasso, show its name and open a market link when clicked.
 * SubscriptionPlanView should show its texts, discount and selection. Picasso decodes the icon off
 * the main thread, so the first test sleeps and idles the looper in turns until the drawable
 * arrives.
 */
package com.obravik

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obravik.app.AppView
import com.obravik.app.R
import com.obravik.model.AppModel
import com.obravik.payment.SubscriptionPlanView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ViewsTest {

    @Test
    fun appViewShowsIconAndNameAndOpensItsStorePage() {
        // Picasso gets its context from PicassoProvider, which Robolectric does not create from
        // the manifest, so it is set up here before any image loads.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val main = launchMain()
        val icon = File("src/main/res/drawable/ic_headset.png")
        val view = AppView(main).apply { setData(AppModel(icon.toURI().toString(), "Pro", "com.example.pro")) }
        assertEquals("Pro", view.findViewById<TextView>(R.id.tvName).text)
        val image = view.findViewById<ImageView>(R.id.ivIcon)
        // Polls at most 50 rounds of 50 ms each, about 2.5 seconds, for the background load to be
        // delivered to the ImageView.
        for (i in 0 until 50) {
            if (image.drawable != null) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertNotNull(image.drawable)
        view.performClick()
        assertEquals("market://details?id=com.example.pro", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun planRowShowsItsOfferAndSelection() {
        val row = SubscriptionPlanView(launchMain())
        val view = { id: Int -> row.findViewById<View>(id) }
        // A discount of "10" is expected to be shown as "10% off".
        row.setData("Yearly", "$9", "/year", "10")
        assertEquals(listOf("Yearly", "$9", "/year", "10% off"),
            listOf(R.id.tvTitle, R.id.tvPrice, R.id.tvTime, R.id.tvDiscount).map { (view(it) as TextView).text.toString() })
        // A null discount is expected to hide the discount view entirely.
        row.setData("Monthly", "$1", "/month", null)
        assertEquals(View.GONE, view(R.id.tvDiscount).visibility)
        row.isSelected = true
        assertTrue(view(R.id.ivRadioBtn).isSelected)
        // viewOnly hides the radio button, which matches the single read-only row the subscribed
        // sheet in PurchaseTest expects.
        row.viewOnly()
        assertEquals(View.GONE, view(R.id.ivRadioBtn).visibility)
    }
}
