/*
 * Tests Library's helpers and cached lookups against the Docs tree: natural name ordering, audio
 * detection, choosing a folder's cover image and remembering it until refresh, and the fallbacks
 * for names and stats of ids without a row.
 */
package com.brimetec.coolmusicplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val companion: Library.Companion = Library.Companion

    @Test
    fun naturalOrderComparesDigitRunsByValue() {
        assertTrue(companion.natural("Track 2", "Track 10") < 0)
        // Case is ignored, so b sorts after A.
        assertTrue(companion.natural("b", "A") > 0)
        // Leading zeros and case are ignored: 007 and 7 compare equal as numbers, giving 0.
        assertEquals(0, companion.natural("a007b", "A7B"))
        // A name that is a prefix of the other sorts first.
        assertTrue(companion.natural("Track", "Track 1") < 0)
    }

    @Test
    fun audioIsKnownByMimeOrExtension() {
        assertTrue(companion.isAudio("noext", "audio/x-whatever"))
        assertTrue(companion.isAudio("Song.FLAC", ""))
        assertFalse(companion.isAudio("notes.txt", "text/plain"))
        // A bare name equal to an extension is not audio, so the extension must follow a dot.
        assertFalse(companion.isAudio("mp3", ""))
    }

    @Test
    fun coverIsTheBestRankedImageAndIsRemembered() {
        val lib = Docs.install()
        Docs.add("a", "1", "cover art.jpg")
        Docs.add("a", "2", "Folder.JPG")
        Docs.add("a", "3", "cover.png")
        Docs.add("a", "4", "cover.jpg")
        Docs.add("a", "5", "cover.gif")
        Docs.add("b", "6", "song.mp3")
        // cover.png is expected over cover.jpg added after it and over Folder.JPG and cover
        // art.jpg added before, so the rank depends on name and extension rather than insertion
        // order.
        assertEquals("3", lib.coverIn("a"))
        assertNull(lib.coverIn("b"))
        Docs.add("b", "7", "album.webp")
        // The earlier null for b is remembered, so the new image stays hidden until refresh drops
        // the cache.
        assertNull(lib.coverIn("b"))
        lib.refresh()
        assertEquals("7", lib.coverIn("b"))
    }

    @Test
    fun namesAndStatsFallBackWithoutARow() {
        val lib = Docs.install()
        Docs.add("a", "primary:Music/b.mp3", "B side.mp3")
        // This id has a row under a, so the lookup finds it regardless of parent.
        assertEquals("B side.mp3", lib.name("primary:Music/b.mp3"))
        assertEquals(listOf(100L, 200L), lib.stat("primary:Music/b.mp3").let { listOf(it.size, it.modified) })
        // No row has this id, so the name is the text after the last slash, or after the colon
        // when there is no slash.
        assertEquals("01 Intro.mp3", lib.name("primary:Music/Album/01 Intro.mp3"))
        assertEquals("Song.mp3", lib.name("primary:Song.mp3"))
        // An unknown id yields zero size and time rather than null.
        assertEquals(listOf(0L, 0L), lib.stat("gone").let { listOf(it.size, it.modified) })
    }
}
