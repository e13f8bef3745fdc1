/*
 * Checks the media id scheme: a track id joins a kind letter, folder and document with colons,
 * parse splits it back, and plain, short or unknown ids parse to null.
 */
package com.brimetec.coolmusicplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdsTest {
    @Test
    fun trackIdsKeepFolderAndDocApart() {
        val id = Ids.track("primary:Music/A", "primary:Music/A/x y.mp3")
        // Both parts are URL-encoded, so their own colons, slashes and spaces become %3A, %2F and
        // %20 and cannot be taken for separators.
        assertEquals("t:primary%3AMusic%2FA:primary%3AMusic%2FA%2Fx%20y.mp3", id)
        val parsed = Ids.parse(id)!!
        assertEquals('t', parsed.kind)
        assertEquals("primary:Music/A", parsed.folder)
        assertEquals("primary:Music/A/x y.mp3", parsed.doc)
        val shuffle = Ids.parse(Ids.shuffle("primary:Music"))!!
        assertEquals(listOf('s', "primary:Music", null), listOf(shuffle.kind, shuffle.folder, shuffle.doc))
    }

    @Test
    fun rejectsPlainShortAndUnknownIds() {
        // Each id is also the assertion message, so a failure names it.
        for (id in listOf(Ids.ROOT, Ids.NO_FOLDER, "f:", "t:abc", "x:abc")) assertNull(id, Ids.parse(id))
    }
}
