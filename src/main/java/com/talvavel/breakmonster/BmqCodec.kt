package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * The app's .bmq reference file: one YouTube video, stored as two text lines, the header
 * `BMQ1` and the video's watch URL. A .yt file is a plain link; [decode] reads both.
 */
object BmqCodec {
    private const val HEADER = "BMQ1"
    private val idPattern = Regex("[A-Za-z0-9_-]{11}")
    private val linkPattern = Regex("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|embed/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])")

    /** The video id of a raw id or a YouTube link, or null when the reference holds none. */
    fun extractId(ref: String): String? {
        val value = ref.trim()
        if (idPattern.matches(value)) return value
        return linkPattern.find(value)?.groupValues?.get(1)
    }

    /** The .bmq bytes for a reference (an id or a link); throws when it holds no video id. */
    fun encode(ref: String): ByteArray {
        val id = requireNotNull(extractId(ref)) { "Invalid YouTube video ID" }
        return "$HEADER\nhttps://www.youtube.com/watch?v=$id\n".toByteArray(Charsets.UTF_8)
    }

    /** The video id of a .bmq or .yt text; throws when it holds none. */
    fun decode(text: String): String {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val body = if (lines.firstOrNull() == HEADER) lines.drop(1) else lines
        return requireNotNull(body.firstNotNullOfOrNull(::extractId)) { "Invalid BMQ reference" }
    }

    fun encodeBundledIds(ids: List<String>): List<ByteArray> = ids.map(::encode)

    /** An imported .yt or .bmq text as this device's .bmq bytes. */
    fun convertToDevice(text: String): ByteArray = encode(decode(text))

    /** The video id a reference file holds; throws when it can't be read or holds none. */
    fun readReference(context: Context, uri: Uri): String {
        val bytes = if (uri.scheme == "file") File(checkNotNull(uri.path)).readBytes()
        else checkNotNull(context.contentResolver.openInputStream(uri)) { "Cannot open $uri" }.use { it.readBytes() }
        require(bytes.size <= 8192) { "Reference too large" }
        return decode(String(bytes, Charsets.UTF_8))
    }

    /** Writes through a temporary file beside the target, so a reader never sees half a file. */
    fun atomicWrite(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("Cannot write ${file.name}")
        }
    }
}
