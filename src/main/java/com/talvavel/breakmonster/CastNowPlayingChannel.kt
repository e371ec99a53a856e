/*
 * Keeps a Cast receiver's queue and displayed title in step with the local playback snapshot for
 * one stream URL, and turns receiver-side transport changes into commands. A once-a-second tick
 * and posts from sourceChanged drive update(), which first corrects the title and otherwise trims
 * stale queue items or appends one marked follow-on copy of the stream. observe() maps each
 * incoming MediaStatus to a phase for CastRemoteBridge and forwards every resulting action. Only
 * one receiver request runs at a time: begin() and finish() share a mutation counter, so late or
 * timed-out results, and any after close(), are ignored.
 */
package com.talvavel.breakmonster

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.json.JSONObject

class CastNowPlayingChannel(
    private val session: CastSession,
    private val url: String,
    private val source: () -> BreakPlaybackService.Snapshot,
    private val isCurrent: () -> Boolean,
    private val command: (CastRemoteBridge.Action) -> Unit,
    private val trace: (String) -> Unit
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private var closed = false
    private val bridge = CastRemoteBridge()
    private val metadata = CastMetadataSyncPolicy()
    /**
     * First positive receiver item ID seen, captured once; transition() treats it as one of this
     * stream's own queue items.
     */
    private var initialItemId = 0
    /**
     * Cleared when a queue removal or append fails or times out; nothing here sets it back, so
     * queue management then stops for the channel's lifetime.
     */
    private var nextAllowed = true
    private var inFlight = false
    /**
     * Token counter: each begin() and close() bumps it, and finish() accepts only the latest
     * value.
     */
    private var mutation = 0L
    /**
     * Starts at 0, so the first missing-item lookup can request status right away.
     */
    private var lastMissingItemStatusMs = 0L
    /**
     * These keys only keep the TARGET and CONFIRMED traces from repeating each tick.
     */
    private var lastObservedKey = ""
    private var lastVerifiedKey = ""
    private val remote
        get() = session.remoteMediaClient

    // Re-syncs the receiver presentation once a second while this channel is current.
    private val tick = object : Runnable {
        override fun run() {
            // Once closed or superseded the tick stops for good; sourceChanged posts one update
            // but does not restart it.
            if (closed || !isCurrent()) return
            // A failing update is traced and swallowed so the tick keeps rescheduling.
            runCatching { update() }.onFailure { trace("CAST_PRESENTATION_ERROR ${it.message}; audio retained") }
            if (!closed && isCurrent()) main.postDelayed(this, 1000L)
        }
    }

    init { main.post(tick) }

    fun sourceChanged() {
        if (closed) return
        // Deferring to the main looper runs update after the caller returns, with closed and
        // isCurrent checked again at run time.
        main.post {
            if (!closed && isCurrent()) runCatching { update() }.onFailure { trace("CAST_SOURCE_UPDATE_ERROR ${it.message}; audio retained") }
        }
    }

    fun observe(status: MediaStatus, receiverUpdate: Boolean) {
        if (closed || !isCurrent()) return
        // Statuses for any other content ID are ignored, including while the receiver loads
        // different media.
        if (!session.isConnected || status.mediaInfo?.contentId != url) return
        // Idle for error or finished maps to ERROR; idle for other reasons and buffering fall
        // through to OTHER.
        val phase = when {
            status.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                status.idleReason in setOf(MediaStatus.IDLE_REASON_ERROR, MediaStatus.IDLE_REASON_FINISHED) -> CastRemoteBridge.Phase.ERROR
            status.playerState == MediaStatus.PLAYER_STATE_PAUSED -> CastRemoteBridge.Phase.PAUSED
            status.playerState == MediaStatus.PLAYER_STATE_PLAYING -> CastRemoteBridge.Phase.PLAYING
            else -> CastRemoteBridge.Phase.OTHER
        }
        if (initialItemId == 0 && status.currentItemId > 0) initialItemId = status.currentItemId
        // True when the receiver is playing a follow-on item this class appended with NEXT_MARKER.
        val transitional = status.getQueueItemById(status.currentItemId)
            ?.customData?.optBoolean(NEXT_MARKER, false) == true
        val current = source()
        bridge.observe(status.currentItemId, transitional, phase, current.sessionActive, receiverUpdate, current.canSkipNext)
            .forEach { action ->
                trace("CAST_REMOTE_$action item=${status.currentItemId}")
                command(action)
            }
        // After any commands, schedule a presentation refresh against the new state.
        sourceChanged()
    }

    /**
     * Resolves the playing item's ID from the status, then a matching currentItem, then a one-item
     * queue, else 0; for example a status ID of 0 with queue IDs [7] gives 7. Each lookup must
     * match the stream URL; if none does, a fresh status is requested and null is returned.
     */
    private fun activeItem(client: RemoteMediaClient, status: MediaStatus): MediaQueueItem? {
        val queue = client.mediaQueue
        val current = client.currentItem?.takeIf {
            it.itemId > 0 && it.media?.contentId == url
        }
        val id = status.currentItemId.takeIf { it > 0 } ?: current?.itemId ?: queue.itemIds.singleOrNull() ?: 0
        if (id > 0) {
            status.getQueueItemById(id)?.takeIf {
                it.media?.contentId == url
            }?.let { return it }
            current?.takeIf { it.itemId == id }?.let { return it }
            queue.indexOfItemWithId(id).takeIf { it >= 0 }?.let(queue::getItemAtIndex)?.takeIf {
                it.itemId == id && it.media?.contentId == url
            }?.let { return it }
        }
        // Ask the receiver for a fresh queue status, at most every 4 seconds.
        val now = SystemClock.elapsedRealtime()
        if (now - lastMissingItemStatusMs >= 4000L) {
            lastMissingItemStatusMs = now
            trace("CAST_TITLE_WAIT_ITEM id=$id; requesting receiver queue status")
            client.requestStatus()
                .setResultCallback { }
        }
        return null
    }

    /**
     * The top-level media title wins over the queue item's own metadata.
     */
    private fun receiverTitle(status: MediaStatus, item: MediaQueueItem): String? =
        status.mediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)
            ?: item.media?.metadata?.getString(MediaMetadata.KEY_TITLE)

    private fun update() {
        if (closed || !isCurrent() || !session.isConnected) return
        val client = remote ?: return
        val status = client.mediaStatus ?: return
        // Only playing, paused or buffering states of this stream are managed.
        if (status.mediaInfo?.contentId != url ||
            status.playerState !in setOf(
                MediaStatus.PLAYER_STATE_PLAYING,
                MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.PLAYER_STATE_BUFFERING
            )
        ) return
        val current = source()
        // No receiver changes while the local session is inactive or still preparing.
        if (!current.sessionActive || current.preparing) return

        val active = activeItem(client, status) ?: return
        if (active.media?.contentId != url) return

        val title = ReceiverNowPlaying.castTitle(current)
        // Combines item ID and title, e.g. "12:Song", so a new item or a new title each count as a
        // new target.
        val metadataKey = "${active.itemId}:$title"
        val receiverTitle = receiverTitle(status, active)
        val titleCorrect = receiverTitle == title
        val now = SystemClock.elapsedRealtime()
        if (lastObservedKey != metadataKey) {
            lastObservedKey = metadataKey
            trace("CAST_TITLE_TARGET item=${active.itemId} title=$title")
        }
        val shouldSend = metadata.shouldSend(metadataKey, titleCorrect, now)
        // Logged once per key when no send is needed and the receiver already shows the title.
        if (!shouldSend && titleCorrect && lastVerifiedKey != metadataKey) {
            lastVerifiedKey = metadataKey
            trace("CAST_TITLE_CONFIRMED item=${active.itemId} title=$title")
        }
        // Placed after the tracing so observation still logs while a request is pending.
        if (inFlight) return
        if (shouldSend) {
            val updated = WifiCastMediaContract.metadata(active, title)
            val token = begin("METADATA", metadataKey)
            // Recorded before the call so the policy sees the send as pending on the following
            // ticks.
            metadata.sent(metadataKey, now)
            trace("CAST_TITLE_SEND item=${active.itemId} attempt=${metadata.failedAttempts + 1}")
            // On success, one refresh runs at once and another after a fresh status, so the next
            // pass can confirm the title.
            client.queueUpdateItems(arrayOf(updated), null).setResultCallback { result ->
                if (!finish(token)) return@setResultCallback
                if (!result.status.isSuccess) {
                    metadata.rejected(metadataKey, SystemClock.elapsedRealtime())
                    trace("CAST_TITLE_REJECTED code=${result.status.statusCode}; retry scheduled; audio retained")
                } else {
                    trace("CAST_TITLE_ACK item=${active.itemId}; awaiting receiver confirmation")
                    sourceChanged()
                    client.requestStatus().setResultCallback { statusResult ->
                        if (!closed && isCurrent()) {
                            if (!statusResult.status.isSuccess) {
                                trace("CAST_TITLE_STATUS_FAILED code=${statusResult.status.statusCode}; retry scheduled")
                            }
                            sourceChanged()
                        }
                    }
                }
            }
            return
        }

        // Queue work runs only once the title needs no send.
        val items = status.queueItems ?: emptyList()
        val anchorIndex = items.indexOfFirst { it.itemId == active.itemId }
        if (anchorIndex < 0) return
        // Only manage queues made solely of this stream's own items.
        fun transition(item: MediaQueueItem) =
            item.media?.contentId == url &&
                (item.itemId == active.itemId || item.itemId == initialItemId ||
                    item.customData?.optBoolean(NEXT_MARKER, false) == true)
        // Bail out if any item is foreign media or an unmarked item other than the active or
        // initial one, or once queue changes were disabled.
        if (!items.all(::transition) || !nextAllowed) return
        val staleBefore = items.take(anchorIndex)
        // Items before the active one are played; marked items after it go too when skipping is
        // unavailable. Example: IDs [3,5,8], active 5, 8 marked, no skip gives stale [3,8].
        val staleAfter = if (current.canSkipNext) emptyList()
        else items.drop(anchorIndex + 1).filter {
            it.customData?.optBoolean(NEXT_MARKER, false) == true
        }
        val stale = (staleBefore + staleAfter).map { it.itemId }.toIntArray()
        if (stale.isNotEmpty()) {
            val token = begin("CLEAN")
            client.queueRemoveItems(stale, null).setResultCallback { result ->
                if (!finish(token)) return@setResultCallback
                if (!result.status.isSuccess) nextAllowed = false
            }
            // One request per pass; appending waits for a later pass after cleanup.
            return
        }
        if (!current.canSkipNext) {
            return
        }
        // At most one marked follow-on item is kept after the active one.
        if (items.drop(anchorIndex + 1).any { it.customData?.optBoolean(NEXT_MARKER, false) == true }) return
        val media = active.media ?: error("Required value was null.")
        // The follow-on item reuses the active media and carries NEXT_MARKER so later passes
        // recognise it.
        val next = MediaQueueItem.Builder(media).setAutoplay(true).setPreloadTime(0.0)
            .setStartTime(Double.NaN).setCustomData(JSONObject().put(NEXT_MARKER, true)).build()
        val token = begin("NEXT")
        client.queueAppendItem(next, null).setResultCallback { result ->
            if (!finish(token)) return@setResultCallback
            if (!result.status.isSuccess) {
                nextAllowed = false
                trace("CAST_NEXT_UNSUPPORTED code=${result.status.statusCode}; current audio retained")
            } else trace("CAST_NEXT_READY same LIVE origin; preload=0; receiver assigns item ID")
        }
    }

    // Marks a receiver request as in flight and gives up on it after 6 seconds without a result.
    private fun begin(kind: String, metadataKey: String? = null): Long {
        // Any shown call site runs this only after checking that no request is pending.
        inFlight = true
        val token = ++mutation
        main.postDelayed({
            if (closed) return@postDelayed
            // A finished request or a newer begin() leaves this timeout as a no-op.
            if (mutation != token || !inFlight) return@postDelayed
            inFlight = false
            // Bumping the token makes a late result for the abandoned request fail finish().
            mutation++
            if (kind == "METADATA" && metadataKey != null) {
                // A metadata timeout counts as a rejection for retry, while a queue timeout
                // disables further queue changes.
                metadata.rejected(metadataKey, SystemClock.elapsedRealtime())
            } else if (kind != "METADATA") {
                nextAllowed = false
            }
            trace("CAST_${kind}_TIMEOUT; audio retained; metadata remains retryable")
        }, 6000L)
        return token
    }

    private fun finish(token: Long): Boolean {
        // Returns false for stale, closed or superseded results so callbacks skip their effects.
        if (closed || !isCurrent() || token != mutation) return false
        inFlight = false
        return true
    }

    /**
     * Bumping the token voids pending callbacks; already-posted timeouts and refreshes still fire
     * but return on closed.
     */
    override fun close() { closed = true; mutation++; metadata.reset(); main.removeCallbacks(tick) }

    /**
     * Key in a queue item's customData marking follow-on items appended by this class.
     */
    companion object { const val NEXT_MARKER = "teraphonMasterNext" }
}
