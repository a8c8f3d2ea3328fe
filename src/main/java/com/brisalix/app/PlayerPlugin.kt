package com.brisalix.app

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Puente mínimo hacia [PlayerActivity]: abre una URL del sitio en el reproductor y espera
 * a que vuelva.
 */
@CapacitorPlugin(name = "Player")
class PlayerPlugin : Plugin() {

    @PluginMethod
    fun open(call: PluginCall) {
        val url = call.getString("url")
        // A null url or a non-site scheme, host or port is rejected before any activity starts.
        if (url == null || !PlayerActivity.isSiteUrl(Uri.parse(url))) {
            call.reject("Player.open solo abre URLs de https://arcade.example/")
            return
        }
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("com.brisalix.app.PLAYER_URL", url)
            // Allowlistada: lo que llega al intent es siempre "shown" | "nofill" | "none",
            // nunca un string arbitrario.
            .putExtra(
                "com.brisalix.app.PLAYER_MENU_AD",
                PlayerRules.menuAd(call.getString("ad")),
            )
        // "playerClosed" must match the name of the @ActivityCallback method below.
        startActivityForResult(call, intent, "playerClosed")
    }

    @ActivityCallback
    private fun playerClosed(call: PluginCall?, result: ActivityResult) {
        // The call is resolved whatever the activity's result code is. It may be null, so nothing
        // is resolved then.
        call?.resolve()
    }
}
