/*
 * Decides whether a playback failure means the video is gone for good, by walking at most eight
 * links of the throwable's cause chain. Any network-type exception in the chain, or any keyword
 * from the first list in the lowercased names and messages, answers false. Only a cause whose
 * simple class name is ContentNotAvailableException, together with a removal phrase, answers true.
 */
package com.talvavel.breakmonster

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal object DeadYoutubeFailure {
    fun permanentlyUnavailable(failure: Throwable): Boolean {
        // The cap of eight bounds the walk even if causes form a cycle.
        val chain = generateSequence(failure) { it.cause }.take(8).toList()
        if (chain.any {
                when (it) {
                    is SocketTimeoutException,
                    is ConnectException,
                    is UnknownHostException,
                    is InterruptedIOException -> true
                    else -> false
                }
            }
        ) {
            return false
        }
        // Joining simple class names with messages lets the keyword checks match exception types
        // as well as text, and lowercasing makes them case-insensitive.
        val text = chain.joinToString(" ") {
            "${it.javaClass.simpleName} ${it.message.orEmpty()}"
        }.lowercase()
        val transientOrPlayable = listOf(
            "timeout", "timed out", "network", "connection", "dns", "ssl",
            "429", "403", "captcha", "recaptcha", "sign in", "login",
            "login required", "age restricted", "age-restricted",
            "age verification", "premium", "members only",
            "not available in your country", "not available in your region",
            "geo", "region blocked", "extract", "decipher", "signature",
            "nsig", "n-sig", "javascript", "no audio-only stream"
        )
        // Runs before the removal check, so a message holding both "video unavailable" and "sign
        // in" still answers false.
        if (transientOrPlayable.any { text.contains(it) }) return false
        val typedUnavailable = chain.any {
            it.javaClass.simpleName == "ContentNotAvailableException"
        }
        if (!typedUnavailable) return false
        val definitiveRemoval = listOf(
            "video is unavailable", "video unavailable",
            "video is not available", "this video is private",
            "private video", "this video has been removed",
            "video has been removed", "this video has been deleted",
            "video has been deleted", "video does not exist",
            "video not found", "this video isn't available anymore"
        )
        return definitiveRemoval.any { text.contains(it) }
    }
}
