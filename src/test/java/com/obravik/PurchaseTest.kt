/*
 * Drives MainActivity's purchase flow under Robolectric. Each test seeds PaymentManager with
 * products and owned ids through handToPayment, launches MainActivity and opens the remove-ads
 * sheet through the purchase menu item. It then checks what the menu and sheet show. Billing
 * replies are injected by calling PaymentManager.onPurchasesUpdated directly, and the main looper
 * is idled afterwards so posted UI work has run before the latest dialog is read.
 */
package com.obravik

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.children
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.obravik.app.LogoActivity
import com.obravik.app.MainActivity
import com.obravik.app.R
import com.obravik.base.BaseBottomSheetDialog
import com.obravik.payment.InAppPurchaseDialogFragment
import com.obravik.payment.PaymentManager
import com.obravik.payment.SubscriptionDialogFragment
import com.obravik.payment.SubscriptionPlanView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * Ids beginning with "sub" make product build subscription offers, and the tests below expect
     * one row per plan in this order: month, six months, year.
     */
    private val plans = listOf(product("sub_month", "$1"), product("sub_semiannual", "$5"), product("sub_year", "$9"))

    /**
     * PaymentManager is a shared singleton, so it is emptied after every test to keep one test's
     * products and ownership from leaking into the next.
     */
    @After
    fun reset() = handToPayment()

    /**
     * Builds the options menu without a toolbar. It inflates menu_main into a throwaway
     * PopupMenu's menu and runs onPrepareOptionsMenu on it, so the item's visibility and title
     * reflect PaymentManager's state at the moment of the call.
     */
    private fun MainActivity.purchaseItem() = PopupMenu(this, binding.root).menu.let {
        menuInflater.inflate(R.menu.menu_main, it)
        onPrepareOptionsMenu(it)
        it.findItem(R.id.action_purchase)
    }

    private fun MainActivity.openRemoveAds(): BaseBottomSheetDialog<*> {
        // The sheet is shown by a fragment transaction, and commit() only runs when the main
        // looper does, so idling must come before the lookup by tag or the cast would meet null.
        shadowOf(this).clickMenuItem(R.id.action_purchase)
        idle()
        return supportFragmentManager.findFragmentByTag("RemoveAdsDialog") as BaseBottomSheetDialog<*>
    }

    private fun respond(code: Int) {
        // Replays Play's answer to a launched purchase: a result carrying only a response code,
        // with a null purchase list.
        PaymentManager.instance.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), null)
        idle()
    }

    @Test
    fun menuItemFollowsPlanAndPurchase() {
        val main = launchMain()
        val removeAds = product("remove_ads", "$2")
        val owned = mapOf("inapp" to listOf("remove_ads"))
        // Each case pairs a PaymentManager state with the expected item title, or with null when
        // the item must be hidden. Owning remove_ads hides the item whether or not the product is
        // loaded, while an owned subscription keeps it shown as "Subscription".
        val cases = listOf<Pair<() -> Unit, String?>>(
            { handToPayment() } to "Remove ads",
            { handToPayment(inApp = removeAds) } to "Remove ads",
            { handToPayment(inApp = removeAds, owned = owned) } to null,
            { handToPayment(owned = owned) } to null,
            { handToPayment(plans, owned = mapOf("subs" to listOf("sub_year"))) } to "Subscription"
        )
        for ((hand, title) in cases) {
            // Each handToPayment call overwrites all three of PaymentManager's fields, so no case
            // inherits the previous one's state.
            hand()
            val item = main.purchaseItem()
            assertEquals(title != null, item.isVisible)
            if (title != null) assertEquals(title, item.title)
        }
    }

    @Test
    fun subscriptionDialogShowsEmptyState() {
        val dialog = launchMain().openRemoveAds() as SubscriptionDialogFragment
        val stack = dialog.binding.stackLayout
        // With nothing loaded, the stack is expected to hold exactly two children, with only the
        // second one visible.
        assertEquals(listOf(false, true), stack.children.map { it.visibility == View.VISIBLE }.toList())
    }

    @Test
    fun plansShowNamesAndDiscountsAndPayingBroadcastsTheFailure() {
        handToPayment(plans)
        val main = launchMain()
        val dialog = main.openRemoveAds() as SubscriptionDialogFragment
        val rows = dialog.binding.insertPoint.children.map { it as SubscriptionPlanView }.toList()
        // Gives null for a hidden text view, so a plan without a discount compares as null rather
        // than as whatever text the view still holds.
        val text = { row: View, id: Int -> row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null } }
        assertEquals(listOf("/month", "/6 months", "/year"), rows.map { text(it, R.id.tvTime) })
        assertEquals(listOf(null, "3% off", "10% off"), rows.map { text(it, R.id.tvDiscount) })
        assertEquals("$5", text(rows[1], R.id.tvPrice))

        // Selecting the yearly row and then the six-month row must leave only the second one
        // selected, so selecting a row clears the others.
        rows[2].performClick()
        rows[1].performClick()
        assertEquals(listOf(false, true, false), rows.map { it.findViewById<View>(R.id.ivRadioBtn).isSelected })
        dialog.binding.btnPayment.performClick()
        idle()
        // No Play Store here: the flow cannot launch, and BaseActivity shows the failure sheet
        assertEquals(main.getString(R.string.purchase_unsuccess), latestDialog().text(R.id.tvMessage))
    }

    @Test
    fun subscribedShowsTheCurrentPlanOnly() {
        handToPayment(plans, owned = mapOf("subs" to listOf("sub_semiannual")))
        val dialog = launchMain().openRemoveAds() as SubscriptionDialogFragment
        // Owning sub_semiannual is expected to make the sheet read-only. It shows the title
        // "Subscription" and no pay button. It holds one row for the owned plan, titled with the
        // product's name (product gives the same value for name and id), with its radio button
        // gone.
        assertEquals("Subscription", dialog.binding.tvTitle.text)
        assertFalse(dialog.binding.btnPayment.isShown)
        val row = dialog.binding.insertPoint.getChildAt(0)
        assertEquals(1, dialog.binding.insertPoint.childCount)
        assertEquals("sub_semiannual", row.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivRadioBtn).visibility)
    }

    @Test
    fun oneTimeProductOpensTheInAppDialog() {
        handToPayment(inApp = product("remove_ads", "$2"))
        val dialog = launchMain().openRemoveAds() as InAppPurchaseDialogFragment
        // A one-time product with no subscriptions makes the purchase item open
        // InAppPurchaseDialogFragment instead, and its first row shows the formatted price.
        assertEquals("$2", dialog.binding.insertPoint.getChildAt(0).findViewById<TextView>(R.id.tvPrice).text)
    }

    @Test
    fun purchaseOkShowsSuccessAndRestartsFromTheLauncher() {
        val main = launchMain()
        // OK must bring up the success sheet. The USER_CANCELED that follows must not put up
        // another dialog, and assertSame checks this by identity.
        respond(BillingResponseCode.OK)
        val sheet = latestDialog()
        assertEquals(main.getString(R.string.purchase_success), sheet.text(R.id.tvMessage))
        respond(BillingResponseCode.USER_CANCELED)
        assertSame(sheet, latestDialog())
        sheet.findViewById<View>(R.id.btnOK).performClick()
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(LogoActivity::class.java.name, restart.component?.className)
        // Pressing OK on the success sheet is expected to start LogoActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finish MainActivity.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun anotherCodeShowsFailure() {
        val main = launchMain()
        // A code other than OK, here USER_CANCELED, is expected to show the failure message on a
        // fresh MainActivity.
        respond(BillingResponseCode.USER_CANCELED)
        assertEquals(main.getString(R.string.purchase_unsuccess), latestDialog().text(R.id.tvMessage))
    }
}
