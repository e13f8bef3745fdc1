/*
 * Opens covers through CoverProvider over the Docs tree: folder and track covers must come back as
 * non-empty files, while a write mode, an unknown path kind, or a request made with no tree chosen
 * must fail.
 */
package com.brimetec.coolmusicplayer

import android.net.Uri
import java.io.FileNotFoundException
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoversTest {
    private val provider = Robolectric.setupContentProvider(CoverProvider::class.java, Covers.AUTHORITY)

    @Test
    fun servesDrawnCoversForFoldersAndTracks() {
        Docs.install()
        Docs.add("a", "song", "Song.mp3", "audio/mpeg")
        for (uri in listOf(Covers.folderUri("a"), Covers.trackUri("a", "song"))) {
            // Folder a holds only a track and no image, so a size above zero shows the provider
            // produced content of its own.
            provider.openFile(uri, "r")!!.use { assertTrue(it.statSize > 0) }
        }
    }

    @Test
    fun refusesWritesAndUnknownCovers() {
        val lib = Docs.install()
        // Folder a has no rows here, yet the write mode alone is expected to be refused.
        assertThrows(SecurityException::class.java) { provider.openFile(Covers.folderUri("a"), "rw") }
        val unknown = Uri.parse("content://${Covers.AUTHORITY}/x/a")
        assertThrows(FileNotFoundException::class.java) { provider.openFile(unknown, "r") }
        // Clearing the tree makes even a well-formed folder cover unavailable.
        lib.setTree(null)
        assertThrows(FileNotFoundException::class.java) { provider.openFile(Covers.folderUri("a"), "r") }
    }
}
