/*
 * Takes a URI from a VIEW or SEND intent and copies it on the IO dispatcher into private storage
 * with prepareExternalAudio. The copy is filed under its content hash, so the same audio imported
 * twice shares one saved file. The resulting entry is appended to the shared store's queue, the
 * queue is activated, and the player screen is opened. Any failure along that path shows a toast
 * instead. The activity finishes either way.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives audio opened (VIEW) or shared (SEND) from another app: keeps a copy, adds it to the
 * queue and hands over to the player screen.
 */
class TeraExternalAudioActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent
        val uri = when (source.action) {
            Intent.ACTION_VIEW -> source.data
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(source, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        } ?: return finish()
        lifecycleScope.launch {
            // Failures from the copy, the save or activation are all caught here, so one toast
            // covers every error.
            val added = runCatching {
                val entry = withContext(Dispatchers.IO) { prepareExternalAudio(applicationContext, uri, source.type) }
                val store = BreakPlaylistStore.shared(applicationContext)
                check(store.addEntries(store.queueIndex, listOf(entry))) { "Queue not saved" }
                store.activate(store.queueIndex)
            }
            if (added.isSuccess) {
                // Clear-top with single-top reuses an existing player screen instead of stacking a
                // new one.
                startActivity(Intent().setClassName(this@TeraExternalAudioActivity, "$packageName.TalvavelActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            } else {
                Toast.makeText(this@TeraExternalAudioActivity, "Audio could not be opened.", Toast.LENGTH_LONG).show()
            }
            // Finishes after either outcome because this activity only routes the audio and shows
            // nothing of its own.
            finish()
        }
    }
}

private suspend fun prepareExternalAudio(context: Context, uri: Uri, mime: String?): BreakPlaylistEntry {
    val resolver = context.contentResolver
    val remote = uri.scheme == "http" || uri.scheme == "https"
    // Content URIs use their display name, and other schemes use the last path segment. Directory
    // parts are stripped, the name is capped at 180 chars, and a blank result becomes "Audio". For
    // example, "dir\\a/b.mp3" becomes "b.mp3".
    val rawName = when (uri.scheme) {
        "content" -> runCatching { resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull()
        else -> uri.lastPathSegment
    }.orEmpty().substringAfterLast('/').substringAfterLast('\\').take(180).ifBlank { "Audio" }
    // An explicit intent type wins. Otherwise only content URIs ask the resolver for one.
    val type = mime ?: if (uri.scheme == "content") resolver.getType(uri) else null
    val ext = TeraExternalAudioPolicy.extension(rawName, type) ?: error("Unsupported audio")
    // Refuse content served by this app's own providers
    require(uri.scheme != "content" || uri.authority.orEmpty().let { !it.startsWith(context.packageName + ".") })
    // Remote audio needs all three at once: a listed file extension in its name, an audio or ogg
    // MIME type, and no user info in the URL.
    if (remote) require(rawName.substringAfterLast('.', "").lowercase(Locale.ROOT) in TeraExternalAudioPolicy.extensions && (type?.startsWith("audio/") == true || type == "application/ogg") && uri.userInfo == null)
    // The extension is appended only when it is missing, so "Song" typed audio/mpeg becomes
    // "Song.mp3". Control characters and slashes become underscores.
    val safeName = (if (rawName.endsWith(".$ext", ignoreCase = true)) rawName else "$rawName.$ext").replace(Regex("[\\p{Cntrl}/\\\\]"), "_")

    val root = File(context.filesDir, "external_audio").also { it.mkdirs() }
    // The temp file lives inside the same root as the final copy, so the later renameTo only moves
    // it within one directory tree.
    val temp = File.createTempFile("incoming_", ".tmp", root)
    var connection: HttpURLConnection? = null
    try {
        val input: InputStream = if (remote) {
            connection = URL(uri.toString()).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.instanceFollowRedirects = false
            require(connection.responseCode in 200..299)
            connection.inputStream
        } else if (uri.scheme == "file") {
            val source = File(uri.path ?: error("Missing path")).canonicalFile
            val root = Environment.getExternalStorageDirectory().canonicalFile
            // A file path is resolved to its canonical form before the check, so ".." segments
            // cannot leave external storage. Any segment named Android is refused as well.
            require(source.toPath().startsWith(root.toPath()))
            require(source.path.split('/').none { it.equals("Android", ignoreCase = true) })
            FileInputStream(source)
        } else resolver.openInputStream(uri) ?: error("Cannot read audio")
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        // The coroutine context is captured so that the copy loop can stop on cancellation between
        // 64 KB chunks.
        currentCoroutineContext().let { context ->
            input.use { stream -> FileOutputStream(temp).use { output ->
            val buffer = ByteArray(64 * 1024)
            // The size is checked before each write, so a stream over 512 MB throws after at most
            // one chunk too many, and the finally block removes the partial temp file.
            while (true) { context.ensureActive(); val read = stream.read(buffer); if (read < 0) break; size += read; require(size <= 512L * 1024 * 1024) { "File exceeds 512 MB" }; digest.update(buffer, 0, read); output.write(buffer, 0, read) }
        } }
        }
        // An empty stream is rejected, and no directory is created for it.
        require(size > 0)
        // Imports are stored under their SHA-256 so identical audio reuses the saved copy
        val identity = digest.digest().joinToString("") { "%02x".format(it) }
        val directory = File(root, identity).also { it.mkdirs() }
        // Any file in the hash directory with the same length is reused, whatever its name.
        val reusable = directory.listFiles()?.firstOrNull { it.isFile && it.length() == size }
        val file = reusable ?: File(directory, safeName)
        // When a reused or same-named file already exists, the temp copy is left to the finally
        // block to delete. The returned entry still uses the new safe name as its title.
        if (!file.exists()) check(temp.renameTo(file)) { "Cannot save audio" }
        return BreakPlaylistEntry(safeName, Uri.fromFile(file).toString(), false, sourceKind = "EXTERNAL_AUDIO")
    } finally { connection?.disconnect(); temp.delete() }
}
