/*
 * Holds shared helpers for the Robolectric tests: shortcuts to the app's key-value store, the main
 * looper, a launched MainActivity and the latest dialog. It also holds builders that fake Play
 * billing data. product builds ProductDetails from JSON through the class's non-public String
 * constructor, and handToPayment writes PaymentManager's private fields by reflection, so both
 * break if those names change.
 */
package com.obravik

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.obravik.app.MainActivity
import com.obravik.payment.PaymentManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val db get() = CoreApplication.instance.tinyDB

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Idling after setup lets work posted during creation run before a test inspects the activity.
 */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The first view in this tree that matches. */
fun View.find(matches: (View) -> Boolean): View? = if (matches(this)) this else (this as? ViewGroup)
    ?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(matches) } }

/** Test-only: a product as Play describes it; its name is its id. */
fun product(id: String, price: String): ProductDetails {
    // Chooses the offer by the id alone. product("sub_year", "$9") yields type subs with one
    // pricing phase priced $9 and an offer token. Any id not starting with "sub" becomes an inapp
    // product with a one-time offer.
    val offer = if (id.startsWith("sub")) {
        """"type":"subs","subscriptionOfferDetails":[{"offerIdToken":"t","pricingPhases":[{"formattedPrice":"$price"}]}]"""
    } else {
        """"type":"inapp","oneTimePurchaseOfferDetails":{"formattedPrice":"$price"}"""
    }
    // The billing library offers no public way to build ProductDetails, so the String constructor
    // is opened by reflection. Name and id get the same value.
    return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        .newInstance("""{"productId":"$id","name":"$id","description":"about $id",$offer}""")
}

/** Test-only: hands PaymentManager what Play would answer; called with no values it resets it. */
fun handToPayment(
    subscriptions: List<ProductDetails> = emptyList(),
    inApp: ProductDetails? = null,
    owned: Map<String, List<String>> = emptyMap()
) {
    val field = { name: String -> PaymentManager::class.java.getDeclaredField(name).apply { isAccessible = true } }
    field("subscriptionList").set(PaymentManager.instance, subscriptions)
    field("inAppProduct").set(PaymentManager.instance, inApp)
    @Suppress("UNCHECKED_CAST")
    (field("ownedProducts").get(PaymentManager.instance) as HashMap<String, List<String>>).apply {
        // The owned map is cleared and refilled in place rather than replaced, so it stays the
        // same HashMap object PaymentManager holds. Called without owned, it ends up empty.
        clear()
        putAll(owned)
    }
}
