package com.brisalix.app

/**
 * These values are produced only by PlayerRules.pageMessage, for main-frame site messages.
 */
enum class PageMessage {
    /** Mensaje `adcash-nofill` de la página. */
    ADCASH_NOFILL,

    /** Mensaje `fallback-cancel` de la página. */
    FALLBACK_CANCEL,

    /** Mensaje `play` de la página. */
    PLAY,
}
