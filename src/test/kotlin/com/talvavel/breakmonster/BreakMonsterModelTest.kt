/*
 * Exercises BreakMonsterModel under Robolectric: listing and scanning a folder tree, importing
 * picked content URIs, saving YouTube links as .bmq files, turning an M3U file into a playlist,
 * and handing an external ACTION_VIEW audio intent to the player. Picked URIs come from the
 * PickedFiles provider, which only answers display names, while their bytes are registered per URI
 * on the shadow content resolver. Suspending model calls go through onMain, which keeps stepping
 * the paused main looper so work posted to the main thread can finish.
 */
package com.talvavel.breakmonster

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BreakMonsterModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Runs a coroutine on the main thread while the paused main looper (and its clock) moves on. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // The coroutine is started on MainScope, so with the main looper paused it only moves
        // forward when the loop below idles the looper.
        val job = MainScope().async(block = block)
        // Gives up after 15 seconds of wall time, so a coroutine that never completes fails the
        // test instead of hanging it.
        val deadline = System.currentTimeMillis() + 15_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass advances the looper clock by 10 ms and runs whatever became due, so delays
            // and posted continuations inside block proceed; the short sleep gives background
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // The job has already completed at this point, so runBlocking only unwraps its value or
        // rethrows its exception.
        return runBlocking { job.await() }
    }

    /**
     * Writes "RIFF", then 40 zero bytes, then 800 bytes cycling 0..63, which is 844 bytes in all.
     * Parent folders are created first, so nested paths such as "Sub/deep.flac" work.
     */
    private fun wav(file: File) = file.apply {
        parentFile?.mkdirs()
        writeBytes("RIFF".toByteArray() + ByteArray(40) + ByteArray(800) { (it % 64).toByte() })
    }

    /** Serves files of the cache folder as content URIs with a display name, like a picker's provider. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Builds a URI under authority "test.picked" whose last segment is the encoded name, and
     * registers a supplier that hands out a fresh stream over bytes on each open.
     */
    private fun shared(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(PickedFiles::class.java, "test.picked")
        return Uri.parse("content://test.picked/" + Uri.encode(name)).also { uri ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        }
    }

    @Test
    fun listFolderShowsTracksReferencesAndSubfoldersAndRefusesUnreadableFolders() {
        val model = BreakMonsterModel(app)
        val root = File(app.filesDir, "library")
        // The tree holds two audio files (one inside Sub), an empty folder, a .bmq link and a text
        // file; notes.txt is expected to appear in neither the listing nor the scan.
        wav(File(root, "b song.mp3")); wav(File(root, "Sub/deep.flac")); File(root, "alpha").mkdirs()
        File(root, "a link.bmq").writeBytes(BmqCodec.encode("dQw4w9WgXcQ"))
        File(root, "notes.txt").writeText("lyrics")

        val listing = model.listFolder(Uri.fromFile(root))
        // Track names lose their extension and are expected in name order, with only the .bmq
        // entry flagged as YouTube.
        assertEquals(listOf("a link" to true, "b song" to false), listing.tracks.map { it.name to it.isYoutube })
        // Folders are expected in case-insensitive order: a plain character comparison would put
        // "Sub" before "alpha", because uppercase letters sort first.
        assertEquals(listOf("alpha", "Sub"), listing.folders.map { it.name })
        // scanManualTree descends into subfolders and returns full file names, so deep.flac from
        // Sub appears alongside the top-level files.
        assertEquals(listOf("a link.bmq", "b song.mp3", "deep.flac"), model.scanManualTree(Uri.fromFile(root)).map { it.fileName })
        // A folder that does not exist must make listFolder throw rather than return an empty
        // listing.
        assertTrue(runCatching { model.listFolder(Uri.fromFile(File(root, "gone"))) }.isFailure)
    }

    @Test
    fun copyImportSettlesNameClashesAndTurnsYtIntoBmq() {
        val model = BreakMonsterModel(app)
        val first = shared("song.mp3", byteArrayOf(1, 2, 3))
        assertTrue(onMain { model.copyImport(first, "") })
        val again = shared("song.mp3", byteArrayOf(4, 5))
        // The same name with an empty clash mode is refused and sets the message. "keep" then
        // stores the new bytes beside the original as "song (2).mp3", and "replace" overwrites the
        // original.
        assertFalse(onMain { model.copyImport(again, "") })
        assertEquals("Import failed.", model.message)
        assertTrue(onMain { model.copyImport(again, "keep") })
        assertEquals(listOf<Byte>(4, 5), File(model.brakeMonsterDir, "song (2).mp3").readBytes().toList())
        assertTrue(onMain { model.copyImport(shared("song.mp3", byteArrayOf(9)), "replace") })
        assertEquals(listOf<Byte>(9), File(model.brakeMonsterDir, "song.mp3").readBytes().toList())
        // A replacing copy whose source fails keeps the file it was to replace.
        val unreadable = shared("song.mp3", byteArrayOf())
        // Registering the same URI again swaps in a stream whose first read throws, so the copy
        // fails partway through.
        shadowOf(app.contentResolver).registerInputStreamSupplier(unreadable) { object : InputStream() { override fun read(): Int = throw IOException("gone") } }
        assertFalse(onMain { model.copyImport(unreadable, "replace") })
        assertEquals(listOf<Byte>(9), File(model.brakeMonsterDir, "song.mp3").readBytes().toList())
        // A .yt file holding a youtu.be link is stored in ytDownloadsDir as list.bmq, and its
        // decoded content is the bare id taken from the link.
        assertTrue(onMain { model.copyImport(shared("list.yt", "https://youtu.be/dQw4w9WgXcQ".toByteArray()), "") })
        assertEquals("dQw4w9WgXcQ", BmqCodec.decode(File(model.ytDownloadsDir, "list.bmq").readText()))
        // A file with an extension the model does not import is refused.
        assertFalse(onMain { model.copyImport(shared("notes.exe", byteArrayOf(1)), "") })
    }

    @Test
    fun youtubeLinksAreSavedAsFilesAndReadBack() {
        val model = BreakMonsterModel(app)
        // Runs one import on the main thread. It returns what the save callback received, the
        // (added, skipped) counts passed to the completion callback, and how many times the
        // progress callback ran. The save callback records the items and answers with (item count,
        // failed).
        fun import(links: List<Pair<String, String>>): Triple<List<Triple<String, String, String>>, Pair<Int, Int>, Int> {
            var saved = emptyList<Triple<String, String, String>>()
            var progress = 0
            return onMain {
                // The final counts arrive through the last callback, so a deferred turns them into
                // something the test can await.
                val done = CompletableDeferred<Pair<Int, Int>>()
                model.importYoutubeLinksToPlaylist(7, links, { items, failed -> saved = items; items.size to failed },
                    { _, _ -> progress++ }, { added, skipped -> done.complete(added to skipped) })
                val counts = done.await()
                Triple(saved, counts, progress)
            }
        }
        val serial = model.refreshSerial
        // Of the two links, only the one with a v= id is kept: 1 added, 1 skipped, one progress
        // tick, and the ":" in the title becomes "_" in the file name "Song_ A.bmq".
        val (saved, counts, progress) = import(listOf("Song: A" to "https://www.youtube.com/watch?v=dQw4w9WgXcQ", "Bad" to "no link here"))
        assertEquals(1 to 1, counts)
        assertEquals(1, progress)
        assertEquals(listOf(Triple("Song_ A.bmq", "https://www.youtube.com/watch?v=dQw4w9WgXcQ", "dQw4w9WgXcQ")), saved)
        // Files are saved in a playlist_7 folder under ytDownloadsDir, named after the playlist id
        // that was passed in.
        val file = File(model.ytDownloadsDir, "playlist_7/Song_ A.bmq")
        val link = model.readSavedYoutubeLink(BreakItem(DocumentFile.fromFile(file), "Song A", true))!!
        assertEquals("dQw4w9WgXcQ", BmqCodec.decode(link))
        // One successful import bumps refreshSerial by exactly one.
        assertEquals(serial + 1, model.refreshSerial)

        // An empty list still completes, with 0 added, 0 skipped and no progress calls, so waiting
        // on the completion callback does not time out.
        val (none, emptyCounts, emptyProgress) = import(emptyList())
        assertEquals(Triple(emptyList<Triple<String, String, String>>(), 0 to 0, 0), Triple(none, emptyCounts, emptyProgress))
    }

    @Test
    fun m3uFileBecomesAPlaylist() {
        val model = BreakMonsterModel(app)
        val store = BreakPlaylistStore.shared(app)
        val known = wav(File(app.filesDir, "lib/Known Song.mp3"))
        val onDisk = wav(File(app.filesDir, "elsewhere/Other.wav"))
        // Waits for the model's own loading to end before allMusicItems is set, so the library
        // holds just the known song.
        onMain { while (model.loading) delay(10) }
        model.allMusicItems = listOf(BreakItem(DocumentFile.fromFile(known), "Known Song", false))
        // The three entries are a path that does not exist but whose EXTINF title ends in a
        // library song's name, a path to an existing file, and a path that resolves to nothing.
        val m3u = "#EXTM3U\n#EXTINF:120,Artist - Known Song\n/sdcard/old/known.mp3\n${onDisk.path}\n/nowhere/lost.mp3\n"
        val current = mutableIntStateOf(-1)
        val page = mutableStateOf("HOME")
        val busy = mutableStateOf(false)
        // loadPlaylistFile runs on the main thread; page, busy and current are the UI state it is
        // expected to update.
        onMain {
            loadPlaylistFile(app, shared("Road Mix.M3U8", m3u.toByteArray()), store, model, busy,
                mutableStateOf(null), current, page, mutableStateOf(""))
        }
        assertEquals("PLAYLISTS", page.value)
        assertFalse(busy.value)
        // The playlist takes its name from the file with the extension dropped, even when the
        // extension is in capitals as ".M3U8".
        assertEquals("Road Mix", store.displayName(current.intValue))
        // The first entry maps to the library song by its EXTINF title, the second keeps its
        // on-disk file, and the third stays in the list but is marked missing.
        assertEquals(
            listOf(Triple("Known Song", Uri.fromFile(known).toString(), false), Triple("Other", Uri.fromFile(onDisk).toString(), false)),
            store.lists[current.intValue].take(2).map { Triple(it.name, it.uri, it.missing) })
        assertTrue(store.lists[current.intValue][2].missing)
    }

    @Test
    fun externalAudioViewIntentIsKeptQueuedAndHandedToThePlayer() {
        val store = BreakPlaylistStore.shared(app)
        // The file has no extension, so only the intent's MIME type marks it as audio.
        val clip = wav(File(Environment.getExternalStorageDirectory(), "Music/clip"))
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "audio/mpeg")
        // setup() drives the activity through creation; the activity finishes itself once the
        // intent is handled, which the loop below waits for.
        val activity = Robolectric.buildActivity(TeraExternalAudioActivity::class.java, intent).setup().get()
        onMain { while (!activity.isFinishing) delay(10) }
        val entry = store.lists[store.queueIndex].last()
        // The queue's last entry is named with an extension matching audio/mpeg and tagged
        // EXTERNAL_AUDIO, and its file URI holds the same bytes as the clip.
        assertEquals("clip.mp3" to "EXTERNAL_AUDIO", entry.name to entry.sourceKind)
        assertEquals(clip.readBytes().toList(), File(Uri.parse(entry.uri).path!!).readBytes().toList())
        // After queuing the clip, the activity starts TalvavelActivity.
        assertEquals("com.talvavel.breakmonster.TalvavelActivity", shadowOf(activity).nextStartedActivity.component?.className)

        // A text/plain file is refused: no activity is started and the queue's last entry stays
        // the same.
        val text = File(Environment.getExternalStorageDirectory(), "Music/notes.txt").apply { writeText("x") }
        val refused = Robolectric.buildActivity(TeraExternalAudioActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain")).setup().get()
        onMain { while (!refused.isFinishing) delay(10) }
        assertEquals(null, shadowOf(refused).nextStartedActivity)
        assertEquals(entry, store.lists[store.queueIndex].last())
    }
}
