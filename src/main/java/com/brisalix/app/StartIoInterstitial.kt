package com.brisalix.app

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

// Start.io interstitial wrapper. The API is load-then-show: preload() fetches
// an ad ahead of time, show() only calls StartAppAd.showAd once the ad reports
// ready.
class StartIoInterstitial(
    private val activity: Activity,
    private val handler: Handler,
) {
    /**
     * Each accepted show() ends in at most one onClosed or onNotShown; endAttempt() and destroy()
     * end it with no callback.
     */
    interface Listener {
        fun onShowStarted() {}
        fun onDisplayed()
        fun onClosed()
        fun onNotShown()
    }

    companion object {
        const val LOAD_TIMEOUT_MS = 3_000L
        const val ABANDON_CLOSE_MS = 1_500L
    }

    private var ad: StartAppAd? = null
    private var listener: Listener? = null
    private var destroyed = false
    private var loading = false
    private var waitingLoad = false
    private var showStarted = false
    private var displayed = false
    private var deadline = 0L
    private var attemptId = 0

    val busy: Boolean
        get() = listener != null

    fun preload() {
        if (destroyed || !StartIoShared.sdkReady || loading) return
        try {
            val instance = ad ?: StartAppAd(activity).also { ad = it }
            if (instance.isReady) return
            loading = true
            // The callbacks compare against the exact instance loading this ad:
            // destroy() or the abandon path can null this.ad mid-flight, and a late
            // callback then must not touch a reference that has since changed hands.
            instance.loadAd(object : AdEventListener {
                override fun onReceiveAd(received: Ad) {
                    // All state changes happen on the UI thread.
                    activity.runOnUiThread {
                        if (ad !== instance) return@runOnUiThread
                        loading = false
                        // A load finishing with no show waiting just leaves the ad ready for the
                        // next show().
                        if (listener != null && waitingLoad) {
                            if (StartIoRules.enoughTimeToShow(deadline, SystemClock.uptimeMillis())) {
                                startShow()
                            } else {
                                notShown()
                            }
                        }
                    }
                }

                override fun onFailedToReceiveAd(received: Ad?) {
                    activity.runOnUiThread {
                        if (ad !== instance) return@runOnUiThread
                        loading = false
                        if (listener != null && waitingLoad) notShown()
                    }
                }
            })
        } catch (e: Throwable) {
            loading = false
        }
    }

    fun show(timeoutMs: Long, listener: Listener): Boolean {
        // Only one attempt at a time; a refused call returns false and never calls the listener.
        if (destroyed || !StartIoShared.sdkReady || this.listener != null) return false
        this.listener = listener
        attemptId += 1
        showStarted = false
        displayed = false
        waitingLoad = false
        deadline = SystemClock.uptimeMillis() + timeoutMs
        // The timeout covers both the ready and the load-first paths; display or clearAttempt()
        // removes it.
        handler.postDelayed(showTimeout, timeoutMs)
        val instance = ad
        if (instance != null && safeIsReady(instance)) {
            startShow()
        } else {
            waitingLoad = true
            preload()
            // preload() may have failed synchronously without invoking any
            // callback (throwable before the loading flag was set) — a truly
            // in-flight load still has loading == true.
            if (!loading && this.listener != null && waitingLoad) {
                notShown()
            }
        }
        return true
    }

    fun cancel() {
        // A request that actually fired may still display after the caller
        // stopped caring; abandon that instance so it gets closed.
        if (listener != null && !displayed) {
            if (showStarted) abandon()
            notShown()
        }
    }

    /**
     * Ends the attempt without any listener callback.
     */
    fun endAttempt() {
        clearAttempt()
    }

    fun destroy() {
        destroyed = true
        handler.removeCallbacks(showTimeout)
        // An ad that reached the SDK may display after its waiter was cleared;
        // close it during activity teardown.
        if (showStarted && !displayed) ad?.let { closeQuietly(it) }
        listener = null
        ad = null
    }

    // Clear our reference first so it no longer holds the Activity context,
    // then close the detached instance shortly after.
    private fun abandon() {
        val instance = ad ?: return
        ad = null
        loading = false
        handler.postDelayed({ closeQuietly(instance) }, ABANDON_CLOSE_MS)
    }

    private fun startShow() {
        waitingLoad = false
        // abandon() or destroy() may have cleared ad while the load was pending.
        val instance = ad ?: return notShown()
        if (!safeIsReady(instance)) return notShown()
        showStarted = true
        val attempt = attemptId
        // Callbacks from an earlier showAd must not end a later attempt: show() bumps attemptId,
        // so only the attempt that made this request passes the check.
        val current = { listener != null && attemptId == attempt }
        listener?.onShowStarted()
        val shown = try {
            instance.showAd(object : AdDisplayListener {
                // The shown time is stamped when this callback reaches the UI thread.
                override fun adDisplayed(shownAd: Ad?) {
                    activity.runOnUiThread {
                        // The attempt timed out, was cancelled or ended before the ad appeared, so
                        // the late display is closed instead of reported.
                        if (!current()) {
                            closeQuietly(instance)
                            return@runOnUiThread
                        }
                        displayed = true
                        handler.removeCallbacks(showTimeout)
                        StartIoShared.markShown(activity, System.currentTimeMillis())
                        listener?.onDisplayed()
                    }
                }

                override fun adHidden(shownAd: Ad?) {
                    activity.runOnUiThread { if (current()) closed() }
                }

                override fun adClicked(shownAd: Ad?) {
                    // A click ends the attempt as if the ad were closed.
                    activity.runOnUiThread { if (current()) closed() }
                }

                override fun adNotDisplayed(shownAd: Ad?) {
                    activity.runOnUiThread { if (current()) notShown() }
                }
            })
        } catch (e: Throwable) {
            false
        }
        // The current() check keeps a callback that already ended this attempt from causing a
        // second onNotShown.
        if (!shown && current()) notShown()
    }

    private val showTimeout = Runnable {
        if (listener != null && !displayed) {
            if (showStarted) abandon()
            notShown()
        }
    }

    private fun closed() {
        // The listener is cleared before it is called, so the callback sees busy == false and may
        // call show() again.
        val waiter = listener ?: return
        clearAttempt()
        waiter.onClosed()
    }

    private fun notShown() {
        val waiter = listener ?: return
        clearAttempt()
        waiter.onNotShown()
    }

    private fun clearAttempt() {
        handler.removeCallbacks(showTimeout)
        listener = null
        waitingLoad = false
        showStarted = false
        displayed = false
    }

    private fun safeIsReady(instance: StartAppAd): Boolean =
        try {
            instance.isReady
        } catch (e: Throwable) {
            false
        }

    private fun closeQuietly(instance: StartAppAd) {
        try {
            instance.close()
        } catch (e: Throwable) {
        }
    }
}
