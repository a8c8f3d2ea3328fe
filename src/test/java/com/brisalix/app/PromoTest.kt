/*
 * Tests for the promo: caching a prepared video, showing it on its turn, and the PromoRules
 * checks. Videos are served by LocalSite from a temporary folder, and the cache is read from
 * filesDir/promo. The show test clicks download while the screen is up, then checks the answer,
 * the store intent, the events the site got and the cap on the next show.
 */
package com.brisalix.app

import android.widget.Button
import org.json.JSONObject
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
import site.LocalSite
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PromoTest {
    @get:Rule
    val www = TemporaryFolder()

    /**
     * A 50,000-byte video with a repeating byte pattern; its SHA-256 is the hash the prepare calls
     * promise.
     */
    private val video = ByteArray(50_000) { (it % 251).toByte() }
    private val sha256 = UpdaterRules.sha256Hex(video)
    private val store = "https://play.google.com/store/apps/details?id=com.example.game"

    /**
     * An empty list when the promo folder does not exist yet.
     */
    private fun cached(): List<String> =
        File(RuntimeEnvironment.getApplication().filesDir, "promo").list()?.toList() ?: emptyList()

    /**
     * The URL points at arcade.example, which LocalSite answers from the www folder.
     */
    private fun prepare(page: Page, size: Int, sha256: String) = page.call("Promo", "prepare", JSONObject()
        .put("id", "spring").put("sha256", sha256).put("size", size).put("url", "https://arcade.example/promo.mp4"))

    /**
     * Polls for up to ten seconds and does not fail by itself; the assertion that follows does.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun prepareCachesOnlyTheVideoItWasPromised() = LocalSite(www.root).use {
        File(www.root, "promo.mp4").writeBytes(video)
        val page = Page()
        // A size one byte too large, then a wrong hash: each waits a second, since a rejected
        // download signals nothing, and must leave the cache empty.
        prepare(page, video.size + 1, sha256)
        Thread.sleep(1_000)
        prepare(page, video.size, UpdaterRules.sha256Hex(byteArrayOf(1)))
        Thread.sleep(1_000)
        assertEquals(emptyList<String>(), cached())
        prepare(page, video.size, sha256)
        waitFor { PromoRules.fileName("spring", sha256) in cached() }
        assertEquals(listOf(PromoRules.fileName("spring", sha256)), cached())
    }

    @Test
    fun showPlaysOnItsTurnThenTheCapHoldsTheNext() = LocalSite(www.root).use { site ->
        File(www.root, "promo.mp4").writeBytes(video)
        val page = Page()
        prepare(page, video.size, sha256)
        waitFor { PromoRules.fileName("spring", sha256) in cached() }
        page.whileShown = { it.findViewById<Button>(R.id.promo_download)!!.performClick() }
        // every is 1 and the package matches the store URL, so PromoRules.isValidStoreUrl accepts
        // it.
        val options = JSONObject().put("id", "spring").put("sha256", sha256).put("package", "com.example.game")
            .put("store", store).put("every", 1).put("videoLang", "es").put("lang", "es")
        val shown = page.call("Promo", "show", options)!!.getJSONObject("data")
        assertEquals("""{"turn":true,"shown":true,"clicked":true}""", shown.toString())
        // The click opens the market URI as an intent to another app, which Page keeps in sent.
        assertEquals("market://details?id=com.example.game", page.sent.single().dataString)
        waitFor { site.posts.size == 2 }
        // The s and c events are posted from separate threads, so they are compared as a set.
        assertEquals(setOf("/promo/event p=spring&e=s&l=es", "/promo/event p=spring&e=c&l=es"), site.posts.toSet())
        // The same show right after is expected to get no turn, so nothing plays.
        val held = page.call("Promo", "show", options)!!.getJSONObject("data")
        assertEquals("""{"turn":false,"shown":false,"clicked":false}""", held.toString())
    }

    @Test
    fun promoRulesCheckWhatTheMenuSends() {
        assertTrue(PromoRules.isValidId("spring-2"))
        assertFalse(PromoRules.isValidId("Spring"))
        // 33 characters is too long for an id, while lowercase letters, digits and a dash pass.
        assertFalse(PromoRules.isValidId("a".repeat(33)))
        assertTrue(PromoRules.isValidPackage("com.example.game"))
        assertFalse(PromoRules.isValidPackage("example"))
        assertTrue(PromoRules.isValidStoreUrl("$store&hl=es", "com.example.game"))
        // A different package id, or a host other than the Play Store, fails even when the id text
        // appears in the URL.
        assertFalse(PromoRules.isValidStoreUrl("${store}2", "com.example.game"))
        assertFalse(PromoRules.isValidStoreUrl("https://example.com/?id=com.example.game", "com.example.game"))
        assertEquals("market://details?id=com.example.game&hl=es", PromoRules.marketUri("$store&hl=es"))
        assertNull(PromoRules.marketUri("https://example.com/"))
    }

    @Test
    fun everyNthTurnIsAPromoTurn() {
        // Expected values: (3, 3) and (1, 0) are turns, while (4, 3) and (0, 1) are not.
        assertTrue(PromoRules.isPromoTurn(3, 3))
        assertFalse(PromoRules.isPromoTurn(4, 3))
        assertTrue(PromoRules.isPromoTurn(1, 0))
        assertFalse(PromoRules.isPromoTurn(0, 1))
    }

    @Test
    fun eventBodyTakesOnlyKnownValues() {
        // Only known events (c, s) and languages (en, es) and an id without spaces give a body.
        assertEquals("p=spring&e=c&l=en", PromoRules.eventBody("spring", "c", "en"))
        assertNull(PromoRules.eventBody("spring", "x", "es"))
        assertNull(PromoRules.eventBody("spring", "s", "de"))
        assertNull(PromoRules.eventBody("sp ring", "s", "es"))
    }
}
