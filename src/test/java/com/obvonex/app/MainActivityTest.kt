/*
 * Robolectric tests of MainActivity that work its buttons and status line. Before each test, setUp
 * clears the shared state and the saved config, withholds VPN consent and brings the screen up.
 * Connect is followed through the consent screen, the service start, the running status and the
 * stop. Other tests cover a config that fails the check, refused consent, the Forget button, and
 * status updates that stop once the activity is stopped.
 */
package com.obvonex.app

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One controller per test instance; setUp drives it through setup only after the shared state
     * has been reset, so the first render shows the fresh state.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = screen.get()

    @Before fun setUp() {
        reset()
        ObvoNexService.clearConfig(app)
        // A non-null prepare result makes Connect open the consent screen instead of starting the
        // service at once.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE")) // no consent yet
        screen.setup()
    }

    private fun view(i: Int) = views(activity)[i]
    private val status get() = view(0).text.toString()

    /**
     * Returns the consent intent that Connect started for a result, or null when nothing was
     * started, as after a failed check.
     */
    private fun connect(config: String): Intent? {
        view(1).text = config
        view(2).performClick()
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    @Test fun connectAsksConsentThenStartsTheService() {
        val consent = connect(CONFIG)!!
        assertEquals("android.net.vpn.PREPARE", consent.action)
        assertEquals(CONFIG, ObvoNexService.configFile(app).readText())
        // Consent is held from here on, so the service's own permission check passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)

        val start = shadowOf(app).nextStartedService
        assertEquals(ObvoNexService.ACTION_START, start.action)
        startService(start) // idles the main looper once the start settles
        assertTrue(status, status.startsWith("running since "))
        assertTrue("INFO sing-box started" in logs())
        assertEquals(VpnState.logs().joinToString("\n"), view(5).text.toString())

        view(3).performClick() // Disconnect
        val stop = shadowOf(app).nextStartedService
        assertEquals(ObvoNexService.ACTION_STOP, stop.action)
        // The recorded stop intent is delivered to the running instance by hand.
        ObvoNexService.instance!!.onStartCommand(stop, 0, 2)
        await("stopped") { VpnState.state == "stopped" }
        assertEquals("stopped", status)
    }

    @Test fun aConfigThatFailsTheCheckIsNotSaved() {
        // Both truncated JSON and empty text are rejected, and the org.json parse message names
        // the failing character position.
        for (config in listOf("{\"inbounds\": [", "")) {
            assertNull(connect(config))
            assertTrue(status, " at character " in status) // the check's message
            assertFalse(ObvoNexService.configFile(app).exists())
        }
    }

    @Test fun refusedConsentStartsNothing() {
        shadowOf(activity).receiveResult(connect(CONFIG), Activity.RESULT_CANCELED, null)
        assertEquals("VPN permission refused", status)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun forgetDropsTheConfig() {
        saveConfig()
        // The wish is switched on first so the test can show that Forget switches it off.
        VpnWatchdog.setWantConnected(app, true)
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(CONFIG, views(reopened)[1].text.toString())
        views(reopened)[4].performClick()
        assertFalse(ObvoNexService.configFile(app).exists())
        assertFalse(VpnWatchdog.wantConnected(app))
        assertEquals("", views(reopened)[1].text.toString())
    }

    @Test fun statusFollowsTheStateWhileVisible() {
        VpnState.set("stopping", "engine exited")
        ShadowLooper.idleMainLooper()
        assertEquals("stopping\nengine exited", status)

        // After stop the listener is gone, so the later state change leaves the old text on
        // screen.
        screen.pause().stop()
        VpnState.set("starting")
        ShadowLooper.idleMainLooper()
        assertEquals("stopping\nengine exited", status)
    }
}
