/*
 * Runs a foreground VPN service that starts a core engine from the saved JSON config and
 * implements the Platform callbacks that engine calls: opening the TUN interface, protecting
 * sockets, listing physical interfaces, tracking the default network and writing logs.
 * onStartCommand moves VpnState from "stopped" to "starting" and queues startEngine on a
 * single-thread worker. Stop, revoke, destroy and start failures all reach shutdown on that same
 * worker, so start and teardown run one after another. Network tracking runs on its own
 * HandlerThread, where report keeps currentNetwork, the VPN's underlying network and the engine's
 * default interface in step. Engine log lines have colour codes removed, noise dropped and
 * addresses masked before they go to logcat and VpnState.
 */
package com.obvonex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Log

import com.obvonex.mobile.Engine
import com.obvonex.mobile.Mobile
import com.obvonex.mobile.Platform

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * The companion's instance points at this service from onCreate until onDestroy.
 */
class ObvoNexService : VpnService(), Platform {
    /**
     * Assigned by startEngine on the worker and cleared by shutdown. It is volatile because
     * network callbacks on the ferry-net thread read it; while it is null, their updates are
     * dropped through the safe calls.
     */
    @Volatile var engine: Engine? = null
        private set
    /**
     * Holds the descriptor from the latest establish. openTun replaces it and shutdown closes it.
     * protectFd treats a non-null value as "tunnel is up".
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Being single-threaded, this executor keeps startEngine and every queued shutdown in
     * submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Written only on the ferry-net thread but read by openTun and interfaces on the engine's
     * threads, hence volatile.
     */
    @Volatile private var currentNetwork: Network? = null
    private var netThread: HandlerThread? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private val cm by lazy { getSystemService(ConnectivityManager::class.java) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            VpnWatchdog.setWantConnected(this, false)
            stopVpn()
            return START_NOT_STICKY
        }
        startForegroundCompat()
        VpnWatchdog.setWantConnected(this, true)
        // Only a stopped service starts the engine; repeat starts while starting or running just
        // refresh the notification and the want-connected flag.
        if (VpnState.state == "stopped") {
            // A null intent, which START_STICKY can deliver after the system recreates the
            // service, counts as a restore; an explicit intent without the extra counts as a user
            // start.
            val restore = intent?.getBooleanExtra(EXTRA_RESTORE, false) ?: true
            VpnState.set("starting")
            worker.execute { startEngine(restore) }
        }
        // START_STICKY lets the system recreate the service with a null intent, which then takes
        // the restore path above.
        return START_STICKY
    }

    private fun startEngine(restore: Boolean) {
        try {
            val cfg = configFile(this)
            // Without a prior successful connect there is no config file, so this throws and lands
            // in the failure branch below.
            if (!cfg.exists()) {
                throw IllegalStateException(tr("没有可用的配置，请先在 App 中连接一次", "No configuration yet — connect once from the app"))
            }
            val json = cfg.readText()
            val core = File(filesDir, "core").apply { mkdirs() }
            // The engine gets a persistent "core" directory under filesDir and the cache
            // directory; clearConfig deletes the former.
            val e = Mobile.newEngine(this, core.absolutePath, cacheDir.absolutePath)
            // The engine is stored before start, so report and onLost can already reach it while
            // start is still running.
            engine = e
            e.start(json)
            VpnState.set("running")
            VpnWatchdog.clearAlert(this)
        } catch (t: Throwable) {
            Log.e(TAG, "start failed", t)
            // A restore that fails raises the watchdog alert, while a failed user-initiated start
            // drops the want-connected flag instead.
            if (restore) {
                VpnWatchdog.alert(this)
            } else {
                VpnWatchdog.setWantConnected(this, false)
            }
            // The failure message is passed along with the "stopping" state before teardown
            // switches it to "stopped".
            VpnState.set("stopping", t.message ?: t.toString())
            shutdown()
        }
    }

    fun stopVpn() {
        // With nothing running there is no teardown to queue, so the service just leaves the
        // foreground and stops.
        if (VpnState.state == "stopped") {
            stopSelfCompat()
            return
        }
        VpnState.set("stopping")
        worker.execute { shutdown() }
    }

    private fun shutdown() {
        // The engine is stopped before the TUN descriptor is closed, and each step swallows its
        // own error so the state still ends at "stopped".
        try { engine?.stop() } catch (t: Throwable) { Log.w(TAG, "engine stop", t) }
        engine = null
        try { tunFd?.close() } catch (_: Throwable) {}
        tunFd = null
        VpnState.set("stopped")
        stopSelfCompat()
    }

    private fun stopSelfCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        // The user revoked VPN permission — do not auto-reconnect.
        VpnWatchdog.setWantConnected(this, false)
        stopVpn()
    }

    override fun onDestroy() {
        // The final shutdown is queued before worker.shutdown(); the executor still runs
        // already-queued tasks after shutdown() but accepts no new ones.
        if (VpnState.state != "stopped") {
            worker.execute { shutdown() }
        }
        worker.shutdown()
        instance = null
        super.onDestroy()
    }

    /**
     * Picks the Chinese text only when the default locale's language is "zh"; every other locale
     * gets English.
     */
    private fun tr(zh: String, en: String) =
        if (Locale.getDefault().language == "zh") zh else en

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once; later starts reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, tr("VPN 状态", "VPN status"), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The two PendingIntents use request codes 0 and 1. The first opens MainActivity; the
        // second sends ACTION_STOP back to this service.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, ObvoNexService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("Ferry VPN")
            .setContentText(tr("点击查看连接状态", "Tap to see the connection status"))
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, tr("断开", "Disconnect"), stop).build())
            .build()
        // From API 34 startForeground needs an explicit service type, so the special-use type is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    // ── Platform: TUN ──

    override fun openTun(tunOptionsJSON: String): Int {
        // A non-null prepare result means the user has not granted VPN permission, so no interface
        // is built.
        if (VpnService.prepare(this) != null) {
            throw Exception(tr("VPN 权限未授予", "VPN permission not granted"))
        }
        val o = JSONObject(tunOptionsJSON)
        val builder = Builder()
            .setSession("Ferry VPN")
            .setMtu(o.getInt("mtu"))

        val v4 = strings(o, "inet4_address")
        val v6 = strings(o, "inet6_address")
        // Each "addr/prefix" string is split by addPrefix and added as an interface address.
        v4.forEach { addPrefix(it) { a, p -> builder.addAddress(a, p) } }
        v6.forEach { addPrefix(it) { a, p -> builder.addAddress(a, p) } }
        if (o.optBoolean("auto_route")) {
            val r4 = strings(o, "inet4_routes")
            val r6 = strings(o, "inet6_routes")
            if (r4.isEmpty()) builder.addRoute("0.0.0.0", 0)
            else r4.forEach { addPrefix(it) { a, p -> builder.addRoute(a, p) } }
            // IPv6 routes are added only when the interface has an IPv6 address. DNS servers are
            // set only when auto_route is on.
            if (v6.isNotEmpty()) {
                if (r6.isEmpty()) builder.addRoute("::", 0)
                else r6.forEach { addPrefix(it) { a, p -> builder.addRoute(a, p) } }
            }
            strings(o, "dns_servers").forEach { d -> builder.addDnsServer(d) }
        }

        val include = strings(o, "include_package")
        val exclude = strings(o, "exclude_package")
        // Packages that are not installed throw NameNotFoundException and are dropped. Example:
        // include ["a","b"] with only b installed gives allowed = ["b"], and the exclude list is
        // then ignored.
        val allowed = include.filter { pkg ->
            try { builder.addAllowedApplication(pkg); true } catch (_: PackageManager.NameNotFoundException) { false }
        }
        // VpnService.Builder rejects mixing allowed and disallowed apps. So the exclude list and
        // the self-exclusion only apply when no included app is installed.
        if (allowed.isEmpty()) {
            exclude.forEach { pkg ->
                try { builder.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
            }
            // Without an allow list, the service's own package is always kept out of the tunnel.
            builder.addDisallowedApplication(packageName)
        }

        // The last reported physical network becomes the underlying network before the interface
        // is built.
        currentNetwork?.let { setUnderlyingNetworks(arrayOf(it)) }
        val fd = builder.establish() ?: throw Exception(tr("创建 VPN 接口失败", "Could not create the VPN interface"))
        // The previous descriptor is closed only after establish has succeeded.
        tunFd?.close() // never leak a previous descriptor
        tunFd = fd
        // Only the raw int goes to the engine; the ParcelFileDescriptor stays owned by tunFd and
        // is closed in shutdown.
        return fd.fd
    }

    private fun strings(o: JSONObject, key: String): List<String> {
        // A missing key or a non-array value yields an empty list.
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    private fun addPrefix(cidr: String, add: (String, Int) -> Unit) {
        val slash = cidr.lastIndexOf('/')
        add(cidr.substring(0, slash), cidr.substring(slash + 1).toInt())
    }

    override fun protectFd(fd: Int) {
        // A failed protect() is only fatal once the TUN is up; before that
        // the socket cannot loop back into the tunnel.
        val ok = protect(fd)
        // Before the TUN exists a failed protect is ignored; after that it throws back to the
        // engine.
        if (!ok && tunFd != null) throw Exception("protect($fd) failed")
    }

    override fun interfaces(): String {
        val arr = JSONArray()
        // All networks plus the current one, deduplicated; VPN networks and any without
        // capabilities, link properties, interface name or kernel interface are skipped.
        for (net in (cm.allNetworks.toList() + listOfNotNull(currentNetwork)).distinct()) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val lp = cm.getLinkProperties(net) ?: continue
            val name = lp.interfaceName ?: continue
            val ni = findInterface(name) ?: continue
            arr.put(JSONObject().apply {
                put("name", name)
                put("index", ni.index)
                // A link MTU of 0 or less falls back to the kernel's MTU, then to 1500.
                put("mtu", if (lp.mtu > 0) lp.mtu else runCatching { ni.mtu }.getOrDefault(1500))
                // Scope suffixes are cut, so "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                put("addresses", JSONArray(lp.linkAddresses.map {
                    "${it.address.hostAddress?.substringBefore('%')}/${it.prefixLength}"
                }))
                // Checked in order, so a network with both Wi-Fi and cellular transports is
                // reported as "wifi".
                put("type", when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                })
                put("dns", JSONArray(lp.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }))
                put("up", true)
                put("loopback", false)
                put("p2p", runCatching { ni.isPointToPoint }.getOrDefault(false))
                put("multicast", runCatching { ni.supportsMulticast() }.getOrDefault(false))
                put("metered", !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            })
        }
        // Only when ConnectivityManager yields nothing are kernel interfaces used, via
        // rawInterfaces.
        if (arr.length() == 0) {
            for ((ni, type) in rawInterfaces()) arr.put(rawJSON(ni, type))
        }
        // Builds entries such as "wlan0#30(wifi)", joined with ", ".
        val summary = (0 until arr.length()).joinToString(", ") {
            val o = arr.getJSONObject(it)
            "${o.getString("name")}#${o.getInt("index")}(${o.getString("type")})"
        }
        // The network list is logged only when this summary changes, not on every call.
        if (summary != lastIfSummary) {
            lastIfSummary = summary
            diag("networks: ${summary.ifEmpty { "none" }}")
        }
        return arr.toString()
    }

    // Physical interfaces straight from the kernel — the fallback for when
    // ConnectivityManager reports no usable network.
    private fun rawInterfaces(): List<Pair<NetworkInterface, String>> =
        runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
            .filter { ni ->
                val name = ni.name ?: return@filter false
                // Drops tun, lo and dummy names and loopbacks, keeping only interfaces that have a
                // non-loopback, non-link-local IPv4 address.
                !name.startsWith("tun") && !name.startsWith("lo") && !name.startsWith("dummy") &&
                    runCatching { !ni.isLoopback }.getOrDefault(true) &&
                    Collections.list(ni.inetAddresses).any {
                        it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress
                    }
            }
            .map { it to interfaceType(it.name) }
            .sortedBy { listOf("wifi", "ethernet", "cellular", "other").indexOf(it.second) }

    private fun interfaceType(name: String) = when {
        name.startsWith("wlan") -> "wifi"
        name.startsWith("eth") -> "ethernet"
        // Guesses the type from the name prefix alone.
        name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("radio") -> "cellular"
        else -> "other"
    }

    private fun rawJSON(ni: NetworkInterface, type: String) = JSONObject().apply {
        put("name", ni.name)
        put("index", ni.index)
        put("mtu", runCatching { ni.mtu }.getOrDefault(1500))
        put("addresses", JSONArray(ni.interfaceAddresses.mapNotNull {
            val a = it.address ?: return@mapNotNull null
            val host = a.hostAddress?.substringBefore('%') ?: return@mapNotNull null
            "$host/${it.networkPrefixLength}"
        }))
        put("type", type)
        // The kernel list has no DNS data, so the array is empty and the flags are fixed defaults.
        put("dns", JSONArray())
        put("up", true)
        put("loopback", false)
        put("p2p", false)
        put("multicast", false)
        // Without capability data, only cellular is treated as metered.
        put("metered", type == "cellular")
    }

    /**
     * Builds a diagnostic string such as "cm=[<network>:wifi:wlan0:active] kernel=[wlan0#30]",
     * with "?" for unknown transports and "-" for a missing name.
     */
    private fun describeNetworks(): String {
        val active = cm.activeNetwork
        val parts = cm.allNetworks.joinToString("; ") { net ->
            val caps = cm.getNetworkCapabilities(net)
            val kind = listOfNotNull(
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) "wifi" else null,
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) "cell" else null,
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) "eth" else null,
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) "vpn" else null,
            ).joinToString("+").ifEmpty { "?" }
            val name = cm.getLinkProperties(net)?.interfaceName ?: "-"
            var s = "$net:$kind:$name"
            if (net == active) s += ":active"
            // Networks with no capabilities, or without the internet capability, are tagged
            // ":noinet".
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) s += ":noinet"
            s
        }.ifEmpty { "none" }
        val raw = rawInterfaces().joinToString(", ") { (ni, _) -> "${ni.name}#${ni.index}" }
        return "cm=[$parts] kernel=[${raw.ifEmpty { "none" }}]"
    }

    /**
     * Tries the direct lookup by name, then a full scan of the kernel list; any exception counts
     * as not found.
     */
    private fun findInterface(name: String): NetworkInterface? =
        runCatching { NetworkInterface.getByName(name) }.getOrNull()
            ?: runCatching {
                NetworkInterface.getNetworkInterfaces()?.toList()?.find { it.name == name }
            }.getOrNull()

    private fun diag(msg: String) {
        Log.w(TAG, msg)
        // Each diagnostic goes to logcat at warning level and, prefixed "NET", to the VpnState
        // log.
        VpnState.addLog("NET  $msg")
    }

    // ── Platform: default network monitor ──

    @Volatile private var lastIfSummary: String? = null

    /**
     * Pairs with stopNetworkMonitor, which unregisters this callback and quits the thread. Every
     * callback posts to the ferry-net handler, so report and onLost run in order on one thread.
     */
    override fun startNetworkMonitor() {
        val thread = HandlerThread("ferry-net").apply { start() }
        netThread = thread
        val handler = Handler(thread.looper)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { report(network) }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                handler.post { report(network) }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                handler.post { report(network) }
            }
            override fun onLost(network: Network) {
                handler.post {
                    // Only losing the current network clears it; an empty name with index -1 tells
                    // the engine there is no default interface.
                    if (network == currentNetwork) {
                        currentNetwork = null
                        setUnderlyingNetworks(null)
                        engine?.updateDefaultInterface("", -1, false, false)
                    }
                }
            }
        }
        netCallback = cb
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        // API 31 and up track the best matching network; older releases use requestNetwork with
        // the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cm.registerBestMatchingNetworkCallback(request, cb, handler)
        } else {
            cm.requestNetwork(request, cb, handler)
        }
        diag("monitor start: ${describeNetworks()}")
        // Reports a usable network right away instead of waiting for the first callback, on the
        // ferry-net thread like the callbacks' updates.
        handler.post {
            // Without this, the engine would have no default interface until the first callback
            // arrives.
            currentPhysicalNetwork()?.let { report(it) }
            // No default network was reported, so fall back to the kernel's list.
            if (currentNetwork == null) {
                // The kernel fallback only informs the engine; it sets neither currentNetwork nor
                // the underlying network.
                rawInterfaces().firstOrNull()?.let { (ni, type) ->
                    diag("default network (kernel fallback): ${ni.name}#${ni.index}")
                    engine?.updateDefaultInterface(ni.name, ni.index, type == "cellular", false)
                } ?: diag("no usable network interface found")
            }
        }
    }

    /**
     * Physical here means a network that has the internet capability and no VPN transport.
     */
    private fun isPhysical(network: Network?): Boolean {
        network ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun currentPhysicalNetwork(): Network? {
        val active = cm.activeNetwork
        if (isPhysical(active)) return active
        // Falls back to the first physical network when the active one is missing or is a VPN.
        return cm.allNetworks.firstOrNull(::isPhysical)
    }

    // Makes the given network the default one: underlying network of the
    // VPN and the engine's outbound interface.
    fun report(network: Network) {
        // Any missing step logs a diagnostic and returns without changing state.
        val lp = cm.getLinkProperties(network) ?: return diag("default network $network: no link properties")
        val name = lp.interfaceName ?: return diag("default network $network: no interface name")
        val ni = findInterface(name)
        if (ni == null) {
            diag("default network $name: interface not found")
            return
        }
        val index = ni.index
        // The choice is logged only when the network changes, not on every capability or link
        // update.
        if (network != currentNetwork) diag("default network: $name#$index")
        val caps = cm.getNetworkCapabilities(network)
        // Missing capabilities count as not expensive.
        val expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // currentNetwork is set before the engine is told, so a later onLost for this network will
        // match it.
        currentNetwork = network
        setUnderlyingNetworks(arrayOf(network))
        engine?.updateDefaultInterface(name, index, expensive, false)
    }

    override fun stopNetworkMonitor() {
        // runCatching swallows an error if the callback is no longer registered.
        netCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        netCallback = null
        // quit() drops the updates still queued, so only one already running reaches the engine after
        // the stop.
        netThread?.quit()
        netThread = null
        // Clearing this means a later openTun sets no underlying network until report runs again.
        currentNetwork = null
    }

    // ── Platform: logging ──

    private val ansi = Regex("\u001b\\[[0-9;]*m")
    // Destination literals (IPv6 bracketed, IPv4, and host names after
    // "open connection to" / "lookup" / "dial"), with an optional port,
    // are replaced before the line is logged.
    private val destinations = listOf(
        Regex("""\[[0-9a-fA-F.]*:[0-9a-fA-F:.]*\](:\d+)?"""),
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d+)?\b"""),
        Regex("""(?<=(open connection to |lookup |dial tcp |dial udp ))[^\s:]+(:\d+)?"""),
    )

    // Lines that carry no actionable information.
    private fun isNoise(m: String) =
        "report handshake success: connection refused" in m ||
        "endpoint not connected" in m

    /**
     * Applies each pattern in turn, so "lookup example.com:53" becomes "lookup <addr>" and
     * "[2001:db8::1]:443" becomes "<addr>".
     */
    private fun redact(m: String): String =
        destinations.fold(m) { s, re -> re.replace(s, "<addr>") }

    /**
     * Colour codes such as ESC[32m are stripped before noise filtering, so the substring checks
     * see plain text.
     */
    override fun writeLog(level: Int, rawMessage: String) {
        val m = ansi.replace(rawMessage, "")
        if (isNoise(m)) return
        val p = redact(m)
        Log.println(
            when {
                // Levels 2 or lower map to ERROR, 3 to WARN, 4 to INFO, and any higher level to
                // DEBUG.
                level <= 2 -> Log.ERROR
                level == 3 -> Log.WARN
                level == 4 -> Log.INFO
                else -> Log.DEBUG
            },
            "ferry-core", p
        )
        // The in-app log gets the same masked line as logcat.
        VpnState.addLog(p)
    }

    companion object {
        const val ACTION_START = "com.obvonex.app.START"
        const val ACTION_STOP = "com.obvonex.app.STOP"
        const val EXTRA_RESTORE = "restore"
        private const val TAG = "ferry"
        private const val CHANNEL = "vpn"
        private const val NOTIF_ID = 1

        /**
         * The engine's config lives at filesDir/config.json; startEngine fails while it is
         * missing.
         */
        fun configFile(ctx: Context) = File(ctx.filesDir, "config.json")

        /**
         * Clears the want-connected flag first, then deletes the config, the "config.json.tmp"
         * file and the core directory.
         */
        fun clearConfig(ctx: Context) {
            VpnWatchdog.setWantConnected(ctx, false)
            configFile(ctx).delete()
            File(ctx.filesDir, "config.json.tmp").delete()
            File(ctx.filesDir, "core").deleteRecursively()
        }

        /**
         * Set in onCreate and cleared in onDestroy; the setter is private, so other classes can
         * only read it.
         */
        @Volatile var instance: ObvoNexService? = null
            private set
    }
}
