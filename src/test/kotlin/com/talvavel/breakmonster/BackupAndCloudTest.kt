/*
 * Robolectric tests of playlist backup and restore, saving into a document folder, playlist file
 * import, the cloud library and playlist transfer links. A local HTTP server is started over a
 * cache folder, and the init block routes each server base URL to it through a system property.
 * drive runs suspend work on IO threads while turning the main looper, which the code under test
 * posts to, and restoreAndWait builds on it by waiting until the busy flag drops. Two small
 * content providers give the tests a document tree and a named file source.
 */
package com.talvavel.breakmonster

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AppServersStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupAndCloudTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server serves files from this folder; tests write library zips and transfer files into
     * it.
     */
    private val folder = File(context.cacheDir, "servers").apply { mkdirs() }
    /**
     * The same key starts the server and is the one the rename test accepts.
     */
    private val adminKey = "admin-key-0123456789"
    /**
     * Started when each test instance is built and stopped after each test.
     */
    private val servers = AppServersStandIn(folder, adminKey).start()
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // Each base URL maps to a property named "breakmonster.server." plus the URL, whose value
        // is the local server's address.
        listOf("https://library.example", "https://playlist-cloud.example", TeraCloudProtocol.SITE)
            .forEach { System.setProperty("breakmonster.server.$it", servers.address) }
    }

    @After
    fun stop() = servers.stop()

    /** Runs work off the main thread while the main looper keeps turning (the code posts to it). */
    private fun <T> drive(block: suspend () -> T): T {
        val job = scope.async { block() }
        // Polling keeps idling the main looper while the job runs, so posted work is not stuck
        // behind a blocked main thread.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idle()
        // The job is already complete here, so await only returns its result or rethrows its
        // failure.
        return runBlocking { job.await() }
    }

    /**
     * Progress callbacks are no-ops; the return value is true only when restore ran its success
     * callback.
     */
    private fun restoreAndWait(store: BreakPlaylistStore, archive: PlaylistBackup.Archive?, ids: Set<String>?, item: TeraLibraryItem? = null): Boolean {
        val busy = mutableStateOf(false)
        var restored = false
        // The archive is passed twice, inside a state and as a plain argument.
        restore(scope, busy, mutableStateOf(archive), mutableStateOf(false), context, store, { restored = true },
            mutableStateOf({ _: BundledCatalogProgress -> }), mutableStateOf({ _: Float -> }), archive, ids, item)
        drive { while (busy.value) Thread.sleep(5) }
        return restored
    }

    @Test
    fun backupOfTwoPlaylistsStopsAtTheBlankLiterals() {
        val store = BreakPlaylistStore(context)
        val rock = store.create("Rock"); val jazz = store.create("Jazz")
        val song = File(context.filesDir, "a.mp3").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        store.addUri(rock, "A", Uri.fromFile(song).toString(), false)
        store.addUri(jazz, "B", Uri.fromFile(song).toString(), false)
        val snapshot = store.backupSnapshot(setOf(rock, jazz))
        // The snapshot lists the playlists in the order they were asked for.
        assertEquals(listOf("Rock", "Jazz"), (0 until 2).map { snapshot.getJSONArray("playlists").getJSONObject(it).getString("name") })
        // write opens its destination with a blank mode, which the content resolver refuses.
        val zip = File(context.cacheDir, "two.zip")
        // runCatching keeps the failure from ending the test.
        val written = runCatching { runBlocking { PlaylistBackup.write(context, Uri.fromFile(zip), snapshot) } }
        assertTrue(written.isFailure)
        // An archive in the backup layout is refused by inspectArchive (playlist identity read under a blank key),
        // and restoring a selection or replacing all fails before the store changes.
        snapshot.put("format", "BrakeMonster-all-playlists").put("version", 1).put("assets", JSONArray())
        // archive() rewrites the zip each time because a failed restore deletes it.
        fun archive() = zip.also { file ->
            ZipOutputStream(file.outputStream()).use { out -> out.putNextEntry(ZipEntry("manifest.json")); out.write(snapshot.toString().toByteArray()) }
        }
        archive()
        assertTrue(runCatching { PlaylistBackup.inspectArchive(zip) }.isFailure)
        // The names are taken before the restores so the store can be shown unchanged afterwards.
        val names = store.availableIndices().map(store::displayName)
        // Restores a selection of just the first playlist's id.
        assertFalse(restoreAndWait(store, PlaylistBackup.Archive(archive(), snapshot), setOf(snapshot.getJSONArray("playlists").getJSONObject(0).getString("id"))))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("LOAD FAILED"))
        assertFalse(zip.exists())
        // Null ids asks for everything to be replaced.
        assertFalse(restoreAndWait(store, PlaylistBackup.Archive(archive(), snapshot), null))
        assertEquals(names, store.availableIndices().map(store::displayName))
    }

    /** A document tree over one folder: lists, creates, opens (refusing a bad mode as Android does) and deletes. */
    class Tree : ContentProvider() {
        /**
         * Recomputed on each access from the provider's context, so the folder exists before every
         * use.
         */
        private val dir get() = File(context!!.cacheDir, "tree").apply { mkdirs() }
        override fun onCreate() = true
        /**
         * A path ending in "children" lists the folder; any other URI describes just its own
         * document.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(p).apply {
            val names = if (uri.lastPathSegment == "children") dir.list().orEmpty().toList() else listOf(DocumentsContract.getDocumentId(uri))
            // "root" reports as a folder and every other name as a zip; the flags allow create and
            // delete, and every other column gets the name.
            names.forEach { n -> addRow(p!!.map { when (it) { Document.COLUMN_MIME_TYPE -> if (n == "root") Document.MIME_TYPE_DIR else "application/zip"
                Document.COLUMN_FLAGS -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE; else -> n } }) }
        }
        /**
         * An extras bundle without a display name deletes the document; with one, an empty file is
         * created and its document URI returned.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME); val uri = extras.getParcelable<Uri>("uri")!!
            if (name == null) File(dir, DocumentsContract.getDocumentId(uri)).delete()
            else { File(dir, name).createNewFile(); putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name)) }
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun savingIntoTheFolderRemovesItsZipWhenTheWriteFails() {
        // Registers the tree under the authority "test.tree", which the tree URI below uses.
        Robolectric.setupContentProvider(Tree::class.java, "test.tree")
        val folder = File(context.cacheDir, "tree").apply { mkdirs() }
        val busy = mutableStateOf(false)
        // The zip is created, then write opens it with a blank mode, which is refused; the zip is deleted again.
        drive { saveToFolder(context, BreakPlaylistStore(context).backupSnapshot(null), mutableStateOf({ _: BundledCatalogProgress? -> }),
            busy, mutableStateOf({ _: Float? -> }), DocumentsContract.buildTreeDocumentUri("test.tree", "root"), "all.zip", mutableStateOf(false)) }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SAVE FAILED"))
        // An empty folder shows the zip was created and then removed.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        // The busy flag is cleared even though the save failed.
        assertFalse(busy.value)
    }

    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the display name is answered, taken from the last path segment, so the picked file
         * is named "Road Trip.m3u".
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun importsAnM3uFromThePicker() {
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        val song = File(context.filesDir, "Song One.mp3").apply { writeBytes(ByteArray(8)) }
        val m3u = Uri.parse("content://test.files/Road Trip.m3u")
        // The list has one existing file with an EXTINF title and one path that does not exist.
        shadowOf(context.contentResolver).registerInputStream(m3u, "#EXTM3U\n#EXTINF:1,Band - Song One\n${song.path}\n/gone/Other.mp3\n".byteInputStream())
        val store = BreakPlaylistStore(context)
        val page = mutableStateOf("HOME"); val current = mutableIntStateOf(0); val notice = mutableStateOf<String?>(null)
        val busy = mutableStateOf(false)
        drive {
            loadPlaylistFile(context, m3u, store, BreakMonsterModel(context as Application),
                busy, mutableStateOf(null), current, page, notice)
        }
        // The playlist is named after the file without its extension.
        assertEquals("Road Trip", store.displayName(current.intValue))
        // The first entry takes its EXTINF title; the second is named from its file name and
        // marked missing.
        assertEquals(listOf("Band - Song One" to false, "Other" to true), store.lists[current.intValue].map { it.name to it.missing })
        // A successful import switches the page to PLAYLISTS.
        assertEquals("PLAYLISTS", page.value)
        assertFalse(busy.value)
    }

    private fun libraryZip(name: String, vararg tracks: Pair<String, String>) {
        val list = JSONArray(); tracks.forEach { (id, title) -> list.put(JSONObject().put("id", id).put("title", title)) }
        // Zips under "library" are what the server lists as the cloud library.
        ZipOutputStream(File(folder, "library/$name.zip").outputStream()).use { out ->
            out.putNextEntry(ZipEntry("playlist.json")); out.write(JSONObject().put("title", name).put("tracks", list).toString().toByteArray())
        }
    }

    @Test
    fun cloudLibraryListsDownloadsAndStopsAtTheBlankLiterals() {
        libraryZip("Summer", "dQw4w9WgXcQ" to "First", "9bZkp7q19f0" to "Second")
        val items = drive { TeraLibraryApi.list() }
        // The item keeps the file name as its id and shows the name without ".zip".
        assertEquals(listOf(TeraLibraryItem("Summer.zip", "Summer")), items)
        val store = BreakPlaylistStore(context)
        val names = store.availableIndices().map(store::displayName)
        // The plain zip is refused, downloaded again as a backup, then stopped by inspectArchive's blank key.
        assertFalse(restoreAndWait(store, null, null, items.single()))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("LOAD FAILED"))
        assertEquals(names, store.availableIndices().map(store::displayName))
        // Temporary download files are cleaned up even though the restore failed.
        assertTrue(context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("cloud_playlist_") })
    }

    @Test
    fun adminKeyIsCheckedByTheLibrary() {
        libraryZip("Summer", "dQw4w9WgXcQ" to "First")
        val refused = drive { runCatching { TeraLibraryApi.rename("Summer.zip", "Winter", "wrong-key-0123456789") } }
        // The server's status and message reach the caller as the exception text.
        assertEquals("HTTP 401: Invalid admin key", refused.exceptionOrNull()?.message)
        drive { TeraLibraryApi.rename("Summer.zip", " Winter ", adminKey) }
        // The padded name is stored trimmed.
        assertEquals(listOf("Winter"), drive { TeraLibraryApi.list() }.map { it.name })
    }

    @Test
    fun saveLinkCreatesThePlaylistOnce() {
        // The token is 32 characters long and names the transfer file on the server.
        val token = "a".repeat(32)
        File(folder, "transfers").mkdirs()
        File(folder, "transfers/$token.json").writeText(JSONObject().put("version", 1).put("title", "Party")
            .put("tracks", JSONArray().put(JSONObject().put("id", "dQw4w9WgXcQ").put("title", "Hit"))).toString())
        // The transfer address travels encoded in the link's url parameter.
        val link = Uri.parse("brakemonster://save-playlist?url=" + Uri.encode("${servers.address}/api/transfers/$token"))
        val store = BreakPlaylistStore(context)
        val notice = mutableStateOf<String?>(null)
        val index = drive { receiveCloudPlaylist(context, store, link, notice) }!!
        assertEquals("Party", store.displayName(index))
        // Each track id becomes a video-site watch URL.
        assertEquals(listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ"), store.lists[index].map { it.uri })
        // A second receipt of the same link returns null and adds no playlist.
        assertNull(drive { receiveCloudPlaylist(context, store, link, notice) })
        assertEquals("PLAYLIST ALREADY SAVED", notice.value)
        assertEquals(1, store.availableIndices().count { store.displayName(it) == "Party" })
        // A link to another host is refused.
        assertNull(drive { receiveCloudPlaylist(context, store, Uri.parse("brakemonster://save-playlist?url=https://evil.example/api/transfers/$token"), notice) })
        assertEquals("Unknown playlist transfer source", notice.value)
    }

    @Test
    fun webHostLoadsTheSiteSettingWithBothBridges() {
        val host = TeraCloudWebHost(context)
        val web = shadowOf(host.webView)
        // The site address was routed to the local server in init, so that is what the view loads.
        assertEquals(servers.address, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("TeraCloudState") is TeraCloudNativeStateBridge)
        assertTrue(web.getJavascriptInterface("BrakePlaylistResults") is TeraPlaylistResultsBridge)
    }
}
