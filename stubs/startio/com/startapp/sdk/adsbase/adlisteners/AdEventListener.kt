// Stand-in for the Start.io SDK (see StartAppSDK.kt).
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdEventListener {
    fun onReceiveAd(received: Ad)
    fun onFailedToReceiveAd(received: Ad?)
}
