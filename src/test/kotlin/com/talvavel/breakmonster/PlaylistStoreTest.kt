package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PlaylistStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun names(store: BreakPlaylistStore, index: Int) = store.lists[index].map { it.name }

    @Test
    fun playlistsSurviveANewStore() {
        val store = BreakPlaylistStore(context)
        // A fresh store holds the seeded WELCOME references, the QUEUE and WEB SAVES.
        assertEquals(listOf(true, true), store.lists[0].map { it.youtube })
        assertEquals("WEB SAVES", store.displayName(store.webSavesIndex))
        val rock = store.create("Rock")
        val jazz = checkNotNull(store.createUnique("rock"))
        assertEquals("rock (2)", store.displayName(jazz))
        store.rename(jazz, "Jazz")
        store.addUri(rock, "A", "file:///music/a.mp3", false)
        store.addUri(rock, "B", "file:///music/b.mp3", false)
        assertFalse(store.addUri(rock, "A again", "file:///music/a.mp3", false))
        store.addUri(jazz, "C", "file:///music/c.mp3", false)
        store.move(rock, 0, 1)
        val temp = store.create("Temp")
        assertTrue(store.delete(temp))
        assertFalse(store.delete(store.queueIndex))
        val mix = checkNotNull(store.mergeAsNew(listOf(rock, jazz), "Mix"))
        // A name clash and a merge of one playlist are refused.
        val x = store.create("X")
        store.addUri(x, "D", "file:///music/d.mp3", false)
        assertNull(store.mergeAsNew(listOf(x, store.create("Y")), "mix"))
        assertNull(store.mergeAsNew(listOf(mix), "Other"))
        assertFalse(runBlocking { store.seedBundledDecadePlaylists() })

        val reopened = BreakPlaylistStore(context)
        assertEquals("Mix", reopened.displayName(mix))
        assertEquals(listOf("B", "A", "C"), names(reopened, mix))
        assertFalse(reopened.isAvailable(rock) || reopened.isAvailable(jazz) || reopened.isAvailable(temp))
        val decade = reopened.availableIndices().single { reopened.displayName(it) == "1960s BREAKS" }
        assertEquals(3, reopened.lists[decade].count { it.youtube && it.videoId?.length == 11 })
        assertEquals(reopened.lists[decade][0].videoId, reopened.youtubeIdForUri(reopened.lists[decade][0].uri))
        assertTrue(runBlocking { reopened.seedBundledDecadePlaylists() })
    }

    @Test
    fun queueStarToggleAndMoves() {
        val store = BreakPlaylistStore(context)
        val queue = store.queueIndex
        val target = store.create("Target")
        val song = BreakPlaylistEntry("Song", "file:///music/song.mp3", false)
        assertTrue(runBlocking { store.setStarQueueEntry(song, true, null, false) })
        assertTrue(runBlocking { store.setStarQueueEntry(song, true, null, false) })
        assertEquals(1, store.lists[queue].size)
        assertFalse(store.toggleQueueEntry(song))
        assertFalse(store.isInQueue(song.uri))
        assertTrue(store.toggleQueueEntry(song))
        assertTrue(runBlocking { store.addEntries(queue, listOf(song, song.copy(uri = "file:///music/two.mp3"))) })
        assertEquals(2, store.lists[queue].size)
        assertTrue(store.moveEntryTo(queue, target, song.uri))
        assertFalse(store.moveEntryTo(target, target, song.uri))
        assertEquals(1, store.moveEntriesTo(queue, target, setOf("file:///music/two.mp3")))
        assertEquals(listOf("Song", "Song"), names(BreakPlaylistStore(context), target))
        // An empty queue can't be saved as a playlist.
        assertNull(store.saveQueueAsPlaylist("Saved"))
        assertTrue(store.moveRelative(target, song.uri, "file:///music/two.mp3", after = true))
        assertEquals(listOf("file:///music/two.mp3", song.uri), store.lists[target].map { it.uri })
    }

    @Test
    fun backupSnapshotRestoresAllOrSelected() {
        val store = BreakPlaylistStore(context)
        val rock = store.create("Rock")
        store.addUri(rock, "A", "file:///music/a.mp3", false)
        val snapshot = store.backupSnapshot()
        val partial = store.backupSnapshot(setOf(rock))
        assertThrows(IllegalArgumentException::class.java) { store.backupSnapshot(emptySet()) }
        store.delete(rock)
        store.restoreBackup(snapshot)
        assertEquals(listOf("A"), names(BreakPlaylistStore(context), rock))
        val id = partial.getJSONArray("playlists").getJSONObject(0).getString("id")
        val slot = store.restoreSelectedBackup(partial, setOf(id))
        assertEquals("Rock (2)", store.displayName(slot))
        assertEquals(listOf("A"), names(BreakPlaylistStore(context), slot))
        assertThrows(IllegalArgumentException::class.java) { store.restoreSelectedBackup(partial, emptySet()) }
        assertThrows(IllegalArgumentException::class.java) { store.restoreSelectedBackup(partial, setOf("absent")) }
    }

    @Test
    fun bmqReferenceRoundTrip() {
        val file = File(context.filesDir, "refs/song.bmq")
        BmqCodec.atomicWrite(file, BmqCodec.encode("https://youtu.be/Ab3_-xYz012"))
        assertEquals("Ab3_-xYz012", BmqCodec.readReference(context, Uri.fromFile(file)))
        assertThrows(IllegalArgumentException::class.java) { BmqCodec.encode("not a video") }
        assertThrows(FileNotFoundException::class.java) { BmqCodec.readReference(context, Uri.fromFile(File(file.parentFile, "gone.bmq"))) }
    }

    @Test
    fun radioFavoritesAndCountryPinsRoundTrip() {
        val favorites = RadioFavoritesStore.shared(context)
        val station = FlacRadioCatalog.load(context).first()
        favorites.add(station)
        favorites.add(RadioStation("x", "Not http", "ftp://radio.example/x"))
        val savedFavorites = favorites.toJson()
        favorites.remove(station.url)
        favorites.restore(savedFavorites)
        assertEquals(listOf(station), favorites.entries.toList())
        assertTrue(isFlacRadioStation(context, station.url))
        val pins = RadioCountryPinsStore.shared(context)
        pins.restore(JSONArray())
        pins.toggle("FR"); pins.toggle("DE"); pins.toggle("ZZ")
        val savedPins = pins.toJson()
        pins.toggle("FR")
        pins.restore(savedPins)
        assertEquals(listOf("FR", "DE"), pins.orderedCountries().take(2).map { it.code })
    }

    @Test
    fun billboardInstallListsBundledYears() {
        assertTrue(BillboardHiddenInstall(context).install())
        assertTrue(BillboardHiddenCatalog.isInstalled(context))
        val directory = File(context.filesDir, "hidden_billboard_years")
        assertEquals((1959..2026).map { "BILLBOARD_TOP_100_$it.json" }.toSet(), directory.list()!!.filter { it.endsWith(".json") }.toSet())
        assertEquals(100, File(directory, "bmq").list()!!.size)
        val top = BillboardHiddenCatalog.readTracks(context, 2026).first()
        assertEquals(top.bundledVideoId, BmqCodec.readReference(context, Uri.fromFile(File(directory, "bmq/BILLBOARD_2026_001.bmq"))))
        assertEquals(setOf(1959, 1984, 2000, 2026), BillboardHiddenCatalog.searchEntries(context).map { it.year }.toSet())
    }

    @Test
    fun foreignZipIsRefusedAndBundledNotesParse() {
        val zip = File(context.cacheDir, "other.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("song.mp3")); it.write(1); it.closeEntry() }
        assertThrows(PlaylistBackup.UnsupportedFormat::class.java) { PlaylistBackup.inspectArchive(zip) }
        val notes = context.assets.open("update_notes.json").use { it.readBytes() }
        assertNotNull(TeraReleaseHistory.parse(notes, 2_480_000, BuildConfig.VERSION_CODE.toLong()).single())
    }
}
