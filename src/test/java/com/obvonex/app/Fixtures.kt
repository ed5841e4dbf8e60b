package com.obvonex.app

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obvonex.stubs.ShadowTunService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

const val CONFIG = """{"inbounds":[{"type":"tun","tag":"tun-in","mtu":1400,"auto_route":true,
  "address":["172.19.0.1/30","fdfe:dcba:9876::1/126"]}],
  "outbounds":[{"type":"vless","tag":"proxy","server":"proxy.example.org","server_port":443}]}"""

val app: Application get() = RuntimeEnvironment.getApplication()
val jobPending get() = app.getSystemService(JobScheduler::class.java).getPendingJob(7702) != null
val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!

/** Static state outlives a test in Robolectric's sandbox: each test starts from here. */
fun reset() {
    ShadowTunService.resetTun()
    ShadowVpnService.setPrepareResult(null) // consent held
    VpnState.set("starting") // clears the error
    VpnState.set("stopped")
    VpnState.addLog(MARK)
    ShadowLooper.idleMainLooper()
}

private const val MARK = "--- test starts"

/** The log lines of this test. */
fun logs() = VpnState.logs().let { it.subList(it.lastIndexOf(MARK) + 1, it.size) }

fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
    ShadowLooper.idleMainLooper()
    assertTrue(what, done())
}

fun saveConfig(json: String = CONFIG) = ObvoNexService.configFile(app).writeText(json)

/** Builds the service as Android does for a started intent and waits until the start settles. */
fun startService(intent: Intent = Intent(app, ObvoNexService::class.java).setAction(ObvoNexService.ACTION_START)): ObvoNexService {
    val service = Robolectric.buildService(ObvoNexService::class.java, intent).create().startCommand(0, 1).get()
    await("start settles") { VpnState.state == "running" || VpnState.state == "stopped" }
    return service
}

/** Makes a network usable: internet, the given transport, and an interface name. */
fun network(net: Network, iface: String, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addTransportType(transport)
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).setLinkProperties(net, LinkProperties().apply { interfaceName = iface })
}

/** MainActivity's views in the order it shows them: status, config, Connect, Disconnect, Forget, logs. */
fun views(activity: Activity): List<TextView> {
    val column = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
    return (0 until column.childCount).map { column.getChildAt(it) as TextView }
}
