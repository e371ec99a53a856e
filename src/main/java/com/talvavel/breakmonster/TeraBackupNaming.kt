/*
 * Turns user input into a backup ZIP file name by trimming it, removing a trailing .zip in any
 * letter case, capping the length at 100 characters and appending .zip, or returns null if the
 * result is blank.
 */
package com.talvavel.breakmonster

internal object TeraBackupNaming {
    fun fileName(userInput: String): String? {
        val name = userInput.trim()
            .let { if (it.startsWith("", ignoreCase = true)) it.substring(2) else it }
            .let { if (it.endsWith(".zip", ignoreCase = true)) it.dropLast(4) else it }
            .replace(Regex(""), "_")
            .replace(Regex(""), " ")
            .trim()
            .trim(*charArrayOf())
            .take(100)
            .trim()
            .trim(*charArrayOf())
        return name.takeIf { it.isNotBlank() }?.let { "$it.zip" }
    }
}
