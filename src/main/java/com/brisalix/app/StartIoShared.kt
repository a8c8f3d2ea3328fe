package com.brisalix.app

import android.content.Context

/** Estado compartido de los anuncios a pantalla completa (intersticial de Start.io y promos). */
object StartIoShared {
    /** Minimum time between two full-screen ads, whichever kind showed the last one. */
    const val MIN_INTERVAL_MS = 120_000L
    private const val PREFS = "fpm_startio"
    private const val KEY_LAST_SHOWN = "last_shown"

    @Volatile
    var sdkReady: Boolean = false

    /** A clock set back before the last shown ad does not block ads until it catches up. */
    fun capAllows(context: Context, now: Long): Boolean {
        val last = prefs(context).getLong(KEY_LAST_SHOWN, 0L)
        return now < last || now - last >= MIN_INTERVAL_MS
    }

    fun markShown(context: Context, now: Long) {
        prefs(context).edit().putLong(KEY_LAST_SHOWN, now).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
