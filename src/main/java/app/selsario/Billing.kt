/*
 * Connects to Google Play Billing for one one-time in-app product and publishes its localized
 * price and a busy flag as StateFlows. Every purchase is checked by the server before it is
 * acknowledged. start must run first: it builds the client, and once setup succeeds, load fetches
 * product details and then calls restore. buy opens the purchase flow, and Play answers through
 * onPurchases, which sends purchased items to verify and reports pending or failed states through
 * problem. verify calls Core's store_verify on IO, acknowledges the token, and always clears busy
 * and calls Core.refresh.
 */
package app.selsario

import android.app.Activity
import android.content.Context
import android.os.Build
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Google Play billing for the one-time internet-sync purchase.
 * Only active when `fromPlay` answers true. A purchase is verified with the
 * server first and the token is acknowledged only after that.
 */
object Billing {
    /**
     * Product id requested in load and matched against each purchase's products in restore.
     */
    const val PRODUCT = "internet_sync"

    /**
     * Null until start builds it, and a non-null client makes later start calls return early.
     * load, restore and buy silently do nothing while it is null.
     */
    private var client: BillingClient? = null
    /**
     * Set by load, and stays null if Play returns no details. While it is null, buy only posts a
     * problem message.
     */
    private var product: ProductDetails? = null
    /**
     * Coroutines launched from the setup callback and the purchase listener run on Main. The
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _price = MutableStateFlow<String?>(null)
    /** Localized price text once Play answers. */
    val price: StateFlow<String?> = _price
    private val _busy = MutableStateFlow(false)
    /** True while a purchase/verification round-trip is in flight. */
    val busy: StateFlow<Boolean> = _busy
    /** Failure/pending notice for the paywall sheet. */
    val problem = MutableStateFlow<String?>(null)

    /** True when this build was installed from Google Play, or when the
     * `EFP_EDITION=play` environment override is set. */
    fun fromPlay(ctx: Context): Boolean {
        return try {
            // getInstallSourceInfo exists from API 30. Older versions fall back to the deprecated
            // getInstallerPackageName.
            val installer = if (Build.VERSION.SDK_INT >= 30) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
            }
            // A null installer, as for a sideloaded build, compares false here, so only the
            // environment override can still enable billing.
            installer == "com.android.vending" || System.getenv("EFP_EDITION") == "play"
        } catch (_: Exception) {
            false
        }
    }

    /** Connect to Billing once, only for Play installs. */
    fun start(ctx: Context) {
        // Running it again, or on a non-Play install, does nothing.
        if (client != null || !fromPlay(ctx)) return
        client = BillingClient.newBuilder(ctx.applicationContext)
            .setListener { r, purchases -> onPurchases(r, purchases) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .enableAutoServiceReconnection()
            .build()

        // Setup is asynchronous. If the result is not OK, nothing loads, price stays null and buy
        // reports that Play isn't ready.
        client!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    scope.launch { load() }
                }
            }
            // Reconnection is left to enableAutoServiceReconnection on the builder.
            override fun onBillingServiceDisconnected() { /* auto-reconnect */ }
        })
    }

    private suspend fun load() {
        val c = client ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            ).build()
        val result = c.queryProductDetails(params)
        // Only one product is requested, so the first entry is the whole answer.
        product = result.productDetailsList?.firstOrNull()
        _price.value = product?.oneTimePurchaseOfferDetails?.formattedPrice
        restore() // also verify purchases that already exist
    }

    /** Verify any existing internet-sync purchase (restore / heal path). */
    suspend fun restore() {
        val c = client ?: return
        val result = c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(),
        )
        // This is checked after the query. When the snapshot already shows internet, nothing is
        // verified or acknowledged here.
        if (Core.snap.value.internet) return // server already grants it
        // Pending purchases are skipped until Play marks them PURCHASED.
        result.purchasesList
            .filter { it.products.contains(PRODUCT) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .forEach { verify(it) }
    }

    /** Launch the Play purchase flow for the signed-in owner. */
    fun buy(activity: Activity) {
        val c = client ?: return
        val pd = product ?: run { problem.value = "Google Play isn't ready yet. Try again in a moment."; return }
        // Cleared later by onPurchases or verify, or right below if the flow fails to launch.
        _busy.value = true
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build(),
                ),
            )
            // Binds the purchase to the owner's account id.
            .setObfuscatedAccountId((Core.snap.value.account?.optString("id") ?: "").take(64))
            .build()
        val r = c.launchBillingFlow(activity, flow)
        // When the flow opens, busy stays true until Play calls onPurchases.
        if (r.responseCode != BillingClient.BillingResponseCode.OK) _busy.value = false
    }

    /**
     * Play's purchase listener. A null list is treated as empty.
     */
    private fun onPurchases(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                (purchases ?: emptyList()).forEach { p ->
                    when (p.purchaseState) {
                        // Each purchased item is verified in its own coroutine.
                        Purchase.PurchaseState.PURCHASED -> scope.launch { verify(p) }
                        Purchase.PurchaseState.PENDING -> {
                            _busy.value = false
                            problem.value = "Your payment is pending. Internet sync turns on as soon as Google Play confirms it."
                        }
                        else -> _busy.value = false
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> _busy.value = false
            // busy is cleared only after restore returns, which also covers a restore that finds
            // nothing to verify.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Already bought: heal the server grant from Play's record.
                scope.launch { restore(); _busy.value = false }
            }
            else -> {
                // An empty debugMessage falls back to the numeric code, giving text like "(code
                // N)".
                _busy.value = false
                problem.value = "Google Play couldn't complete the purchase (" +
                    (result.debugMessage.ifEmpty { "code ${result.responseCode}" }) + ")."
            }
        }
    }

    /** Hand the token to the server; acknowledge only after it was verified. */
    private suspend fun verify(p: Purchase) {
        try {
            withContext(Dispatchers.IO) {
                // If this call throws, the catch skips acknowledgement, so the purchase stays
                // unacknowledged.
                Core.call(
                    "store_verify",
                    mapOf("store" to "google", "key" to p.purchaseToken),
                )
            }
            // Purchases passed from restore may already be acknowledged, and for those only the
            // server call happens.
            if (!p.isAcknowledged) {
                client?.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build(),
                )
            }
        } catch (e: Exception) {
            // Shows the exception's message on the paywall, whether it came from the server call
            // or the acknowledgement.
            problem.value = e.message ?: "Internet sync didn't turn on."
        } finally {
            // Runs on success and failure alike, so the spinner stops and the snapshot picks up
            // any new grant.
            _busy.value = false
            Core.refresh()
        }
    }
}
