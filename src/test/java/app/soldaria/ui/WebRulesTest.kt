/*
 * Pure checks for the web layer. classifyLink sorts a link against the server's pages, and
 * deviceTarget reads the app's own device links. WebCache must key pages without the header and
 * footer heights. WebScreenStore must keep or evict per-page state depending on whether it is
 * mounted.
 */
package app.soldaria.ui

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class WebRulesTest {
    /**
     * Only a base URL; nothing connects to it here.
     */
    private val server = "https://soldaria.example"

    @Test
    fun classifyLinkSortsTheServersPagesFromEverythingElse() {
        val here = "$server/de/tours?app=1"
        // Another language of the same list page counts as staying.
        assertEquals(WebLink.Stay, classifyLink(server, here, "$server/en/tours"))
        // Tour ids are percent-decoded once, so %20 becomes a space.
        assertEquals(WebLink.Tour("a b"), classifyLink(server, here, "$server/de/tour/a%20b"))
        // A plus stays a plus, %25 and %2F decode to a percent sign and a slash, and the language
        // prefix may be left out.
        assertEquals(WebLink.Tour("a+b%c/d"), classifyLink(server, here, "$server/tour/a+b%25c%2Fd"))
        assertEquals(WebLink.Profile("ana.b"), classifyLink(server, here, "$server/@ana.b"))
        // A profile link that differs from the current profile page only in case counts as
        // staying.
        assertEquals(WebLink.Stay, classifyLink(server, "$server/@Ana", "$server/@ana"))
        assertEquals(WebLink.SignedOut, classifyLink(server, here, "$server/en/login"))
        assertEquals(WebLink.Account, classifyLink(server, here, "$server/de/account"))
        assertEquals(WebLink.Device("soldaria://device/settings"), classifyLink(server, here, "soldaria://device/settings"))
        // Server paths outside the known pages go out as external links.
        assertEquals(WebLink.External("$server/imprint"), classifyLink(server, here, "$server/imprint"))
        assertEquals(WebLink.External("https://other.example/tour/1"), classifyLink(server, here, "https://other.example/tour/1"))
    }

    @Test
    fun deviceTargetReadsTheDeviceLinks() {
        assertEquals(DeviceTarget.Tour("t1"), deviceTarget("soldaria://device/tour/t1"))
        assertEquals(DeviceTarget.ServerTour("42"), deviceTarget("soldaria://device/servertour/42"))
        assertEquals(DeviceTarget.Settings, deviceTarget("soldaria://device/settings"))
        assertEquals(DeviceTarget.SignOut, deviceTarget("soldaria://device/logout"))
        // A tour link without an id is unknown.
        assertEquals(DeviceTarget.Unknown, deviceTarget("soldaria://device/tour/"))
        assertEquals(DeviceTarget.Unknown, deviceTarget("soldaria://device/elsewhere"))
    }

    @Test
    fun cacheKeyLeavesOutHeaderAndFooterHeights() {
        // The writer runs each write on the calling thread, so put has finished before get runs.
        val cache = WebCache(Files.createTempDirectory("web").toFile(), writer = { it.run() })
        cache.put("$server/tours?lang=de&head=84&foot=0", "seite".toByteArray(), "text/html", "utf-8")
        // head and foot are left out of the key, in any order and with any values, while lang
        // stays in it.
        for (same in listOf("$server/tours?lang=de", "$server/tours?head=46&lang=de", "$server/tours?lang=de&foot=12")) {
            assertEquals("seite", cache.get(same)!!.body.readText())
        }
        // A different lang makes it a different page.
        assertNull(cache.get("$server/tours?lang=en&head=84&foot=0"))
    }

    @Test
    fun storeKeepsTheEntryJustAskedForAndEvictsTheOldestUnmounted() {
        val store = WebScreenStore()
        // Four mounted states; the loop below asserts that none of them was evicted.
        val mounted = (1..4).map { store.state("m$it").apply { mounted = true } }
        val fresh = store.state("neu")
        // All others are mounted: the new entry stays, the map grows past 4.
        assertSame(fresh, store.state("neu"))
        mounted.forEachIndexed { i, state -> assertSame(state, store.state("m${i + 1}")) }
        mounted[0].mounted = false
        // With m1 unmounted, adding one more entry evicts it.
        store.state("noch")
        // "m1" was the oldest unmounted entry and is gone; asking again gives a new state.
        assertNotNull(store.state("m1").takeIf { it !== mounted[0] })
    }
}
