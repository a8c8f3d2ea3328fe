// Stand-in for the Start.io SDK (see StartAppSDK.kt).
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdDisplayListener {
    fun adHidden(shownAd: Ad?)
    fun adDisplayed(shownAd: Ad?)
    fun adClicked(shownAd: Ad?)
    fun adNotDisplayed(shownAd: Ad?)
}
