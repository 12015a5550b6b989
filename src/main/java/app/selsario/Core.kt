package app.selsario

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import app.selsario.core.mobile.Mobile
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

// Holds the native core and exposes its state. One instance per process.
object Core {
    // Latest snapshot reported by the core.
    private val _snap = MutableStateFlow(Snapshot(JSONObject()))
    val snap: StateFlow<Snapshot> = _snap

    private var startError: String? = null
    fun getStartError(): String? = startError

    @Volatile private var started = false
    private var appCtx: Context? = null
    private var multicast: WifiManager.MulticastLock? = null
    private var docsSig = ""

    // Link properties per network, so each network's addresses are kept apart.
    private val links = mutableMapOf<Network, LinkProperties>()

    // Idempotent: only the first call starts the core.
    @Synchronized
    fun start(ctx: Context) {
        if (started) return
        // Set before the core opens, so a failed open is not retried; the error stays in
        // startError.
        started = true
        appCtx = ctx.applicationContext
        // A smallest width of 600dp or more counts as a tablet.
        val tablet = ctx.resources.configuration.smallestScreenWidthDp >= 600
        val info = JSONObject()
            .put("platform", if (tablet) "android-tablet" else "android-phone")
            .put("name", deviceName(ctx))
        // Optional service override taken from the environment.
        System.getenv("EFP_SERVICE")?.let { info.put("service", it) }
        // Runs before the core opens, so the first pushAddresses call reaches the core before
        // Mobile.open.
        watchAddresses(ctx)
        val dir = ctx.filesDir.resolve("core")
        val err = Mobile.open(dir.path, info.toString())
        if (err.isNotEmpty()) {
            // The error may be JSON with an "error" field or plain text; plain text is kept as it
            // is.
            startError = try { JSONObject(err).optString("error", err) } catch (e: JSONException) { err }
            return
        }
        // Needed on Android to send or receive multicast.
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicast = wifi.createMulticastLock("selsario").apply {
            // Not reference counted, so a single release would drop the lock however often it was
            // acquired.
            setReferenceCounted(false)
            acquire()
        }
        refresh()
        Updates.start(ctx)
        // The core's own change clock drives the rest: it wakes when something happens
        // and falls back to a plain poll so a missed nudge can never leave the screen stale.
        thread(isDaemon = true, name = "core-pump") {
            var last = 0L
            while (true) {
                // The wait returns early on a change; otherwise a refresh still runs once more
                // than five seconds have passed. The first pass always refreshes, because last
                // starts at zero.
                if (Mobile.waitChange(1_000) || System.currentTimeMillis() - last > 5_000) {
                    last = System.currentTimeMillis()
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        // A failed snapshot keeps the previous one rather than clearing the screen.
        val s = try { Snapshot(call("snapshot") as JSONObject) } catch (e: Exception) { return }
        _snap.value = s
        // Tell the file provider only when the sign-in state or the folder list changed.
        val sig = s.signedIn.toString() + s.folders.joinToString {
            "${it.optString("id")}:${it.optInt("files")}:${it.optInt("here_files")}:${it.optLong("bytes")}"
        }
        if (sig != docsSig) { docsSig = sig; appCtx?.let { notifyDocuments(it) } }
    }

    // One call into the core. Failures come back as CoreException; a null result gives null.
    fun call(method: String, args: Map<String, String> = emptyMap()): Any? {
        val o = JSONObject(Mobile.call(method, JSONObject(args).toString()))
        // A reply without "ok" set to true counts as a failure, and its "error" text becomes the
        // exception message.
        if (!o.optBoolean("ok")) throw CoreException(o.optString("error", "That didn't work."))
        return if (o.isNull("result")) null else o.get("result")
    }

    // Keeps every network's own ranges separate and hands the core their sum.
    private fun watchAddresses(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                synchronized(links) { links[network] = lp }
                pushAddresses()
            }
            override fun onLost(network: Network) {
                synchronized(links) { links.remove(network) }
                pushAddresses()
            }
        }
        // Any network with internet access, VPNs included.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            cb,
        )
        // Seed with the currently active network.
        cm.activeNetwork?.let { n ->
            cm.getLinkProperties(n)?.let { lp -> synchronized(links) { links[n] = lp } }
        }
        pushAddresses()
    }

    internal fun pushAddresses() {
        val a = synchronized(links) {
            links.values.flatMap { lp -> lp.linkAddresses.map { "${it.address.hostAddress?.substringBefore('%')}/${it.prefixLength}" } }
        }.distinct().joinToString(",")
        Mobile.call("set_addresses", JSONObject(mapOf("addresses" to a)).toString())
    }

    private fun deviceName(ctx: Context): String {
        // The name the user gave the device, else manufacturer and model.
        val s = Settings.Global.getString(ctx.contentResolver, "device_name")
        if (!s.isNullOrBlank()) return s
        val man = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$man ${Build.MODEL}"
    }
}
