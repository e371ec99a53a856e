/*
 * Decides whether a URI belongs to the playlist website, and whether it is a cloud transfer link
 * that passes verification.
 */
package com.talvavel.breakmonster

import android.net.Uri

import java.util.Locale

object TeraCloudProtocol {
    const val SITE = "https://playlist.deckstudio.example"
    fun isWebsite(uri: Uri): Boolean {
        // The site's setting (ServerSettings) may point it at another address, such as a stand-in on this machine.
        val site = ServerSettings.address(SITE)
        // A configured address other than the default matches by plain prefix and skips the
        // scheme, port and host checks below.
        if (site != SITE && uri.toString().startsWith(site)) return true
        if (
            uri.scheme != "https" || uri.userInfo != null ||
            (uri.port != -1 && uri.port != 443)
        ) {
            return false
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host in setOf(
            "playlist.deckstudio.example",
            "playlist-cloud.deckworker.example"
        )
    }
    fun isTransfer(uri: Uri): Boolean = runCatching {
        CloudPlaylistTransfer.verifiedTransferUri(uri)
    }.isSuccess
}
