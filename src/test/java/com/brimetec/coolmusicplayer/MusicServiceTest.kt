/*
 * Runs MusicService's session callback against a Docs tree holding a subfolder, three audio files,
 * a hidden file and a text file. It checks browsing with paging and titles, item lookup, building
 * a play queue from a track or a play-all entry, adding only tracks, resuming the last queue set
 * on the player, and which callers may connect. Each test creates the service in start and
 * destroys it in stop.
 */
package com.brimetec.coolmusicplayer

import android.os.Bundle
import android.os.Process
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaSession.ControllerInfo
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val controller = Robolectric.buildService(MusicService::class.java)
    private lateinit var lib: Library
    private lateinit var service: MusicService
    private lateinit var callback: MusicService.Callback
    /**
     * Rebuilt on each access from the service's own package and this process's uid, so the test
     * acts as the app itself.
     */
    private val me get() = controllerInfo(service.packageName, Process.myUid())
    private val session get() = service.onGetSession(me)

    private fun controllerInfo(pkg: String, uid: Int) =
        ControllerInfo.createTestOnlyControllerInfo(pkg, 0, uid, 0, 0, false, Bundle())

    private fun <T> ListenableFuture<T>.await(): T = get(5, SECONDS)

    /**
     * Returns just the media ids of one page; the defaults ask for the first page of 50.
     */
    private fun children(parentId: String, page: Int = 0, size: Int = 50) =
        callback.onGetChildren(session, me, parentId, page, size, null).await().value!!.map { it.mediaId }

    private fun play(id: String, position: Long = 0L) =
        callback.onSetMediaItems(session, me, mutableListOf(MediaItem.Builder().setMediaId(id).build()), 0, position).await()

    @Before
    fun start() {
        lib = Docs.install()
        Docs.add("root", "sub", "Sub", "vnd.android.document/directory")
        Docs.add("root", "t10", "Track 10.mp3", "audio/mpeg")
        Docs.add("root", "t2", "Track 2.mp3", "audio/mpeg")
        // This file has no mime type, so it must count as audio by its .FLAC extension.
        Docs.add("root", "song", "Mr. Song.FLAC")
        // The dot-prefixed name must stay out of listings despite its audio type.
        Docs.add("root", "hidden", ".hidden.mp3", "audio/mpeg")
        Docs.add("root", "notes", "notes.txt", "text/plain")
        service = controller.create().get()
        callback = service.Callback()
    }

    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    fun browsesTheChosenFolder() {
        lib.setTree(null)
        // With no tree chosen, the root offers only the no-folder entry.
        assertEquals(listOf("nofolder"), children("root"))
        lib.setTree(Docs.tree)
        // Once a tree is chosen, the root holds one folder entry for the tree's root document.
        assertEquals(listOf("f:root"), children("root"))
        // Play-all and shuffle come first, then the subfolder ahead of Mr. Song, then tracks in
        // natural order so Track 2 precedes Track 10; the hidden and text files are absent.
        val all = listOf("p:root", "s:root", "f:sub", "t:root:song", "t:root:t2", "t:root:t10")
        assertEquals(all, children("f:root"))
        // Page 1 of size 2 covers indices 2 and 3, giving f:sub and the first track.
        assertEquals(all.subList(2, 4), children("f:root", page = 1, size = 2))
        assertEquals(emptyList<String>(), children("f:sub"))
        // A track id has no children, so the list is empty rather than an error.
        assertEquals(emptyList<String>(), children("t:root:t2"))
        val titles = callback.onGetChildren(session, me, "f:root", 0, 50, null).await().value!!
            .map { it.mediaMetadata.title.toString() }
        // Titles drop only the last extension, so Mr. Song keeps its inner dot.
        assertEquals(listOf("Play all", "Shuffle", "Sub", "Mr. Song", "Track 2", "Track 10"), titles)
    }

    @Test
    fun getsItemsThatStillExist() {
        assertEquals("Track 2", callback.onGetItem(session, me, "t:root:t2").await().value!!.mediaMetadata.title)
        for (id in listOf("t:root:gone", "root", "x:root")) {
            // A vanished document, a plain id and an unknown kind each give
            // RESULT_ERROR_BAD_VALUE; the id is the failure message.
            assertEquals(id, LibraryResult.RESULT_ERROR_BAD_VALUE, callback.onGetItem(session, me, id).await().resultCode)
        }
    }

    @Test
    fun playsTheWholeFolderOfAnItem() {
        val track = play("t:root:t2", 5000L)
        // Playing one track queues every track of its folder in listing order, starting at its
        // index, 1 for t2, at the requested position.
        assertEquals(listOf("t:root:song", "t:root:t2", "t:root:t10"), track.mediaItems.map { it.mediaId })
        assertEquals(1, track.startIndex)
        assertEquals(5000L, track.startPositionMs)
        // Each queued item plays from Library's document URI for its track.
        assertEquals(lib.docUri("t2"), track.mediaItems[1].localConfiguration!!.uri)
        val all = play("p:root", 5000L)
        assertEquals(0, all.startIndex)
        // Play-all starts at the first track and replaces the 5000 ms position with C.TIME_UNSET.
        assertEquals(C.TIME_UNSET, all.startPositionMs)
        // A missing track does not fail; the queue simply starts at index 0.
        assertEquals(0, play("t:root:gone").startIndex)
        for (id in listOf("f:sub", "nofolder")) {
            // Folder and no-folder ids cannot be played; the failed future surfaces as
            // ExecutionException.
            assertThrows(id, ExecutionException::class.java) { play(id) }
        }
    }

    @Test
    fun addsOnlyTracks() {
        // Of a track, a play-all entry and a missing track, only the existing track is added.
        val items = listOf("t:root:t10", "p:root", "t:root:gone").map { MediaItem.Builder().setMediaId(it).build() }
        val added = callback.onAddMediaItems(session, me, items.toMutableList()).await()
        assertEquals(listOf("t:root:t10"), added.map { it.mediaId })
    }

    @Test
    fun resumesTheSavedTrack() {
        // Before any queue has been set on the player, resumption fails.
        assertThrows(ExecutionException::class.java) { callback.onPlaybackResumption(session, me).await() }
        val queue = play("t:root:t10", 0L)
        session.player.setMediaItems(queue.mediaItems, queue.startIndex, queue.startPositionMs)
        val resumed = callback.onPlaybackResumption(session, me).await()
        assertEquals(queue.mediaItems.map { it.mediaId }, resumed.mediaItems.map { it.mediaId })
        // The same queue returns with the saved index, 2 for t10 after song and t2.
        assertEquals(2, resumed.startIndex)
    }

    @Test
    fun connectsOnlyKnownControllers() {
        assertTrue(callback.onConnect(session, me).isAccepted)
        // System UI is accepted while another package with the same uid is refused, so between
        // these two the package name decides.
        assertTrue(callback.onConnect(session, controllerInfo("com.android.systemui", 4321)).isAccepted)
        assertFalse(callback.onConnect(session, controllerInfo("com.example.other", 4321)).isAccepted)
    }
}
