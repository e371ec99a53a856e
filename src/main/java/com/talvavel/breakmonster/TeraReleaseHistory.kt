/*
 * Turns a UTF-8 JSON release history into the notes for releases newer than the installed version
 * code and up to the available one, newest first. Every check uses require, so malformed or
 * out-of-range input throws rather than returning a partial list.
 */
package com.talvavel.breakmonster

import org.json.JSONArray
import org.json.JSONObject

internal object TeraReleaseHistory {
    private const val SchemaVersion = 1
    private const val MaximumBytes = 128 * 1024
    private const val MaximumReleaseRecords = 1_000
    private const val MaximumNotesPerReleaseLanguage = 20
    private const val MaximumRenderedCharactersPerNote = 500
    private const val ReleaseBuildStride = 10_000L
    private val languages = listOf("en", "cnr", "de", "es", "fr", "it")

    /**
     * Integer division drops the build digits, so code 30000 or 30007 both give 0.2.3.
     */
    fun label(code: Long): String =
        "0.2.${code / ReleaseBuildStride}"

    fun parse(
        bytes: ByteArray,
        installed: Long,
        available: Long,
    ): List<TeraReleaseNote> {
        require(bytes.size in 1..MaximumBytes)
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        require(root.getInt("schema") == SchemaVersion)
        val releases = root.getJSONArray("releases")
        require(releases.length() in 1..MaximumReleaseRecords)
        // Version codes are compared per release, dropping the build digits below the stride.
        val currentBase = installed / ReleaseBuildStride * ReleaseBuildStride
        val latestBase = available / ReleaseBuildStride * ReleaseBuildStride
        var previousCode = 0L
        val notes = mutableListOf<TeraReleaseNote>()
        repeat(releases.length()) { index ->
            val release = releases.getJSONObject(index)
            val code = release.getLong("versionCode")
            // Codes must rise strictly, be whole multiples of the stride and not pass the
            // available release.
            require(code > previousCode && code % ReleaseBuildStride == 0L && code <= latestBase)
            val localized = release.getJSONObject("notes")
            val translations = languages.mapNotNull { language ->
                val entries = localized.optJSONArray(language) ?: return@mapNotNull null
                require(entries.length() in 1..MaximumNotesPerReleaseLanguage)
                language to List(entries.length()) { noteIndex ->
                    entries.getString(noteIndex).trim().also {
                        require(it.isNotEmpty() && it.length <= MaximumRenderedCharactersPerNote)
                    }
                }
            }.toMap()
            // English is required because TeraReleaseNote.lines falls back to it for any missing
            // language.
            require("en" in translations)
            // With installed 20005, currentBase is 20000, so release 20000 is skipped and 30000 is
            // kept.
            if (code > currentBase) notes.add(TeraReleaseNote(code, translations))
            previousCode = code
        }
        // The history must end exactly at the available release.
        require(previousCode == latestBase)
        // Records arrive oldest first, so reversing puts the newest release at the front.
        return notes.asReversed()
    }
}
