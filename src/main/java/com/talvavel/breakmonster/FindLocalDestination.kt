/*
 * Finds the tree root and the chain of subfolder names that hold a given track URI. Each root is
 * searched depth-first through listFolder, and the first root with a match wins; the whole search
 * holds folderScanMutex, so it cannot overlap other scans that take that lock.
 */
package com.talvavel.breakmonster

import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.sync.withLock

internal suspend fun BreakMonsterModel.findLocalDestination(
    roots: List<String>,
    targetUri: Uri,
): Pair<String, List<String>>? = folderScanMutex.withLock {
    for (root in roots) {
        val rootUri = Uri.parse(root)
        val rootChildrenUri = DocumentsContract.buildDocumentUriUsingTree(
            rootUri,
            DocumentsContract.getTreeDocumentId(rootUri),
        )
        val path = findFolderWithTrack(
            visited = HashSet(),
            model = this@findLocalDestination,
            targetUri = targetUri,
            folderUri = rootChildrenUri,
            path = emptyList(),
        )
        // An empty path means the track sits directly in the root.
        if (path != null) return@withLock root to path
    }
    null
}

// Depth-first search for the folder holding targetUri, at most 12 levels deep.
private fun findFolderWithTrack(
    visited: MutableSet<Uri>,
    model: BreakMonsterModel,
    targetUri: Uri,
    folderUri: Uri,
    path: List<String>,
): List<String>? {
    if (path.size > 12 || !visited.add(folderUri)) return null
    // A folder that fails to list is treated as not holding the track.
    val listing = runCatching { model.listFolder(folderUri) }.getOrNull() ?: return null
    if (listing.tracks.any { it.file.uri == targetUri }) return path
    return listing.folders.firstNotNullOfOrNull { folder ->
        findFolderWithTrack(visited, model, targetUri, folder.uri, path + folder.name)
    }
}
