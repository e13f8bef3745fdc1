/*
 * Turns folders and tracks into cached square 512px JPEG files on disk and serves them through
 * content URIs under AUTHORITY. folderUri and trackUri build those URIs, file parses them back and
 * hands off to folder or track. folder and track each build a cache key and pass a producer to
 * once, which runs it only when the file is missing, one render per key and at most two at a time.
 * A producer tries embedded art, then the folder's cover file, then a drawn cover. grant only
 * reaches packages already given to addController.
 */
package com.brimetec.coolmusicplayer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import kotlin.math.min

// Cover art, cached on disk as 512px JPEGs and handed to controllers as
// content URIs served under AUTHORITY.
object Covers {
    const val AUTHORITY = "com.brimetec.coolmusicplayer.covers"
    private const val SIZE = 512
    private const val VERSION = 3   // part of every cache key
    private const val TAG = "CoolMusicPlayer"

    // Limits how many covers are rendered at the same time.
    private val busy = Semaphore(2)

    // One lock per cover key, so simultaneous requests for the same image
    // render it only once.
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * mkdirs runs on every call, so the directory is present even if it was deleted after an
     * earlier call.
     */
    private fun dir(context: Context) =
        File(context.filesDir, "covers").apply { mkdirs() }

    // Packages that are granted read access to every cover uri handed out.
    private val controllers = ConcurrentHashMap.newKeySet<String>()

    /**
     * The set ignores duplicates, so registering a package twice has no effect.
     */
    fun addController(pkg: String) { controllers.add(pkg) }

    /**
     * Cached cover for a folder, keyed by folder + cover file, rendered on
     * first use. Null without a library tree or when nothing could be
     * rendered.
     */
    fun folder(context: Context, folderDocId: String): File? {
        val library = Library.get(context)
        // Without a library tree nothing is rendered or cached.
        if (library.tree == null) return null
        val cover = library.coverIn(folderDocId)
        // The folder is part of the key, so two folders whose cover files
        // have the same name don't alias.
        val key = "f|$folderDocId|${cover ?: "-"}|$VERSION"
        return once(context, key) {
            (if (cover != null) decode(context, library.docUri(cover)) else null)
                // No usable cover file: draw one.
                ?: CoverArt.draw(folderDocId, folderDocId,
                    library.name(folderDocId), null, null)
        }
    }

    /** uri -> file, for the content provider. Paths are the grammar built
        by [folderUri] and [trackUri] and nothing else, so this is parsing,
        not lookup. */
    fun file(context: Context, uri: Uri): File? {
        // appendPath encoded any slashes inside a folder or track URI, and pathSegments decodes
        // them, so each stays one segment.
        val s = uri.pathSegments
        return when {
            // Only the exact shapes built by trackUri (three segments) and folderUri (two) match;
            // anything else is null.
            s.size == 3 && s[0] == "t" -> track(context, s[1], s[2])
            s.size == 2 && s[0] == "f" -> folder(context, s[1])
            else -> null
        }
    }

    fun folderUri(folderDocId: String) =
        Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("f").appendPath(folderDocId).build()

    /** Grants every registered controller read access to [uri]; returns the
        uri again so it chains off building. */
    fun grant(context: Context, uri: Uri): Uri {
        // Each grant fails on its own: the failure is logged and the remaining packages are still
        // granted.
        for (pkg in controllers) try {
            context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) { android.util.Log.w(TAG, "grant to $pkg: $e") }
        return uri
    }

    /** The cached cover file for a track, rendered on first use, or null.
     *  Embedded art first, then the folder's cover file, then a drawn one. */
    fun track(context: Context, folderDocId: String, trackDocId: String): File? {
        val library = Library.get(context)
        if (library.tree == null) return null
        val stat = library.stat(trackDocId)
        // Size and modification time are in the key, so an edited track gets a new key and file;
        // nothing here deletes the old one.
        val key = "t|$trackDocId|${stat.size}|${stat.modified}|$VERSION"
        return once(context, key) {
            embedded(context, library.docUri(trackDocId))
                ?: (library.coverIn(folderDocId)?.let { decode(context, library.docUri(it)) })
                // Nothing on disk and no embedded art: draw one.
                ?: library.readTags(trackDocId).let { tags ->
                    val bare = library.name(trackDocId)
                    // "song.mp3" gives "song", a name with no dot stays whole, and ".flac" gives
                    // an empty stem.
                    val dot = bare.lastIndexOf('.')
                    val stem = if (dot != -1) bare.take(dot) else bare
                    // Audio analysis only runs on this last, drawn path.
                    val features = AudioFeatures.INSTANCE.analyse(context, library.docUri(trackDocId))
                    // The subtitle is "artist · album", either part alone, or the folder's name
                    // when both are null.
                    CoverArt.draw(
                        folderDocId, trackDocId,
                        tags.title ?: stem,
                        listOfNotNull(tags.artist, tags.album)
                            .joinToString(" · ").ifEmpty { library.name(folderDocId) },
                        features)
                }
        }
    }

    fun trackUri(folderDocId: String, trackDocId: String): Uri =
        Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("t").appendPath(folderDocId).appendPath(trackDocId).build()

    /** A track's own embedded picture when it has one. */
    private fun embedded(context: Context, uri: Uri): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, uri)
            // Returning here still runs the finally, so the retriever is released.
            val bytes = mmr.embeddedPicture ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
                val opts = BitmapFactory.Options().apply {
                    var n = 1
                    // Halves the sample size while the smaller edge stays at least SIZE: 2000x1500
                    // gives n=2 (750 ≥ 512), then stops (375 < 512), decoding at 1000x750.
                    while (min(bounds.outWidth, bounds.outHeight) / (n * 2) >= SIZE) n *= 2
                    inSampleSize = n
                }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?: return null
                val edge = minOf(bmp.width, bmp.height)
                val square = Bitmap.createBitmap(
                    bmp, (bmp.width - edge) / 2, (bmp.height - edge) / 2, edge, edge)
                // Art whose smaller edge is already exactly SIZE skips the rescale.
                if (edge == SIZE) square else Bitmap.createScaledBitmap(square, SIZE, SIZE, true)
            }
        } catch (e: Exception) { null }
        finally { mmr.release() }
    }

    // -- Shared cache machinery ------------------------------------------
    // Per-key lock, the busy semaphore and a temporary file renamed into
    // place once fully written.

    /** Write a rendered cover once; returns the file, or null if nothing
        could be rendered. */
    private inline fun once(context: Context, key: String, produce: () -> Bitmap?): File? {
        // The same key always maps to the same 40-hex-digit file name.
        val out = File(dir(context), "${sha1(key)}.jpg")
        // Fast path: an existing file is returned without taking any lock.
        if (out.exists()) return out
        val lock = locks.getOrPut(key) { Any() }
        synchronized(lock) {
            // Threads that waited on the lock find the file the first one wrote and return it
            // without rendering again.
            if (out.exists()) return out
            // Acquired only after the per-key lock, so at most two different covers render at
            // once.
            busy.acquire()
            return try {
                // A null producer result returns null, but finally still frees the semaphore and
                // lock.
                val bmp = produce() ?: return null
                val tmp = File(out.path + ".tmp")
                tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                tmp.renameTo(out)                // never half a file at the final path
                out
            } catch (e: Exception) {
                android.util.Log.w(TAG, "cover $key: $e")
                null
            } finally {
                busy.release()
                locks.remove(key)                // the lock is only needed while rendering
            }
        }
    }

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // Centre-crop to a square and scale to SIZE. Decodes twice: bounds,
    // then pixels at a sample size that keeps the smaller edge at least
    // SIZE.
    private fun decode(context: Context, uri: Uri): Bitmap? = try {
        // The decoder opens a fresh stream for each pass, because one decode consumes the stream.
        square { options ->
            context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    } catch (e: Exception) {
        Log.w(TAG, "decode $uri: $e")
        null
    }

    private inline fun square(decoder: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        // Probe bounds first...
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the returned bitmap is ignored; only outWidth and outHeight are
        // read.
        decoder(bounds)
        // Non-images or unreadable data leave the bounds at zero or below, giving null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            var n = 1
            while (min(bounds.outWidth, bounds.outHeight) / (n * 2) >= SIZE) n *= 2   // keep the smaller edge at least SIZE
            inSampleSize = n
        }
        val bmp = decoder(opts) ?: return null
        val edge = min(bmp.width, bmp.height)
        // Centre crop: 1000x750 takes a 750x750 square starting at x=125, y=0.
        val square = Bitmap.createBitmap(
            bmp, (bmp.width - edge) / 2, (bmp.height - edge) / 2, edge, edge)
        return if (edge == SIZE) square else Bitmap.createScaledBitmap(square, SIZE, SIZE, true)
    }
}
