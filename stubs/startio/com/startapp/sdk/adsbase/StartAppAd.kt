// Stand-in for the Start.io SDK (see StartAppSDK.kt): an interstitial that loads at once, with no
// network. A load reports received, or no fill when the system property startio.nofill is "true".
// Every callback comes later on the main thread, as the SDK's do.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppAd(context: Context) : Ad() {
    private val main = Handler(Looper.getMainLooper())
    private var display: AdDisplayListener? = null

    var isReady: Boolean = false
        private set

    fun loadAd(listener: AdEventListener) {
        main.post {
            if (System.getProperty("startio.nofill") == "true") {
                listener.onFailedToReceiveAd(this)
            } else {
                isReady = true
                listener.onReceiveAd(this)
            }
        }
    }

    fun showAd(listener: AdDisplayListener): Boolean {
        isReady = false
        display = listener
        main.post { listener.adDisplayed(this) }
        return true
    }

    fun close() {
        val listener = display ?: return
        display = null
        main.post { listener.adHidden(this) }
    }
}
