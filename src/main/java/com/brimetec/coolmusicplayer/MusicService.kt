/*
 * Serves a folder tree from Library to media controllers and plays its tracks with an audio-only
 * player that onCreate assembles field by field and then wraps in a session. Browse and playback
 * requests from Callback run on the bg pool through async and read Library there. They reach the
 * player only through blocks posted to main. resolve turns a chosen folder, track, play-all or
 * shuffle id into a queue of the whole folder, and fillTags later refreshes queued titles once
 * their tags are read. save and saved keep the current folder, track, position, shuffle and repeat
 * in the "playback" preferences, and restore replays them into an empty player at startup.
 */
package com.brimetec.coolmusicplayer

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.Spatializer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.SparseBooleanArray
import androidx.media3.session.MediaLibraryService
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import unnamed.a2
import unnamed.ab
import unnamed.ak
import unnamed.au
import unnamed.av
import unnamed.bt
import unnamed.bw
import unnamed.bx
import unnamed.c3
import unnamed.c7
import unnamed.cf
import unnamed.ck
import unnamed.co
import unnamed.d2
import unnamed.d5
import unnamed.d7
import unnamed.db
import unnamed.dk
import unnamed.dw
import unnamed.el
import unnamed.ex
import unnamed.f6
import unnamed.f7
import unnamed.fa
import unnamed.fs
import unnamed.fv
import unnamed.g2
import unnamed.g7
import unnamed.gl
import unnamed.he
import unnamed.hg
import unnamed.hh
import unnamed.hl
import unnamed.hp
import unnamed.hu
import unnamed.hx
import unnamed.i1
import unnamed.i2
import unnamed.ih
import unnamed.il
import unnamed.iv
import unnamed.jb
import unnamed.jq
import unnamed.k5
import unnamed.k6
import unnamed.ka
import unnamed.kq
import unnamed.kt
import unnamed.kv
import unnamed.l8
import unnamed.l9
import unnamed.ln
import unnamed.lv
import unnamed.m2
import unnamed.m6
import unnamed.mh
import unnamed.mo
import unnamed.mv
import unnamed.n1
import unnamed.nj
import unnamed.ns
import unnamed.nv
import unnamed.o3
import unnamed.ob
import unnamed.ok
import unnamed.oq
import unnamed.os
import unnamed.p0
import unnamed.p1
import unnamed.pb
import unnamed.pd
import unnamed.pj
import unnamed.pk
import unnamed.pq
import unnamed.pw
import unnamed.q0
import unnamed.qa
import unnamed.qp
import unnamed.r5
import unnamed.r8
import unnamed.ra
import unnamed.rj
import unnamed.rl
import unnamed.ro
import unnamed.rp
import unnamed.rq
import unnamed.s1
import unnamed.s7
import unnamed.s8
import unnamed.sj
import unnamed.sl
import unnamed.t1
import unnamed.t2
import unnamed.ta
import unnamed.tf
import unnamed.tj
import unnamed.u2
import unnamed.u3
import unnamed.ur
import unnamed.uw
import unnamed.v1
import unnamed.v6
import unnamed.vq
import unnamed.vt
import unnamed.vw
import unnamed.we
import unnamed.wt
import unnamed.x2
import unnamed.x5
import unnamed.x6
import unnamed.x7
import unnamed.xe
import unnamed.xj
import unnamed.xt
import unnamed.yd
import unnamed.yj
import unnamed.z6
import unnamed.z7
import unnamed.zj
import unnamed.zp
import unnamed.zv

/** Media library service: browses the chosen folder tree and plays its tracks. */
class MusicService : MediaLibraryService() {

    /**
     * Assigned once, at the end of player setup in onCreate. It always holds a ta, so the (player
     * as ta) casts throughout succeed, and any use before onCreate gets that far fails on the
     * uninitialised property.
     */
    private lateinit var player: fa
    /**
     * Built by the ak builder in onCreate and handed unchanged to every controller by
     * onGetSession.
     */
    private lateinit var session: dk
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
        // Each run saves once and reposts itself only while (player as ta).G() is true, so the
        // chain ends by itself. onIsPlayingChanged removes any pending run before posting, which
        // keeps two chains from overlapping.
        override fun run() {
            save()
            if ((player as ta).G()) main.postDelayed(this, 10_000)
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
        val mediaSourceFactory = localFiles()
        val trackSelectors = a2(1).also { it.d = this }
        val loadControls = l9(2)
        val analyticsFactory = l9(3)
        // Every handler, the listener set and the internal player below share this looper, so
        // player callbacks arrive on the thread running onCreate, or on main if that thread has
        // none.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        // speedControl is filled field by field and passed only to the ab constructor below;
        // nothing else in this file reads it.
        val speedControl = x7()
        speedControl.a = pw.v(20L)
        speedControl.b = pw.v(500L)
        speedControl.c = -9223372036854775807L
        speedControl.d = -9223372036854775807L
        speedControl.f = -9223372036854775807L
        speedControl.g = -9223372036854775807L
        speedControl.j = 0.97f
        speedControl.i = 1.03f
        speedControl.k = 1.0f
        speedControl.l = -9223372036854775807L
        speedControl.e = -9223372036854775807L
        speedControl.h = -9223372036854775807L
        speedControl.m = -9223372036854775807L
        speedControl.n = -9223372036854775807L
        val clock = av.a
        // attributes becomes exo.Q, which is later passed to exo.h.h, exo.z.b and the f1 call with
        // key 3, so all of them see these same five values.
        val attributes = p1()
        attributes.a = 2
        attributes.b = 0
        attributes.c = 1
        attributes.d = 1
        attributes.e = 0

        // exo is made with its no-arg constructor and wired up by hand. The finally block calls
        // constructed.b() whether or not a step in the try throws.
        val exo = ta()
        exo.a = kv()
        val constructed = d5()
        exo.d = constructed
        try {
            // The identity hash in this log line matches the one in the Release line written by
            // onDestroy, so both ends of one player's life can be paired in the log.
            sl.y(
                "ExoPlayerImpl",
                "Init " + Integer.toHexString(System.identityHashCode(exo)) +
                    " [AndroidXMedia3/1.5.1] [" + pw.e + "]",
            )
            val context = applicationContext
            exo.e = context
            val analytics = analyticsFactory.apply(clock) as v6
            exo.r = analytics
            exo.W = -1000
            exo.Q = attributes
            exo.O = 1
            exo.S = false
            exo.C = 2000L
            val componentListener = qa()
            componentListener.a = exo
            val frameMetadataListener = ra()
            val eventHandler = Handler(looper)
            // The same componentListener fills all four listener roles. The returned array holds
            // exactly one renderer, so every renderer-sized array below has length 1.
            val renderers = audioOnly(
                eventHandler, componentListener, componentListener, componentListener, componentListener,
            )
            exo.g = renderers
            he.j(renderers.isNotEmpty())
            val trackSelector = trackSelectors.get() as r8
            exo.h = trackSelector
            exo.q = mediaSourceFactory
            // There is one meter per process: g7.t is created on first use while the g7 class lock
            // is held, so concurrent callers cannot build two, and later services reuse it.
            val bandwidthMeter = synchronized(g7::class.java) {
                if (g7.t == null) {
                    g7.t = f7(this).a()
                }
                g7.t
            }
            exo.t = bandwidthMeter
            exo.p = true
            exo.u = 5000L
            exo.v = 15000L
            exo.w = 3000L
            exo.s = looper
            exo.x = clock
            exo.f = exo
            val listenerEvents = ka(0)
            listenerEvents.d = exo
            val listeners = cf(looper, clock, listenerEvents)
            exo.l = listeners
            exo.m = CopyOnWriteArraySet()
            exo.o = ArrayList()
            exo.I = wt()
            // emptyResult sizes both arrays by renderers.size. It seeds exo.b and the first
            // exo.b0, and the internal player receives the same instance.
            val emptyResult = zv(arrayOfNulls<os>(renderers.size), arrayOfNulls<p0>(renderers.size), bw.b, null)
            exo.b = emptyResult
            exo.n = iv()
            val commands = SparseBooleanArray()
            // The twenty codes in this array plus 29 form permanentCommands, 21 in all; available
            // then copies them and adds 4 and 10, for 23.
            for (command in intArrayOf(1, 2, 3, 13, 14, 15, 16, 17, 18, 19, 31, 20, 30, 21, 35, 22, 24, 27, 28, 32)) {
                he.j(true)
                commands.append(command, true)
            }
            he.j(true)
            commands.append(29, true)
            he.j(true)
            val permanentCommands = pb()
            permanentCommands.a = commands
            val permanentAvailable = pq()
            permanentAvailable.a = permanentCommands
            exo.c = permanentAvailable
            val availableBuilder = ob()
            availableBuilder.b(permanentCommands)
            availableBuilder.a(4)
            availableBuilder.a(10)
            val available = pq()
            available.a = availableBuilder.d()
            exo.J = available
            exo.i = clock.a(looper, null)
            val playbackInfoUpdates = ka(1)
            playbackInfoUpdates.d = exo
            exo.j = playbackInfoUpdates
            exo.b0 = jq.i(emptyResult)
            analytics.q(exo, looper)
            // playerId comes from vq when pw.a is below 31 and from sl.M(context, exo) otherwise.
            val playerId = if (pw.a < 31) vq() else sl.M(context, exo)
            val loadControl = loadControls.get() as z7
            val internalPlayer = ab(
                renderers, trackSelector, emptyResult, loadControl, bandwidthMeter, exo.D, exo.E,
                analytics, bt.c, speedControl, looper, playbackInfoUpdates, playerId,
            )
            exo.k = internalPlayer
            exo.R = 1.0f
            exo.D = 0
            exo.K = pk.K
            exo.L = pk.K
            exo.a0 = pk.K
            exo.c0 = -1
            // Falls back to -1 when no AudioManager is available; the value goes through f1 with
            // key 10 to both 1 and 2 below.
            val audioManager = exo.e.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            val audioSessionId = audioManager?.generateAudioSessionId() ?: -1
            exo.T = x5.c
            exo.U = true
            listeners.a(analytics)
            val bandwidthHandler = Handler(looper)
            // Drops any holder already pointing at analytics before adding a fresh one, so
            // analytics is registered with the meter once. Removing inside the loop is allowed
            // because a CopyOnWriteArrayList iterator walks a snapshot. onDestroy repeats the
            // removal part.
            @Suppress("UNCHECKED_CAST")
            val bandwidthListeners = bandwidthMeter.b.c as CopyOnWriteArrayList<x2>
            for (holder in bandwidthListeners) {
                if (holder.b === analytics) {
                    holder.c = true
                    bandwidthListeners.remove(holder)
                }
            }
            val analyticsHolder = x2()
            analyticsHolder.a = bandwidthHandler
            analyticsHolder.b = analytics
            bandwidthListeners.add(analyticsHolder)
            exo.m.add(componentListener)
            // noisy is kept as exo.y; its b(true) here is undone by exo.y.b(false) in onDestroy.
            val noisy = t1(0)
            noisy.e = applicationContext
            noisy.f = s1(noisy, eventHandler, componentListener)
            exo.y = noisy
            noisy.b(true)
            // Kept as exo.z; onDestroy clears its c field and calls a() and c(0) on it.
            exo.z = d2(this, eventHandler, componentListener)
            exo.z.b(exo.Q)
            val wakeLock = bx()
            val appContext = applicationContext
            exo.A = wakeLock
            // The labelled block lets a missing PowerManager skip only the wake-lock setup while
            // onCreate carries on. The lock is created once per bx with flag 1, a partial wake
            // lock.
            run wakeLockSetup@{
                if (wakeLock.a == null) {
                    val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
                    if (powerManager == null) {
                        sl.V("WakeLockManager", "PowerManager is null, therefore not creating the WakeLock.")
                        return@wakeLockSetup
                    }
                    wakeLock.a = powerManager.newWakeLock(1, "ExoPlayer:WakeLockManager")
                    // The lock is not reference counted, so the single release in onDestroy undoes
                    // any number of acquires.
                    wakeLock.a.setReferenceCounted(false)
                }
                wakeLock.b = true
                val lock = wakeLock.a
                if (lock != null) {
                    // Applies the current wakeLock.c state at once: the lock is acquired if c is
                    // set and released otherwise.
                    if (wakeLock.c) lock.acquire() else lock.release()
                }
            }
            // wifiLock keeps the application context and is kept as exo.B; onDestroy sets its d to
            // false and releases b if present.
            val wifiLock = hx()
            wifiLock.a = applicationContext
            exo.B = wifiLock
            wifiLock.a(false)
            val deviceInfo = s8()
            deviceInfo.a = 0
            deviceInfo.b = 0
            deviceInfo.c = 0
            deviceInfo.d = null
            exo.Y = deviceInfo
            exo.Z = vw.d
            exo.P = au.c
            exo.h.h(exo.Q)
            // These f1 calls run after Q, O, S and W have been assigned, so they pass the
            // configured values. The frame metadata listener goes out twice, with keys 7 and 8.
            exo.f1(1, 10, audioSessionId)
            exo.f1(2, 10, audioSessionId)
            exo.f1(1, 3, exo.Q)
            exo.f1(2, 4, exo.O)
            exo.f1(2, 5, 0)
            exo.f1(1, 9, exo.S)
            exo.f1(2, 7, frameMetadataListener)
            exo.f1(6, 8, frameMetadataListener)
            exo.f1(-1, 16, exo.W)
        } finally {
            // Runs whether setup succeeded or threw. After a throw the exception still propagates,
            // player stays unset and onCreate fails.
            constructed.b()
        }
        player = exo
        // Registered after the try, so it only ever observes the finished player. Each track
        // change saves and refreshes cover prefetching, and a shuffle or repeat change saves at
        // once.
        exo.l.a(object : rq {
            override fun onMediaItemTransition(mediaItem: xj?, reason: Int) { save(); prefetch() }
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
        val sessionPlayer = player
        val callback = Callback()
        val builder = ak()
        builder.a = this
        builder.b = sessionPlayer
        builder.c = callback
        builder.e = Bundle()
        builder.f = Bundle()
        builder.i = fs.g
        builder.j = fs.g
        builder.h = true
        builder.l = true
        builder.k = fs.g
        builder.m = 1
        if (pw.a >= 31) {
            he.f(contentIntent.isActivity)
        }
        builder.d = contentIntent
        // The bitmap loader runs on its own single-thread executor, apart from bg and covers; the
        // lambda builds an r5 bound to this service.
        val bitmapLoader = f6(zp.v(Executors.newSingleThreadExecutor())) { r5(this) }
        builder.g = i1(bitmapLoader)
        // The session exists only after this call, so onGetSession must not be reached before
        // onCreate gets here.
        session = builder.a()
        he.j(true)
        val notifications = hp()
        notifications.b = this
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        he.k(notificationManager)
        notifications.c = notificationManager
        // The default small icon, replaced by our own.
        notifications.a = 2130968666
        notifications.a = R.drawable.ic_stat_note
        setMediaNotificationProvider(notifications)
        // Comes last because the block it posts to main calls the player; the lookup itself runs
        // on bg.
        restore()
    }

    /**
     * Every controller gets the same single session; Callback.onConnect decides whether it may
     * actually connect.
     */
    override fun onGetSession(controllerInfo: gl): dk = session

    // -- browse tree -----------------------------------------------------

    inner class Callback : ck {

        /**
         * A refused controller is logged and gets a result whose first argument is false. An
         * accepted outside package is handed to Covers.addController before its command set is
         * chosen.
         */
        override fun onConnect(
            mediaSession: il,
            controller: gl,
        ): el {
            // Besides this app, only the listed packages, the system uid (1000) and our own uid connect.
            val pkg = controller.a.a.a
            val allowed = pkg == packageName || pkg in ALLOWED ||
                controller.a.a.c == 1000 ||
                controller.a.a.c == android.os.Process.myUid()
            if (!allowed) {
                Log.i(TAG, "refused controller $pkg")
                return el(false, kt.b, pq.b, fs.g, fs.g, Bundle.EMPTY)
            }
            if (pkg != packageName) {
                Covers.addController(pkg)
            }
            // el.h applies when the connecting session is a dk, the type built in onCreate; any
            // other session gets el.g.
            val commands = if (mediaSession is dk) el.h else el.g
            return el(true, commands, el.i, null, null, null)
        }

        /**
         * The root node uses the same flags as folderItem (q true, r false, G 20), the app name as
         * its title and the id "root", which children() recognises.
         */
        override fun onGetLibraryRoot(
            session: dk,
            browser: gl,
            params: zj?,
        ): xe<we<xj>> {
            // Asks controllers to show browsable children with hint value 2 (grid) and playable
            // children with value 1 (list), the values of the platform browse content-style hints.
            val style = Bundle().apply {
                putInt(STYLE_BROWSABLE, 2)
                putInt(STYLE_PLAYABLE, 1)
            }
            val metadata = ok().apply {
                a = getString(R.string.app_name)
                q = true
                r = false
                G = 20
            }.a()
            val live = rj().apply {
                a = -9223372036854775807L
                b = -9223372036854775807L
                c = -9223372036854775807L
                d = -3.4028235E38f
                e = -3.4028235E38f
            }
            val browsableRoot = xj("root", pj(nj()), null, live, metadata, tj.d)
            val rootParams = zj(style, false, false, false)
            we.d(browsableRoot)
            // The result carries code 0, the current elapsedRealtime and the style extras held in
            // rootParams.
            return pd(we(0, SystemClock.elapsedRealtime(), rootParams, null, browsableRoot, 2))
        }

        override fun onGetChildren(
            session: dk,
            browser: gl,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: zj?,
        ) = async {
            // children() builds the whole parent list on every call, so each page repeats the
            // Library lookup.
            val items = children(parentId)
            // For page 2 of size 10 over 25 items, from = min(20, 25) = 20 and to = min(30, 25) =
            // 25, giving five items; page 3 gives 25..25, an empty page. The products are computed
            // as Long, so a large page times pageSize cannot overflow Int before minOf clamps it.
            val from = minOf(page * pageSize.toLong(), items.size.toLong()).toInt()
            val to = minOf(from + pageSize.toLong(), items.size.toLong()).toInt()
            we.c(yd.j(items.subList(from, to)), params)
        }

        /**
         * A track id resolves only while the track is still in its folder's list. Play-all and
         * shuffle ids come back as action items with the same labels children() uses.
         */
        override fun onGetItem(session: dk, browser: gl, mediaId: String): xe<we<xj>> = async {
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
                we.d(item)
                we(0, SystemClock.elapsedRealtime(), null, null, item, 2)
            } else {
                // Code -3 is returned for an id that does not parse, a track id without a doc or
                // no longer in its folder, or a kind other than f, t, p and s.
                we.b<xj>(-3)
            }
        }

        override fun onSetMediaItems(
            mediaSession: il,
            controller: gl,
            mediaItems: List<xj>,
            startIndex: Int,
            startPositionMs: Long,
        ) = async { resolve(mediaItems, startIndex, startPositionMs) }

        /**
         * Each accepted item is rebuilt as a full queue item, with its playback URI, cover and
         * album, looked up on bg; the album falls back to the folder name.
         */
        override fun onAddMediaItems(
            mediaSession: il,
            controller: gl,
            mediaItems: List<xj>,
        ): xe<List<xj>> = async {
            // Only single tracks can be added; anything else is dropped.
            ArrayList(mediaItems.mapNotNull { item ->
                val parsed = Ids.parse(item.a)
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
            mediaSession: il,
            controller: gl,
        ) = async { saved() ?: error("nothing saved") }
    }

    /** Runs [block] on [bg]; the future fails with whatever it throws. */
    private fun <T> async(block: () -> T): xe<T> {
        // The future is returned before block runs; k completes it with the result and l fails it.
        // Catching Throwable, not only Exception, keeps an Error from ending the pool task with
        // the future never completed.
        val future = vt<T>()
        bg.execute {
            try {
                future.k(block())
            } catch (e: Throwable) {
                Log.w(TAG, "request: $e")
                future.l(e)
            }
        }
        return future
    }

    private fun children(parentId: String): List<xj> {
        if (parentId == "root") {
            val root = lib.rootDocId()
            // With no folder chosen, the root's only child is a "nofolder" item, labelled by
            // R.string.no_folder_car, that is neither browsable nor playable.
            if (root == null) {
                val metadata = ok().apply {
                    a = getString(R.string.no_folder_car)
                    q = false
                    r = false
                }.a()
                val live = rj().apply {
                    a = -9223372036854775807L
                    b = -9223372036854775807L
                    c = -9223372036854775807L
                    d = -3.4028235E38f
                    e = -3.4028235E38f
                }
                return Collections.singletonList(xj("nofolder", pj(nj()), null, live, metadata, tj.d))
            }
            // The root shows the chosen folder as its only child.
            return Collections.singletonList(folderItem(root, lib.name(root)))
        }
        val parts = Ids.parse(parentId)
        // Unparsable ids and track or action ids get an empty list, since only folders have
        // children.
        if (parts == null || parts.kind != 'f') return emptyList()

        val entries = lib.list(parts.folder)
        val items = ArrayList<xj>()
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
                val count = (player as ta).l0().o()
                for (i in 0 until count) {
                    if (i != (player as ta).T()) {
                        val exo = player as ta
                        val parsed = Ids.parse(exo.l0().m(i, exo.a, 0L).b.a)
                        if (parsed != null && parsed.folder == folder) {
                            val entry = byDoc[parsed.doc]
                            if (entry != null) {
                                (player as ta).E0(queueItem(folder, entry, name), i)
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
    private fun folderItem(docId: String, name: String = lib.name(docId)): xj {
        val metadata = ok().apply {
            a = name
            q = true
            r = false
            G = 20
            m = Covers.grant(this@MusicService, Covers.folderUri(docId))
        }.a()
        val live = rj().apply {
            a = -9223372036854775807L
            b = -9223372036854775807L
            c = -9223372036854775807L
            d = -3.4028235E38f
            e = -3.4028235E38f
        }
        return xj(Ids.folder(docId), pj(nj()), null, live, metadata, tj.d)
    }

    /**
     * Browse rows carry no playback URI and no cover. Playing one goes through resolve with its
     * track id, which queues the whole folder. The title falls back to entry.label until tags are
     * cached.
     */
    private fun listItem(folder: String, entry: Entry): xj {
        val tags = lib.cachedTags(entry.docId)
        val metadata = ok().apply {
            a = tags?.title ?: entry.label
            b = tags?.artist
            q = false
            r = true
            G = 1
        }.a()
        val live = rj().apply {
            a = -9223372036854775807L
            b = -9223372036854775807L
            c = -9223372036854775807L
            d = -3.4028235E38f
            e = -3.4028235E38f
        }
        return xj(Ids.track(folder, entry.docId), pj(nj()), null, live, metadata, tj.d)
    }

    /**
     * Uses the same Ids.track id as listItem, so save, fillTags and prefetch can parse any queued
     * item back to its folder and doc. If lib.docUri returns null, the item has no playback part.
     */
    private fun queueItem(folderDocId: String, entry: Entry, folderName: String?): xj {
        val tags = lib.cachedTags(entry.docId)
        val metadata = ok().apply {
            a = tags?.title ?: entry.label
            b = tags?.artist
            c = tags?.album ?: folderName
            q = false
            r = true
            G = 1
            m = Covers.grant(this@MusicService, Covers.trackUri(folderDocId, entry.docId))
        }.a()
        val id = Ids.track(folderDocId, entry.docId)
        val playback = lib.docUri(entry.docId)?.let {
            sj(it, null, null, null, Collections.emptyList(), null, fs.g, -9223372036854775807L)
        }
        val live = rj().apply {
            a = -9223372036854775807L
            b = -9223372036854775807L
            c = -9223372036854775807L
            d = -3.4028235E38f
            e = -3.4028235E38f
        }
        return xj(id, pj(nj()), playback, live, metadata, tj.d)
    }

    /**
     * Action items have no URI. resolve recognises them by the p or s kind in their id and queues
     * the folder from index 0 or from the start chosen by ur.c.e.
     */
    private fun actionItem(id: String, label: String): xj {
        val metadata = ok().apply {
            a = label
            q = false
            r = true
            G = 13
        }.a()
        val live = rj().apply {
            a = -9223372036854775807L
            b = -9223372036854775807L
            c = -9223372036854775807L
            d = -3.4028235E38f
            e = -3.4028235E38f
        }
        return xj(id, pj(nj()), null, live, metadata, tj.d)
    }

    // -- player setup ------------------------------------------------------

    /** A single audio renderer; no video, text or metadata output. */
    private fun audioOnly(
        eventHandler: Handler,
        videoListener: uw,
        audioListener: m2,
        textOutput: fv,
        metadataOutput: co,
    ): Array<ns> {
        // Builds the sink's processor chain in a fixed order: silenceSkipping at index 0, then
        // sonic at index 1. Because extraProcessors is empty, the arraycopy copies nothing.
        val extraProcessors = arrayOf<i2>()
        val silenceSkipping = xt()
        silenceSkipping.r = 0
        silenceSkipping.t = 0
        silenceSkipping.u = 0
        silenceSkipping.l = 100000L
        silenceSkipping.i = 0.2f
        silenceSkipping.m = 2000000L
        silenceSkipping.k = 10
        silenceSkipping.j = 1024
        silenceSkipping.s = pw.f
        silenceSkipping.v = pw.f
        // sonic starts with all four format fields set to unsetFormat and its buffers taken from
        // the shared i2.a.
        val sonic = hu()
        sonic.c = 1.0f
        sonic.d = 1.0f
        val unsetFormat = g2.e
        sonic.e = unsetFormat
        sonic.f = unsetFormat
        sonic.g = unsetFormat
        sonic.h = unsetFormat
        val emptyBuffer = i2.a
        sonic.k = emptyBuffer
        sonic.l = emptyBuffer.asShortBuffer()
        sonic.m = emptyBuffer
        sonic.b = -1
        val chain = rl()
        val processors = arrayOfNulls<i2>(2)
        chain.a = processors
        System.arraycopy(extraProcessors, 0, processors, 0, 0)
        chain.b = silenceSkipping
        chain.c = sonic
        processors[0] = silenceSkipping
        processors[1] = sonic
        val offloadSupport = i1(5)
        offloadSupport.d = this
        val sink = c7()
        sink.a = this
        val sinkAttributes = p1.g
        sink.y = sinkAttributes
        sink.v = v1.b(this, sinkAttributes, null)
        sink.b = chain
        sink.i = 0
        sink.m = d7.c
        sink.n = offloadSupport
        val sinkListener = oq()
        sinkListener.c = sink
        val tracker = t2()
        tracker.a = sinkListener
        // getLatency is looked up by reflection once. When the platform lacks it, tracker.m stays
        // unassigned and no error is raised.
        try {
            tracker.m = AudioTrack::class.java.getMethod("getLatency")
        } catch (e: NoSuchMethodException) {
            // Not present on every platform version.
        }
        tracker.b = LongArray(10)
        tracker.I = av.a
        sink.g = tracker
        val channelMapping = u3()
        sink.c = channelMapping
        val trimming = dw()
        trimming.m = pw.f
        sink.d = trimming
        // The three PCM processors are nv, channelMapping and trimming, in that order;
        // channelMapping and trimming are also kept directly as sink.c and sink.d.
        val pcmProcessors = arrayOf<Any>(nv(), channelMapping, trimming)
        o3.c(3, pcmProcessors)
        sink.e = yd.h(3, pcmProcessors)
        sink.f = yd.n(mv())
        sink.N = 1.0f
        sink.W = 0
        sink.X = u2()
        val speed = kq.d
        sink.A = x6(speed, 0L, 0L)
        sink.B = speed
        sink.C = false
        sink.h = ArrayDeque()
        sink.k = z6()
        sink.l = z6()
        sink.o_2 = d7.d
        val codecContext = oq()
        codecContext.c = this
        // spatializerFlags is only created when pw.a is at least 35; otherwise renderer.B0 gets
        // null.
        var spatializerFlags: rl? = null
        if (pw.a >= 35) {
            spatializerFlags = rl()
            spatializerFlags.a = HashSet<Any>()
            spatializerFlags.b = tf.d
        }
        val renderer = ih()
        renderer.a = Any()
        renderer.b = 1
        renderer.c = i1(9)
        renderer.m = Long.MIN_VALUE
        renderer.p = lv.a
        renderer.r = codecContext
        renderer.s = tf.e
        renderer.t = 44100.0f
        renderer.u = m6(0)
        renderer.v = m6(0)
        renderer.w = m6(2)
        // bypassBuffer gets k = 32 and is stored in renderer.x; c(0) and native byte order are
        // applied to it afterwards.
        val bypassBuffer = c3(2)
        bypassBuffer.k = 32
        renderer.x = bypassBuffer
        renderer.y = MediaCodec.BufferInfo()
        renderer.I = 1.0f
        renderer.H = -9223372036854775807L
        renderer.z = ArrayDeque()
        renderer.v0 = mh.d
        bypassBuffer.c(0)
        bypassBuffer.d.order(ByteOrder.nativeOrder())
        val batchBuffer = rp()
        batchBuffer.e = i2.a
        batchBuffer.d = 0
        batchBuffer.c = 2
        renderer.A = batchBuffer
        renderer.N = -1.0f
        renderer.R = 0
        renderer.j0 = 0
        renderer.a0 = -1
        renderer.b0 = -1
        renderer.Z = -9223372036854775807L
        renderer.p0 = -9223372036854775807L
        renderer.q0 = -9223372036854775807L
        renderer.w0 = -9223372036854775807L
        renderer.Y = -9223372036854775807L
        renderer.k0 = 0
        renderer.l0 = 0
        renderer.u0 = k6()
        renderer.y0 = applicationContext
        renderer.A0 = sink
        renderer.B0 = spatializerFlags
        renderer.L0 = -1000
        val eventDispatcher = i1(1)
        eventDispatcher.d = eventHandler
        eventDispatcher.e = audioListener
        renderer.z0 = eventDispatcher
        // sinkOwner points back at the renderer and is stored in sink.q, so the sink and the
        // renderer each reference the other.
        val sinkOwner = hh()
        sinkOwner.a = renderer
        sink.q = sinkOwner
        return arrayOf(renderer)
    }

    /**
     * The first lambda builds an r5 bound to this service. The second builds a new array of seven
     * db instances on each call, in the listed order, with the ex instance given e = 0, f = -1, h
     * = -1 and i = -1.
     */
    private fun localFiles(): ln = k5({ r5(this) }) {
        arrayOf<db>(
            mo(),
            ro(),
            jb(),
            qp(),
            ex().apply {
                e = 0
                f = -1L
                h = -1
                i = -1L
            },
            hg(s7()),
            q0(),
        )
    }

    // -- playback requests -------------------------------------------------

    private fun resolve(mediaItems: List<xj>, startIndex: Int, startPositionMs: Long): hl? {
        // An out-of-range startIndex falls back to 0: with three items, -1 and 3 both pick the
        // first. An empty list leaves item null.
        val index = if (startIndex < 0 || startIndex >= mediaItems.size) 0 else startIndex
        val item = mediaItems.getOrNull(index)
        if (item == null) {
            l9.g("nothing to play")
            return null
        }
        val id = item.a
        val parts = Ids.parse(id)
        if (parts == null) {
            l9.g("unknown item $id")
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
        // shuffle ids at ur.c.e(tracks.size).
        val start = when (parts.kind) {
            's' -> ur.c.e(tracks.size)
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
                (player as ta).y(shuffle)
            }
            fillTags(parts.folder, tracks)
        }
        // Only a track id keeps startPositionMs; every other kind ignores it.
        val position = if (parts.kind == 't') startPositionMs else -9223372036854775807L
        // The hl holds the queue, the start index and the position as a, b and c, which restore
        // passes back to the player in that order.
        return hl().apply {
            a = yd.j(items)
            b = start
            c = position
        }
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
                if ((player as ta).l0().o() == 0) {
                    (player as ta).f(queue.a, queue.b, queue.c)
                    (player as ta).d()
                }
            }
        }
    }

    /** Fetches cover art for the current and the next few queued tracks. */
    private fun prefetch() {
        // The ids are collected on the player's thread and the covers are fetched on covers, so no
        // player call happens off that thread.
        val count = (player as ta).l0().o()
        if (count == 0) return
        val ids = ArrayList<String>()
        var index = (player as ta).T()
        // At most four ids are collected: the current item, then each following index that
        // timeline.e gives with exo.D as repeatMode and exo.E. Once an index comes back as -1, the
        // remaining iterations add nothing.
        for (i in 0 until minOf(4, count)) {
            if (index != -1) {
                val exo = player as ta
                ids += exo.l0().m(index, exo.a, 0L).b.a
                val timeline = exo.l0()
                exo.n1()
                val repeatMode = exo.D
                exo.n1()
                index = timeline.e(index, repeatMode, exo.E)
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
        val item = (player as ta).I0() ?: return
        val parts = Ids.parse(item.a) ?: return
        val exo = player as ta
        // apply() writes in the background. A null doc passed to putString removes the key, and
        // saved() then finds nothing to restore.
        prefs.edit()
            .putString("folder", parts.folder)
            .putString("doc", parts.doc)
            .putLong("pos", exo.F0())
            .putBoolean("shuffle", exo.run { n1(); E })
            .putInt("repeat", exo.run { n1(); D })
            .apply()
    }

    /**
     * The stored track is rebuilt as a one-item list and run through resolve. The whole folder is
     * queued again, starting at the saved track and position, or at the first track if the saved
     * one is gone.
     */
    private fun saved(): hl? {
        val folder = prefs.getString("folder", null) ?: return null
        val doc = prefs.getString("doc", null) ?: return null
        val shuffle = prefs.getBoolean("shuffle", false)
        val repeat = prefs.getInt("repeat", 0)
        return try {
            val live = rj().apply {
                a = -9223372036854775807L
                b = -9223372036854775807L
                c = -9223372036854775807L
                d = -3.4028235E38f
                e = -3.4028235E38f
            }
            val item = xj(Ids.track(folder, doc), pj(nj()), null, live, pk.K, tj.d)
            val queue = resolve(Collections.singletonList(item), 0, prefs.getLong("pos", 0L))
            // resolve leaves shuffle alone for a track id, so the saved shuffle and repeat modes
            // are posted here; they run after resolve's own post, which was queued first.
            main.post {
                (player as ta).y(shuffle)
                (player as ta).X(repeat)
            }
            queue
        } catch (e: Exception) {
            Log.w(TAG, "saved queue: $e")
            null
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running while playback is wanted and the queue isn't empty.
        if (!(player as ta).w() || (player as ta).l0().o() == 0) stopSelf()
    }

    override fun onDestroy() {
        // Runs first, while the player still has its current item and position.
        save()
        // Drops the saver and any blocks posted by worker threads that have not run yet.
        main.removeCallbacksAndMessages(null)
        // The session is released before the player.
        try {
            // The session is removed from il.c by its key under the il.b lock before session.a.B()
            // is called. Any exception is ignored, so the player release below still runs.
            synchronized(il.b) {
                il.c.remove(session.a.i)
            }
            session.a.B()
        } catch (ignored: Exception) {
        }
        val exo = player as ta
        // Uses the same identity hash as the Init line from onCreate.
        val builder = StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(exo)))
            .append(" [AndroidXMedia3/1.5.1] [").append(pw.e).append("] [")
        val modules = synchronized(yj::class.java) { yj.b }
        sl.y("ExoPlayerImpl", builder.append(modules).append("]").toString())
        exo.n1()
        exo.y.b(false)
        val wakeLock = exo.A
        wakeLock.c = false
        wakeLock.a?.release()
        val wifiLock = exo.B
        wifiLock.d = false
        wifiLock.b?.release()
        val focus = exo.z
        focus.c = null
        focus.a()
        focus.c(0)
        val internalPlayer = exo.k
        // e(7) is sent only if the internal player is not yet released and its thread is alive; a
        // dead thread or C already true counts as released.
        val released = synchronized(internalPlayer) {
            if (!internalPlayer.C && internalPlayer.m.thread.isAlive) {
                internalPlayer.k.e(7)
                synchronized(internalPlayer) {
                    // Waits up to 500 ms for the playback thread to finish releasing.
                    val deadline = SystemClock.elapsedRealtime() + 500L
                    var remaining = 500L
                    var interrupted = false
                    // remaining is recomputed from the fixed deadline after each wake, so an early
                    // wake does not extend the wait: waking at 180 ms leaves 320 ms. wait() gives
                    // up the monitor while waiting. An interruption is recorded and the thread's
                    // flag is restored after the loop.
                    while (!internalPlayer.C && remaining > 0L) {
                        try {
                            (internalPlayer as java.lang.Object).wait(remaining)
                        } catch (e: InterruptedException) {
                            interrupted = true
                        }
                        remaining = deadline - SystemClock.elapsedRealtime()
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
                internalPlayer.C
            } else {
                true
            }
        }
        // When the wait ends with C still false, exo.l.f(10, l9(4)) is sent before the listeners
        // are released by d().
        if (!released) {
            exo.l.f(10, l9(4))
        }
        exo.l.d()
        exo.i.a.removeCallbacksAndMessages(null)
        val analytics = exo.r
        @Suppress("UNCHECKED_CAST")
        val bandwidthListeners = exo.t.b.c as CopyOnWriteArrayList<x2>
        // Repeats the holder removal from onCreate, unregistering analytics from the process-wide
        // bandwidth meter, which outlives this player.
        for (holder in bandwidthListeners) {
            if (holder.b === analytics) {
                holder.c = true
                bandwidthListeners.remove(holder)
            }
        }
        if (exo.b0.p) {
            exo.b0 = exo.b0.a()
        }
        val idle = exo.b0.g(1)
        exo.b0 = idle
        val reset = idle.b(idle.b)
        exo.b0 = reset
        reset.q = reset.s
        exo.b0.r = 0L
        val analyticsHandler = analytics.j
        he.k(analyticsHandler)
        // The analytics release task is queued on analytics.j instead of running inline.
        val releaseTask = n1(1)
        releaseTask.d = analytics
        analyticsHandler.c(releaseTask)
        val trackSelector = exo.h
        // Under trackSelector.c's lock, and only when pw.a is at least 32, the spatializer
        // listener and its handler are removed if both exist. Both are then cleared, so a second
        // pass finds nothing.
        synchronized(trackSelector.c) {
            if (pw.a >= 32) {
                val spatializer = trackSelector.h
                if (spatializer != null) {
                    val listener = spatializer.f as l8?
                    if (listener != null && (spatializer.e as Handler?) != null) {
                        (spatializer.d as Spatializer).removeOnSpatializerStateChangedListener(listener)
                        (spatializer.e as Handler).removeCallbacksAndMessages(null)
                        spatializer.e = null
                        spatializer.f = null
                    }
                }
            }
        }
        trackSelector.a = null
        trackSelector.b = null
        val surface = exo.N
        if (surface != null) {
            surface.release()
            exo.N = null
        }
        exo.T = x5.c
        exo.X = true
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
        /**
         * Keys of the platform browse content-style hints, set on the root in onGetLibraryRoot.
         */
        private const val STYLE_BROWSABLE = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val STYLE_PLAYABLE = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"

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
