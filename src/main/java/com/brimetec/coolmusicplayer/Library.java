/*
 * Maps a user-picked Storage Access Framework document tree, saved in shared preferences, to
 * folder listings, track lists, tags, display names, cover picks and file stats. Each lookup
 * builds a document or child-documents URI from the stored tree and queries the content resolver,
 * closing cursors and logging failures instead of throwing them. Results are memoized in four
 * concurrent maps keyed by the id string passed in. setTree() empties all four maps, while
 * refresh() empties only listings and covers, so tags and names survive a refresh. One shared
 * instance is obtained through Companion.get().
 */
package com.brimetec.coolmusicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.SetsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class Library {
    private static final String TAG = "CoolMusicPlayer";
    public static final Companion Companion = new Companion(null);
    /**
     * Volatile so the double-checked locking in Companion.get() publishes a fully built instance
     * to other threads.
     */
    private static volatile Library instance;
    /**
     * Matched against the lower-cased extension in isAudio(), so "Song.MP3" matches "mp3".
     */
    private static final Set<String> AUDIO_EXT = SetsKt.setOf(new String[]{"mp3", "m4a", "m4b", "aac", "flac", "ogg",
            "oga", "opus", "wav", "mka"});
    // Earlier entries are preferred when a folder holds several cover images.
    private static final List<String> COVER_NAMES = Arrays.asList("cover", "folder", "front", "albumart", "album");
    /**
     * Matched against the lower-cased extension in coverIn(); any other image type never counts as
     * a cover.
     */
    private static final Set<String> IMAGE_EXT = SetsKt.setOf(new String[]{"jpg", "jpeg", "png", "webp"});

    private final Context ctx;
    /**
     * Sorted child listings by parent document id; list() returns the cached list itself, so all
     * callers share one instance.
     */
    private final ConcurrentHashMap<String, List<Entry>> lists = new ConcurrentHashMap<>();
    /**
     * Cover document id by folder id, with "" meaning the folder was checked and has none, because
     * the map cannot hold null values.
     */
    private final ConcurrentHashMap<String, String> covers = new ConcurrentHashMap<>();
    /**
     * Tags by document id, including the all-null Tags recorded when reading failed, so a failing
     * file is not read again until setTree().
     */
    private final ConcurrentHashMap<String, Tags> tags = new ConcurrentHashMap<>();
    /**
     * Display names by the id string given to name(); the fallback name is cached too, even when
     * the query failed.
     */
    private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    /**
     * Returns null when no tree has been saved or setTree(null) was called; every lookup below
     * depends on this value.
     */
    public final Uri getTree() {
        String value = this.prefs.getString("tree", null);
        return value != null ? Uri.parse(value) : null;
    }

    public final Uri docUri(String id) {
        Uri tree = getTree();
        // Throws NullPointerException when no tree is stored, so callers need setTree() first;
        // name(), readTags() and stat() catch it and log it.
        tree.getClass();
        return DocumentsContract.buildDocumentUriUsingTree(tree, id);
    }

    /**
     * Calls body.onRow() once for each child of id that has both a document id and a display name;
     * the row values are read but not handed to body. Does nothing without a tree, and query
     * errors are logged rather than thrown.
     */
    private final void rows(String id, final RowAction body) {
        Uri tree = getTree();
        if (tree != null) {
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
            String[] projection = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
            try {
                Cursor c = this.ctx.getContentResolver().query(uri, projection, null, null, null);
                if (c == null) {
                    return;
                }
                Throwable failure = null;
                try {
                    while (c.moveToNext()) {
                        if (c.getString(0) == null || c.getString(1) == null) {
                            continue;
                        }
                        c.getString(2);
                        if (!c.isNull(3)) {
                            c.getLong(3);
                        }
                        if (!c.isNull(4)) {
                            c.getLong(4);
                        }
                        body.onRow();
                    }
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    AutoCloseableKt.closeFinally(c, failure);
                }
            } catch (Exception e) {
                Log.w(TAG, "list of " + id + ": " + e);
            }
        }
    }

    public final String rootDocId() {
        Uri uri = getTree();
        return uri != null ? DocumentsContract.getTreeDocumentId(uri) : null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so getTree()
     * sees the new tree right away. All four caches are cleared because their ids belong to the
     * old tree.
     */
    public final void setTree(Uri treeUri) {
        this.prefs.edit().putString("tree", treeUri != null ? treeUri.toString() : null).apply();
        this.lists.clear();
        this.covers.clear();
        this.tags.clear();
        this.names.clear();
    }

    /**
     * Drops listings and covers so folder contents are queried again; tags and names stay cached.
     */
    public final void refresh() {
        this.lists.clear();
        this.covers.clear();
    }

    /**
     * Returns the filtered, sorted children of parentId; with no tree or a failed query it returns
     * an empty list, which list() then caches.
     */
    private final List<Entry> query(String parentId) {
        ArrayList<Entry> entries = new ArrayList<>();
        Uri tree = getTree();
        if (tree != null) {
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
            String[] projection = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
            try {
                Cursor c = this.ctx.getContentResolver().query(uri, projection, null, null, null);
                if (c != null) {
                    // A failure in the loop is kept so closeFinally can close the cursor and still
                    // let the original error reach the outer catch, where it is logged.
                    Throwable failure = null;
                    try {
                        while (c.moveToNext()) {
                            String id = c.getString(0);
                            if (id != null) {
                                String name = c.getString(1);
                                if (name != null) {
                                    String mime = c.getString(2);
                                    // A missing MIME type becomes "" so the checks below never see
                                    // null; such a file is kept only if its extension is in
                                    // AUDIO_EXT.
                                    if (mime == null) {
                                        mime = "";
                                    }
                                    // Null size or date columns are recorded as 0.
                                    long size = c.isNull(3) ? 0L : c.getLong(3);
                                    long lastModified = c.isNull(4) ? 0L : c.getLong(4);
                                    boolean isDir = mime.equals("vnd.android.document/directory");
                                    // Hidden entries are skipped; only folders and audio files are listed.
                                    if (!name.startsWith(".") && (isDir || Library.Companion.isAudio(name, mime))) {
                                        entries.add(new Entry(id, name, isDir, size, lastModified));
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        failure = t;
                        throw t;
                    } finally {
                        AutoCloseableKt.closeFinally(c, failure);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "list of " + parentId + ": " + e);
            }
        }
        entries.sort(new Comparator<Entry>() {
            @Override
            public final int compare(Entry first, Entry second) {
                return Library.compareEntries(first, second);
            }
        });
        return entries;
    }

    // Folders come before files; within each group names are ordered naturally.
    private static final int compareEntries(Entry a, Entry b) {
        // A negative result puts a first: folder "Zed" sorts before file "a.mp3", and among files
        // "Track 2.mp3" sorts before "Track 10.mp3" through natural().
        int result;
        if (a.isDir() != b.isDir()) {
            result = a.isDir() ? -1 : 1;
        } else {
            result = Companion.natural(a.getName(), b.getName());
        }
        return result;
    }

    /**
     * The first call for a parentId runs query() and stores its result, even an empty result from
     * a failed query, until refresh() or setTree() clears it.
     */
    public final List<Entry> list(String parentId) {
        List<Entry> stored = this.lists.get(parentId);
        if (stored == null) {
            stored = query(parentId);
            this.lists.put(parentId, stored);
        }
        return stored;
    }

    /**
     * Files of list(parentId) in the same folders-first, natural order, copied into a new list so
     * the cached listing is not altered.
     */
    public final List<Entry> tracks(String parentId) {
        List<Entry> all = list(parentId);
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry item : all) {
            if (!item.isDir()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Reads the cache only: the result is null until readTags() has run for that document id.
     */
    public final Tags cachedTags(String id) {
        return this.tags.get(id);
    }

    /**
     * Loads title, artist and album once per document id through MediaMetadataRetriever and caches
     * them; any failure yields and caches a Tags with every field null.
     */
    public final Tags readTags(String id) {
        Tags tags = this.tags.get(id);
        if (tags == null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(this.ctx, docUri(id));
                String rawTitle = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String title = rawTitle != null ? StringsKt.trim(rawTitle).toString() : null;
                // Blank values become null after trimming, so callers only need a null check.
                if (title == null || title.length() == 0) {
                    title = null;
                }
                String rawArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // The album-artist key is tried only when the artist key is absent: an artist of "
                // " trims to empty and ends as null without the album artist being read.
                String artistSource = rawArtist == null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) : rawArtist;
                String artist = artistSource != null ? StringsKt.trim(artistSource).toString() : null;
                if (artist == null || artist.length() == 0) {
                    artist = null;
                }
                String rawAlbum = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String album = rawAlbum != null ? StringsKt.trim(rawAlbum).toString() : null;
                if (album == null || album.length() == 0) {
                    album = null;
                }
                tags = new Tags(title, artist, album);
            } catch (Exception e) {
                Log.w(TAG, "tags of " + id + ": " + e);
                tags = new Tags(null, null, null);
            } finally {
                // release() may declare IOException; it is passed on unchecked.
                try {
                    mediaMetadataRetriever.release();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }
            this.tags.put(id, tags);
        }
        return tags;
    }

    /**
     * Returns the provider's display name for a document id, or a name cut from the id string;
     * either result is cached per id.
     */
    public final String name(String id) {
        String stored = this.names.get(id);
        if (stored != null) {
            return stored;
        }
        // Fallback when the provider gives no display name: the last path segment after any ':'.
        String tail = StringsKt.substringAfterLast(id, '/', id);
        // For "primary:Music/Album/01 Intro.mp3" the tail is "01 Intro.mp3"; for
        // "primary:Song.mp3", which has no '/', the ':' cut gives "Song.mp3".
        String displayName = StringsKt.substringAfterLast(tail, ':', tail);
        try {
            Uri documentUri = docUri(id);
            Cursor cursor = this.ctx.getContentResolver().query(documentUri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                Throwable failure = null;
                try {
                    if (cursor.moveToFirst()) {
                        String string = cursor.getString(0);
                        // A null display name keeps the fallback computed above.
                        displayName = string != null ? string : displayName;
                    }
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    AutoCloseableKt.closeFinally(cursor, failure);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "name of " + id + ": " + e);
        }
        this.names.put(id, displayName);
        return displayName;
    }

    /**
     * Picks the best-ranked cover image among the direct children of folderDocId and caches the
     * answer; returns null when no file qualifies.
     */
    public final String coverIn(String folderDocId) {
        String cached = this.covers.get(folderDocId);
        if (cached != null) {
            // A cached "" means an earlier search found no cover, and it is returned as null.
            return cached.length() == 0 ? null : cached;
        }
        final String[] found = new String[1];
        // A lower rank is better; MAX_VALUE means nothing has matched yet.
        final int[] bestRank = {Integer.MAX_VALUE};
        Uri tree = getTree();
        if (tree != null) {
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderDocId);
            String[] projection = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
            try {
                Cursor c = this.ctx.getContentResolver().query(uri, projection, null, null, null);
                if (c != null) {
                    Throwable failure = null;
                    try {
                        while (c.moveToNext()) {
                            String id = c.getString(0);
                            if (id != null) {
                                String name = c.getString(1);
                                if (name != null) {
                                    c.getString(2);
                                    if (!c.isNull(3)) {
                                        c.getLong(3);
                                    }
                                    if (!c.isNull(4)) {
                                        c.getLong(4);
                                    }
                                    Locale root = Locale.ROOT;
                                    String lowerName = name.toLowerCase(root);
                                    // Extension after the last dot, or "" when there is none;
                                    // IMAGE_EXT has no "", so names without a dot are skipped.
                                    String ext = StringsKt.substringAfterLast(lowerName, '.', "");
                                    if (IMAGE_EXT.contains(ext)) {
                                        int dot = name.lastIndexOf('.');
                                        String nameNoExt = dot != -1 ? name.substring(0, dot) : name;
                                        String lowerBase = nameNoExt.toLowerCase(root);
                                        // Only exact base names count: "Cover.JPG" has base
                                        // "cover" with rank 0, while "cover art.jpg" and
                                        // "cover.tar.jpg" are not found.
                                        int index = COVER_NAMES.indexOf(lowerBase);
                                        // Strict less-than keeps the first file seen at equal
                                        // rank, as with "cover.jpg" and "cover.png"; with
                                        // "folder.jpg" and "cover.png", rank 0 for cover beats
                                        // rank 1 for folder.
                                        if (index >= 0 && index < bestRank[0]) {
                                            bestRank[0] = index;
                                            found[0] = id;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        failure = t;
                        throw t;
                    } finally {
                        AutoCloseableKt.closeFinally(c, failure);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "list of " + folderDocId + ": " + e);
            }
        }
        // An empty string records that the folder has no cover.
        String cover = found[0];
        this.covers.put(folderDocId, cover == null ? "" : cover);
        return found[0];
    }

    /**
     * Returns (size, lastModified) for one document, with 0 for a null column; the pair is (0, 0)
     * when there is no row, no tree or the query fails.
     */
    public final ValuePair stat(String id) {
        try {
            Uri documentUri = docUri(id);
            Cursor cursor = this.ctx.getContentResolver().query(documentUri, new String[]{"_size", "last_modified"}, null, null, null);
            if (cursor != null) {
                Throwable failure = null;
                try {
                    if (cursor.moveToFirst()) {
                        // Returning here still runs finally, so the cursor is closed before the
                        // pair reaches the caller.
                        return new ValuePair(Long.valueOf(!cursor.isNull(0) ? cursor.getLong(0) : 0L), Long.valueOf(!cursor.isNull(1) ? cursor.getLong(1) : 0L));
                    }
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    AutoCloseableKt.closeFinally(cursor, failure);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "stat of " + id + ": " + e);
        }
        return new ValuePair(0L, 0L);
    }

    /** The shared instance, from Companion.get(). */
    public static Library get(Context context) {
        return Companion.get(context);
    }

    private Library(Context context) {
        this.ctx = context;
        // The "tree" key is kept in this private "library" preferences file.
        this.prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    public Library(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it; the RuntimeException
     * return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * The unlocked read serves the common case, and the second read under the lock stops two
         * threads from both creating an instance. The application context is kept, so a passed
         * Activity is not retained, and the context given on later calls is ignored.
         */
        public final Library get(Context context) {
            Library library = Library.instance;
            if (library == null) {
                synchronized (this) {
                    library = Library.instance;
                    if (library == null) {
                        library = new Library(context.getApplicationContext(), null);
                        Library.instance = library;
                    }
                }
            }
            return library;
        }

        /**
         * True when the MIME type starts with "audio/" (case-sensitive) or else when the
         * lower-cased extension is in AUDIO_EXT: "notes.txt" with "text/plain" gives false, and
         * "Song.FLAC" with "" gives true.
         */
        public final boolean isAudio(String name, String mime) {
            if (!mime.startsWith("audio/")) {
                String ext = StringsKt.substringAfterLast(name, '.', "");
                Locale root = Locale.ROOT;
                String lowerExt = ext.toLowerCase(root);
                if (!Library.AUDIO_EXT.contains(lowerExt)) {
                    return false;
                }
            }
            return true;
        }

        // Case-insensitive order in which runs of digits compare by numeric value.
        public final int natural(String a, String b) {
            // Separate indexes are needed because a digit run can have a different length in each
            // string, as in "a007b" against "a7b".
            int posA = 0;
            int posB = 0;
            while (true) {
                if (posA < a.length() && posB < b.length()) {
                    char charA = a.charAt(posA);
                    char charB = b.charAt(posB);
                    if (Character.isDigit(charA) && Character.isDigit(charB)) {
                        int endA = posA;
                        while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                            endA++;
                        }
                        int endB = posB;
                        while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                            endB++;
                        }
                        // Leading zeros are dropped, so a longer run is the larger number.
                        String digitsA = StringsKt.trimStart(a.substring(posA, endA), '0');
                        String digitsB = StringsKt.trimStart(b.substring(posB, endB), '0');
                        // Length decides first: "2" against "10" gives 1 - 2 = -1, so "Track 2"
                        // sorts before "Track 10"; runs of equal length then compare as text,
                        // which matches numeric order.
                        if (digitsA.length() != digitsB.length()) {
                            return digitsA.length() - digitsB.length();
                        }
                        int cmp = digitsA.compareTo(digitsB);
                        if (cmp != 0) {
                            return cmp;
                        }
                        // Equal numbers such as "007" and "7" continue after their runs, so
                        // "a007b" and "a7b" compare as equal.
                        posA = endA;
                        posB = endB;
                    } else {
                        char lowerA = Character.toLowerCase(charA);
                        char lowerB = Character.toLowerCase(charB);
                        // Only the sign matters to the sort, so a character difference becomes -1,
                        // 0 or 1.
                        int order = 1;
                        if (lowerA <= lowerB) {
                            order = lowerA == lowerB ? 0 : -1;
                        }
                        if (order != 0) {
                            return order;
                        }
                        posA++;
                        posB++;
                    }
                } else {
                    // When a string runs out, the one with fewer characters left sorts first, so
                    // "Track" precedes "Track 1"; when both run out together the result is 0.
                    return (a.length() - posA) - (b.length() - posB);
                }
            }
        }

        public final List<String> getCOVER_NAMES() {
            return Library.COVER_NAMES;
        }
    }
}
