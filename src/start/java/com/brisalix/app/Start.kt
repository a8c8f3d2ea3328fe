package com.brisalix.app

import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.LocalSite
import java.io.File

/**
 * The app's start under Robolectric (README): MainActivity, then the web menu's calls from the file
 * named by -Dcalls, a line each `Plugin.method {json options}`, `cookie NAME=VALUE` (a cookie that the
 * menu sets) or `sleep MS` (the menu waits). With -Dsite=FOLDER the local site serves that folder as https://arcade.example/.
 * Not a test: surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        val site = System.getProperty("site")?.let { LocalSite(File(it)) }
        val page = Page(::println)
        println("started ${page.main.get().javaClass.simpleName}, menu ${AnalyticsCookies.MENU_URL}")
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("-> $line")
            val (target, options) = (line.split(' ', limit = 2) + "{}").let { it[0] to it[1] }
            if (target == "cookie") {
                CookieManager.getInstance().setCookie(AnalyticsCookies.MENU_URL, options)
                continue
            }
            if (target == "sleep") {
                Thread.sleep(options.toLong())
                continue
            }
            page.call(target.substringBefore('.'), target.substringAfter('.'), JSONObject(options))
        }
        site?.use {
            Thread.sleep(1_000)
            println("site received ${it.posts.size} POST(s)")
        }
    }
}
