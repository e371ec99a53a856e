/*
 * Provides accent-insensitive and case-insensitive search over break items and builds the
 * searchable catalog. Queries and candidate text go through the same normalization, and every
 * whitespace-separated query term must then appear as a substring. catalog turns saved playlist
 * entries into items and merges them with indexed ones, dropping duplicate URIs.
 * rememberTeraLocalCatalog recomputes that catalog in Compose when its inputs change.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.text.Normalizer
import java.util.Locale

object TeraLocalSearch {
    private val marks = Regex("\\p{M}+")
    private val spaces = Regex("\\s+")

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * stripped, so "é" matches "e". "đ" has no decomposition, so it is mapped to "dj" after
     * lowercasing, which lets "Đ" match too.
     */
    private fun normalize(value: String): String = Normalizer
        .normalize(value, Normalizer.Form.NFD)
        .replace(marks, "")
        .lowercase(Locale.ROOT)
        .replace("đ", "dj")

    fun matches(name: String, fileName: String, query: String): Boolean {
        // A blank query yields no terms, and all() on an empty list is true, so every item
        // matches.
        val terms = normalize(query).trim().split(spaces).filter(String::isNotEmpty)
        val value = normalize("$name $fileName")
        return terms.all(value::contains)
    }

    fun titleMatcher(query: String): (String) -> Boolean {
        val terms = normalize(query).trim().split(spaces).filter(String::isNotEmpty)
        // Terms are normalized once when the matcher is built; each call only normalizes the
        // title.
        return { title ->
            if (terms.isEmpty()) {
                true
            } else {
                val value = normalize(title)
                terms.all(value::contains)
            }
        }
    }

    fun filter(items: List<BreakItem>, query: String, deviceOnly: Boolean = false): List<BreakItem> {
        val terms = normalize(query).trim().split(spaces).filter(String::isNotEmpty)
        return items.filter { item ->
            if (deviceOnly && item.isYoutube) return@filter false
            if (terms.isEmpty()) return@filter true
            val value = normalize("${item.name} ${item.fileName}")
            terms.all(value::contains)
        }
    }

    fun catalog(
        context: Context,
        indexed: List<BreakItem>,
        saved: List<BreakPlaylistEntry>,
    ): List<BreakItem> {
        // Missing entries and radio-station entries are skipped. runCatching drops any entry that
        // throws while it is built, so one bad entry does not fail the whole catalog.
        val persisted = saved.asSequence()
            .filterNot { it.missing || it.isRadioStation() }
            .mapNotNull { entry ->
                runCatching {
                    val parsed = Uri.parse(entry.uri)
                    if (entry.youtube && parsed.scheme in setOf("http", "https")) {
                        // Uses the stored video id if there is one, otherwise extracts an id from
                        // the URI; with neither, the entry is skipped.
                        val id = entry.videoId ?: BmqCodec.extractId(entry.uri) ?: return@mapNotNull null
                        TeraDiscoveryPlayback.item(
                            context,
                            TalvavelDiscovery.Track(
                                id,
                                entry.name,
                                TeraDiscoveryPlayback.url(id),
                            ),
                        )
                    } else {
                        // File URIs are wrapped through File, and other schemes use fromSingleUri;
                        // a null result skips the entry.
                        val file = if (parsed.scheme == "file") {
                            DocumentFile.fromFile(File(checkNotNull(parsed.path)))
                        } else {
                            DocumentFile.fromSingleUri(context, parsed)
                        } ?: return@mapNotNull null
                        BreakItem(
                            file = file,
                            name = entry.name,
                            isYoutube = entry.youtube,
                            fileName = if (entry.youtube) {
                                entry.name + ".bmq"
                            } else {
                                // A decoded last segment can still contain '/', as in a document
                                // id, so only the part after the last slash is kept.
                                parsed.lastPathSegment.orEmpty().substringAfterLast('/')
                            },
                        )
                    }
                }.getOrNull()
            }
        // Persisted entries come first, so they win over indexed duplicates.
        val index = HashSet<String>()
        // HashSet.add returns false for a URI already seen, so filter keeps only the first
        // occurrence.
        return (persisted + indexed).filter { index.add(it.file.uri.toString()) }.toList()
    }
}

@Composable
fun rememberTeraLocalCatalog(
    context: Context,
    model: BreakMonsterModel,
    store: BreakPlaylistStore,
): List<BreakItem> {
    // derivedStateOf re-reads searchableLocalItems when the state it reads changes, so remember
    // only needs the model as its key.
    val indexed by remember(model) {
        derivedStateOf { model.searchableLocalItems }
    }

    val persisted by remember(store) {
        derivedStateOf {
            // Flattens the entries of every available playlist slot into one list.
            store.availableIndices().flatMap { slot -> store.lists[slot].toList() }
        }
    }

    // The catalog is rebuilt only when one of these keys changes; model.tracks is appended to the
    // indexed items before merging.
    return remember(context, indexed, model.tracks, persisted) {
        TeraLocalSearch.catalog(context, indexed + model.tracks, persisted)
    }
}
