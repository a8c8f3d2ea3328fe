/*
 * Runs a site page full screen in a WebView and turns the page's own ad no-fill into a Start.io
 * interstitial. onCreate reads the URL from the intent and preloads the interstitial. It adds the
 * start script and the message listener, both limited to PlayerRules.SITE_ORIGIN, then copies
 * analytics cookies to the site and loads the page. Page messages pass through pageListener and
 * PlayerRules.pageMessage into onPageMessage, which shares per-page state with SiteClient, and
 * SiteClient resets that state on each page start. Navigations and popups that leave the site go
 * to other apps or a Custom Tab, and onDestroy copies the cookies back.
 */
package com.brisalix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Reproductor a pantalla completa del sitio: la URL de [PlayerPlugin] en un WebView, con el script
 * de arranque, los mensajes de la página por [PlayerRules.PAGE_CHANNEL] y el intersticial de
 * Start.io como fallback cuando el anuncio del sitio no tiene relleno.
 */
class PlayerActivity : Activity() {

    companion object {
        /** Time an interstitial attempt may take, load included, before the page gets nofill. */
        const val FALLBACK_TIMEOUT_MS = 8_000L

        /**
         * Uri.getPort gives -1 when the URL names no port, so PlayerRules.isSite gets -1 for a
         * plain https URL.
         */
        fun isSiteUrl(uri: Uri): Boolean = PlayerRules.isSite(uri.scheme, uri.host, uri.port)
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var web: WebView
    internal lateinit var interstitial: StartIoInterstitial
    /**
     * Per-page state on the uptime clock, read by onPageMessage and reset in
     * SiteClient.onPageStarted: when the load began, whether the page reported play, and whether a
     * nofill was already taken.
     */
    private var pageStartedAt = 0L
    private var playStarted = false
    private var nofillHandled = false

    /** Site messages, as the WebView hands them in on [PlayerRules.PAGE_CHANNEL]. */
    internal val pageListener = WebViewCompat.WebMessageListener { _, message, origin, isMainFrame, reply ->
        onPageMessage(
            PlayerRules.pageMessage(message.data, origin.scheme, origin.host, origin.port, isMainFrame),
            reply,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity finishes before interstitial and web are set, which is why
        // onDestroy checks isInitialized.
        val url = intent.getStringExtra("com.brisalix.app.PLAYER_URL") ?: return finish()
        val menuAd = PlayerRules.menuAd(intent.getStringExtra("com.brisalix.app.PLAYER_MENU_AD"))
        setContentView(R.layout.activity_player)
        // Preloaded at once so an ad may already be loaded when the page reports a nofill.
        interstitial = StartIoInterstitial(this, handler).also { it.preload() }
        web = findViewById<WebView>(R.id.player_web)!!
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.setSupportMultipleWindows(true)
        web.webViewClient = SiteClient()
        web.webChromeClient = PopupClient()

        // versionName may be null; the script then gets an empty version.
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        // startScript may return null, and then no script is added; without DOCUMENT_START_SCRIPT
        // support the page loads without it too.
        PlayerRules.startScript(getString(R.string.player_key), version, menuAd)?.let { script ->
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(web, script, setOf(PlayerRules.SITE_ORIGIN))
            }
        }
        // Without listener support the page's messages never arrive, so no Start.io fallback can
        // happen.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, PlayerRules.PAGE_CHANNEL, setOf(PlayerRules.SITE_ORIGIN), pageListener)
        }
        // Copied before loadUrl so the first request to the site already carries the menu's
        // analytics cookies.
        AnalyticsCookies.copyMenuToSite()
        pageStartedAt = SystemClock.uptimeMillis()
        web.loadUrl(url)
    }

    /**
     * A nofill is taken only when PlayerRules.acceptNofill allows it; PlayerTest expects that to
     * mean a first nofill, before play, within NOFILL_MAX_AGE_MS of the page start. For example, a
     * nofill one second after load with no play passes. Any rejected nofill gets
     * REPLY_FALLBACK_NONE at once.
     */
    private fun onPageMessage(message: PageMessage?, reply: JavaScriptReplyProxy) {
        when (message) {
            PageMessage.PLAY -> playStarted = true
            PageMessage.FALLBACK_CANCEL -> interstitial.cancel()
            PageMessage.ADCASH_NOFILL -> {
                if (!PlayerRules.acceptNofill(nofillHandled, playStarted, SystemClock.uptimeMillis() - pageStartedAt)) {
                    return reply.postMessage(PlayerRules.REPLY_FALLBACK_NONE)
                }
                // Set before show so that a second nofill on the same page is refused even while
                // this attempt is still running.
                nofillHandled = true
                // With && the interstitial is shown only when the shared cap allows it. If the cap
                // blocks it, or show returns false, the page gets REPLY_FALLBACK_NONE. Otherwise
                // the listener replies once the ad closes (SHOWN) or fails to show (NOFILL).
                val tried = StartIoShared.capAllows(this, System.currentTimeMillis()) &&
                    interstitial.show(FALLBACK_TIMEOUT_MS, object : StartIoInterstitial.Listener {
                        override fun onDisplayed() {}
                        override fun onClosed() = reply.postMessage(PlayerRules.REPLY_FALLBACK_SHOWN)
                        override fun onNotShown() = reply.postMessage(PlayerRules.REPLY_FALLBACK_NOFILL)
                    })
                if (!tried) reply.postMessage(PlayerRules.REPLY_FALLBACK_NONE)
            }
            // Null is what pageMessage gives for a subframe, another origin or unknown text; such
            // messages are ignored.
            null -> {}
        }
    }

    private inner class SiteClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Subframe loads, site URLs and schemes that are not external all stay in this
            // WebView; only a main-frame navigation to an external scheme leaves it.
            if (!request.isForMainFrame || isSiteUrl(uri) || !PlayerRules.isExternalScheme(uri.scheme)) return false
            openExternal(uri)
            return true
        }

        /**
         * Resetting here gives every page load, including in-site navigations, its own nofill
         * allowance and its own age window.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            pageStartedAt = SystemClock.uptimeMillis()
            playStarted = false
            nofillHandled = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            // The scroll script runs only on site pages, not on other pages the WebView may reach.
            if (isSiteUrl(Uri.parse(url))) view.evaluateJavascript(PlayerRules.SCROLL_PLAYER_SCRIPT, null)
        }
    }

    /** window.open: the popup's first URL goes to a Custom Tab or another app, never to a WebView. */
    private inner class PopupClient : WebChromeClient() {
        /**
         * The popup WebView is never attached to a view. It only catches the popup's first
         * navigation, routes that URL by scheme, and is destroyed. Returning true after handing it
         * over through the transport tells the WebView that a window was supplied.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val popup = WebView(this@PlayerActivity)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    when (PlayerRules.popupTarget(uri.scheme)) {
                        PopupTarget.CUSTOM_TAB -> launch { CustomTabsIntent.Builder().build().launchUrl(this@PlayerActivity, uri) }
                        PopupTarget.EXTERNAL -> openExternal(uri)
                    }
                    v.destroy()
                    return true
                }
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }

    /**
     * For intent: links the component and selector are cleared and BROWSABLE is added, so the
     * parsed intent resolves by action, data and categories rather than to a component named in
     * the link. A malformed intent: URI throws URISyntaxException, which launch swallows.
     */
    private fun openExternal(uri: Uri) = launch {
        startActivity(
            if (uri.scheme.equals("intent", ignoreCase = true)) {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    .addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).apply { selector = null }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
        )
    }

    /** No app to take a link is not a crash. */
    private fun launch(start: () -> Unit) {
        // Both exceptions end the attempt quietly: the link simply does not open, and the player
        // stays as it is.
        try {
            start()
        } catch (_: ActivityNotFoundException) {
        } catch (_: java.net.URISyntaxException) {
        }
    }

    override fun onDestroy() {
        // Skipped when onCreate finished early; otherwise the site's cookies are copied back
        // before the WebView is destroyed.
        if (::interstitial.isInitialized) {
            interstitial.destroy()
            AnalyticsCookies.copySiteToMenu()
            web.destroy()
        }
        super.onDestroy()
    }
}
