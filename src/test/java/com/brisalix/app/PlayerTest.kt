/*
 * Tests for the player: opening through the bridge, the Start.io fallback after a site nofill, and
 * the pure rules in PlayerRules and AnalyticsCookies. The first two drive PlayerActivity through
 * Page and act inside whileShown while the screen is up. The rest call the rules directly with
 * edge values.
 */
package com.brisalix.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.startapp.sdk.adsbase.StartAppAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @Test
    fun openShowsTheSiteAndResolvesWhenThePlayerCloses() {
        val page = Page()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(AnalyticsCookies.MENU_URL, "_ga=GA1.1.42")
        var opened: Intent? = null
        // While the player shows, the menu's _ga must already be on the site. A consent cookie set
        // on the site must then reach the menu after the player closes.
        page.whileShown = { player ->
            opened = player.intent
            assertEquals("_ga=GA1.1.42", cookies.getCookie(AnalyticsCookies.SITE_URL))
            cookies.setCookie(AnalyticsCookies.SITE_URL, "fpm_app_consent=granted")
        }
        val answer = page.call("Player", "open", JSONObject().put("url", "https://arcade.example/juego/1").put("ad", "<b>"))!!
        assertTrue(answer.getBoolean("success"))
        assertEquals("https://arcade.example/juego/1", opened!!.getStringExtra("com.brisalix.app.PLAYER_URL"))
        // An ad value of <b> reaches the player as none.
        assertEquals("none", opened!!.getStringExtra("com.brisalix.app.PLAYER_MENU_AD"))
        assertTrue(cookies.getCookie(AnalyticsCookies.MENU_URL).contains("fpm_app_consent=granted"))
    }

    @Test
    fun aNofillFromTheSiteFallsBackToStartIo() {
        val page = Page()
        val replies = mutableListOf<String>()
        // Records every reply the activity sends, in place of the page's reply channel.
        val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                replies += message
            }
        }
        // Feeds a nofill as the site's main frame would. It then closes the Start.io ad through
        // its private ad field so that onClosed fires, pumping the looper after each step.
        page.whileShown = { activity ->
            val player = activity as PlayerActivity
            player.pageListener.onPostMessage(player.findViewById<WebView>(R.id.player_web)!!,
                WebMessageCompat("adcash-nofill"), Uri.parse(PlayerRules.SITE_ORIGIN), true, reply)
            page.pump()
            ReflectionHelpers.getField<StartAppAd>(player.interstitial, "ad").close()
            page.pump()
        }
        page.call("Player", "open", JSONObject().put("url", "https://arcade.example/"))
        // Exactly one reply is expected: SHOWN, and no NONE or NOFILL before it.
        assertEquals(listOf(PlayerRules.REPLY_FALLBACK_SHOWN), replies)
    }

    @Test
    fun onlyTheSitesMainFrameSendsMessages() {
        // Only https on the default port (-1 or 443), host arcade.example and the main frame pass.
        // The scheme is compared without case, the message text is not.
        assertEquals(PageMessage.PLAY, PlayerRules.pageMessage("play", "https", "arcade.example", -1, true))
        assertEquals(PageMessage.ADCASH_NOFILL, PlayerRules.pageMessage("adcash-nofill", "HTTPS", "arcade.example", 443, true))
        assertEquals(PageMessage.FALLBACK_CANCEL, PlayerRules.pageMessage("fallback-cancel", "https", "arcade.example", -1, true))
        assertNull(PlayerRules.pageMessage("play", "https", "arcade.example", -1, false))
        assertNull(PlayerRules.pageMessage("play", "http", "arcade.example", -1, true))
        assertNull(PlayerRules.pageMessage("play", "https", "arcade.example", 8443, true))
        assertNull(PlayerRules.pageMessage("play", "https", "other.example", -1, true))
        assertNull(PlayerRules.pageMessage("PLAY", "https", "arcade.example", -1, true))
    }

    @Test
    fun aNofillIsTakenOnceBeforePlayWhileThePageIsYoung() {
        // The edges are that an age of 0 or exactly NOFILL_MAX_AGE_MS passes, and one more
        // millisecond or a negative age fails. A nofill already handled, or play already started,
        // also fails.
        assertTrue(PlayerRules.acceptNofill(false, false, 0))
        assertTrue(PlayerRules.acceptNofill(false, false, PlayerRules.NOFILL_MAX_AGE_MS))
        assertFalse(PlayerRules.acceptNofill(false, false, PlayerRules.NOFILL_MAX_AGE_MS + 1))
        assertFalse(PlayerRules.acceptNofill(false, false, -1))
        assertFalse(PlayerRules.acceptNofill(true, false, 10))
        assertFalse(PlayerRules.acceptNofill(false, true, 10))
    }

    @Test
    fun onlySafeAnalyticsCookiesCross() {
        // From menu to site only _ga crosses, with the site Domain, and a 201-character value is
        // dropped. From site to menu, _ga_ tags and a consent of granted or denied cross, while
        // other consent values such as yes are dropped.
        val menu = AnalyticsCookies.parse("_ga=GA1.1; other=1; _ga_XXXXXXXXXX=GS1,x; fpm_app_consent=granted")
        assertEquals(listOf("_ga=GA1.1; Domain=arcade.example; Path=/; Max-Age=63072000; Secure; SameSite=Lax"),
            AnalyticsCookies.toSite(menu))
        assertEquals(emptyList<String>(), AnalyticsCookies.toSite(mapOf("_ga" to "x".repeat(201))))
        assertEquals(listOf("_ga_XXXXXXXXXX=GS2; Path=/; Max-Age=63072000; Secure; SameSite=Lax",
            "fpm_app_consent=denied; Path=/; Max-Age=31536000; Secure; SameSite=Lax"),
            AnalyticsCookies.toMenu(AnalyticsCookies.parse("_ga_XXXXXXXXXX=GS2; fpm_app_consent=denied")))
        assertEquals(emptyList<String>(), AnalyticsCookies.toMenu(mapOf("fpm_app_consent" to "yes")))
    }
}
