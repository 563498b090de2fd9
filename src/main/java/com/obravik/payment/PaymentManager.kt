/*
 * Holds the app's one billing connection. init builds the client and must run before
 * connectToGoogleBilling, which on success starts four asynchronous queries that fill the
 * subscription list, the one-time product and the owned product ids. Purchases started by
 * buyProduct come back through onPurchasesUpdated, which acknowledges new purchases, re-reads
 * ownership and broadcasts the response code; a launch failure is broadcast directly. Each list is
 * filled only when its own query succeeds, so readers see empty or null values until then.
 */
package com.obravik.payment

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.obravik.base.BaseActivity
import com.obravik.utils.LogUtil

/**
 * Google Play billing: the subscription plans, the one-time remove-ads product and the user's
 * purchases. Every purchase result is broadcast to BaseActivity.
 */
class PaymentManager private constructor() : PurchasesUpdatedListener {
    /**
     * The JVM initializes Holder on the first read of instance, so the singleton is created lazily
     * and only once.
     */
    private object Holder {
        val INSTANCE = PaymentManager()
    }

    companion object {
        @JvmStatic
        val instance: PaymentManager
            get() = Holder.INSTANCE

        // Product ids; SubscriptionDialogFragment names the plans from "month" and "semiannual"
        val SUBSCRIPTION_IDS = listOf("sub_month", "sub_semiannual", "sub_year")
        const val REMOVE_ADS_ID = "remove_ads"
    }

    /**
     * Both lateinit fields throw if they are used before init.
     */
    private lateinit var application: Application
    private lateinit var billingClient: BillingClient

    /**
     * Replaced whole by each successful SUBS query; it stays empty if that query fails.
     */
    var subscriptionList: List<ProductDetails> = emptyList()
        private set
    /**
     * First result of the INAPP query for REMOVE_ADS_ID; null until that query succeeds, or when
     * the store returns nothing.
     */
    var inAppProduct: ProductDetails? = null
        private set

    // Product ids of the active purchases, by product type
    private val ownedProducts = HashMap<String, List<String>>()

    // The ProductDetails of the active subscription
    val currentPlan: ProductDetails?
        get() = subscriptionList.find { ownedProducts[ProductType.SUBS]?.contains(it.productId) == true }

    // The store sells the one-time product
    val isInAppPurchaseActive: Boolean
        get() = inAppProduct != null

    /**
     * True if either product type has an active purchase. For example, empty SUBS and an INAPP
     * list of remove_ads give true. A type whose last query failed keeps its previous entry.
     */
    fun isPurchased(): Boolean = ownedProducts.values.any { it.isNotEmpty() }

    /**
     * Pending purchases are enabled on the builder; ownership only counts them once they become
     * PURCHASED.
     */
    fun init(application: Application) {
        this.application = application
        billingClient = BillingClient.newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Calls back once with the connection result, whatever it is.
     */
    fun connectToGoogleBilling(onResult: (BillingResult) -> Unit) {
        // answered makes onResult fire at most once, so a disconnect after setup has finished is
        // dropped.
        var answered = false
        val answer = { result: BillingResult ->
            if (!answered) {
                answered = true
                onResult(result)
            }
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // The four queries run asynchronously and may finish after onResult has fired, so
                // a caller cannot assume the lists are filled when it is called back.
                if (result.responseCode == BillingResponseCode.OK) {
                    queryProducts(ProductType.SUBS, SUBSCRIPTION_IDS) { subscriptionList = it }
                    queryProducts(ProductType.INAPP, listOf(REMOVE_ADS_ID)) { inAppProduct = it.firstOrNull() }
                    queryPurchases(ProductType.SUBS)
                    queryPurchases(ProductType.INAPP)
                }
                answer(result)
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect before setup finishes is reported as SERVICE_DISCONNECTED; nothing
                // here reconnects.
                answer(BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build())
            }
        })
    }

    private fun queryProducts(type: String, ids: List<String>, onResult: (List<ProductDetails>) -> Unit) {
        // One entry per id, all of the same type, sent in a single request.
        val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { result, list ->
            LogUtil.d("$type ${result.responseCode} ${list.size}")
            // On failure the callback is skipped, so the previous value stays.
            if (result.responseCode == BillingResponseCode.OK) onResult(list)
        }
    }

    private fun queryPurchases(type: String) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) {
                // Keeps only PURCHASED entries, dropping pending ones, and flattens each
                // purchase's product ids. For example, a bought sub_month and a pending sub_year
                // store only sub_month under SUBS.
                ownedProducts[type] = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.flatMap { it.products }
            }
        }
    }

    fun buyProduct(activity: Activity, productDetails: ProductDetails) {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).apply {
            // A subscription needs an offer token, and the first offer is used. One-time products
            // have no subscriptionOfferDetails, so no token is set for them.
            productDetails.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) }
        }.build()
        val result = billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build()
        )
        // When the flow launches, its result arrives later in onPurchasesUpdated; only a launch
        // failure is broadcast from here.
        if (result.responseCode != BillingResponseCode.OK) broadcast(result.responseCode)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK) {
            // Play expects new purchases to be acknowledged. Only completed purchases that are not
            // yet acknowledged are sent, and the result is only logged.
            purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }?.forEach {
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                ) { ack -> LogUtil.d("acknowledge ${ack.responseCode}") }
            }
            // Ownership is re-read from the store instead of taken from purchases. isPurchased
            // therefore changes only when these queries finish, which is after the broadcast
            // below.
            queryPurchases(ProductType.SUBS)
            queryPurchases(ProductType.INAPP)
        }
        // Every outcome is broadcast, including cancellations and errors.
        broadcast(result.responseCode)
    }

    /**
     * Receivers registered with LocalBroadcastManager for INTENT_FILTER_BUY_PRODUCT get the code
     * under PURCHASE_RESPONSE_CODE. This needs the application set by init.
     */
    private fun broadcast(responseCode: Int) {
        LocalBroadcastManager.getInstance(application).sendBroadcast(
            Intent(BaseActivity.INTENT_FILTER_BUY_PRODUCT).putExtra(BaseActivity.PURCHASE_RESPONSE_CODE, responseCode)
        )
    }
}
