// Stand-in for the Start.io SDK, which no registry serves: no network and no ads, only the members
// that the app calls. See README.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    /** The stand-in needs no set-up: its ads are ready to load once this returns. */
    @JvmStatic
    fun init(context: Context, appId: String, returnAds: Boolean) {
    }
}
