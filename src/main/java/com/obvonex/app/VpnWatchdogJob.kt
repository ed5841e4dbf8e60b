package com.obvonex.app

import android.app.job.JobParameters
import android.app.job.JobService

/** 由 JobScheduler 周期触发，执行 VpnWatchdog 巡检。 */
class VpnWatchdogJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        VpnWatchdog.check(this)
        // Returning false means the work finished synchronously; no jobFinished call follows.
        return false // 同步处理完，不需要异步 job
    }

    override fun onStopJob(params: JobParameters?) = false
}
