package com.brisalix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Host of the app under Robolectric, for the start run and the tests: it starts MainActivity, the
 * real start, and plays the web menu's part on Capacitor's bridge, as Android and the page would.
 * An app screen that a call opens is started from its intent, shown, closed with Back, and its result
 * or the menu's resume handed back; intents to other apps are kept in [sent].
 */
class Page(private val log: (String) -> Unit = {}) {
    private companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }

    private val looper = shadowOf(Looper.getMainLooper())
    private var lastScript: String? = null
    private var nextId = 0

    /** The payloads of `window.Capacitor.fromNative(...)`, in the order the page received them. */
    val received = mutableListOf<JSONObject>()
    val sent = mutableListOf<Intent>()

    /** What the person does on an app screen while it shows, before Back. */
    var whileShown: (Activity) -> Unit = {}

    val main = run {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" })
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val web: WebView get() = main.get().bridge.webView

    /** Posts a call as the page would and waits for its answer; a listener's call gets none. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject? =
        post(plugin, method, options).let { id -> if (method == "addListener") null.also { pump() } else answer(id) }

    /** Posts a call as the page would; its callback id. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "${++nextId}"
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options)
        (shadowOf(web).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    fun answer(id: String): JSONObject {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            pump()
            received.lastOrNull { it.optString("callbackId") == id }?.let { return it }
            Thread.sleep(10)
        }
        error("no answer to call $id")
    }

    /** Runs the main looper one task at a time, so that each script the page gets is seen. */
    fun pump() {
        do {
            while (!looper.isIdle) {
                looper.runOneTask()
                val script = shadowOf(web).lastEvaluatedJavascript
                if (script != null && script !== lastScript) {
                    lastScript = script
                    if (script.startsWith(FROM_NATIVE)) {
                        val answer = JSONObject(script.substring(FROM_NATIVE.length, script.length - 1))
                        received += answer
                        log("<- ${answer.optString("pluginId")}.${answer.optString("methodName")} " +
                            if (answer.optBoolean("success")) answer.optJSONObject("data") ?: "{}"
                            else "rejected: " + answer.optJSONObject("error")?.optString("message"))
                    }
                }
            }
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) {
                show(intent)
            } else {
                sent += intent
                log("intent to another app: ${intent.toUri(0)}")
            }
        } while (true)
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(intent: Intent) {
        val menu = shadowOf(main.get())
        // A plugin's thread logs the started intent before its for-result entry: wait for that entry too.
        val deadline = System.currentTimeMillis() + 1_000
        fun isForResult() = menu.peekNextStartedActivityForResult()?.intent?.filterEquals(intent) == true
        while (!isForResult() && System.currentTimeMillis() < deadline) Thread.sleep(1)
        val forResult = isForResult()
        if (forResult) menu.nextStartedActivityForResult
        main.pause().stop()
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val activity = screen.get()
        log("shown ${activity.javaClass.simpleName}")
        describe(activity.window.decorView)
        pump()
        whileShown(activity)
        pump()
        if (!activity.isFinishing) {
            log("back")
            activity.onBackPressed()
        }
        screen.pause().stop().destroy()
        main.restart()
        if (forResult) menu.receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        main.resume()
    }

    /** Prints what a screen shows; a video view gets its media prepared, as the player would. */
    private fun describe(view: View) {
        when (view) {
            is WebView -> log("  web page ${shadowOf(view).lastLoadedUrl}, site cookies: " +
                CookieManager.getInstance().getCookie(AnalyticsCookies.SITE_URL))
            is ViewGroup -> for (i in 0 until view.childCount) describe(view.getChildAt(i))
            is VideoView -> {
                log("  video ${shadowOf(view).videoPath}")
                shadowOf(view).onPreparedListener?.onPrepared(MediaPlayer())
            }
            is TextView -> if (view.isShown) log("  text \"${view.text}\"")
        }
    }
}
