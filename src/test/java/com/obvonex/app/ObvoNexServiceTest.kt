/*
 * Robolectric tests of ObvoNexService running on the shadowed engine, which reads the saved config
 * and calls the service's platform methods. They cover the foreground notification, the connect
 * wish and the watchdog job, and the TUN settings the service derives from engine options: routes,
 * DNS and per-app lists. They also check socket protection, the interface list with its kernel
 * fallback, and the network monitor with its callback thread. A last test covers how engine log
 * lines are filtered, redacted and given a log level. Each test starts from reset() and drives the
 * service through startService or direct calls.
 */
package com.obvonex.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.obvonex.stubs.ShadowTunBuilder
import com.obvonex.stubs.ShadowTunService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ObvoNexServiceTest {
    @Before fun setUp() = reset()

    /**
     * The builder of the most recently established TUN.
     */
    private val tun get() = ShadowTunBuilder.established.last()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun startRunsTheEngineWithTheConfigsTun() {
        // Gives the active network the interface name lo so the monitor has a default interface to
        // report.
        network(cm.activeNetwork!!, "lo")
        saveConfig()
        val service = startService()

        assertEquals("running", VpnState.state)
        assertTrue(VpnState.startedAt > 0)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Ferry VPN", notification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_stat_vpn, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("Disconnect", notification.actions.single().title)
        assertTrue(VpnWatchdog.wantConnected(app))
        assertTrue(jobPending)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(listOf(app.packageName), tun.disallowed)
        // The engine protects exactly one socket of its own during start.
        assertEquals(1, ShadowTunService.protectedFds.size)
        // The default interface is reported from the monitor thread, so the test polls; the index
        // comes from the host's real lo interface.
        await("default interface reported") { "INFO network: updated default interface lo, index ${NetworkInterface.getByName("lo").index}" in logs() }
        val logs = logs()
        assertTrue(logs.toString(), "INFO outbound/vless[proxy]: open connection to <addr>" in logs)
        // The server host name has been replaced by <addr>, and the ANSI colour codes are stripped
        // from every stored line.
        assertTrue(logs.none { "\u001b" in it || "proxy.example.org" in it })
    }

    @Test fun startWithoutConfigStopsWithTheErrorAndDropsTheWish() {
        ObvoNexService.configFile(app).delete()
        startService()

        assertEquals("stopped", VpnState.state)
        assertEquals("No configuration yet — connect once from the app", VpnState.error)
        assertFalse(VpnWatchdog.wantConnected(app))
        assertFalse(jobPending)
    }

    @Test fun failedRestoreKeepsTheWishAndAlerts() {
        // "not json" makes the start fail; because the intent is marked as a restore, the wish
        // stays on and notification 2 asks the user to reconnect.
        saveConfig("not json")
        startService(Intent(app, ObvoNexService::class.java).setAction(ObvoNexService.ACTION_START)
            .putExtra(ObvoNexService.EXTRA_RESTORE, true))

        assertEquals("stopped", VpnState.state)
        assertNotNull(VpnState.error)
        assertTrue(VpnWatchdog.wantConnected(app))
        assertEquals("Tap to reconnect", notifications.getNotification(2).extras.getString("android.text"))
    }

    @Test fun notificationActionAndRevokeDisconnect() {
        saveConfig()
        val service = startService()
        // The Disconnect action's PendingIntent is unwrapped to its intent and delivered like a
        // tap.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        await("stopped") { VpnState.state == "stopped" }

        assertFalse(VpnWatchdog.wantConnected(app))
        assertFalse(jobPending)
        // Stopping closes the TUN descriptor.
        assertFalse(tun.tun.fileDescriptor.valid())
        assertTrue(shadowOf(service).isStoppedBySelf)

        val again = startService()
        again.onRevoke()
        await("stopped after revoke") { VpnState.state == "stopped" }
        assertFalse(VpnWatchdog.wantConnected(app))
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    /**
     * Options start at MTU 1500 with auto_route true; a pair with the same key replaces the
     * default, as "auto_route" to false does below.
     */
    private fun tunOptions(vararg pairs: Pair<String, Any>) =
        JSONObject(mapOf("mtu" to 1500, "auto_route" to true) + pairs).toString()

    @Test fun openTunRoutesAndApps() {
        listOf("org.example.browser", "org.example.mail").forEach { name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        // Only the browser and mail packages are installed; org.example.absent is not.
        val service = startService()
        // Given routes, both include and exclude lists: only the included apps go through.
        service.openTun(tunOptions(
            "inet4_address" to JSONArray(listOf("10.0.0.1/24")),
            "inet4_routes" to JSONArray(listOf("10.1.0.0/16")),
            "inet6_routes" to JSONArray(listOf("2001:db8::/32")),
            "dns_servers" to JSONArray(listOf("10.0.0.2")),
            "include_package" to JSONArray(listOf("org.example.browser", "org.example.absent")),
            "exclude_package" to JSONArray(listOf("org.example.mail"))))
        val first = tun
        // The IPv6 route is dropped because only an IPv4 address was given.
        assertEquals(listOf("10.1.0.0/16"), first.routes) // no IPv6 routes without an IPv6 address
        assertEquals(listOf("10.0.0.2"), first.dnsServers)
        // With an include list the exclude list is ignored, and the uninstalled package is skipped
        // rather than failing the TUN.
        assertEquals(listOf("org.example.browser"), first.allowed)
        assertEquals(emptyList<String>(), first.disallowed)

        // Excluded apps and the app itself; no auto_route: no routes, no DNS; the old TUN closed.
        service.openTun(tunOptions("auto_route" to false, "dns_servers" to JSONArray(listOf("10.0.0.2")),
            "exclude_package" to JSONArray(listOf("org.example.mail"))))
        // The excluded apps come first and the app's own package last.
        assertEquals(listOf("org.example.mail", app.packageName), tun.disallowed)
        assertEquals(emptyList<String>(), tun.routes + tun.dnsServers)
        // Opening a new TUN closes the previous descriptor.
        assertFalse(first.tun.fileDescriptor.valid())

        // No included app installed: the excluded apps and the app itself stay out as without a list.
        service.openTun(tunOptions("include_package" to JSONArray(listOf("org.example.absent")),
            "exclude_package" to JSONArray(listOf("org.example.mail"))))
        assertEquals(listOf("org.example.mail", app.packageName), tun.disallowed)

        // A non-null prepare result means no consent, so openTun must fail with this message.
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("VPN permission not granted", assertThrows(Exception::class.java) { service.openTun(tunOptions()) }.message)
    }

    @Test fun protectFailsOnlyOnceTheTunIsUp() {
        val service = startService()
        ShadowTunService.protectSucceeds = false
        // Protecting a socket may fail before any TUN is up without an error; only after openTun
        // does a failed protect throw.
        service.protectFd(7)
        service.openTun(tunOptions())
        assertThrows(Exception::class.java) { service.protectFd(7) }
    }

    @Test fun interfacesSkipVpnsAndFallBackToTheKernel() {
        val service = startService()
        // Expected set: each non-loopback host interface with an IPv4 address that is not
        // link-local. No network has an interface name yet, so interfaces() falls back to these.
        val kernel = NetworkInterface.getNetworkInterfaces().toList().filter { ni ->
            ni.name != "lo" && ni.inetAddresses.toList().any { it is Inet4Address && !it.isLinkLocalAddress }
        }.map { it.name }
        assertEquals(kernel.toSet(), names(service.interfaces()).toSet())

        val (net, other) = cm.allNetworks
        network(net, "lo")
        // Both networks report lo, but the one with the VPN transport is left out, so lo appears
        // once.
        network(other, "lo", NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(listOf("lo"), names(service.interfaces()))
        service.interfaces() // the same set: not logged again
        // A second call with an unchanged set logs nothing more, so exactly one networks line
        // exists.
        assertEquals(1, logs().count { it.startsWith("NET  networks: lo#") })
    }

    /**
     * Pulls the "name" field out of each object in the JSON array that interfaces() returns.
     */
    private fun names(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test fun monitorFollowsTheBestNetwork() {
        saveConfig()
        val (net, other) = cm.allNetworks
        network(net, "lo")
        val before = Thread.getAllStackTraces().keys
        val service = startService()
        // The monitor thread is the one named ferry-net among the threads created since the start.
        val monitor = (Thread.getAllStackTraces().keys - before).single { it.name == "ferry-net" } as HandlerThread
        val callback = shadowOf(cm).networkCallbacks.single()
        val reported = { logs().filter { "updated default interface" in it } }

        callback.onLost(other) // not the current network: nothing changes
        callback.onLost(net)
        await("lost reported") { reported().size == 2 }
        // Losing the current network reports an empty name and index -1; losing the other network
        // added no line.
        assertEquals("INFO network: updated default interface , index -1", reported().last())

        val held = CountDownLatch(1)
        // Blocks the monitor thread so the onAvailable update stays queued until after
        // stopNetworkMonitor.
        Handler(monitor.looper).post { held.await() }
        network(other, "lo")
        callback.onAvailable(other) // queued behind the held thread
        service.stopNetworkMonitor()
        held.countDown()
        monitor.join()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // Only the start report and the loss report exist, so the update queued before the stop
        // never ran.
        assertEquals(2, reported().size) // the queued update was dropped
    }

    @Test fun monitorWithoutNetworkUsesTheKernelsFirstInterface() {
        saveConfig()
        val service = startService()
        val first = names(service.interfaces()).firstOrNull()?.let { NetworkInterface.getByName(it) }
        // The expected line depends on the host: its first usable kernel interface, or the message
        // for none.
        val expected = if (first == null) "NET  no usable network interface found" else "NET  default network (kernel fallback): ${first.name}#${first.index}"
        val fallback = { logs().filter { "kernel fallback" in it || "no usable network" in it } }
        await("fallback reported") { fallback().isNotEmpty() }
        assertEquals(listOf(expected), fallback())
    }

    @Test fun engineLogsAreFilteredRedactedAndLevelled() {
        val service = startService()
        ShadowLog.clear()
        // The error line at level 2 has colour codes and an IPv4 address with port; the level 3
        // line has a host name and a bracketed IPv6 address with port. The level 6 line is
        // dropped.
        service.writeLog(2, "\u001b[31mERROR\u001b[0m dial tcp 203.0.113.9:443: refused")
        service.writeLog(3, "lookup vpn.example.org failed via [2001:db8::1]:53")
        service.writeLog(6, "endpoint not connected")
        val lines = ShadowLog.getLogsForTag("ferry-core")

        assertEquals(listOf(Log.ERROR, Log.WARN), lines.map { it.type })
        assertEquals(listOf("ERROR dial tcp <addr>: refused", "lookup <addr> failed via <addr>"), lines.map { it.msg })
        // The same redacted lines also reach VpnState's log.
        assertEquals(lines.map { it.msg }, logs().takeLast(2))
    }
}
