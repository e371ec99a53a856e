package com.talvavel.breakmonster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// An entry matches by its stored video id, or by the id read from its uri when none is stored.
internal suspend fun BreakPlaylistStore.hasYoutubeVideo(entries: List<BreakPlaylistEntry>, videoId: String): Boolean =
    withContext(Dispatchers.IO) {
        // A blank stored id counts as none, so the uri is read instead. An empty list gives false.
        entries.any {
            (it.videoId?.takeIf(String::isNotBlank) ?: readYoutubeId(it.uri)) == videoId
        }
    }
