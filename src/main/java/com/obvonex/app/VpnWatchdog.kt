/*
 * Restores the VPN when the user wants to stay connected. A flag in shared preferences records
 * that wish, and a persisted periodic JobScheduler job calls check. When the flag is set, the
 * state is "stopped", a config file exists and VPN consent is already granted, check starts the
 * service in the foreground with the restore extra. Missing consent or a refused start posts a
 * notification instead. A missing config file clears the flag, and clearing the flag cancels both
 * the job and the notification. shouldRestore evaluates similar conditions without acting.
 */
package com.obvonex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import java.util.Locale

/**
 * 看门狗：用户希望保持连接而 VPN 已停止时，定期尝试重新拉起；
 * 无法拉起时发通知提醒用户。
 */
object VpnWatchdog {
    private const val PREFS = "vpn_watchdog"
    private const val KEY_WANT = "want_connected"
    private const val JOB_ID = 7702
    private const val ALERT_ID = 2
    private const val ALERT_CHANNEL = "vpn_alert"
    private const val TAG = "ferry"
    /**
     * Returns the Chinese text only when the default locale's language is "zh". Every other locale
     * gets the English text.
     */
    private fun tr(zh: String, en: String) =
        if (Locale.getDefault().language == "zh") zh else en

    fun wantConnected(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WANT, false)

    fun setWantConnected(ctx: Context, want: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_WANT, want).commit()
        val js = ctx.getSystemService(JobScheduler::class.java)
        if (want) {
            // 已排期就不重排
            if (js.getPendingJob(JOB_ID) == null) {
                // The job runs at the platform's minimum periodic interval.
                js.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(ctx, VpnWatchdogJob::class.java))
                        .setPeriodic(JobInfo.getMinPeriodMillis())
                        .setPersisted(true) // 跨重启存活
                        .build()
                )
            }
        } else {
            js.cancel(JOB_ID)
            clearAlert(ctx)
        }
    }

    /** 是否该尝试拉回连接。 */
    fun shouldRestore(ctx: Context): Boolean =
        wantConnected(ctx) &&
            VpnState.state == "stopped" &&
            VpnService.prepare(ctx) == null &&
            ObvoNexService.configFile(ctx).exists()

    /** 巡检：want_connected 却 stopped → 后台拉起服务；无授权/异常 → 系统通知提示。 */
    fun check(ctx: Context) {
        // A job that fires after the wish was withdrawn cancels itself and any alert through this
        // call.
        if (!wantConnected(ctx)) { setWantConnected(ctx, false); return }
        if (VpnState.state != "stopped") return // 未停止，无需处理
        // Without a config file no restore can succeed, so the flag is dropped and the job stops.
        if (!ObvoNexService.configFile(ctx).exists()) { setWantConnected(ctx, false); return }
        // A non-null intent from prepare means consent is needed, which requires the user. The
        // user is notified rather than the service being started.
        if (VpnService.prepare(ctx) != null) { alert(ctx); return } // 尚无 VPN 授权
        try {
            ctx.startForegroundService(
                Intent(ctx, ObvoNexService::class.java)
                    .setAction(ObvoNexService.ACTION_START)
                    .putExtra(ObvoNexService.EXTRA_RESTORE, true)
            )
        } catch (e: RuntimeException) {
            // 启动前台服务被拒时提示用户
            Log.w(TAG, "restore refused", e)
            alert(ctx)
        }
    }

    fun alert(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(ALERT_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    ALERT_CHANNEL, tr("VPN 断开提醒", "VPN disconnected"),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // Reusing request code ALERT_ID with FLAG_UPDATE_CURRENT keeps a single immutable
        // PendingIntent that opens MainActivity.
        val pi = PendingIntent.getActivity(
            ctx, ALERT_ID, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Notification ID 2 is fixed, so repeated alerts replace one notification, and clearAlert
        // removes it by the same ID.
        nm.notify(
            ALERT_ID,
            Notification.Builder(ctx, ALERT_CHANNEL)
                .setContentTitle(tr("VPN 已断开，流量未受保护", "VPN disconnected: traffic is not protected"))
                .setContentText(tr("点击重新连接", "Tap to reconnect"))
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
        )
    }

    fun clearAlert(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(ALERT_ID)
    }
}
