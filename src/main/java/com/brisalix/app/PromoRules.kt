/*
 * Pure validation and formatting rules that PromoPlugin uses to check requests, name cached files,
 * choose promo turns and build event bodies and localized labels.
 */
package com.brisalix.app

object PromoRules {

    /**
     * 20 MiB, which is 20,971,520 bytes.
     */
    const val MAX_BYTES: Long = 20L * 1024L * 1024L
    const val SKIP_AFTER_MS: Long = 5000L

    private val ID_RE = Regex("^[a-z0-9-]{1,32}$")
    private val PACKAGE_RE = Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$")

    fun isValidId(id: String?): Boolean = id != null && ID_RE.matches(id)

    fun isValidPackage(pkg: String?): Boolean =
        pkg != null && pkg.length <= 100 && PACKAGE_RE.matches(pkg)

    /**
     * Example: for pkg a.b, a URL ending id=a.b&hl=es passes, but id=a.bc fails because the
     * character after the prefix must be '&' or nothing.
     */
    fun isValidStoreUrl(url: String?, pkg: String): Boolean =
        url != null && url.startsWith("https://play.google.com/store/apps/details?id=$pkg") &&
            (url.length == "https://play.google.com/store/apps/details?id=$pkg".length ||
                url["https://play.google.com/store/apps/details?id=$pkg".length] == '&')

    fun marketUri(storeUrl: String): String? {
        if (!storeUrl.startsWith("https://play.google.com/store/apps/details?")) return null
        return "market://details?" + storeUrl.substring("https://play.google.com/store/apps/details?".length)
    }

    /**
     * Only the first 16 hash characters go into the name, so a new hash for the same id gives a
     * new file.
     */
    fun fileName(id: String, sha256: String): String = "$id-${sha256.take(16)}.mp4"

    /**
     * An every below 1 counts as 1, making each positive turn a promo turn; turn 6 with every 4 is
     * not one.
     */
    fun isPromoTurn(turn: Long, every: Int): Boolean =
        turn > 0 && turn % (if (every < 1) 1 else every) == 0L

    // Form body for a promo event; null when any field is invalid.
    fun eventBody(id: String, event: String, videoLang: String?): String? {
        // Example: id sale, event c and videoLang en give p=sale&e=c&l=en.
        if (!isValidId(id) || (event != "s" && event != "c")) return null
        if (videoLang != "es" && videoLang != "en") return null
        return "p=$id&e=$event&l=$videoLang"
    }

    // Localized labels; anything else falls back to English.
    fun downloadLabel(lang: String?): String = when (lang) {
        "es" -> "Descargar"
        "pt" -> "Baixar"
        "fr" -> "Télécharger"
        "it" -> "Scarica"
        else -> "Download"
    }

    fun adLabel(lang: String?): String = when (lang) {
        "es" -> "Anuncio"
        "pt" -> "Anúncio"
        "fr" -> "Annonce"
        "it" -> "Annuncio"
        else -> "Ad"
    }

    fun closeLabel(lang: String?): String = when (lang) {
        "es" -> "Cerrar"
        "pt" -> "Fechar"
        "fr" -> "Fermer"
        "it" -> "Chiudi"
        else -> "Close"
    }
}
