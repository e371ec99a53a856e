package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BreakPlaylistStore(context: Context) {
  enum class SearchSaveResult { ADDED, ALREADY_PRESENT, FAILED }

  companion object {
    private const val ACTIVE = "active"
    private const val DELETED = "deleted_playlist_ids_v1"
    private const val DELETED_FACTORY = "deleted_factory_slugs_v1"
    private const val TAB_ORDER = "playlist_tab_order_v1"
    private const val BUNDLED_DECADES = "bundled_decades_ids_v1"

    // Single process-wide instance, created lazily from the application context.
    fun shared(context: Context): BreakPlaylistStore =
      sharedStore ?: synchronized(this) {
        sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
      }
  }

  private val prefs: SharedPreferences
  private val lists = mutableStateListOf<MutableList<BreakPlaylistEntry>>()
  private val names = mutableStateListOf<MutableState<String>>()
  private val ids = mutableStateListOf<String>()
  private val orderedTabIds = mutableStateListOf<String>()
  private val bundledDecadeIds = mutableStateListOf<String>()
    private val deletedIds = mutableStateListOf<String>()
    private val sessionRadioRows: MutableMap<Int, LinkedHashMap<String, BreakPlaylistEntry>>
  private var onPlaylistChanged: ((Int) -> Unit)? = null
  private var onPlaylistEntryAdded: ((Int) -> Unit)? = null
    private var onPlaylistDeleted: ((String) -> Unit)? = null

    @Synchronized
    fun deleteMany(indices: Collection<Int>): Boolean {
    val deletions = indices.distinct()
    // The whole batch is refused if any index is unavailable or is index 0, the queue or the
    // web-saves playlist, so nothing is deleted in part. Duplicate indices were already dropped
    // above.
    if (deletions.isEmpty() || deletions.any { !isAvailable(it) || it == 0 || it == getQueueIndex() || it == getWebSavesIndex() }) return false
    val localIds = deletions.map { ids[it] }.toSet()
    val nextDeleted = (deletedIds + localIds).toSet()
    val factorySlugs = deletions.mapNotNull { prefs.getString("factory_slug_${ids[it]}", null) }
    val nextFactorySlugs = (prefs.getStringSet(DELETED_FACTORY, emptySet()) ?: emptySet()) + factorySlugs
    val nextTabOrder = orderedTabIds.filter { it !in localIds }
    val nextBundledIds = bundledDecadeIds.filter { it !in localIds }
    // If the active playlist is among those deleted, the queue becomes active.
    val nextActive = if (getActiveIndex() in deletions) getQueueIndex() else getActiveIndex()
    // Preferences are written in one commit before any in-memory state changes. A thrown exception
    // counts as a failed commit, so memory and storage stay in step.
    val persisted = runCatching {
      val editor = prefs.edit()
        .putStringSet(DELETED, nextDeleted)
        .putStringSet(DELETED_FACTORY, nextFactorySlugs)
        .putString(TAB_ORDER, org.json.JSONArray(nextTabOrder).toString())
        .putString(BUNDLED_DECADES, org.json.JSONArray(nextBundledIds).toString())
        .putInt(ACTIVE, nextActive)
      // Slots are emptied, not removed, so the indices of the remaining playlists keep pointing at
      // the same lists.
      deletions.forEach { index ->
        editor.remove("p$index").remove("name_$index").remove("split_number_$index")
      }
      editor.commit()
    }.getOrDefault(false)
    if (!persisted) return false
    deletions.forEach { index ->
      deletedIds.add(ids[index])
      sessionRadioRows.remove(index)
      lists[index].clear()
      names[index].value = ""
    }
    orderedTabIds.clear(); orderedTabIds.addAll(nextTabOrder)
    bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledIds)
    setActiveIndex(nextActive)
    // Each listener call is guarded on its own, so one failing call does not skip the rest or undo
    // the committed delete.
    deletions.forEach { index -> runCatching { onPlaylistDeleted?.invoke("user:${ids[index]}") } }
    com.talvavel.breakmonster.BlackBox.log("SMART DELETE committed ${deletions.size} playlists after UNDO expired")
    return true
  }

  @Synchronized
  fun delete(i: Int): Boolean {
    // The queue playlist can never be deleted.
    if (!isAvailable(i) || i == getQueueIndex()) return false
    val localId = ids[i]
    val nextDeleted = (deletedIds + localId).toSet()
    val factorySlug = prefs.getString("factory_slug_$localId", null)
    val nextFactorySlugs = (prefs.getStringSet(DELETED_FACTORY, emptySet()) ?: emptySet()).toMutableSet().also { if (factorySlug != null) it.add(factorySlug) }
    val nextTabOrder = orderedTabIds.filter { it != localId }
    val nextBundledIds = bundledDecadeIds.filter { it != localId }
    val nextActive = if (getActiveIndex() == i) getQueueIndex() else getActiveIndex()
    // The same commit-then-mutate order as deleteMany. Unlike there, an exception from commit here
    // is not caught.
    val persisted = prefs.edit()
      .remove("p$i").remove("name_$i").remove("split_number_$i")
      .putStringSet(DELETED, nextDeleted).putStringSet(DELETED_FACTORY, nextFactorySlugs).putString(TAB_ORDER, org.json.JSONArray(nextTabOrder).toString()).putString(BUNDLED_DECADES, org.json.JSONArray(nextBundledIds).toString()).putInt(ACTIVE, nextActive).commit()
    if (!persisted) return false
    deletedIds.add(localId); sessionRadioRows.remove(i)
    lists[i].clear(); names[i].value = ""
    orderedTabIds.clear(); orderedTabIds.addAll(nextTabOrder)
    bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledIds)
    setActiveIndex(nextActive)
    onPlaylistDeleted?.invoke("user:$localId")
    return true
  }

  fun add(item: BreakItem): Boolean = addUri(getActiveIndex(), item.name, item.file.uri.toString(), item.isYoutube)

  fun ensureBundledP1(items: List<BreakItem>) {
    if (!isAvailable(1)) return
    for (item in items) {
      val uri = item.file.uri.toString()
      val displayName = if (item.file.name.equals("BRAKE MONSTER WELCOME SONG.mp3", true)) "BRAKE MONSTER WELCOME SONG" else item.name
      // An item matches by URI or by display name, ignoring case, and replaces that entry, so
      // repeated calls do not add duplicates.
      val existing = lists[1].indexOfFirst { it.uri == uri || it.name.equals(displayName, true) }
      if (existing >= 0) {
        lists[1][existing] = BreakPlaylistEntry(displayName, uri, item.isYoutube)
      } else { lists[1].add(BreakPlaylistEntry(displayName, uri, item.isYoutube)) }
    }
    save(1)
  }

  suspend fun hasYoutubeVideo(index: Int, videoId: String?): Boolean {
    // The entries are snapshotted before switching to the IO dispatcher. An index with no list
    // gives false.
    val targetEntries = lists.getOrNull(index).orEmpty().filter { it.youtube }
    return withContext(Dispatchers.IO) {
      targetEntries.any { readYoutubeId(it.uri) == videoId }
    }
  }

  @Synchronized
  fun saveSearchToPlaylist(index: Int, name: String, uri: String, videoId: String, playingUri: String?): SearchSaveResult {
    if (!isAvailable(index)) return SearchSaveResult.FAILED
    // When the stored entry has no video id, it falls back to its YouTube source identity, so
    // older entries still match.
    fun matches(entry: BreakPlaylistEntry) =
      entry.youtube && (entry.uri == uri || entry.videoId == videoId || (entry.videoId.isNullOrBlank() && sourceIdentity(entry.uri, true) == "yt:$videoId"))
    val target = lists[index]
    val alreadyPresent = target.any(::matches)
    val nextTarget = target.toMutableList()
    if (!alreadyPresent) {
      val afterIndex = nextTarget.indexOfFirst { it.uri == playingUri }
      val entry = BreakPlaylistEntry(name, uri, true, sourceKind = "SEARCH_SAVE", videoId = videoId, sourceContext = "youtube-search")
      // Inserts right after the playing entry, or appends when that entry is not in this playlist.
      nextTarget.add(if (afterIndex >= 0) afterIndex + 1 else nextTarget.size, entry)
    }
    val queue = lists[getQueueIndex()]
    // Saving to another playlist takes matching copies out of the queue. Both lists go into the
    // same commit.
    val nextQueue = if (index == getQueueIndex()) queue.toList() else queue.filterNot(::matches)
    val removeFromQueue = index != getQueueIndex() && nextQueue.size != queue.size
    val editor = prefs.edit().putString("p$index", encodeEntries(nextTarget))
    if (removeFromQueue) editor.putString("p${getQueueIndex()}", encodeEntries(nextQueue))
    if (!runCatching { editor.commit() }.getOrDefault(false)) return SearchSaveResult.FAILED
    // In-memory lists change only after the commit succeeds.
    target.clear(); target.addAll(nextTarget)
    if (removeFromQueue) { queue.clear(); queue.addAll(nextQueue) }
    // Listeners hear only about lists whose contents changed.
    if (!alreadyPresent) onPlaylistChanged?.invoke(index)
    if (removeFromQueue) onPlaylistChanged?.invoke(getQueueIndex())
    return if (alreadyPresent) SearchSaveResult.ALREADY_PRESENT else SearchSaveResult.ADDED
  }

  @Synchronized
  fun addUri(
    i: Int,
    name: String,
    uri: String,
    youtube: Boolean,
    sourceKind: String = "EXISTING_SELECTION",
    sourcePlaylistIndex: Int = -1,
    sourceContext: String = "",
  ): Boolean {
    if (!isAvailable(i)) return false
    val target = lists[i]
    // The queue is deduplicated by source identity, so the same source under a different URI is
    // refused there. Other playlists only refuse an exact URI match.
    if (i == getQueueIndex() && target.any { sourceIdentity(it.uri, it.youtube) == sourceIdentity(uri, youtube) }) return false
    if (target.any { it.uri == uri }) return false
    val entry = BreakPlaylistEntry(
      name, uri, youtube,
      sourceKind = sourceKind,
      sourcePlaylistIndex = sourcePlaylistIndex,
      videoId = if (youtube) readYoutubeId(uri) else null,
      sourceContext = sourceContext
    )
    val nextTarget = target.toList() + entry
    // The stored list is written first. The entry is added in memory and listeners are told only
    // after the commit succeeds.
    if (!runCatching { prefs.edit().putString("p$i", encodeEntries(nextTarget)).commit() }.getOrDefault(false)) return false
    target.add(entry); onPlaylistChanged?.invoke(i); onPlaylistEntryAdded?.invoke(i)
    return true
  }

}
