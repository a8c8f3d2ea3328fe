package com.brisalix.app

import android.webkit.CookieManager

/**
 * Puente de las cookies de analytics entre el menú local (`https://localhost/`) y el sitio
 * (`https://arcade.example/`).
 *
 * Solo se copian las cookies de GA (`_ga` y la de sesión) y, hacia el menú, además la de
 * consentimiento. Un valor que no pasa [safeValue] no se copia.
 */
object AnalyticsCookies {
    /**
     * The menu cookies are host-only for localhost, so no Domain attribute is needed on the menu
     * side.
     */
    const val MENU_URL = "https://localhost/"
    const val SITE_URL = "https://arcade.example/"

    /** Cookies de GA que se copian entre orígenes (client_id + sesión). */
    const val CLIENT_COOKIE = "_ga"
    const val SESSION_COOKIE = "_ga_XXXXXXXXXX"
    const val CONSENT_COOKIE = "fpm_app_consent"
    /**
     * This is 63,072,000 seconds. The consent max age below is 31,536,000. Both fit in an Int.
     */
    private const val GA_MAX_AGE = 60 * 60 * 24 * 730   // 2 años
    private const val CONSENT_MAX_AGE = 60 * 60 * 24 * 365
    const val SITE_DOMAIN = "arcade.example"

    /** `"a=1; b=2"` → mapa. Tolera espacios y entradas sin `=`. */
    fun parse(header: String?): Map<String, String> {
        if (header.isNullOrBlank()) return emptyMap()
        val map = linkedMapOf<String, String>()
        for (chunk in header.split(';')) {
            val eq = chunk.indexOf('=')
            // A negative index skips chunks with no '=', and a zero index skips a missing name.
            // For example, "a=1; b; =x" keeps only a.
            if (eq <= 0) continue
            val name = chunk.substring(0, eq).trim()
            val value = chunk.substring(eq + 1).trim()
            // An entry like "a=" is dropped, so an empty value is never copied.
            if (name.isEmpty() || value.isEmpty()) continue
            // The first occurrence wins: "_ga=1; _ga=2" keeps "1".
            if (!map.containsKey(name)) map[name] = value
        }
        return map
    }

    /** Cookies listas para pegarle al dominio real (solo analytics). */
    fun toSite(menuCookies: Map<String, String>): List<String> {
        val out = mutableListOf<String>()
        for (name in listOf(CLIENT_COOKIE, SESSION_COOKIE)) {
            val value = menuCookies[name]?.takeIf { safeValue(it) } ?: continue
            // The Domain attribute scopes the cookie to the site domain and its subdomains instead
            // of one host.
            out += "$name=$value; Domain=$SITE_DOMAIN; Path=/; Max-Age=$GA_MAX_AGE; Secure; SameSite=Lax"
        }
        return out
    }

    /** Cookies listas para pegarle al menú local, incluido el consentimiento ("granted" o "denied"). */
    fun toMenu(siteCookies: Map<String, String>): List<String> {
        val out = mutableListOf<String>()
        for (name in listOf(CLIENT_COOKIE, SESSION_COOKIE)) {
            val value = siteCookies[name]?.takeIf { safeValue(it) } ?: continue
            out += "$name=$value; Path=/; Max-Age=$GA_MAX_AGE; Secure; SameSite=Lax"
        }
        // Consent only travels site to menu, and only as these two exact values. Anything else is
        // not written.
        siteCookies[CONSENT_COOKIE]?.takeIf { it == "granted" || it == "denied" }?.let {
            out += "$CONSENT_COOKIE=$it; Path=/; Max-Age=$CONSENT_MAX_AGE; Secure; SameSite=Lax"
        }
        return out
    }

    /**
     * Defensa: nada con `;`, `,`, espacios ni saltos de línea (ni más de 200 caracteres) entra
     * al header `Set-Cookie` reconstruido.
     */
    private fun safeValue(v: String): Boolean {
        // No value over 200 characters is copied.
        if (v.length > 200) return false
        // Any of these characters would split or end the rebuilt Set-Cookie string, letting a
        // value add its own attributes or cookies.
        for (ch in v) if (ch == ';' || ch == ',' || ch == ' ' || ch == '\n' || ch == '\r') return false
        return true
    }

    /** Cookies menú → sitio. */
    fun copyMenuToSite() = copy(MENU_URL, SITE_URL, ::toSite)

    /** Cookies sitio → menú. */
    fun copySiteToMenu() = copy(SITE_URL, MENU_URL, ::toMenu)

    private fun copy(
        from: String,
        to: String,
        build: (Map<String, String>) -> List<String>,
    ) {
        try {
            val cm = CookieManager.getInstance()
            // A null cookie string parses to an empty map, so nothing is set, but flush still
            // runs.
            val source = parse(cm.getCookie(from))
            for (cookie in build(source)) cm.setCookie(to, cookie)
            // Flush runs after all writes so they are persisted together.
            cm.flush()
        } catch (e: Throwable) {
            // Errores del CookieManager se ignoran.
        }
    }
}
