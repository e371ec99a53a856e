package com.talvavel.breakmonster

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val referenceExtensions = setOf("yt", "bmq")

val localPlayableExtensions = setOf(
    "mp3", "wav", "wave", "m4a", "aac", "flac", "ogg", "opus", "amr",
    "mp4", "m4v", "mov", "3gp", "3g2",
    "mkv", "webm", "avi",
    "ts", "m2ts",
    "mpeg", "mpg"
)

val importSidecarExtensions = setOf(
    "txt", "lrc", "srt", "cdg",
    "lyr", "lyr3",
    "mid", "midi", "kar"
)
private val localAudioServiceExtensions = setOf(
    "mp3", "wav", "wave", "m4a", "aac", "flac", "ogg", "opus", "amr"
)

fun BreakItem.isAudioServiceTrack(): Boolean =
    if (isYoutube) {
        extension in referenceExtensions
    } else {
        // Order matters. A content URI with a video extension such as mp4 returns false before the
        // content-scheme fallback.
        if (file.uri.scheme in setOf("http", "https")) {
            true
        } else if (extension in localAudioServiceExtensions) {
            true
        } else if (extension in localPlayableExtensions) {
            false
        } else if (file.uri.scheme == "content") {
            true
        } else {
            false
        }
    }

// Titles that are only a duration label, e.g. "3:45" or "♪ 1:02:03".
private val youtubeDurationLabel =
    Regex("(?i)^(?:[♪♫▶]\\s*)?\\d{1,3}(?:[:.]\\d{2}){1,2}(?:\\s*\\.bmq)?$")

fun youtubeSongName(artist: String?, title: String?): String? {
    // Returns null for a blank title, a bare "YouTube", or a duration-only label.
    val cleanTitle = title?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("YouTube", true) && !youtubeDurationLabel.matches(it) }
        ?: return null
    val cleanArtist = artist?.trim().orEmpty()
    // Keeps the title unchanged when there is no artist, the title starts with the artist, or it
    // already has a dash separator. For example, ("Adele", "Hello") gives "Adele - Hello".
    if (cleanArtist.isBlank() ||
        cleanTitle.startsWith(cleanArtist, true) ||
        Regex("\\s[-–—]\\s").containsMatchIn(cleanTitle)
    ) {
        return cleanTitle
    }
    return "$cleanArtist - $cleanTitle"
}

/**
 * The local library: device music (MediaStore), the folders the user granted through the Storage
 * Access Framework, the app's own folders, and the .bmq files of saved YouTube links.
 */
class BreakMonsterModel(app: Application) : AndroidViewModel(app) {
    data class FolderRequest(val path: List<String> = emptyList())

    data class FolderResult(
        val path: List<String>,
        val key: String,
        val folders: List<LocalFolder>,
        val tracks: List<BreakItem>,
        val indexed: List<BreakItem>?,
        val allMusic: List<BreakItem>?,
    )

    data class SavedYoutubeFile(val fileName: String, val youtubeUrl: String, val uri: String)

    companion object {
        fun extractYoutubeVideoId(value: String): String? = BmqCodec.extractId(value)
    }

    @get:JvmName("app")
    val application: Application get() = getApplication()
    val brakeMonsterDir = File(app.filesDir, "brakemonster_media")
    val ytDownloadsDir = File(app.filesDir, "yt_downloads")
    private val orderPrefs = app.getSharedPreferences("breakmonster_library", Application.MODE_PRIVATE)

    var loading by mutableStateOf(false)
    var current by mutableStateOf<BreakItem?>(null)
    var background by mutableStateOf(false)
    var tracks by mutableStateOf<List<BreakItem>>(emptyList())
    var folders by mutableStateOf<List<LocalFolder>>(emptyList())
    var message by mutableStateOf<String?>(null)
    var refreshSerial by mutableStateOf(0)
    var allMusicItems by mutableStateOf<List<BreakItem>>(emptyList())
    var searchableLocalItems by mutableStateOf<List<BreakItem>>(emptyList())
    var activePlaybackItemUri by mutableStateOf<String?>(null)
    var activePlaybackPlaylistContext by mutableStateOf<String?>(null)
    var activePlaybackItems by mutableStateOf<List<BreakItem>>(emptyList())
    /** The saved resume point, loaded at the app's start and dropped once a session runs. */
    var resumeCheckpoint by mutableStateOf<TeraPlaybackCheckpoint?>(null)
    /** The play modes every StartRequest carries: random, and repeat of the list, of its last song or of one song. */
    var random by mutableStateOf(false)
    var repeat by mutableStateOf(false)
    var repeatLast by mutableStateOf(false)
    var repeatOne by mutableStateOf(false)
    var errorSequence = 0
    var indexedRoots: List<String>? = null
    val folderScanMutex = Mutex()
    private var folderRoot: String? = null
    private var folderRequest = FolderRequest()
    private var refreshGeneration = 0

    init {
        allMusicItems = loadItemCache("all_music_cache")
        searchableLocalItems = allMusicItems
        refreshOwnedItems()
    }

    /** Lists one folder (a tree document URI or a file URI); throws when it can't be read. */
    fun listFolder(uri: Uri): FolderResult {
        val dir = if (uri.scheme == "file") DocumentFile.fromFile(File(checkNotNull(uri.path)))
        else checkNotNull(DocumentFile.fromTreeUri(application, uri)) { "Not a folder: $uri" }
        check(dir.isDirectory && dir.canRead()) { "Folder cannot be read: $uri" }
        val folders = mutableListOf<LocalFolder>()
        val tracks = mutableListOf<BreakItem>()
        for (child in dir.listFiles()) {
            val name = child.name ?: continue
            val extension = name.substringAfterLast('.', "").lowercase()
            when {
                child.isDirectory -> folders += LocalFolder(child.uri, name)
                extension in referenceExtensions -> tracks += BreakItem(child, name.substringBeforeLast('.'), true, name)
                extension in localPlayableExtensions -> tracks += BreakItem(child, name.substringBeforeLast('.'), false, name)
            }
        }
        return FolderResult(
            emptyList(), "order:$uri", folders.sortedWith(localFolderNameOrder),
            tracks.sortedBy { it.fileName.lowercase() }, null, null,
        )
    }

    /** Every track under a folder tree, depth first; an unreadable subfolder is skipped. */
    fun scanManualTree(root: Uri, listing: FolderResult? = null): List<BreakItem> {
        val visited = HashSet<Uri>()
        fun walk(uri: Uri, known: FolderResult?, depth: Int): List<BreakItem> {
            if (depth > 12 || !visited.add(uri)) return emptyList()
            val folder = known ?: runCatching { listFolder(uri) }.getOrNull() ?: return emptyList()
            return folder.tracks + folder.folders.flatMap { walk(it.uri, null, depth + 1) }
        }
        return walk(root, listing, 0)
    }

    fun openFolder(folder: LocalFolder) {
        folderRequest = FolderRequest(folderRequest.path + folder.name)
        refreshOwnedItems()
    }

    /**
     * Scans device music, the app's own folders and the granted folder trees, then shows the
     * current folder. Runs in the background; [loading] is set meanwhile.
     */
    fun refreshOwnedItems() {
        loading = true
        val generation = ++refreshGeneration
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { scanOwnedItems() } }
                .onSuccess { result ->
                    if (generation != refreshGeneration) return@onSuccess
                    folderRequest = FolderRequest(result.path)
                    tracks = result.tracks
                    folders = result.folders
                    result.allMusic?.let { allMusicItems = it }
                    searchableLocalItems = allMusicItems
                }
                .onFailure { if (generation == refreshGeneration) message = "Library scan failed: ${it.message}" }
            if (generation == refreshGeneration) loading = false
        }
    }

    private suspend fun scanOwnedItems(): FolderResult {
        val (media, cache) = MediaStoreScanner(this).scan()
        File(application.filesDir, "media_cache.json").writeText(cache)
        brakeMonsterDir.mkdirs()
        ytDownloadsDir.mkdirs()
        val own = listOf(brakeMonsterDir, ytDownloadsDir).flatMap { dir ->
            runCatching { scanManualTree(Uri.fromFile(dir)) }.getOrDefault(emptyList())
        }
        val mediaItems = media + own
        val roots = application.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission && DocumentsContract.isTreeUri(it.uri) }
            .map { it.uri.toString() }
        val root = roots.firstOrNull { it == folderRoot } ?: roots.firstOrNull()
        if (root != folderRoot) folderRequest = FolderRequest()
        folderRoot = root
        if (root == null) {
            val key = "order:all_music"
            val displayed = applySavedOrder(dedupeMedia(mediaItems + localSearchSaves(key)), key)
            return FolderResult(emptyList(), key, emptyList(), displayed, null, buildAllMusicCache(emptyList(), mediaItems))
        }
        val rebuild = indexedRoots != roots
        val result = scanFolderForRefresh(root, folderRequest, rebuild, roots, mediaItems, loadItemCache("manual_library_cache"))
        if (result.indexed != null) indexedRoots = roots
        return result.copy(allMusic = result.allMusic ?: buildAllMusicCache(loadItemCache("manual_library_cache"), mediaItems))
    }

    /** The welcome song first, then the order saved under key; items the order doesn't know follow by name. */
    fun applySavedOrder(items: List<BreakItem>, key: String): List<BreakItem> {
        val saved = orderPrefs.getString(key, null)?.let { text ->
            runCatching { JSONArray(text).let { array -> List(array.length()) { array.getString(it) } } }.getOrNull()
        }.orEmpty()
        val rank = saved.withIndex().associate { it.value to it.index }
        return items.sortedWith(ThenByNameComparator<BreakItem>(BundledP1Comparator<BreakItem>().then(RankComparator<BreakItem>(rank))))
    }

    /** One item per URI, and one per YouTube video among the saved links. */
    fun dedupeMedia(items: List<BreakItem>): List<BreakItem> {
        val seen = HashSet<String>()
        return items.filter { item ->
            val video = if (item.isYoutube && item.file.uri.scheme == "file") {
                readSavedYoutubeLink(item)?.let { runCatching { BmqCodec.decode(it) }.getOrNull() }
            } else {
                null
            }
            seen.add(item.file.uri.toString()) && (video == null || seen.add("yt:$video"))
        }
    }

    /** Songs saved from the local search into the list shown under key. */
    fun localSearchSaves(key: String): List<BreakItem> = loadItemCache("search_saves_" + Uri.encode(key))

    fun saveItemCache(name: String, items: List<BreakItem>) {
        val cache = JSONArray()
        items.forEach { item ->
            cache.put(JSONObject().put("uri", item.file.uri.toString()).put("name", item.name).put("fileName", item.fileName))
        }
        File(application.filesDir, "$name.json").writeText(cache.toString())
    }

    private fun loadItemCache(name: String): List<BreakItem> = runCatching {
        val array = JSONArray(File(application.filesDir, "$name.json").readText())
        List(array.length()) { array.getJSONObject(it) }.mapNotNull { entry ->
            val uri = Uri.parse(entry.getString("uri"))
            val fileName = entry.getString("fileName")
            val file = if (uri.scheme == "file") DocumentFile.fromFile(File(checkNotNull(uri.path)))
            else DocumentFile.fromSingleUri(application, uri)
            file?.let { BreakItem(it, entry.getString("name"), fileName.substringAfterLast('.', "").lowercase() in referenceExtensions, fileName) }
        }
    }.getOrDefault(emptyList())

    /** Device music plus the indexed folder trees, written as the all-music cache. */
    fun buildAllMusicCache(indexed: List<BreakItem>, mediaItems: List<BreakItem>): List<BreakItem> =
        dedupeMedia(mediaItems + indexed).also { saveItemCache("all_music_cache", it) }

    /** Replaces characters that no file system takes, e.g. "a/b:c" gives "a_b_c". */
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\p{Cntrl}/\\\\:*?\"<>|]"), "_").trim().take(180)

    /** The display name of a picked document, else the URI's last path segment. */
    fun importName(uri: Uri): String =
        runCatching {
            application.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')

    /**
     * Saves one YouTube link of a playlist as a .bmq file under the playlist's folder of
     * [ytDownloadsDir]; a name taken by another video gets " (n)". Throws when the link holds no video.
     */
    fun persistYoutubePlaylistFile(playlistIndex: Int, title: String, rawUrl: String): SavedYoutubeFile {
        val id = requireNotNull(extractYoutubeVideoId(rawUrl)) { "Invalid YouTube link" }
        val bytes = BmqCodec.encode(id)
        val dir = File(ytDownloadsDir, "playlist_$playlistIndex")
        val base = sanitizeFileName(title).ifBlank { id }
        var file = File(dir, "$base.bmq")
        var count = 2
        while (file.exists() && !file.readBytes().contentEquals(bytes)) {
            file = File(dir, "$base ($count).bmq")
            count += 1
        }
        BmqCodec.atomicWrite(file, bytes)
        return SavedYoutubeFile(file.name, "https://www.youtube.com/watch?v=$id", Uri.fromFile(file).toString())
    }

    /** Saves the links as files, hands them to onSaved (e.g. a playlist store) and reports the counts. */
    fun importYoutubeLinksToPlaylist(
        playlistIndex: Int,
        links: List<Pair<String, String>>,
        onSaved: suspend (List<Triple<String, String, String>>, Int) -> Pair<Int, Int>,
        onProgress: (Int, Int) -> Unit,
        onComplete: (Int, Int) -> Unit,
    ) {
        viewModelScope.launch {
            saveAndSummarizeYoutubeLinks(onSaved, onComplete, links, playlistIndex, onProgress)
        }
    }

    /** Copies a picked file into the app's folders; choice "replace" or "keep" settles a name clash. */
    suspend fun copyImport(uri: Uri, choice: String): Boolean {
        val copied = withContext(Dispatchers.IO) { CopyImportTask(this@BreakMonsterModel, uri, choice).copyImport() }
        if (!copied) message = "Import failed."
        RefreshOwnedItemsTask(this).run()
        return copied
    }

    suspend fun delete(item: BreakItem): Boolean {
        val deleted = withContext(Dispatchers.IO) { DeleteItemTask(item, this@BreakMonsterModel).delete() }
        if (!deleted) message = "Delete failed."
        RefreshOwnedItemsTask(this).run()
        return deleted
    }

    suspend fun rename(item: BreakItem, name: String) = renameItem(item, sanitizeFileName(name))

    /** Opens the granted folder that holds a track; false when no folder tree holds it. */
    suspend fun revealInFolder(targetUri: Uri): Boolean {
        val (root, path) = findLocalDestination(indexedRoots ?: emptyList(), targetUri) ?: return false
        folderRoot = root
        folderRequest = FolderRequest(path)
        refreshOwnedItems()
        return true
    }

    /** Skips to the next song of the playback queue. */
    fun advanceQueue() = BreakPlaybackService.next()

    /** A YouTube song failed: after two seconds the queue moves on unless something newer happened. */
    fun youtubePlaybackFailed(failedUri: String, failedContext: String) {
        errorSequence += 1
        val sequence = errorSequence
        viewModelScope.launch { advanceAfterYoutubePlaybackError(sequence, failedUri, failedContext) }
    }

    /** Newly resolved songs of the playlist now playing; the running player takes them as its list. */
    fun refreshActivePlaylist(playlistContext: String, items: List<BreakItem>) {
        if (playlistContext != activePlaybackPlaylistContext) return
        activePlaybackItems = items
        BreakPlaybackService.refreshList(playlistContext, items.map { BreakPlaybackService.Entry(it.file.uri.toString(), it.name) })
    }
}
