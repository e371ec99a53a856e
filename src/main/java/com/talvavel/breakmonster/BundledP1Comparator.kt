/*
 * Orders break items by whether the file name matches the welcome song's name, ignoring case, and
 * treats every other pair as equal.
 */
package com.talvavel.breakmonster

import java.util.Comparator

// Puts the bundled welcome song ahead of every other item.
class BundledP1Comparator<T> : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // Each side maps to 0 on a match and 1 otherwise, so only a match changes order. A null or
        // non-BreakItem argument makes the cast throw.
        return compareValues(
            (
                if (!(o as BreakItem).file.name.equals(
                        "BRAKE MONSTER WELCOME SONG.mp3",
                        ignoreCase = true
                    )
                ) 1 else 0
                ),
            (
                if (!(o1 as BreakItem).file.name.equals(
                        "BRAKE MONSTER WELCOME SONG.mp3",
                        ignoreCase = true
                    )
                ) 1 else 0
                )
        )
    }
}
