/*
 * Keeps the process-wide VPN status (state name, last error, start time) and a bounded log buffer
 * in one singleton. Each call to set updates the fields, then posts a snapshot map to the main
 * looper. There, every listener registered at that moment is called. The listener set is copied
 * under its lock first, so a listener may add or remove itself during dispatch. Log lines are kept
 * in a deque capped at 300 entries.
 */
package com.obvonex.app

import android.os.Handler
import android.os.Looper

/** 进程内的 VPN 状态广播。 */
object VpnState {
    @Volatile
    var state: String = "stopped"
        private set

    @Volatile
    var error: String? = null
        private set

    @Volatile
    var startedAt: Long = 0
        private set
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<(Map<String, Any?>) -> Unit>()

    fun snapshot(): Map<String, Any?> =
        mapOf("state" to state, "error" to error, "started_at" to startedAt)

    fun set(newState: String, err: String? = null) {
        state = newState
        // A new attempt drops the previous failure. err is applied afterwards, so set("starting",
        // e) still records e.
        if (newState == "starting") error = null
        if (err != null) error = err
        // A "running" state stamps the current time and "stopped" resets to 0. Any other state
        // keeps the earlier value, so the original start time survives intermediate states.
        startedAt = when (newState) {
            "running" -> System.currentTimeMillis()
            "stopped" -> 0L
            else -> startedAt
        }
        // The snapshot is taken now, so listeners get this call's values even if another set runs
        // before the posted block executes.
        val snap = snapshot()
        mainHandler.post {
            synchronized(listeners) { listeners.toList() }.forEach { it(snap) }
        }
    }

    fun addListener(l: (Map<String, Any?>) -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: (Map<String, Any?>) -> Unit) = synchronized(listeners) { listeners.remove(l) }

    // 日志环形缓冲（进程内），超出上限时丢弃最旧的行
    private const val MAX_LOGS = 300
    private val logs = ArrayDeque<String>()
    fun addLog(line: String) = synchronized(logs) {
        logs.addLast(line)
        // Adding the 301st line evicts the oldest one, leaving 300.
        while (logs.size > MAX_LOGS) logs.removeFirst()
    }
    fun logs(): List<String> = synchronized(logs) { logs.toList() }
}
