/*
 * Removes every word containing "video", in any case, from a title. It then drops bracket pairs
 * left empty and tidies the spacing inside brackets.
 */
package com.talvavel.breakmonster

object TeraVisibleTitle {

    private val videoToken = Regex(
        """(?iu)(?<![\p{L}\p{N}])[\p{L}\p{N}_-]*video[\p{L}\p{N}_-]*(?![\p{L}\p{N}])"""
    )
    private val emptyPair = Regex("""\(\s*\)|\[\s*\]|\{\s*\}""")
    private val whitespace = Regex("""\s{2,}""")

    /**
     * Example: "Song (video)" becomes "Song ( )", then "Song  ", and trimming yields "Song". A
     * title left blank becomes "♫".
     */
    fun clean(original: String): String = original
        .replace(videoToken, " ")
        .replace(emptyPair, " ")
        .replace(whitespace, " ")
        .replace(Regex("""\s+\)"""), ")")
        .replace(Regex("""\s+\]"""), "]")
        .replace(Regex("""\s+\}"""), "}")
        .replace(Regex("""\(\s+"""), "(")
        .replace(Regex("""\[\s+"""), "[")
        .replace(Regex("""\{\s+"""), "{")
        .trim(' ', '-', '|', ':', '·', ',')
        .ifBlank { "♫" }
}
