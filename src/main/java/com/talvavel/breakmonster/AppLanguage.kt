/*
 * Translates English UI strings into the chosen language using per-language JSON tables read from
 * assets, and lets the user pick that language. initialize must run first, because it fills the
 * tables and restores the saved choice. resolve then turns that choice into a concrete code, which
 * is held in Compose state so any composable reading current recomposes when it changes. text
 * tries an exact lookup first, then an HTTP suffix split, %s templates, per-line translation and
 * known label prefixes. compact and the choose dialog are built on text, and select persists each
 * new choice.
 */
package com.talvavel.breakmonster

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

object AppLanguage {
    /**
     * Held as Compose state so UI that reads current re-renders when the language changes.
     */
    private val currentState = mutableStateOf("en")

    /**
     * Maps a language code to a table keyed by English source text. There is no "en" table because
     * text returns English input unchanged.
     */
    private var tables: Map<String, Map<String, String>> = emptyMap()
    /**
     * The raw choice, either "auto" or a code, kept apart from the resolved language so the dialog
     * can mark the user's actual pick.
     */
    private var choice = "auto"
    private val supported = setOf("cnr", "en", "de", "it", "es", "fr")

    val current: String get() = currentState.value

    fun initialize(context: Context) {
        // Each asset must be a flat JSON object of source to translation; a missing or malformed
        // file throws out of initialize.
        tables = listOf("cnr", "de", "es", "it", "fr").associateWith { language ->
            val json = context.assets.open("ui-$language.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val data = JSONObject(json)
            data.keys().asSequence().associateWith { data.getString(it) }
        }

        val preferences = context.getSharedPreferences("bm_language", Context.MODE_PRIVATE)
        // On first run nothing is stored, so the choice defaults to "auto".
        choice = preferences.getString("language", "auto") ?: "auto"
        setCurrent(resolve(context, choice))
    }

    fun text(value: String): String {
        val language = current
        if (language == "en") return value
        val table = tables[language] ?: return value
        table[value]?.let { return it }
        // For example, "Download failed (HTTP 404)" translates "Download failed" and keeps " (HTTP
        // 404)" verbatim. The > 0 check means a value starting with the suffix is left alone.
        val errorSeparator = value.indexOf(" (HTTP ")
        if (errorSeparator > 0) {
            val base = value.substring(0, errorSeparator)
            return text(base) + value.substring(errorSeparator)
        }
        // Keys containing %s act as templates: captured parts are carried into the translation.
        for ((source, target) in table) {
            // The first matching template in map iteration order wins. For example, a key "Found
            // %s of %s" matches "Found 3 of 7" with groups "3" and "7", which are placed after
            // each %s of the target in order. The lazy (.+?) groups need at least one character
            // each.
            if (source.contains("%s")) {
                val pattern = "^" +
                    source.split("%s").joinToString("(.+?)") { Regex.escape(it) } +
                    "$"
                val match = Regex(pattern).matchEntire(value)
                if (match != null) {
                    return target.split("%s")
                        .mapIndexed { index, part ->
                            if (index == 0) part else match.groupValues[index] + part
                        }
                        .joinToString("")
                }
            }
        }
        if (value.contains('\n')) {
            // Each line goes back through the whole fallback chain, so lines can match different
            // rules.
            return value.split('\n').joinToString("\n") { text(it) }
        }
        for (prefix in listOf(
            "Installed:",
            "Access:",
            "Updates:",
            "CURRENT VERSION:",
            "NEW VERSION:",
            "WHAT'S NEW:"
        )) {
            // A label such as "Installed: 1.2" gets its prefix looked up in the table, keeps its
            // original whitespace, and has the rest translated recursively.
            if (value.startsWith(prefix)) {
                val remainder = value.removePrefix(prefix)
                val space = remainder.takeWhile { it.isWhitespace() }
                return (table[prefix] ?: prefix) +
                    space +
                    text(remainder.drop(space.length))
            }
        }
        return value
    }

    fun compact(value: String): String {
        val translated = text(value)
        // A translation no longer than the English source is used as is.
        if (translated.length <= value.length) return translated
        val small = when (current) {
            "de" -> mapOf(
                "CLOSE" to "ZU",
                "CANCEL" to "ABBR.",
                "SETTINGS" to "SETUP",
                "HELP / ABOUT" to "HILFE/INFO"
            )
            "es" -> mapOf(
                "CLOSE" to "CERRAR",
                "CANCEL" to "ANULAR",
                "SETTINGS" to "AJUSTES",
                "HELP / ABOUT" to "AYUDA/INFO"
            )
            "fr" -> mapOf(
                "CLOSE" to "FERME",
                "CANCEL" to "ANNUL.",
                "SETTINGS" to "RÉGLAGES",
                "HELP / ABOUT" to "AIDE/INFOS"
            )
            "it" -> mapOf(
                "CLOSE" to "CHIUDI",
                "CANCEL" to "ANNULL",
                "SETTINGS" to "OPZIONI",
                "HELP / ABOUT" to "AIUTO/INFO"
            )
            "cnr" -> mapOf(
                "CLOSE" to "ZATV.",
                "CANCEL" to "OTKAŽI",
                "SETTINGS" to "OPCIJE",
                "HELP / ABOUT" to "POMOĆ/INFO"
            )
            else -> emptyMap()
        }
        // A short label is used only if it fits within the English length. For example, "HELP /
        // ABOUT" has 12 characters and "HILFE/INFO" has 10, so that one is used. Otherwise the
        // English value is returned, not the long translation.
        return small[value]?.takeIf { it.length <= value.length } ?: value
    }

    /**
     * Only the "auto" label is translated; each language is named in its own language.
     */
    fun choices(): List<Pair<String, String>> = listOf(
        "auto" to text("AUTOMATIC"),
        "cnr" to "Crnogorski",
        "en" to "English",
        "de" to "Deutsch",
        "it" to "Italiano",
        "es" to "Español",
        "fr" to "Français"
    )

    fun selectedChoice(): String = choice

    fun select(context: Context, code: String) {
        // Unknown codes are ignored, so the preferences only ever hold listed choices.
        if (choices().none { it.first == code }) return
        choice = code
        context.getSharedPreferences("bm_language", Context.MODE_PRIVATE)
            .edit()
            .putString("language", code)
            .apply()
        // apply writes to disk asynchronously, but the state is updated at once.
        setCurrent(resolve(context, code))
    }

    fun choose(activity: ComponentActivity, onChanged: () -> Unit) {
        val values = choices()
        val labels = values.map { it.second }.toTypedArray()
        val builder = AlertDialog.Builder(activity)
            .setCustomTitle(
                TextView(activity).apply {
                    text = this@AppLanguage.text("LANGUAGE")
                    textSize = 24f
                    setTextColor(Color.WHITE)
                    setPadding(24, 24, 24, 16)
                }
            )
            .setSingleChoiceItems(
                labels,
                values.indexOfFirst { it.first == choice }.coerceAtLeast(0)
            ) { dialog, index ->
                select(activity, values[index].first)
                dialog.dismiss()
                onChanged()
            }
            .setNegativeButton(text("CANCEL"), null)
        val dialog = builder.create()
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        dialog.listView.setBackgroundColor(Color.rgb(6, 38, 25))
        for (index in 0 until dialog.listView.childCount) {
            val row = dialog.listView.getChildAt(index)
            if (row is TextView) {
                row.setTextColor(Color.WHITE)
                row.textSize = 22f
                // Converts 64 dp into pixels for this screen's density.
                row.minHeight = (64 * row.resources.displayMetrics.density).toInt()
            }
        }
        // Rows created later (e.g. while scrolling) get the same styling.
        dialog.listView.setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    if (child is TextView) {
                        child.setTextColor(Color.WHITE)
                        child.textSize = 22f
                        child.minHeight = (64 * child.resources.displayMetrics.density).toInt()
                    }
                }
                override fun onChildViewRemoved(parent: View?, child: View?) = Unit
            }
        )
    }

    private fun resolve(context: Context, value: String): String {
        if (value != "auto") return value.takeIf { it in supported } ?: "en"
        // Only the first locale in the configuration's list is considered.
        val locale = context.resources.configuration.locales[0].language
        return when (locale) {
            "cnr", "sr", "bs", "hr", "sh", "me" -> "cnr"
            "de", "it", "es", "fr" -> locale
            else -> "en"
        }
    }

    private fun setCurrent(value: String) {
        currentState.value = value
    }
}
