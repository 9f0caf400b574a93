/*
 * Checks what WatchLogic pulls out of scraped links and text: clock times turned into minutes
 * after midnight, a live, upcoming or no status from two such times, team tags suggested from a
 * page's links, word-wise matching of a query against a link, and links grouped into titled hits.
 */
package se.velvalio.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import se.velvalio.player.WatchLogic.Link

class WatchLogicTest {
    @Test
    fun startTimesInEachFormAndOnlyValidOnes() {
        // Expected values are hours × 60 + minutes, so 18:30 gives 1110. A colon or dot works as
        // the separator, and a bare hour after "kl." counts as whole, so 19 gives 1140.
        assertEquals(18 * 60 + 30, WatchLogic.startMinutes("Tisdag 18:30 · Division 2"))
        assertEquals(9 * 60 + 5, WatchLogic.startMinutes("start 9.05"))
        assertEquals(19 * 60, WatchLogic.startMinutes("Avspark kl. 19"))
        assertEquals(18 * 60 + 30, WatchLogic.startMinutes("Avspark kl. 18.30."))
        // A date and an out-of-range time such as 25:61 must give no start, which is -1.
        assertEquals(-1, WatchLogic.startMinutes("12.05.2024 och 25:61"))
        assertEquals(-1, WatchLogic.startMinutes("Division 2"))
    }

    @Test
    fun statusAroundMidnight() {
        // 23:50 and 00:10 are 20 minutes apart across midnight, so the expected result depends on
        // the order of the arguments. 08:00 and 13:00 are five hours apart and give NONE.
        assertEquals(WatchLogic.Status.LIVE, WatchLogic.status(23 * 60 + 50, 10))
        assertEquals(WatchLogic.Status.UPCOMING, WatchLogic.status(10, 23 * 60 + 50))
        assertEquals(WatchLogic.Status.NONE, WatchLogic.status(8 * 60, 13 * 60))
    }

    @Test
    fun suggestionsPutVsLinksFirstAndCutPageNoise() {
        // Eight links with the same text stand for navigation noise, so "nyheter" must not become
        // a tag.
        val nav = (1..8).map { Link("https://sport.example/nyheter/$it", "Nyheter") }
        val links = nav + listOf(
            Link("https://sport.example/match/aikvsmff", "Kväll"),
            Link("https://sport.example/lag/zebra", "Zebra"),
            Link("https://sport.example/lag/zebra-2", "Zebra"),
        )
        val tags = WatchLogic.suggest(links, "https://www.sport.example/").map { it.tag }
        // "aikvsmff" is expected to split at "vs" into aik and mff, while "kväll" comes from the
        // link text. Those three come before "zebra", and the site's own name "sport" is left out.
        assertEquals(setOf("aik", "kväll", "mff"), tags.take(3).toSet())
        assertTrue(tags.indexOf("zebra") > 2)
        assertFalse("nyheter" in tags)
        assertFalse("sport" in tags)
    }

    @Test
    fun matchingIsWordWiseAcrossSeparators() {
        assertTrue(WatchLogic.matches("AIK  Mff", Link("https://x.example/aik-mff-1", "")))
        assertTrue(WatchLogic.matches("mff", Link("https://x.example/aikvsmff", "")))
        assertTrue(WatchLogic.matches("aik", Link("https://x.example/", "Se AIK live")))
        // The query must match a whole word, so "kaik" misses "aik", and the host name is not
        // searched.
        assertFalse(WatchLogic.matches("aik", Link("https://x.example/kaik", "")))
        assertFalse(WatchLogic.matches("aik", Link("https://aik.example/", "")))
        assertFalse(WatchLogic.matches("  ", Link("https://x.example/aik", "aik")))
    }

    @Test
    fun camerasGroupIntoOneHitWithTitleInfoAndStart() {
        val hits = WatchLogic.findHits("aik", listOf(
            Link("https://x.example/live/aik-mff-cam2", "AIK - MFF kamera 2", "", ""),
            Link("https://x.example/live/aik-mff-cam1", "AIK - MFF kamera 1", "https://x.example/a.jpg",
                "AIK - MFF kamera 1 · 18:30 · · Division 2"),
            Link("https://x.example/live/aik-dif.html", "Titta", "", ""),
        ))
        assertEquals(2, hits.size)
        val match = hits[0]
        // Both cameras are grouped into one hit, and cam1 comes first even though cam2 is listed
        // first. The " kamera N" suffix is dropped from the title. The info leaves out the
        // repeated title and the empty "· ·" field, and the image comes from cam1.
        assertEquals(listOf("https://x.example/live/aik-mff-cam1", "https://x.example/live/aik-mff-cam2"), match.urls)
        assertEquals("AIK - MFF", match.title)
        assertEquals("18:30 · Division 2", match.info)
        assertEquals(18 * 60 + 30, match.start)
        assertEquals("https://x.example/a.jpg", match.img)
        // "Titta" is button text: the title comes from the address.
        assertEquals("Aik Dif", hits[1].title)
        assertEquals("Allsvenskan (herr)", WatchLogic.findHits("aik", listOf(Link("https://x.example/aik",
            "AIK - MFF", "", "AIK - MFF · Allsvenskan (herr)"))).single().info)
        // With no link text, the title is built from the home and away query values.
        assertEquals("Aik Mff", WatchLogic.findHits("mff", listOf(Link("https://x.example/index.php?home=aik&away=mff", ""))).single().title)
    }
}
