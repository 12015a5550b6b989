/*
 * Tests internet sync purchases under Robolectric: the installer check, the offer on a Play
 * install, and how each purchase result ends. The tests reach Billing's private client, _busy and
 * onPurchases by reflection, so renaming any of these breaks them. The purchase test calls
 * onPurchases directly with results it builds, then idles the main looper until busy clears.
 */
package app.selsario

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Sets both the installing and the initiating package to the same name.
     */
    private fun installedBy(installer: String) = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
    private fun field(name: String) = Billing::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Billing)

    @Test
    fun aPlayInstallIsOfferedInternetSyncAndToldPlayIsNotReady() {
        installedBy("com.android.vending")
        ActivityScenario.launch(MainActivity::class.java)
        val client = field("client")
        Billing.start(app)
        // A second start keeps the client that the activity's start made.
        assertSame(client, field("client"))
        // The billing client never becomes ready here, so the click ends with the not-ready
        // message, no price, and busy cleared.
        rule.onNodeWithText("Buy internet sync").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Google Play isn't ready yet. Try again in a moment.").fetchSemanticsNodes().isNotEmpty() }
        assertNull(Billing.price.value)
        assertFalse(Billing.busy.value)
    }

    @Test
    fun onlyPlayCountsAsTheInstaller() {
        installedBy("com.android.vending")
        assertTrue(Billing.fromPlay(app))
        installedBy("org.fdroid.fdroid")
        assertFalse(Billing.fromPlay(app))
    }

    @Test
    fun purchaseResultsEndUnpaid() {
        // The core is started for the purchase check and for the snapshot read at the end.
        Core.start(app)
        @Suppress("UNCHECKED_CAST") val busy = field("_busy") as MutableStateFlow<Boolean>
        val onPurchases = Billing::class.java.getDeclaredMethod("onPurchases", BillingResult::class.java, List::class.java).apply { isAccessible = true }
        fun play(code: Int, state: Int = 1): String? {
            busy.value = true
            Billing.problem.value = null
            // The state goes into the purchase JSON unchanged; the first assertion shows that
            // state 4 leads to the pending message.
            val purchase = Purchase("""{"productIds":["internet_sync"],"purchaseState":$state,"purchaseToken":"token"}""", "")
            onPurchases.invoke(Billing, BillingResult.newBuilder().setResponseCode(code).build(), listOf(purchase))
            val until = System.currentTimeMillis() + 5_000
            // Waits up to 5 s, idling the main looper on each pass so that posted work can run
            // until busy clears.
            while (busy.value && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle()
            assertFalse(busy.value)
            return Billing.problem.value
        }
        assertEquals("Your payment is pending. Internet sync turns on as soon as Google Play confirms it.", play(BillingResponseCode.OK, 4))
        assertNull(play(BillingResponseCode.USER_CANCELED))
        assertEquals("Google Play couldn't complete the purchase (code 6).", play(BillingResponseCode.ERROR))
        assertEquals("The service couldn't confirm this purchase, so internet sync stays off.", play(BillingResponseCode.OK))
        // Internet sync stays off after all four results.
        assertFalse(Core.snap.value.internet)
    }
}
