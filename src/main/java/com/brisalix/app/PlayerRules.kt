package com.brisalix.app

import java.util.Locale

object PlayerRules {
    const val SITE_ORIGIN = "https://arcade.example"
    private const val SITE_HOST = "arcade.example"

    /** Respuestas de fallback hacia la página. */
    const val REPLY_FALLBACK_SHOWN = "fallback-shown"
    const val REPLY_FALLBACK_NONE = "fallback-none"
    const val REPLY_FALLBACK_NOFILL = "fallback-nofill"

    /** Antigüedad máxima (desde el inicio de la página) con que se acepta un `no_fill`. */
    const val NOFILL_MAX_AGE_MS = 15_000L

    /**
     * Scheme, host y puerto exactos: solo `https`, el host del sitio y el puerto por defecto
     * (-1 o 443). Un `http://` o `arcade.example:8443` no son el sitio.
     */
    fun isSite(scheme: String?, host: String?, port: Int): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host.equals(SITE_HOST, ignoreCase = true) &&
            (port == -1 || port == 443)

    /**
     * These entries are lowercase because callers lowercase with Locale.ROOT, which avoids
     * locale-specific case mapping.
     */
    private val EXTERNAL_SCHEMES = setOf("http", "https", "intent", "market")

    /**
     * A null scheme is never external.
     */
    fun isExternalScheme(scheme: String?): Boolean =
        scheme != null && scheme.lowercase(Locale.ROOT) in EXTERNAL_SCHEMES

    /**
     * A null scheme or any scheme other than http(s) goes to EXTERNAL.
     */
    fun popupTarget(scheme: String?): PopupTarget = when (scheme?.lowercase(Locale.ROOT)) {
        "http", "https" -> PopupTarget.CUSTOM_TAB
        else -> PopupTarget.EXTERNAL
    }

    const val PAGE_CHANNEL = "fpmNative"
    /**
     * The script returns early once startScript's data-fpm-app attribute is present on the
     * document.
     */
    const val SCROLL_PLAYER_SCRIPT =
        "(function(){if(document.documentElement.dataset.fpmApp)return;var p=document.getElementById('player-root');if(p)p.scrollIntoView({block:'start'});})();"

    /** Allowlist: solo "shown" o "nofill"; cualquier otro valor (o null) es "none". */
    fun menuAd(raw: String?): String = when (raw) {
        "shown" -> "shown"
        "nofill" -> "nofill"
        else -> "none"
    }

    fun pageMessage(
        data: String?,
        scheme: String?,
        host: String?,
        port: Int,
        isMainFrame: Boolean,
    ): PageMessage? = if (!isMainFrame || !isSite(scheme, host, port)) {
        // A subframe or another origin gets null, even with a known message, and unknown data does
        // too.
        null
    } else when (data) {
        "play" -> PageMessage.PLAY
        "adcash-nofill" -> PageMessage.ADCASH_NOFILL
        "fallback-cancel" -> PageMessage.FALLBACK_CANCEL
        else -> null
    }

    /**
     * Script de arranque: expone clave, versión y decisión de anuncio del menú en
     * `window.__FPM_APP__` y marca `data-fpm-app="pending"` en el documento, esperando con un
     * MutationObserver si `documentElement` todavía no existe. Con clave vacía devuelve null.
     */
    fun startScript(key: String, version: String, menuAd: String = "none"): String? {
        // An empty key means no start script is injected at all.
        if (key.isEmpty()) return null
        // menuAd is filtered again here, so only shown, nofill or none is embedded, and every
        // value is escaped with jsString.
        return "window.__FPM_APP__={k:${jsString(key)},v:${jsString(version)},m:${jsString(menuAd(menuAd))}};" +
            "(function(d){" +
            "function p(){d.documentElement.setAttribute('data-fpm-app','pending');}" +
            "if(d.documentElement){p();return;}" +
            "var o=new MutationObserver(function(){if(d.documentElement){o.disconnect();p();}});" +
            "o.observe(d,{childList:true});" +
            "})(document);"
    }

    /**
     * String de JS con escapes pensado para ir dentro de `<script>`: sin el escape de `<`
     * (U+003C), un `</script>` en el valor cerraría el script y ejecutaría el resto como código.
     */
    fun jsString(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '<' -> sb.append("\\u003c")
            c.code < 0x20 || c.code == 0x2028 || c.code == 0x2029 ->
                sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        return sb.append('"').toString()
    }

    /** Acepta un `no_fill` solo si no se atendió ya, el juego no arrancó y llegó dentro de
     *  [NOFILL_MAX_AGE_MS] desde el inicio de la página. */
    fun acceptNofill(alreadyHandled: Boolean, playStarted: Boolean, sincePageStartMs: Long): Boolean =
        !alreadyHandled && !playStarted && sincePageStartMs in 0..NOFILL_MAX_AGE_MS
}
