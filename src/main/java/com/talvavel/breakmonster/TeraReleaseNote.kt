/*
 * Holds one release's note lines per language, returning English when the requested language is
 * absent.
 */
package com.talvavel.breakmonster

data class TeraReleaseNote(
    val code: Long,
    private val translations: Map<String, List<String>>,
) {
    fun lines(language: String): List<String> =
        translations[language] ?: translations.getValue("en")
}
