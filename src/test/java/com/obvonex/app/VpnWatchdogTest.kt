/*
 * Robolectric tests of the watchdog job, which restores a VPN the user wants connected. setUp
 * saves a config and turns the wish on. One test has the job start the service as a restore, and
 * another has it post the reconnect alert (notification 2) when consent is missing or a foreground
 * start is refused. The rest check that the job cancels itself when the wish is off or the config
 * is gone, and that it does nothing while the VPN is running.
 */
package com.obvonex.app

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnWatchdogTest {
    @Before fun setUp() {
        reset()
        saveConfig()
        VpnWatchdog.setWantConnected(app, true)
    }

    /**
     * Notification 2 is the reconnect alert; null means it is not posted.
     */
    private val alert get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    /**
     * Creates the job service and calls onStartJob with null parameters.
     */
    private fun runJob() = Robolectric.buildService(VpnWatchdogJob::class.java).create().get().onStartJob(null)

    @Test fun restartsTheWantedVpnAsARestore() {
        runJob()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ObvoNexService.ACTION_START, intent.action)
        // The job marks its start as a restore, which ObvoNexService uses to keep the wish when
        // the start fails.
        assertTrue(intent.getBooleanExtra(ObvoNexService.EXTRA_RESTORE, false))

        startService(intent)
        assertEquals("running", VpnState.state)
        assertNull(alert)
    }

    @Test fun alertsWithoutConsentOrWhenTheStartIsRefused() {
        // A non-null prepare result means no consent, so the job alerts instead of starting
        // anything.
        ShadowVpnService.setPrepareResult(Intent())
        runJob()
        assertEquals("Tap to reconnect", alert.extras.getString("android.text"))
        assertNull(shadowOf(app).nextStartedService)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        ShadowVpnService.setPrepareResult(null)
        // This context throws on startForegroundService the way a refused background start does;
        // check must answer with the alert.
        VpnWatchdog.check(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("background")
        })
        assertNotNull(alert)
    }

    @Test fun cancelsItselfWhenNotWantedOrWithoutConfig() {
        VpnWatchdog.alert(app)
        // No longer wanted while the job is still scheduled.
        app.getSharedPreferences("vpn_watchdog", 0).edit().putBoolean("want_connected", false).commit()
        runJob()
        assertFalse(jobPending)
        assertNull(alert)

        VpnWatchdog.setWantConnected(app, true)
        ObvoNexService.configFile(app).delete()
        // Without a config file the job also switches off the wish.
        runJob()
        assertFalse(VpnWatchdog.wantConnected(app))
        assertFalse(jobPending)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun leavesARunningVpnAlone() {
        // With the state already running the job neither starts the service nor alerts.
        VpnState.set("running")
        runJob()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(alert)
    }
}
