/*
 * Serves a folder tree from Library to media controllers and plays its tracks with an audio-only
 * player that onCreate builds and then wraps in a session. Browse and playback
 * requests from Callback run on the bg pool through async and read Library there. They reach the
 * player only through blocks posted to main. resolve turns a chosen folder, track, play-all or
 * shuffle id into a queue of the whole folder, and fillTags later refreshes queued titles once
 * their tags are read. save and saved keep the current folder, track, position, shuffle and repeat
 * in the "playback" preferences, and restore replays them into an empty player at startup.
 */
package com.brimetec.coolmusicplayer

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.AdtsExtractor
import androidx.media3.extractor.wav.WavExtractor
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.random.Random

/** Media library service: browses the chosen folder tree and plays its tracks. */
class MusicService : MediaLibraryService() {

    /**
     * Assigned once, at the end of player setup in onCreate. Any use before onCreate gets that far
     * fails on the uninitialised property.
     */
    private lateinit var player: ExoPlayer
    /**
     * Built by the MediaLibrarySession builder in onCreate and handed unchanged to every controller
     * by onGetSession.
     */
    private lateinit var session: MediaLibrarySession
    private lateinit var lib: Library

    /**
     * Two threads run the async browse requests, fillTags' tag reads and restore's saved-queue
     * lookup, so at most two of these run at once and Library calls can overlap.
     */
    private val bg = Executors.newFixedThreadPool(2)
    /**
     * A single thread fetches cover art for prefetch, so fetches for successive track changes run
     * one after another in submission order.
     */
    private val covers = Executors.newSingleThreadExecutor()
    /**
     * Opened on first use by save or saved; the file holds the keys folder, doc, pos, shuffle and
     * repeat.
     */
    private val prefs by lazy { getSharedPreferences("playback", MODE_PRIVATE) }
    /**
     * Worker threads never call the player directly but post here; onDestroy clears every pending
     * post and the saver with removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())

    // Saves the position every 10 seconds while playing.
    private val saver = object : Runnable {
        // Each run saves once and reposts itself only while player.isPlaying is true, so the
        // chain ends by itself. onIsPlayingChanged removes any pending run before posting, which
        // keeps two chains from overlapping.
        override fun run() {
            save()
            if (player.isPlaying) main.postDelayed(this, 10_000)
        }
    }

    /**
     * The steps run in a fixed order: Covers learns the built-in controllers, the player is built,
     * its listener attaches, the session and notification provider are created, and restore comes
     * last because its posted block calls the player.
     */
    override fun onCreate() {
        super.onCreate()
        lib = Library.get(this)
        // Registers these two controller packages up front; other outside packages are added in
        // onConnect as they connect.
        Covers.addController(AUTO)
        Covers.addController("com.android.systemui")
        // A single audio renderer; no video, text or metadata output. The sink keeps its default
        // processor chain of silence skipping and sonic.
        val renderers = RenderersFactory { eventHandler, _, audioListener, _, _ ->
            arrayOf(
                MediaCodecAudioRenderer(
                    this, MediaCodecSelector.DEFAULT, eventHandler, audioListener,
                    DefaultAudioSink.Builder(this).build(),
                ),
            )
        }
        // Music content with media usage; the player handles audio focus with these attributes,
        // pauses when audio becomes noisy and holds a partial wake lock while playing.
        val attributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        // Every handler, the listener set and the internal player below share this looper, so
        // player callbacks arrive on the thread running onCreate, or on main if that thread has
        // none.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        player = ExoPlayer.Builder(this, renderers, localFiles())
            .setLooper(looper)
            .setAudioAttributes(attributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        // Registered once the player is built, so it only ever observes the finished player. Each track
        // change saves and refreshes cover prefetching, and a shuffle or repeat change saves at
        // once.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { save(); prefetch() }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                main.removeCallbacks(saver)
                // Stopping saves immediately instead of waiting for the next 10-second tick, so
                // the stored position matches where playback stopped.
                if (isPlaying) main.postDelayed(saver, 10_000) else save()
            }
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = save()
            override fun onRepeatModeChanged(repeatMode: Int) = save()
        })
        // The session's content intent opens MainActivity. FLAG_IMMUTABLE keeps senders from
        // filling in the intent, and FLAG_UPDATE_CURRENT updates any existing one with request
        // code 0.
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val callback = Callback()
        // The bitmap loader runs on its own single-thread executor, apart from bg and covers, and
        // reads through a DefaultDataSource bound to this service.
        val bitmapLoader = DataSourceBitmapLoader(
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor()),
            DefaultDataSource.Factory(this),
        )
        // The session exists only after this call, so onGetSession must not be reached before
        // onCreate gets here.
        session = MediaLibrarySession.Builder(this, player, callback)
            .setSessionActivity(contentIntent)
            .setBitmapLoader(CacheBitmapLoader(bitmapLoader))
            .build()
        val notifications = DefaultMediaNotificationProvider.Builder(this).build()
        // The default small icon, replaced by our own.
        notifications.setSmallIcon(R.drawable.ic_stat_note)
        setMediaNotificationProvider(notifications)
        // Comes last because the block it posts to main calls the player; the lookup itself runs
        // on bg.
        restore()
    }

    /**
     * Every controller gets the same single session; Callback.onConnect decides whether it may
     * actually connect.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    // -- browse tree -----------------------------------------------------

    inner class Callback : MediaLibrarySession.Callback {

        /**
         * A refused controller is logged and gets a rejected result. An
         * accepted outside package is handed to Covers.addController before its command set is
         * chosen.
         */
        override fun onConnect(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // Besides this app, only the listed packages, the system uid and our own uid connect.
            val pkg = controller.packageName
            val allowed = pkg == packageName || pkg in ALLOWED ||
                controller.uid == android.os.Process.SYSTEM_UID ||
                controller.uid == android.os.Process.myUid()
            if (!allowed) {
                Log.i(TAG, "refused controller $pkg")
                return MediaSession.ConnectionResult.reject()
            }
            if (pkg != packageName) {
                Covers.addController(pkg)
            }
            // The default accepted result grants the library commands when the connecting session
            // is a MediaLibrarySession, the type built in onCreate, and the plain session commands
            // otherwise.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession).build()
        }

        /**
         * The root node uses the same flags as folderItem (browsable, not playable, mixed folder),
         * the app name as its title and the id "root", which children() recognises.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Asks controllers to show browsable children as a grid and playable children as a
            // list, through the platform browse content-style hints.
            val style = Bundle().apply {
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
            }
            val metadata = MediaMetadata.Builder()
                .setTitle(getString(R.string.app_name))
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build()
            val browsableRoot = MediaItem.Builder().setMediaId(Ids.ROOT).setMediaMetadata(metadata).build()
            val rootParams = LibraryParams.Builder().setExtras(style).build()
            // The result carries the style extras held in rootParams.
            return Futures.immediateFuture(LibraryResult.ofItem(browsableRoot, rootParams))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ) = async {
            // children() builds the whole parent list on every call, so each page repeats the
            // Library lookup.
            val items = children(parentId)
            // For page 2 of size 10 over 25 items, from = min(20, 25) = 20 and to = min(30, 25) =
            // 25, giving five items; page 3 gives 25..25, an empty page. The products are computed
            // as Long, so a large page times pageSize cannot overflow Int before minOf clamps it.
            val from = minOf(page * pageSize.toLong(), items.size.toLong()).toInt()
            val to = minOf(from + pageSize.toLong(), items.size.toLong()).toInt()
            LibraryResult.ofItemList(ImmutableList.copyOf(items.subList(from, to)), params)
        }

        /**
         * A track id resolves only while the track is still in its folder's list. Play-all and
         * shuffle ids come back as action items with the same labels children() uses.
         */
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> = async {
            val parsed = Ids.parse(mediaId)
            val item = when {
                parsed == null -> null
                parsed.kind == 'f' -> folderItem(parsed.folder)
                parsed.kind == 't' && parsed.doc != null ->
                    lib.tracks(parsed.folder).firstOrNull { it.docId == parsed.doc }
                        ?.let { listItem(parsed.folder, it) }
                parsed.kind == 'p' -> actionItem(mediaId, getString(R.string.play_all))
                parsed.kind == 's' -> actionItem(mediaId, getString(R.string.shuffle))
                else -> null
            }
            if (item != null) {
                LibraryResult.ofItem(item, null)
            } else {
                // Code -3 is returned for an id that does not parse, a track id without a doc or
                // no longer in its folder, or a kind other than f, t, p and s.
                LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            }
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ) = async { resolve(mediaItems, startIndex, startPositionMs) ?: error("nothing to play") }

        /**
         * Each accepted item is rebuilt as a full queue item, with its playback URI, cover and
         * album, looked up on bg; the album falls back to the folder name.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = async {
            // Only single tracks can be added; anything else is dropped.
            ArrayList(mediaItems.mapNotNull { item ->
                val parsed = Ids.parse(item.mediaId)
                if (parsed != null && parsed.kind == 't' && parsed.doc != null) {
                    lib.tracks(parsed.folder).firstOrNull { it.docId == parsed.doc }
                        ?.let { queueItem(parsed.folder, it, lib.name(parsed.folder)) }
                } else {
                    null
                }
            })
        }

        /**
         * With nothing saved, error() throws, and async turns that into a failed future instead of
         * a null result.
         */
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            async { saved() ?: error("nothing saved") }
    }

    /** Runs [block] on [bg]; the future fails with whatever it throws. */
    private fun <T> async(block: () -> T): ListenableFuture<T> {
        // The future is returned before block runs; set completes it with the result and
        // setException fails it.
        // Catching Throwable, not only Exception, keeps an Error from ending the pool task with
        // the future never completed.
        val future = SettableFuture.create<T>()
        bg.execute {
            try {
                future.set(block())
            } catch (e: Throwable) {
                Log.w(TAG, "request: $e")
                future.setException(e)
            }
        }
        return future
    }

    private fun children(parentId: String): List<MediaItem> {
        if (parentId == Ids.ROOT) {
            val root = lib.rootDocId()
            // With no folder chosen, the root's only child is a "nofolder" item, labelled by
            // R.string.no_folder_car, that is neither browsable nor playable.
            if (root == null) {
                val metadata = MediaMetadata.Builder()
                    .setTitle(getString(R.string.no_folder_car))
                    .setIsBrowsable(false)
                    .setIsPlayable(false)
                    .build()
                return Collections.singletonList(
                    MediaItem.Builder().setMediaId(Ids.NO_FOLDER).setMediaMetadata(metadata).build(),
                )
            }
            // The root shows the chosen folder as its only child.
            return Collections.singletonList(folderItem(root, lib.name(root)))
        }
        val parts = Ids.parse(parentId)
        // Unparsable ids and track or action ids get an empty list, since only folders have
        // children.
        if (parts == null || parts.kind != 'f') return emptyList()

        val entries = lib.list(parts.folder)
        val items = ArrayList<MediaItem>()
        // Play all and shuffle are offered where the folder holds tracks.
        if (entries.any { !it.isDir }) {
            items += actionItem(Ids.playAll(parts.folder), getString(R.string.play_all))
            items += actionItem(Ids.shuffle(parts.folder), getString(R.string.shuffle))
        }
        // Action items come first, then the entries in the order lib.list returns them. Subfolders
        // become folder items and files become browse-only track items.
        for (entry in entries) {
            items += if (entry.isDir) folderItem(entry.docId, entry.name)
            else listItem(parts.folder, entry)
        }
        return items
    }

    /** Reads the missing tags of [entries], then refreshes their queued items. */
    private fun fillTags(folder: String, entries: List<Entry>) {
        // All tag reads happen on bg; only the queue edits are posted to main, where the player is
        // used.
        bg.execute {
            // Only entries without cached tags are read, so a second call for the same folder
            // reads nothing and, with missing empty, posts nothing.
            val missing = entries.filter { lib.cachedTags(it.docId) == null }
            for (entry in missing) {
                lib.readTags(entry.docId)
            }
            if (missing.isEmpty()) return@execute
            val name = lib.name(folder)
            val byDoc = missing.associateBy { it.docId }
            // The queue may have changed since fillTags was called, so each index is re-read and
            // matched by folder and doc id. Items from another folder, items whose doc was already
            // cached, and items whose id has no doc stay as they are.
            main.post {
                // The playing item is left alone.
                val count = player.mediaItemCount
                for (i in 0 until count) {
                    if (i != player.currentMediaItemIndex) {
                        val parsed = Ids.parse(player.getMediaItemAt(i).mediaId)
                        if (parsed != null && parsed.folder == folder) {
                            val entry = byDoc[parsed.doc]
                            if (entry != null) {
                                player.replaceMediaItem(i, queueItem(folder, entry, name))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The default name argument costs a Library lookup, so callers that already know the name pass
     * it. The item carries the URI returned by Covers.grant for the folder's cover.
     */
    private fun folderItem(docId: String, name: String = lib.name(docId)): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(name)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            .setArtworkUri(Covers.grant(this@MusicService, Covers.folderUri(docId)))
            .build()
        return MediaItem.Builder().setMediaId(Ids.folder(docId)).setMediaMetadata(metadata).build()
    }

    /**
     * Browse rows carry no playback URI and no cover. Playing one goes through resolve with its
     * track id, which queues the whole folder. The title falls back to entry.label until tags are
     * cached.
     */
    private fun listItem(folder: String, entry: Entry): MediaItem {
        val tags = lib.cachedTags(entry.docId)
        val metadata = MediaMetadata.Builder()
            .setTitle(tags?.title ?: entry.label)
            .setArtist(tags?.artist)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()
        return MediaItem.Builder()
            .setMediaId(Ids.track(folder, entry.docId))
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Uses the same Ids.track id as listItem, so save, fillTags and prefetch can parse any queued
     * item back to its folder and doc. If lib.docUri returns null, the item has no playback part.
     */
    private fun queueItem(folderDocId: String, entry: Entry, folderName: String?): MediaItem {
        val tags = lib.cachedTags(entry.docId)
        val metadata = MediaMetadata.Builder()
            .setTitle(tags?.title ?: entry.label)
            .setArtist(tags?.artist)
            .setAlbumTitle(tags?.album ?: folderName)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .setArtworkUri(Covers.grant(this@MusicService, Covers.trackUri(folderDocId, entry.docId)))
            .build()
        val id = Ids.track(folderDocId, entry.docId)
        return MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(metadata)
            .setUri(lib.docUri(entry.docId))
            .build()
    }

    /**
     * Action items have no URI. resolve recognises them by the p or s kind in their id and queues
     * the folder from index 0 or from a random start.
     */
    private fun actionItem(id: String, label: String): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(label)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
            .build()
        return MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata).build()
    }

    // -- player setup ------------------------------------------------------

    /**
     * Plays content URIs through a DefaultDataSource bound to this service. The extractors build a
     * new array of seven on each call, one per audio container Library lists.
     */
    private fun localFiles(): MediaSource.Factory = ProgressiveMediaSource.Factory(
        DefaultDataSource.Factory(this),
        ExtractorsFactory {
            arrayOf(
                Mp3Extractor(),
                Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED),
                FlacExtractor(),
                OggExtractor(),
                AdtsExtractor(),
                MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED),
                WavExtractor(),
            )
        },
    )

    // -- playback requests -------------------------------------------------

    private fun resolve(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long): MediaSession.MediaItemsWithStartPosition? {
        // An out-of-range startIndex falls back to 0: with three items, -1 and 3 both pick the
        // first. An empty list leaves item null.
        val index = if (startIndex < 0 || startIndex >= mediaItems.size) 0 else startIndex
        val item = mediaItems.getOrNull(index)
        if (item == null) {
            Log.w(TAG, "nothing to play")
            return null
        }
        val id = item.mediaId
        val parts = Ids.parse(id)
        if (parts == null) {
            Log.w(TAG, "unknown item $id")
            return null
        }

        // Only the chosen item's id matters: whatever its kind, the queue is the whole folder it
        // names, in lib.tracks order.
        val folder = parts.folder
        val tracks = lib.tracks(folder)
        // error() throws here, which fails the caller's future in async; saved() catches it
        // instead.
        if (tracks.isEmpty()) error("no tracks in $folder")

        // A track id whose doc is gone from the folder gives indexOfFirst -1, which is coerced to
        // 0, so playback starts at the first track. Folder and play-all ids start at 0, and
        // shuffle ids at a random index.
        val start = when (parts.kind) {
            's' -> Random.nextInt(tracks.size)
            't' -> tracks.indexOfFirst { it.docId == parts.doc }.coerceAtLeast(0)
            else -> 0
        }

        // Only the starting track's tags are read before the queue is returned, so it already has
        // a title; the rest are filled in later by fillTags.
        lib.readTags(tracks[start].docId)
        val name = lib.name(folder)
        val items = tracks.map { queueItem(folder, it, name) }
        // A track id yields null and leaves the player's shuffle mode untouched; folder and
        // play-all ids switch shuffle off, and shuffle ids switch it on.
        val shuffle = when (parts.kind) {
            'f', 'p' -> false
            's' -> true
            else -> null
        }
        // Posted because resolve runs on bg. fillTags then moves back to bg for its reads.
        main.post {
            if (shuffle != null) {
                player.shuffleModeEnabled = shuffle
            }
            fillTags(parts.folder, tracks)
        }
        // Only a track id keeps startPositionMs; every other kind ignores it.
        val position = if (parts.kind == 't') startPositionMs else C.TIME_UNSET
        // The result holds the queue, the start index and the position, which restore passes
        // back to the player in that order.
        return MediaSession.MediaItemsWithStartPosition(items, start, position)
    }

    /**
     * Reads the preferences and resolves the queue on bg, then posts the result to main, where the
     * player is used.
     */
    private fun restore() {
        bg.execute {
            val queue = saved() ?: return@execute
            main.post {
                // Only an empty player gets the saved queue.
                if (player.mediaItemCount == 0) {
                    player.setMediaItems(queue.mediaItems, queue.startIndex, queue.startPositionMs)
                    player.prepare()
                }
            }
        }
    }

    /** Fetches cover art for the current and the next few queued tracks. */
    private fun prefetch() {
        // The ids are collected on the player's thread and the covers are fetched on covers, so no
        // player call happens off that thread.
        val count = player.mediaItemCount
        if (count == 0) return
        val ids = ArrayList<String>()
        var index = player.currentMediaItemIndex
        // At most four ids are collected: the current item, then each following index that the
        // timeline gives with the player's repeat and shuffle modes. Once an index comes back as
        // C.INDEX_UNSET, the remaining iterations add nothing.
        for (i in 0 until minOf(4, count)) {
            if (index != C.INDEX_UNSET) {
                ids += player.getMediaItemAt(index).mediaId
                index = player.currentTimeline.getNextWindowIndex(index, player.repeatMode, player.shuffleModeEnabled)
            }
        }
        covers.execute {
            for (id in ids) {
                val parsed = Ids.parse(id)
                // Folder and action ids are skipped; only track ids with a doc are fetched.
                if (parsed == null || parsed.kind != 't' || parsed.doc == null) continue
                Covers.track(this, parsed.folder, parsed.doc)
            }
        }
    }

    // -- resume persistence ------------------------------------------------

    private fun save() {
        // Returns without writing when there is no current item or its id does not parse, so the
        // last good record stays.
        val item = player.currentMediaItem ?: return
        val parts = Ids.parse(item.mediaId) ?: return
        // apply() writes in the background. A null doc passed to putString removes the key, and
        // saved() then finds nothing to restore.
        prefs.edit()
            .putString("folder", parts.folder)
            .putString("doc", parts.doc)
            .putLong("pos", player.currentPosition)
            .putBoolean("shuffle", player.shuffleModeEnabled)
            .putInt("repeat", player.repeatMode)
            .apply()
    }

    /**
     * The stored track is rebuilt as a one-item list and run through resolve. The whole folder is
     * queued again, starting at the saved track and position, or at the first track if the saved
     * one is gone.
     */
    private fun saved(): MediaSession.MediaItemsWithStartPosition? {
        val folder = prefs.getString("folder", null) ?: return null
        val doc = prefs.getString("doc", null) ?: return null
        val shuffle = prefs.getBoolean("shuffle", false)
        val repeat = prefs.getInt("repeat", Player.REPEAT_MODE_OFF)
        return try {
            val item = MediaItem.Builder().setMediaId(Ids.track(folder, doc)).build()
            val queue = resolve(Collections.singletonList(item), 0, prefs.getLong("pos", 0L))
            // resolve leaves shuffle alone for a track id, so the saved shuffle and repeat modes
            // are posted here; they run after resolve's own post, which was queued first.
            main.post {
                player.shuffleModeEnabled = shuffle
                player.repeatMode = repeat
            }
            queue
        } catch (e: Exception) {
            Log.w(TAG, "saved queue: $e")
            null
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running while playback is wanted and the queue isn't empty.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Runs first, while the player still has its current item and position.
        save()
        // Drops the saver and any blocks posted by worker threads that have not run yet.
        main.removeCallbacksAndMessages(null)
        // The session is released before the player.
        session.release()
        player.release()
        // shutdown lets tasks already queued finish but rejects new ones; super.onDestroy comes
        // last.
        bg.shutdown()
        covers.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Pre-registered with Covers in onCreate and also listed in ALLOWED.
         */
        private const val AUTO = "com.google.android.projection.gearhead"
        private const val TAG = "CoolMusicPlayer"

        /** Outside controllers that may connect. */
        private val ALLOWED: Set<String> = setOf(
            AUTO,
            "com.android.systemui",
            "com.android.bluetooth",
            "com.google.android.bluetooth",
            "com.google.android.googlequicksearchbox",
            "com.google.android.carassistant",
            "android.media.session.MediaController",
        )
    }
}