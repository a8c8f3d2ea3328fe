/*
 * Downloads a promotional video into app storage and later opens a full-screen promo activity for
 * it, reporting the outcome to the web layer. prepare checks the request and hands at most one
 * download at a time to a single worker thread, which writes a .part file and renames it into
 * place only after size and SHA-256 match. show counts turns, launches the activity and parks its
 * call in pending, which handleOnResume resolves with the PromoShared flags.
 */
package com.brisalix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@CapacitorPlugin(name = "Promo")
class PromoPlugin : Plugin() {

    /**
     * One daemon worker thread; cleanup compares against its name to tell the worker apart from
     * other callers.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fpm-promo").apply { isDaemon = true }
    }
    /**
     * True while a download is queued or running; prepare drops new requests rather than queuing
     * them.
     */
    private val running = AtomicBoolean(false)
    // Call waiting for the promo activity to return; resolved in handleOnResume.
    private var pending: PluginCall? = null

    private fun promoDir(): File = File(context.filesDir, "promo")

    @PluginMethod
    fun prepare(call: PluginCall) {
        val id = call.getString("id")
        val sha256 = UpdaterRules.normalizeSha256(call.getString("sha256"))
        val rawSize = call.data.opt("size")
        val size = if (rawSize is Number) rawSize.toLong() else -1L
        val pkg = call.getString("package")
        val url = call.getString("url")?.let {
            try { URL(it) } catch (e: MalformedURLException) { null }
        }
        // The call resolves empty before any check, so the web side never learns whether a
        // download starts or is rejected.
        call.resolve()
        // Size must be positive and at most MAX_BYTES, because download compares the received byte
        // count with it exactly.
        if (!PromoRules.isValidId(id) || sha256 == null ||
            size <= 0 || size > PromoRules.MAX_BYTES || url == null ||
            !UpdaterRules.isAllowedUrl(url.protocol, url.host, url.port)
        ) return
        if (pkg != null && PromoRules.isValidPackage(pkg) && isInstalled(context, pkg)) {
            return
        }
        val fileName = PromoRules.fileName(id!!, sha256)
        // Already cached under this id and hash, so only the other files are pruned.
        if (File(promoDir(), fileName).isFile) { cleanup(fileName); return }
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            // Failures are swallowed and the flag is cleared after every attempt, so a later
            // prepare can retry.
            try { download(url, sha256, size, fileName) } catch (_: Throwable) {}
            running.set(false)
        }
    }

    private fun download(url: URL, sha256: String, size: Long, fileName: String) {
        val dir = promoDir()
        if (!dir.isDirectory && !dir.mkdirs()) return
        val part = File(dir, "$fileName.part")
        part.delete()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            // Redirects are not followed, so any 3xx response ends the download at the status
            // check.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != 200) return
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // Enforces the cap even when the server sends more than the declared size.
                        if (total > PromoRules.MAX_BYTES) throw IOException("demasiado grande")
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                }
            }
            // Example: declared size 1000 with 999 bytes received discards the file.
            if (total != size) return
            if (!UpdaterRules.hashMatches(UpdaterRules.toHex(digest.digest()), sha256)) return
            // The final name appears only after size and hash pass, so show never finds a partial
            // video.
            if (!part.renameTo(File(dir, fileName))) return
            cleanup(fileName)
        } finally {
            part.delete()
            connection.disconnect()
        }
    }

    // Deletes every cached file except the kept promo. `.part` files are left alone
    // while a download runs on another thread; otherwise only the kept name's `.part`
    // survives.
    private fun cleanup(keepFileName: String) {
        // download calls cleanup while running is still true, so the thread-name check stops the
        // worker from sparing other .part files as if a second download were running.
        val downloading = running.get() && Thread.currentThread().name != "fpm-promo"
        promoDir().listFiles()?.forEach {
            if (it.name == keepFileName) return@forEach
            if (it.name.endsWith(".part") && (downloading || it.name == "$keepFileName.part")) return@forEach
            it.delete()
        }
    }

    @PluginMethod
    fun show(call: PluginCall) {
        // Runs on the main thread, as handleOnResume does, so pending is only touched from one
        // thread.
        bridge.executeOnMainThread {
            if (pending != null) { call.resolve(result(false)); return@executeOnMainThread }
            if (!StartIoShared.capAllows(context, System.currentTimeMillis())) {
                call.resolve(result(false)); return@executeOnMainThread
            }
            // The counter advances on every call that passes the cap, even when this turn then
            // shows nothing.
            val turn = nextTurn(context)
            val id = call.getString("id")
            val sha256 = UpdaterRules.normalizeSha256(call.getString("sha256"))
            val pkg = call.getString("package")
            val storeUrl = call.getString("store")
            // Example: every 3 shows on turns 3, 6 and 9; a missing value defaults to 3.
            val every = call.getInt("every", 3) ?: 3
            // turn true with shown false covers each case where the turn was counted but no promo
            // could be shown.
            if (!PromoRules.isPromoTurn(turn, every) || !PromoRules.isValidId(id) ||
                sha256 == null || !PromoRules.isValidPackage(pkg) ||
                !PromoRules.isValidStoreUrl(storeUrl, pkg!!) || isInstalled(context, pkg)
            ) { call.resolve(result(true)); return@executeOnMainThread }
            val file = File(promoDir(), PromoRules.fileName(id!!, sha256))
            if (!file.isFile) { call.resolve(result(true)); return@executeOnMainThread }

            // start() clears the shared flags and returns a new token handed to the activity.
            val token = PromoShared.start()
            pending = call
            try {
                activity.startActivity(
                    Intent(activity, PromoActivity::class.java).apply {
                        putExtra("token", token)
                        putExtra("id", id)
                        putExtra("videoLang", call.getString("videoLang"))
                        putExtra("file", file.absolutePath)
                        putExtra("store", storeUrl)
                        putExtra("muted", call.getBoolean("muted", false) ?: false)
                        putExtra("lang", call.getString("lang"))
                    }
                )
                activity.overridePendingTransition(0, 0)
            } catch (e: Throwable) {
                // The launch failed, so no resume will deliver a result; resolve now.
                pending = null
                call.resolve(result(true))
            }
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        val call = pending ?: return
        pending = null
        // Reports the shared displayed and clicked flags as they stand when the app returns to the
        // foreground.
        call.resolve(result(true, PromoShared.displayed, PromoShared.clicked))
    }

    private fun result(turn: Boolean, shown: Boolean = false, clicked: Boolean = false) =
        JSObject().apply {
            put("turn", turn)
            put("shown", shown)
            put("clicked", clicked)
        }

    /**
     * A persistent turn counter starting at 1; apply() writes asynchronously, so the new value is
     * returned directly instead of reread.
     */
    private fun nextTurn(ctx: Context): Long {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val turn = prefs.getLong(KEY_TURNS, 0L) + 1L
        prefs.edit().putLong(KEY_TURNS, turn).apply()
        return turn
    }

    private fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        const val PREFS = "fpm_promo"
        const val KEY_TURNS = "turns"
    }
}
