/*
 * Holding folderScanMutex, this lists a requested folder in a document tree and builds a
 * FolderResult with the path reached, an order key, subfolders and the deduplicated, ordered
 * items. At the top level with rebuildIndex set, it rescans every root, counts a root that throws
 * as empty, and caches the new index.
 */
package com.talvavel.breakmonster

import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.sync.withLock

internal suspend fun BreakMonsterModel.scanFolderForRefresh(
    root: String,
    request: BreakMonsterModel.FolderRequest,
    rebuildIndex: Boolean,
    roots: List<String>,
    mediaItems: List<BreakItem>,
    savedIndex: List<BreakItem>,
) = folderScanMutex.withLock {
    val rootUri = Uri.parse(root)
    val rootTree = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri))
    var listing = listFolder(rootTree)
    var current = rootTree
    val path = mutableListOf<String>()
    // Walk down the requested path only as far as the folders still exist.
    for (name in request.path) {
        // A missing name ends the walk, so path holds only the names that were reached.
        val next = listing.folders.firstOrNull { it.name == name }?.uri ?: break
        path += name
        current = next
        listing = listFolder(next)
    }
    // The current root reuses its fetched listing instead of listing its top folder again.
    val indexed = if (path.isEmpty() && rebuildIndex) {
        roots.flatMap { treeRoot ->
            if (treeRoot == root) {
                scanManualTree(rootTree, listing)
            } else {
                runCatching {
                    val uri = Uri.parse(treeRoot)
                    scanManualTree(DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)))
                }.getOrElse { emptyList() }
            }
        }
    } else {
        null
    }
    // The top level shares one library-wide order key, while a subfolder is keyed by its document
    // URI.
    val key = if (path.isEmpty()) "order:all_music" else "order:$current"
    // The top level merges the media items, the new or saved index, and the root's tracks.
    val freshMedia = if (path.isEmpty()) mediaItems + (indexed ?: savedIndex) + listing.tracks else listing.tracks
    val displayed = applySavedOrder(dedupeMedia(freshMedia + localSearchSaves(key)), key)
    indexed?.let { saveItemCache("manual_library_cache", it) }
    BreakMonsterModel.FolderResult(path, key, listing.folders, displayed, indexed, indexed?.let { buildAllMusicCache(it, mediaItems) })
}
