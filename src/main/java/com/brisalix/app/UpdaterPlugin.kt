/*
 * Downloads an update APK from a URL the rules accept, checks it against a caller-supplied
 * SHA-256, and hands the result to the system package installer. download checks its inputs on the
 * calling thread, then runs runDownload on one background thread. runDownload calls fetch at most
 * twice, resuming from the partial file on the second try, and renames the verified .part file to
 * the final APK. install looks only at that final file. The running flag keeps downloads from
 * overlapping, and both plugin methods derive their paths from the same cache directory.
 */
package com.brisalix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Descarga e instala una actualización dentro de la app.
 *
 * Contrato:
 *   download({ url, sha256 }) -> { ok, error? }    progreso: notifyListeners("progress", { received, total })
 *   install() -> { started, needsPermission }
 */
@CapacitorPlugin(name = "Updater")
class UpdaterPlugin : Plugin() {

    /**
     * Taken by compareAndSet in download and cleared in the worker's finally, so a second call
     * made while one is running is rejected rather than queued.
     */
    private val running = AtomicBoolean(false)
    /**
     * A single daemon thread runs downloads one after another, away from the plugin call thread.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fpm-updater").apply { isDaemon = true }
    }

    private val updateDir: File get() = File(context.cacheDir, "update")
    private val apkFile: File get() = File(updateDir, APK_NAME)
    /**
     * Bytes are written here first and become apkFile only after the hash matches, so install does
     * not pick up a half-written file from this path.
     */
    private val partFile: File get() = File(updateDir, "$APK_NAME.part")

    @PluginMethod
    fun download(call: PluginCall) {
        // A malformed URL becomes null, so it gets the same rejection as a disallowed scheme, host
        // or port.
        val url = call.getString("url")?.let {
            try { URL(it) } catch (e: MalformedURLException) { null }
        }
        if (url == null || !UpdaterRules.isAllowedUrl(url.protocol, url.host, url.port)) {
            call.reject("Updater.download solo baja de https://descargas.example/")
            return
        }
        // Trims and lowercases, so 64 hex digits in any case pass; anything else is rejected
        // before the flag is taken or the thread is used.
        val sha = UpdaterRules.normalizeSha256(call.getString("sha256"))
            ?: run { call.reject("sha256 invalido"); return }

        if (!running.compareAndSet(false, true)) {
            call.reject("Ya hay una descarga en curso")
            return
        }

        // Failures inside the worker resolve with ok false instead of rejecting, so the caller
        // reads error; any unexpected Throwable maps to "network" and drops the partial file.
        executor.execute {
            try {
                call.resolve(runDownload(url, sha))
            } catch (t: Throwable) {
                partFile.delete()
                call.resolve(result(false, "network"))
            } finally {
                running.set(false)
            }
        }
    }

    private fun result(ok: Boolean, error: String? = null): JSObject = JSObject().apply {
        put("ok", ok)
        if (error != null) put("error", error)
    }

    /** Descarga (reanudable) y valida; devuelve cómo terminó. */
    private fun runDownload(url: URL, sha256: String): JSObject {
        val dir = updateDir
        if (!dir.isDirectory && !dir.mkdirs()) return result(false, "network")
        // Clearing both files means a new call never resumes bytes left by an earlier one;
        // resuming happens only between the two attempts below.
        apkFile.delete()
        partFile.delete()

        // Shared by both attempts, so the emitted percentage does not go back down when the second
        // attempt resumes.
        var lastEmitted = -1
        repeat(2) { attempt ->
            // El intento 0 parte de cero; el 1 reanuda desde lo ya bajado.
            val resumeFrom = if (attempt == 0) 0L else partFile.length()
            try {
                fetch(url, partFile, resumeFrom) { received, total ->
                    UpdaterRules.progressToEmit(received, total, lastEmitted)?.let { pct ->
                        lastEmitted = pct
                        notifyListeners("progress", JSObject().apply {
                            put("received", received)
                            put("total", total)
                        })
                    }
                }
            } catch (e: IOException) {
                return@repeat // parcial conservado: el siguiente intento reanuda
            }

            // Reached only when fetch returned normally, which means the body length matched the
            // total whenever a total was known.
            if (!UpdaterRules.hashMatches(sha256Of(partFile), sha256)) {
                partFile.delete() // corrupto o manipulado
                return result(false, "hash")
            }
            if (!partFile.renameTo(apkFile)) {
                partFile.delete()
                return result(false, "network")
            }
            return result(true)
        }
        // Reached only when both attempts ended in an IOException.
        partFile.delete() // sin acumular parciales
        return result(false, "network")
    }

    /** Baja [url] a [dest] desde el byte [offset0]. Lanza IOException ante cualquier corte. */
    private fun fetch(url: URL, dest: File, offset0: Long, onProgress: (Long, Long) -> Unit) {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            // A 3xx is not followed; resumeDecision sees a code other than 200 or 206 and returns
            // FAIL, so the bytes come only from the checked host.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept-Encoding", "identity") // Content-Length ha de ser bytes reales
            var offset = offset0
            if (offset > 0L) conn.setRequestProperty("Range", "bytes=$offset-")

            val code = conn.responseCode
            val range = conn.getHeaderField("Content-Range")
            // With offset 1000: a 206 with "bytes 1000-4999/5000" gives APPEND; a 200 (Range
            // ignored) gives RESTART and offset 0; a 206 starting elsewhere, a 206 at offset 0, or
            // a 416 gives FAIL.
            when (UpdaterRules.resumeDecision(code, offset, UpdaterRules.contentRangeStart(range))) {
                UpdaterRules.Resume.FAIL -> throw IOException("HTTP $code")
                UpdaterRules.Resume.RESTART -> offset = 0L
                UpdaterRules.Resume.APPEND -> {}
            }
            val remaining = conn.contentLengthLong
            // A 200 uses Content-Length, which may be -1. A 206 prefers the total from
            // Content-Range, e.g. 5000. Failing that, it uses Content-Length plus offset, e.g.
            // 4000 + 1000 = 5000. Otherwise the total is -1, meaning unknown.
            val total = when {
                code != 206 -> remaining
                UpdaterRules.contentRangeTotal(range) != null -> UpdaterRules.contentRangeTotal(range)!!
                remaining >= 0L -> remaining + offset
                else -> -1L
            }

            // With offset 0 after a RESTART, setLength empties the file, so stale bytes from the
            // first attempt cannot remain.
            RandomAccessFile(dest, "rw").use { out ->
                out.setLength(offset) // recorta a partir de donde vamos a añadir
                out.seek(offset)
                var received = offset
                val buf = ByteArray(64 * 1024)
                conn.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        received += read
                        onProgress(received, total)
                    }
                }
                // A short body throws, so runDownload keeps the partial file and retries. When the
                // total is unknown, only an empty body counts as a failure.
                if (total >= 0L && received != total) {
                    throw IOException("corto: $received de $total")
                }
                if (total < 0L && received == 0L) {
                    throw IOException("vacio")
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Hashes the file in 64 KiB chunks; toHex yields lowercase, the same form that normalizeSha256
     * produces for the expected value.
     */
    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                md.update(buf, 0, read)
            }
        }
        return UpdaterRules.toHex(md.digest())
    }

    @PluginMethod
    fun install(call: PluginCall) {
        val apk = apkFile
        if (!apk.isFile) {
            call.resolve(installResult(started = false, needsPermission = false))
            return
        }
        try {
            // The && in needsInstallPermission skips the lambda below API 26, where
            // canRequestPackageInstalls is not available.
            val perm = UpdaterRules.needsInstallPermission(Build.VERSION.SDK_INT) {
                context.packageManager.canRequestPackageInstalls()
            }
            if (perm) {
                // openSettings defaults to true; passing false only skips opening the settings
                // screen, and the result still reports needsPermission.
                if (call.getBoolean("openSettings", true) != false) {
                    val settings = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settings)
                }
                call.resolve(installResult(started = false, needsPermission = true))
                return
            }

            // The authority must match a FileProvider this app declares; an APK outside its
            // configured paths raises IllegalArgumentException, which is caught below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            // The read grant lets the installer open the content URI without access to the app's
            // cache directory.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // started true only means the installer activity was launched, not that the update was
            // installed.
            call.resolve(installResult(started = true, needsPermission = false))
        } catch (e: ActivityNotFoundException) {
            call.reject("No hay instalador de paquetes disponible")
        } catch (e: IllegalArgumentException) {
            call.reject("No se pudo exponer el APK")
        }
    }

    private fun installResult(started: Boolean, needsPermission: Boolean): JSObject =
        JSObject().apply {
            put("started", started)
            put("needsPermission", needsPermission)
        }

    private companion object {
        /**
         * Used both for the final file and, with ".part" appended, for the download in progress.
         */
        const val APK_NAME = "brisalix.apk"
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
