package com.brisalix.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.startapp.sdk.adsbase.StartAppSDK

/** Arranque: el menú web en Capacitor, con los tres plugins de la app y el SDK de Start.io. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(PlayerPlugin::class.java)
        registerPlugin(PromoPlugin::class.java)
        registerPlugin(UpdaterPlugin::class.java)
        super.onCreate(savedInstanceState)
        StartAppSDK.init(this, getString(R.string.startio_app_id), false)
        StartIoShared.sdkReady = true
    }
}
