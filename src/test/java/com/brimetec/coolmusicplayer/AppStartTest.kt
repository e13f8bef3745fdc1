/*
 * Drives MainActivity through Robolectric as a user would: clicking pick must ask for a document
 * tree, a cancelled pick must leave Library without a tree, an accepted one must store it, and
 * reopening the app must reveal documents added later.
 */
package com.brimetec.coolmusicplayer

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app and chooses a folder the way a user does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun choosesTheMusicFolder() {
        val lib = Docs.install()
        lib.setTree(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.pick)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The cancelled result carries no data, so onActivityResult returns before taking any
        // permission.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, lib.tree)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Docs.tree))
        assertEquals(Docs.tree, lib.tree)
        // Listing now caches an empty result, so the new document can appear only because the
        // second activity's onCreate refreshes Library.
        assertEquals(emptyList<Entry>(), lib.list("root"))
        Docs.add("root", "new", "New.mp3", "audio/mpeg")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("new"), lib.list("root").map { it.docId })
    }
}
