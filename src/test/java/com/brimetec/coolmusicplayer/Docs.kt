/*
 * Backs tests with an in-memory document tree keyed by parent id, kept in the companion so the
 * registered provider and the tests share it. install clears the rows, registers the provider
 * under authority docs and selects its tree in Library; add appends rows, and query serves them
 * either as one parent's children or as a single document found by id under any parent.
 */
package com.brimetec.coolmusicplayer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** A document tree for tests, answering the child and document queries Library makes. */
class Docs : ContentProvider() {
    companion object {
        val tree: Uri = DocumentsContract.buildTreeDocumentUri("docs", "root")
        private val children = HashMap<String, MutableList<Array<Any?>>>()
        private val columns = listOf("document_id", "_display_name", "mime_type", "_size", "last_modified")

        /** An empty tree, registered and chosen in Library, which is returned. */
        fun install(): Library {
            children.clear()
            Robolectric.setupContentProvider(Docs::class.java, "docs")
            val lib = Library.get(RuntimeEnvironment.getApplication())
            lib.setTree(tree)
            return lib
        }

        fun add(parent: String, id: String, name: String, mime: String? = null) {
            // Every row has size 100 and modified time 200, stored in the order of columns; the
            // mime type defaults to null so tests can exercise extension checks.
            children.getOrPut(parent) { ArrayList() }.add(arrayOf(id, name, mime, 100L, 200L))
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val path = uri.pathSegments
        // Segment 3 is the document id in both tree child URIs and tree document URIs; an id with
        // no rows yields an empty cursor, and a document lookup scans all parents.
        val rows = if (path.last() == "children") children[path[3]].orEmpty()
        else children.values.flatten().filter { it[0] == path[3] }
        val cursor = MatrixCursor(projection)
        // Values are picked by column name, so a caller may request any subset of the five columns
        // in any order.
        for (row in rows) cursor.addRow(projection!!.map { row[columns.indexOf(it)] })
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
