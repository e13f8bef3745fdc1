package com.brimetec.coolmusicplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

/** Lets the user choose the folder tree that Library lists and MusicService serves. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Drops the cached listings each time the app is opened, so music copied into the folder
        // since then shows.
        Library.get(this).refresh()
        findViewById<View>(R.id.pick)!!.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK)
        }
    }

    /** Keeps read access to the chosen tree across restarts, then hands it to Library. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val tree = data?.data
        if (requestCode != PICK || resultCode != RESULT_OK || tree == null) return
        contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Library.get(this).setTree(tree)
    }

    private companion object {
        const val PICK = 1
    }
}
