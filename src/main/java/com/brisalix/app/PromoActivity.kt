/*
 * Plays a cached promo video with an ad label, a download button and a close button that appears
 * later. Results go to PromoShared flags (displayed, clicked, finished), which PromoPlugin reads
 * when it resumes. A screen whose token differs from PromoShared.token closes without touching any
 * flag. Playback start and download clicks post the events s and c to the site. Playback start
 * also writes the time into StartIoShared, the cap shared with the Start.io interstitial.
 */
package com.brisalix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pantalla del video promocional que abre [PromoPlugin.show]: deja sus resultados en [PromoShared]
 * y el plugin los lee al volver.
 */
class PromoActivity : Activity() {

    companion object {
        /** Endpoint of the site that takes the promo events. */
        const val EVENT_URL = PlayerRules.SITE_ORIGIN + "/promo/event"
    }

    /**
     * Promo id and video language, kept for the event bodies.
     */
    private var id = ""
    private var videoLang: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen from an earlier show() is stale: it leaves the current flags alone.
        if (intent.getLongExtra("token", -1L) != PromoShared.token) return close()
        id = intent.getStringExtra("id") ?: ""
        videoLang = intent.getStringExtra("videoLang")
        val lang = intent.getStringExtra("lang")
        val store = intent.getStringExtra("store") ?: ""
        setContentView(R.layout.activity_promo)

        findViewById<TextView>(R.id.promo_ad)!!.text = PromoRules.adLabel(lang)
        findViewById<Button>(R.id.promo_download)!!.apply {
            text = PromoRules.downloadLabel(lang)
            // The click does not close the screen; the flag and the event are set before the store
            // opens.
            setOnClickListener {
                PromoShared.clicked = true
                event("c")
                openStore(store)
            }
        }
        val closeButton = findViewById<Button>(R.id.promo_close)!!.apply {
            text = PromoRules.closeLabel(lang)
            setOnClickListener { finishPromo() }
        }
        // The close button is made visible only after PromoRules.SKIP_AFTER_MS.
        closeButton.postDelayed({ closeButton.visibility = View.VISIBLE }, PromoRules.SKIP_AFTER_MS)

        findViewById<VideoView>(R.id.promo_video)!!.apply {
            // Displayed is only flagged once the media is prepared, so a file that never prepares
            // leaves it false. markShown makes the Start.io fallback in PlayerActivity wait
            // MIN_INTERVAL_MS after a promo.
            setOnPreparedListener { player ->
                if (intent.getBooleanExtra("muted", false)) player.setVolume(0f, 0f)
                start()
                PromoShared.displayed = true
                StartIoShared.markShown(this@PromoActivity, System.currentTimeMillis())
                event("s")
            }
            // A video that plays to the end counts as finished, the same as pressing close.
            setOnCompletionListener { finishPromo() }
            setVideoPath(intent.getStringExtra("file"))
        }
    }

    private fun openStore(store: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PromoRules.marketUri(store) ?: store)))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store)))
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    /** Posts the event to the site off the main thread; a failure is ignored. */
    private fun event(event: String) {
        // An unknown event, language or id yields null from eventBody, and then nothing is sent.
        val body = PromoRules.eventBody(id, event, videoLang) ?: return
        Thread {
            try {
                val connection = URL(EVENT_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading the response code makes the request actually complete before the
                // connection is closed.
                connection.responseCode
                connection.disconnect()
            } catch (_: Throwable) {
            }
        }.start()
    }

    /**
     * Only close or the end of the video sets finished; close alone, as used for stale screens,
     * leaves it unset.
     */
    private fun finishPromo() {
        PromoShared.finished = true
        close()
    }

    private fun close() {
        finish()
        // Zero animations, so the screen vanishes without a transition back to the menu.
        overridePendingTransition(0, 0)
    }
}
