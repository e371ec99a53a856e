/*
 * Chooses the next list index from the loop and repeat flags and an eligibility test, returning -1
 * when nothing qualifies.
 */
package com.talvavel.breakmonster

internal object TeraRepeatPolicy {
    fun next(
        size: Int,
        current: Int,
        loopList: Boolean,
        repeatOne: Boolean,
        repeatLast: Boolean,
        eligible: (Int) -> Boolean,
    ): Int {
        if (size <= 0) return -1
        if (current in 0 until size && eligible(current) &&
            (repeatOne || (loopList && repeatLast && current == size - 1))
        ) return current
        // Walk forward from the current index, wrapping around only when looping.
        for (offset in 1..size) {
            val candidate = current + offset
            if (!loopList && candidate >= size) return -1
            val index = ((candidate % size) + size) % size
            // With more than one item, the scan never lands back on the current index; with size 1
            // and looping, index 0 can follow itself.
            if (size > 1 && index == current) continue
            if (eligible(index)) return index
        }
        return -1
    }
}
