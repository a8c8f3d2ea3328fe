package com.brisalix.app

import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Reglas del updater, sin Android: host de origen, cuándo hace falta el permiso de
 * "instalar apps desconocidas", hash y decisiones de la descarga reanudable.
 */
object UpdaterRules {

    /** API a partir de la cual instalar paquetes requiere el permiso de orígenes desconocidos. */
    const val API_UNKNOWN_SOURCES_PERMISSION = 26

    /**
     * Only scheme, host and port are checked; the path is not.
     */
    fun isAllowedUrl(scheme: String?, host: String?, port: Int): Boolean =
        PlayerRules.isSite(scheme, host, port)

    fun needsInstallPermission(sdkInt: Int, canRequestInstalls: () -> Boolean): Boolean =
        sdkInt >= API_UNKNOWN_SOURCES_PERMISSION && !canRequestInstalls()

    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    /** Normaliza el sha256 del manifest. Null si no es un hex de 64 caracteres. */
    fun normalizeSha256(s: String?): String? {
        // Surrounding spaces and uppercase are accepted, so " AB…" normalizes to "ab…".
        val t = s?.trim()?.lowercase() ?: return null
        return if (SHA256_HEX.matches(t)) t else null
    }

    private const val HEX = "0123456789abcdef"

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // High nibble first. The byte -1 masks to 0xFF and becomes "ff".
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    fun sha256Hex(bytes: ByteArray): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** Compara sin distinguir mayúsculas; el expected se normaliza antes. */
    fun hashMatches(actualHex: String, expected: String?): Boolean {
        val norm = normalizeSha256(expected) ?: return false
        return actualHex.lowercase() == norm
    }

    // --- Descarga reanudable ------------------------------------------------

    enum class Resume { APPEND, RESTART, FAIL }

    /**
     * Qué hacer con la respuesta de un GET que pedía el resto desde `offset`: un 200
     * reinicia, un 206 cuyo Content-Range empieza en `offset` añade, y lo demás falla.
     */
    fun resumeDecision(responseCode: Int, offset: Long, contentRangeStart: Long?): Resume = when {
        responseCode == HttpURLConnection.HTTP_OK -> Resume.RESTART
        // A 206 with offset 0 (no Range sent) fails, as does one whose start differs from offset.
        responseCode == HttpURLConnection.HTTP_PARTIAL && offset > 0 && contentRangeStart == offset -> Resume.APPEND
        else -> Resume.FAIL
    }

    /**
     * A total of "*" matches but gives null from contentRangeTotal, because toLongOrNull rejects
     * it.
     */
    private val CONTENT_RANGE =
        Regex("^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$", RegexOption.IGNORE_CASE)

    fun contentRangeStart(header: String?): Long? =
        header?.trim()?.let { CONTENT_RANGE.matchEntire(it)?.groupValues?.get(1)?.toLongOrNull() }

    /** Longitud total del recurso (`bytes 1024-2047/4096` → 4096); `*` o ausente → null. */
    fun contentRangeTotal(header: String?): Long? =
        header?.trim()?.let { CONTENT_RANGE.matchEntire(it)?.groupValues?.get(3)?.toLongOrNull() }

    /**
     * Porcentaje a emitir si supera [lastPercent]; null si no hay nada nuevo o no se
     * conoce el total.
     */
    fun progressToEmit(received: Long, total: Long, lastPercent: Int): Int? {
        if (total <= 0L) return null
        // Clamped to 0..total, so the result stays within 0..100. 512 of 2048 gives 25.
        val pct = ((received.coerceIn(0L, total) * 100) / total).toInt()
        // Strictly greater, so each percentage is emitted once. A lastPercent of -1 lets 0
        // through.
        return if (pct > lastPercent) pct else null
    }
}
