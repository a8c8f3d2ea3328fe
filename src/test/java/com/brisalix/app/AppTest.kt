/*
 * Robolectric tests of the app's start and of the shared ad timing rules. One test starts
 * MainActivity through Page and checks that Player, Promo and Updater answer over the Capacitor
 * bridge. The other two check StartIoShared's cap and StartIoRules.enoughTimeToShow at their
 * edges.
 */
package com.brisalix.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun menuReachesTheThreePluginsThroughTheBridge() {
        val page = Page()
        assertTrue(StartIoShared.sdkReady)
        // An http URL is rejected with the error message the menu receives.
        val player = page.call("Player", "open", JSONObject().put("url", "http://arcade.example/"))!!
        assertEquals("Player.open solo abre URLs de https://arcade.example/", player.getJSONObject("error").getString("message"))
        // With no prepared video the turn is still counted, but nothing is shown or clicked.
        val promo = page.call("Promo", "show", JSONObject().put("id", "spring"))!!.getJSONObject("data")
        assertEquals("""{"turn":true,"shown":false,"clicked":false}""", promo.toString())
        val install = page.call("Updater", "install")!!.getJSONObject("data")
        assertEquals("""{"started":false,"needsPermission":false}""", install.toString())
    }

    @Test
    fun fullScreenAdsShareOneCap() {
        val context = RuntimeEnvironment.getApplication()
        val shown = 1_000_000L
        assertTrue(StartIoShared.capAllows(context, shown))
        StartIoShared.markShown(context, shown)
        // Marked at 1,000,000: 1,119,999 is blocked and 1,120,000 is allowed. 999,999 is allowed
        // as a clock set back.
        assertFalse(StartIoShared.capAllows(context, shown + StartIoShared.MIN_INTERVAL_MS - 1))
        assertTrue(StartIoShared.capAllows(context, shown + StartIoShared.MIN_INTERVAL_MS))
        assertTrue("a clock set back", StartIoShared.capAllows(context, shown - 1))
    }

    @Test
    fun anAdThatLoadsLateIsNotShown() {
        // Deadline 10,500 with now 10,000 leaves exactly 500 and passes; 10,499 leaves 499 and
        // fails; a past deadline fails.
        assertTrue(StartIoRules.enoughTimeToShow(10_000 + StartIoRules.MIN_TIME_TO_SHOW_MS, 10_000))
        assertFalse(StartIoRules.enoughTimeToShow(10_000 + StartIoRules.MIN_TIME_TO_SHOW_MS - 1, 10_000))
        assertFalse(StartIoRules.enoughTimeToShow(9_000, 10_000))
    }
}
