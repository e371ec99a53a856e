/*
 * Identifies supported Cambridge Audio streamers from UPnP device description fields and starts a
 * preset named TERAPHON through the preset actions of a UPnP control service. Actions go through a
 * caller-supplied call function that takes an action name and input arguments and returns output
 * arguments by name. capacity and radioList read the preset count and the preset list XML. recall
 * finds the single TERAPHON preset, checks its URL against the live URL and plays it. start works
 * on callbacks instead: it snapshots the presets, saves only if nothing changed since the
 * snapshot, verifies the saved preset, and checks stillCurrent between steps.
 */
package com.talvavel.breakmonster

import org.w3c.dom.Element

object WifiCambridgePresets {

    const val SERVICE_ID = "urn:UuVol-com:service:UuVolControl"

    val actions = setOf("GetNumberOfPresets", "GetPresetList", "PlayPreset")

    enum class Model(val label: String) {
        NP30("Sonata NP30"),
        MINX_XI("Minx Xi"),
        STREAM_MAGIC_6_V1("Stream Magic 6 V1")
    }

    private val np30 = Regex("""\bnp[ -]?30\b""", RegexOption.IGNORE_CASE)
    private val minxXi = Regex("""\bminx[ -]+xi\b""", RegexOption.IGNORE_CASE)
    private val streamMagic6 = Regex("""\bstream[ -]*magic[ -]*6\b""", RegexOption.IGNORE_CASE)
    /**
     * Matches an optional v, ver, version, mk or mark prefix followed by a digit 2 to 9, ii or iii
     * as a whole word, such as "V2", "Mk II" or "-3".
     */
    private val laterRevision =
        Regex(
            """\b(?:v(?:er(?:sion)?)?|mk|mark)?[ -]*(?:[2-9]|ii|iii)\b""",
            RegexOption.IGNORE_CASE
        )

    fun modelOf(
        model: String,
        modelNumber: String,
        friendlyName: String,
        manufacturer: String
    ): Model? {
        // A blank manufacturer does not reject the device; only a non-blank one that lacks
        // "Cambridge Audio" does.
        if (manufacturer.isNotBlank() &&
            !manufacturer.contains("Cambridge Audio", ignoreCase = true)) return null

        // Because model and model number are joined, a pattern can span both, so model "Stream
        // Magic" with number "6" matches streamMagic6.
        val text = "$model $modelNumber"
        return when {
            np30.containsMatchIn(text) -> Model.NP30
            // Generic model names: fall back to the friendly name
            modelNumber.isBlank() &&
                manufacturer.isNotBlank() &&
                (model.isBlank() ||
                    ("(?i)(?:upnp )?(?:network )?(?:music player|media renderer|" +
                        "network player)").toRegex().matches(model)) &&
                np30.containsMatchIn(friendlyName) -> Model.NP30
            minxXi.containsMatchIn(text) -> Model.MINX_XI
            // Later Stream Magic 6 revisions are not supported
            streamMagic6.find(text)?.let {
                // Only the text after the first Stream Magic 6 match is tested, so "Stream Magic 6
                // V2" yields null, while "Stream Magic 6" alone goes on to the next cases.
                laterRevision.containsMatchIn(text.substring(it.range.last + 1))
            } == true -> null
            // The same revision test is applied to the friendly name, but only when the model text
            // already names Stream Magic 6.
            streamMagic6.containsMatchIn(text) &&
                streamMagic6.find(friendlyName)?.let {
                    laterRevision.containsMatchIn(
                        friendlyName.substring(it.range.last + 1)
                    )
                } == true -> null
            streamMagic6.containsMatchIn(text) -> Model.STREAM_MAGIC_6_V1
            else -> null
        }
    }

    data class Station(val name: String, val url: String?)

    enum class Result(val message: String) {
        STARTING("Looking for the TERAPHON preset…"),
        REQUESTED("Starting the TERAPHON preset…"),
        NO_PRESET("Save the TERAPHON preset in Cambridge Web Admin."),
        FULL("All Cambridge preset positions are occupied."),
        URL_CHANGED("Update the TERAPHON preset URL in Cambridge Web Admin."),
        DUPLICATE("More than one TERAPHON preset was found. Select the correct one on Cambridge."),
        UNSUPPORTED("Automatic preset playback is unavailable. Use the Cambridge preset controls."),
        WRITE_FAILED("Cambridge did not confirm the TERAPHON preset. Use the preset controls."),
        NO_AUDIO("Cambridge did not open the live stream. Check the saved preset URL.")
    }

    fun capacity(
        call: (String, Array<Pair<String, String>>) -> Map<String, String>
    ): Int? {
        // A missing or non-numeric value gives null, and counts outside 0..100 also give null: "
        // 20 " gives 20, "120" gives null.
        val count = call("GetNumberOfPresets", emptyArray())[
            "RetNumberOfPresetsValue"
        ]?.trim()?.toIntOrNull() ?: return null
        return count.takeIf { it in 0..100 }
    }

    private fun radioList(
        count: Int,
        call: (String, Array<Pair<String, String>>) -> Map<String, String>
    ): org.w3c.dom.Element? {
        // Requests positions 1 through count inclusive and gives null when the output has no
        // RetPresetListXML.
        val xml = call(
            "GetPresetList",
            arrayOf("Start" to "1", "End" to count.toString())
        )["RetPresetListXML"] ?: return null
        return WifiUpnpXml.parse(xml).documentElement
    }

    // True when every listed preset has a blank title and no URL.
    fun radioListEmpty(
        count: Int,
        call: (String, Array<Pair<String, String>>) -> Map<String, String>
    ): Boolean {
        val root = radioList(count, call) ?: return false
        val presets = root.getElementsByTagNameNS("*", "preset")
        for (i in 0 until presets.length) {
            val preset = presets.item(i) as Element
            val title =
                preset.getElementsByTagNameNS("*", "title").item(0)?.textContent
            val url = preset.getElementsByTagNameNS("*", "url").item(0)?.textContent
            // A preset with no title element counts as not empty. If no list is returned the
            // result is false, but a list with zero presets gives true.
            if (title == null || title.isNotBlank() || !url.isNullOrBlank()) return false
        }
        return true
    }

    /**
     * retryPosition is set only when an existing preset with an unknown URL was played without
     * saving, so the caller can retry at that position.
     */
    data class Attempt(val result: Result, val retryPosition: Int? = null)

    fun start(
        liveUrl: String,
        capacity: Int,
        read: () -> Map<Int, Station>,
        save: (Int) -> Unit,
        play: (Int) -> Unit,
        stillCurrent: () -> Boolean,
        retryPosition: Int? = null,
        initial: Map<Int, Station>? = null,
        forceDeploy: Boolean = false
    ): Attempt {
        if (!stillCurrent()) return Attempt(Result.UNSUPPORTED)
        /**
         * initial becomes the snapshot that a fresh read must equal before any save.
         */
        val preflight = initial ?: read()
        val teraphon = preflight
            .filterValues { it.name.equals("TERAPHON", ignoreCase = true) }
        if (teraphon.size > 1) return Attempt(Result.DUPLICATE)
        val existing = teraphon.entries.singleOrNull()
        /**
         * On a retry, TERAPHON must still be at the retried position; if it is missing or has
         * moved, the attempt fails.
         */
        if (retryPosition != null && existing?.key != retryPosition) {
            return Attempt(Result.WRITE_FAILED)
        }
        /**
         * Reuses the existing position, else the lowest free one. With capacity 3 and presets at 1
         * and 3, position 2 is chosen; capacity 0 gives FULL.
         */
        val position = existing?.key
            ?: (1..capacity).firstOrNull { it !in preflight } ?: return Attempt(Result.FULL)
        val url = existing?.value?.url
        /**
         * An existing preset whose URL matches, or whose URL is null on a first attempt, is played
         * as is without rewriting.
         */
        val deploy = forceDeploy || existing == null ||
            (url != null && url != liveUrl) || retryPosition != null && url == null
        if (deploy) {
            // Any change since the snapshot aborts the attempt rather than overwriting a preset.
            if (!stillCurrent() || read() != preflight || !stillCurrent()) {
                return Attempt(Result.WRITE_FAILED)
            }
            save(position)
            if (!stillCurrent()) return Attempt(Result.WRITE_FAILED)
            val saved = read()[position]
            // Verification needs the exact name "TERAPHON", although the lookup ignores case. A
            // null saved URL is accepted.
            if (saved?.name != "TERAPHON" || saved.url != null && saved.url != liveUrl
            ) return Attempt(Result.WRITE_FAILED)
        } else if (!stillCurrent() || read()[position] != existing?.value) {
            return Attempt(Result.WRITE_FAILED)
        }
        if (!stillCurrent()) return Attempt(Result.UNSUPPORTED)
        play(position)
        // An existing preset with an unknown URL can be retried at the same position
        return Attempt(Result.REQUESTED, position.takeIf { !deploy && url == null })
    }

    fun recall(
        liveUrl: String,
        call: (String, Array<Pair<String, String>>) -> Map<String, String>,
        stillCurrent: () -> Boolean
    ): Result {
        check(stillCurrent())
        val capacity = capacity(call) ?: return Result.UNSUPPORTED
        // A reported capacity of 0 still requests one position.
        val positions = capacity.coerceAtLeast(1)
        check(stillCurrent())
        val root = radioList(positions, call) ?: return Result.UNSUPPORTED
        val presets = root.getElementsByTagNameNS("*", "preset")
        val stations = mutableMapOf<Int, Pair<String, String>>()
        for (i in 0 until presets.length) {
            val preset = presets.item(i) as Element
            val position =
                preset.getAttribute("id").toIntOrNull() ?: return Result.UNSUPPORTED
            // A non-numeric or out-of-range id, a missing title or a repeated id all give
            // UNSUPPORTED.
            if (position !in 1..positions) return Result.UNSUPPORTED
            val name = preset.getElementsByTagNameNS("*", "title").item(0)
                ?.textContent?.trim() ?: return Result.UNSUPPORTED
            val url = preset.getElementsByTagNameNS("*", "url").item(0)
                ?.textContent?.trim().orEmpty()
            if (stations.put(position, name to url) != null) return Result.UNSUPPORTED
        }
        val teraphon = stations.filterValues { it.first.equals("TERAPHON", ignoreCase = true) }
        if (teraphon.size > 1) return Result.DUPLICATE
        // Without TERAPHON, a list shorter than the positions or with any blank title means a slot
        // is free (NO_PRESET); otherwise every slot is taken (FULL).
        val position =
            teraphon.entries.singleOrNull() ?: run {
                if (stations.size != positions) return Result.NO_PRESET
                if (stations.values.any { it.first.isBlank() }) return Result.NO_PRESET
                return Result.FULL
            }
        val url = position.value.second
        // An empty or missing URL is treated as unknown and played; only a different non-empty URL
        // blocks playback.
        if (url.isNotEmpty() && url != liveUrl) return Result.URL_CHANGED
        check(stillCurrent())
        // The PlayPreset output is not inspected; sending the action is reported as REQUESTED.
        call("PlayPreset", arrayOf("NewPresetNumberValue" to position.key.toString()))
        return Result.REQUESTED
    }
}
