/*
 * Builds a screen in code with a status line, a config editor filled from the saved file, Connect,
 * Disconnect and Forget buttons, and the engine log. Connect checks the text with
 * Mobile.checkConfig and saves it to ObvoNexService's config file. It then obtains VPN consent and
 * starts the service in the foreground with ACTION_START. Disconnect sends ACTION_STOP, and Forget
 * calls clearConfig and empties the editor. Between onStart and onStop the activity listens to
 * VpnState and redraws the status and logs on every change.
 */
package com.obvonex.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.obvonex.mobile.Mobile

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** 主界面：填写 sing-box 配置、连接/断开、查看状态与日志。 */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var config: EditText
    private lateinit var logs: TextView
    /**
     * Kept in a field so that onStop removes the very function that onStart added; a new lambda
     * there would be a different object and would not be found.
     */
    private val listener: (Map<String, Any?>) -> Unit = { render(it) }

    /**
     * Decided by the default locale's language code at each call, so zh_CN and zh_TW both get the
     * Chinese text and every other language gets English.
     */
    private fun tr(zh: String, en: String) =
        if (Locale.getDefault().language == "zh") zh else en

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts this screen with LaunchTheme; the normal theme takes over here.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        status = TextView(this)
        config = EditText(this).apply {
            hint = tr("sing-box JSON 配置", "sing-box JSON config")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            gravity = Gravity.TOP
            minLines = 8
        }
        val saved = ObvoNexService.configFile(this)
        // Without a saved file the editor stays empty and shows its hint.
        if (saved.exists()) config.setText(saved.readText())
        logs = TextView(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(status)
            addView(config)
            addView(button(tr("连接", "Connect")) { connect() })
            addView(button(tr("断开", "Disconnect")) {
                startService(Intent(this@MainActivity, ObvoNexService::class.java).setAction(ObvoNexService.ACTION_STOP))
            })
            addView(button(tr("删除配置", "Forget configuration")) {
                ObvoNexService.clearConfig(this@MainActivity)
                config.setText("")
            })
            addView(logs)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    override fun onStart() {
        super.onStart()
        VpnState.addListener(listener)
        // The listener is removed while stopped, so this redraw catches any change that happened
        // in the meantime.
        render(VpnState.snapshot())
    }

    override fun onStop() {
        VpnState.removeListener(listener)
        super.onStop()
    }

    private fun render(s: Map<String, Any?>) {
        // A positive started_at in epoch milliseconds appends " since " and the local time of day;
        // 0 appends nothing, which gives a bare "stopped".
        val since = (s["started_at"] as Long).takeIf { it > 0 }
            ?.let { tr(" 自 ", " since ") + DateFormat.getTimeInstance().format(Date(it)) }.orEmpty()
        // listOfNotNull drops a null error, so the status is one line, or two lines such as
        // "stopping\nengine exited".
        status.text = listOfNotNull("${s["state"]}$since", s["error"]).joinToString("\n")
        logs.text = VpnState.logs().joinToString("\n")
    }

    private fun connect() {
        val text = config.text.toString()
        try {
            // On a rejected config the exception message goes to the status and the method returns
            // before anything is saved or any consent is asked.
            Mobile.checkConfig(text)
        } catch (e: Exception) {
            status.text = e.message ?: e.toString()
            return
        }
        // Written aside first, so a failed write never leaves a half config.json behind.
        val tmp = File(filesDir, "config.json.tmp")
        tmp.writeText(text)
        tmp.renameTo(ObvoNexService.configFile(this))
        // prepare gives null when consent is already held; the result handler is then called
        // directly so both paths reach the same start code.
        val consent = VpnService.prepare(this)
        if (consent == null) onActivityResult(REQUEST_VPN, RESULT_OK, null)
        else startActivityForResult(consent, REQUEST_VPN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of any other request are ignored.
        if (requestCode != REQUEST_VPN) return
        if (resultCode == RESULT_OK) {
            startForegroundService(Intent(this, ObvoNexService::class.java).setAction(ObvoNexService.ACTION_START))
        } else {
            status.text = tr("未获得 VPN 授权", "VPN permission refused")
        }
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
