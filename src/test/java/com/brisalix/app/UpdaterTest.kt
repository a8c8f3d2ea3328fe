package com.brisalix.app

import android.content.Intent
import android.provider.Settings
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.LocalSite
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val www = TemporaryFolder()

    /**
     * Cycling through 251 values, bytes a power of two apart differ (16,384 mod 251 is 69), so a
     * resume at the wrong offset fails assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * The same file that the install test expects behind the FileProvider URI.
     */
    private val apkFile get() = File(RuntimeEnvironment.getApplication().cacheDir, "update/brisalix.apk")

    private fun download(sha256: String, url: String = "https://arcade.example/brisalix.apk") =
        JSONObject().put("url", url).put("sha256", sha256)

    @Test
    fun downloadResumesAfterACutAndReportsProgress() = MockWebServer().use { server ->
        server.useHttps(LocalSite.sslContext().socketFactory, false)
        // A request without Range gets the whole APK, throttled to 16,384 bytes per 20 ms and cut
        // mid-body; the resumed request gets a 206 from its offset.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(apk))
                    .throttleBody(16_384, 20, TimeUnit.MILLISECONDS)
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                // "bytes=150000-" becomes 150000; any other form makes toInt throw.
                val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                return MockResponse().setResponseCode(206).addHeader("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                    .setBody(Buffer().write(apk, from, apk.size - from))
            }
        }
        // Port 443 lets the default https URL for arcade.example reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        val page = Page()
        page.call("Updater", "addListener", JSONObject().put("eventName", "progress"))
        // Posted, so the download is still running when the next call arrives and is refused.
        val first = page.post("Updater", "download", download(UpdaterRules.sha256Hex(apk)))
        val second = page.call("Updater", "download", download(UpdaterRules.sha256Hex(apk)))!!
        assertEquals("Ya hay una descarga en curso", second.getJSONObject("error").getString("message"))
        // The first download reports ok only once the resumed request has filled the file.
        assertEquals("""{"ok":true}""", page.answer(first).getJSONObject("data").toString())
        assertNull(server.takeRequest().getHeader("Range"))
        // The cut came after half the body, so the resume asks from 150,000.
        assertEquals("bytes=${apk.size / 2}-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(apk, apkFile.readBytes())
        // Progress events come back to the page under methodName addListener.
        val progress = page.received.filter { it.optString("methodName") == "addListener" }.map { it.getJSONObject("data") }
        assertEquals(apk.size.toLong(), progress.last().getLong("received"))
        assertEquals(apk.size.toLong(), progress.first().getLong("total"))
    }

    @Test
    fun downloadRefusesWhatIsNotTheSiteOrTheHash() = LocalSite(www.root).use {
        File(www.root, "brisalix.apk").writeBytes(apk)
        val page = Page()
        val sha256 = UpdaterRules.sha256Hex(apk)
        // Port 8443 differs from the site's, so the download is refused although the hash is
        // right.
        assertFalse(page.call("Updater", "download", download(sha256, "https://arcade.example:8443/brisalix.apk"))!!.getBoolean("success"))
        assertEquals("sha256 invalido", page.call("Updater", "download", download("abc"))!!.getJSONObject("error").getString("message"))
        // A well-formed hash of other bytes lets the download run, then answers ok false and keeps
        // no file.
        val wrong = page.call("Updater", "download", download(UpdaterRules.sha256Hex(byteArrayOf(1))))!!
        assertEquals("""{"ok":false,"error":"hash"}""", wrong.getJSONObject("data").toString())
        assertFalse(apkFile.exists())
    }

    @Test
    fun installAsksForThePermissionThenHandsTheApkToTheInstaller() = LocalSite(www.root).use {
        File(www.root, "brisalix.apk").writeBytes(apk)
        val page = Page()
        page.call("Updater", "download", download(UpdaterRules.sha256Hex(apk)))
        // The package manager starts with installs from this app not allowed, so install opens the
        // settings screen instead.
        val asked = page.call("Updater", "install")!!.getJSONObject("data")
        assertEquals("""{"started":false,"needsPermission":true}""", asked.toString())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.sent.last().action)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val started = page.call("Updater", "install")!!.getJSONObject("data")
        assertEquals("""{"started":true,"needsPermission":false}""", started.toString())
        val installer = page.sent.last()
        assertEquals("content://com.brisalix.app.fileprovider/update/brisalix.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun resumeFollowsTheServersAnswer() {
        // With 1024 as the offset asked for, a 206 starting there appends, a 200 restarts, and a
        // mismatched start, a 206 for offset 0 or a 416 fails.
        assertEquals(UpdaterRules.Resume.RESTART, UpdaterRules.resumeDecision(200, 1024, null))
        assertEquals(UpdaterRules.Resume.APPEND, UpdaterRules.resumeDecision(206, 1024, 1024))
        assertEquals(UpdaterRules.Resume.FAIL, UpdaterRules.resumeDecision(206, 1024, 0))
        assertEquals(UpdaterRules.Resume.FAIL, UpdaterRules.resumeDecision(206, 0, 0))
        assertEquals(UpdaterRules.Resume.FAIL, UpdaterRules.resumeDecision(416, 1024, null))
        // Spaces are trimmed; an unknown total "*" or a unit other than bytes gives null.
        assertEquals(1024L, UpdaterRules.contentRangeStart(" bytes 1024-4095/4096 "))
        assertEquals(4096L, UpdaterRules.contentRangeTotal("bytes 1024-4095/4096"))
        assertNull(UpdaterRules.contentRangeTotal("bytes 1024-4095/*"))
        assertNull(UpdaterRules.contentRangeStart("items 0-1/2"))
    }

    @Test
    fun progressIsEmittedOncePerPercent() {
        // 512 of 2048 is 25 percent; repeating 25 emits nothing, 4096 of 2048 is capped at 100,
        // and a total of -1 emits nothing.
        assertEquals(25, UpdaterRules.progressToEmit(512, 2048, -1))
        assertNull(UpdaterRules.progressToEmit(512, 2048, 25))
        assertEquals(100, UpdaterRules.progressToEmit(4096, 2048, 99))
        assertNull(UpdaterRules.progressToEmit(10, -1, -1))
    }

    @Test
    fun hashesAreComparedNormalized() {
        // Normalizing trims and lowercases, and refuses anything but 64 hex digits; a null hash
        // never matches.
        val sha = UpdaterRules.sha256Hex(byteArrayOf(1))
        assertEquals(sha, UpdaterRules.normalizeSha256(" ${sha.uppercase()} "))
        assertNull(UpdaterRules.normalizeSha256(sha.dropLast(1)))
        assertNull(UpdaterRules.normalizeSha256(sha.dropLast(1) + "g"))
        assertTrue(UpdaterRules.hashMatches(sha.uppercase(), sha.uppercase()))
        assertFalse(UpdaterRules.hashMatches(sha, null))
    }
}
