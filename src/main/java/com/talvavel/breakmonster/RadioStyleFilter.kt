/*
 * Maps five style buttons to upper-case genre tags and tests pipe-separated genre strings against
 * the selected button.
 */
package com.talvavel.breakmonster

import java.util.Locale

object RadioStyleFilter {
    val buttons = listOf("POP", "ROCK", "JAZZ", "DANCE", "R&B")
    private val tags = mapOf(
        "POP" to setOf("POP", "OLDIES", "GREEK POP", "JPOP", "GREEK HITS", "90S", "00S", "EASY LISTENING", "RETRO"),
        "ROCK" to setOf("ROCK", "ALTERNATIVE", "INDIE", "PROGRESSIVE ROCK", "CLASSIC ROCK", "PUNK ROCK", "THRASH METAL", "FRANK ZAPPA"),
        "JAZZ" to setOf("JAZZ", "SMOOTH JAZZ", "BLUES"),
        "DANCE" to setOf("DANCE", "ELECTRONIC", "HOUSE", "ELECTRO", "DISCO", "TECHNO", "EURODANCE", "TRANCE"),
        "R&B" to setOf("R&B", "RNB", "SOUL", "FUNK")
    )

    /**
     * "Smooth Jazz|Blues" splits into "SMOOTH JAZZ" and "BLUES", which match JAZZ; an unknown
     * selection other than ALL matches nothing.
     */
    fun matches(genre: String, selected: String): Boolean =
        selected == "ALL" || genre.uppercase(Locale.ROOT).split('|').any { it.trim() in tags[selected].orEmpty() }

    /**
     * Tapping the active button clears the filter back to ALL.
     */
    fun toggle(current: String, tapped: String): String = if (current == tapped) "ALL" else tapped
}
