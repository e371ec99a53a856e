/*
 * Derives selections (toggle, select-all, range), merge, delete and drag members, and new orders
 * after single or multi-item moves, all from a playlist's item order and a pinned set. Pinned
 * items are left out of every selection result, and both reorders refill only the unpinned slots,
 * so pinned items keep their positions.
 */
package com.talvavel.breakmonster

import kotlin.math.max
import kotlin.math.min

object TeraPlaylistSmartSelection {
    const val DELETE_UNDO_SECONDS = 6

    fun editable(order: List<Int>, pinned: Set<Int>): List<Int> = order.filter { it !in pinned }

    fun toggle(selected: Set<Int>, item: Int, order: List<Int>, pinned: Set<Int>): Set<Int> =
        if (item in order && item !in pinned) if (item in selected) selected - item else selected + item else selected

    fun toggleAll(selected: Set<Int>, order: List<Int>, pinned: Set<Int>): Set<Int> {
        val available = editable(order, pinned).toSet()
        // Selects every unpinned item unless all are already selected, in which case it clears the
        // selection. With no unpinned items, the result is empty.
        return if (available.isNotEmpty() && selected.containsAll(available)) emptySet() else available
    }

    fun range(order: List<Int>, anchor: Int, end: Int, pinned: Set<Int>): Set<Int> {
        val first = order.indexOf(anchor)
        val last = order.indexOf(end)
        if (first < 0 || last < 0) return emptySet()
        // The span is inclusive in either direction: for order [5,6,7,8], anchor 8 and end 6 span
        // indices 1..3, giving {6,7,8} minus pinned.
        return order.subList(min(first, last), max(first, last) + 1).filter { it !in pinned }.toSet()
    }

    /**
     * Keeps playlist order, and drops chosen items that are absent from it.
     */
    fun mergeSources(order: List<Int>, chosen: Set<Int>, pinned: Set<Int>): List<Int> =
        order.distinct().filter { it in chosen && it !in pinned }

    fun deleteTargets(order: List<Int>, chosen: Set<Int>, pinned: Set<Int>): List<Int> = mergeSources(order, chosen, pinned)

    fun dragMembers(order: List<Int>, selected: Set<Int>, anchor: Int, pinned: Set<Int>): List<Int> =
        editable(order, pinned).filter { it in selected || it == anchor }

    fun isCompleteMove(original: List<Int>, result: List<Int>): Boolean =
        result.size == original.size &&
            result.distinct().size == result.size &&
            result.toSet() == original.toSet()

    fun reorderMultiple(order: List<Int>, chosen: Set<Int>, over: Int, pinned: Set<Int>): List<Int> {
        val free = editable(order, pinned)
        val moving = free.filter { it in chosen }
        if (moving.isEmpty() || over !in free || over in chosen) return order
        val remaining = free.filterNot { it in chosen }
        // Direction comes from the first moving item only: for free [1,2,3,4,5] and chosen {2,3},
        // over 5 yields [1,4,5,2,3] and over 1 yields [2,3,1,4,5].
        val movingAbove = free.indexOf(over) < free.indexOf(moving.first())
        val anchor = remaining.indexOf(over).takeIf { it >= 0 } ?: return order
        val insertion = (anchor + if (movingAbove) 0 else 1).coerceIn(0, remaining.size)
        val result = remaining.toMutableList().also { it.addAll(insertion, moving) }.iterator()
        // The moving and remaining items together have one entry per unpinned slot, so next()
        // never runs out.
        return order.map { if (it in pinned) it else result.next() }
    }

    fun reorder(order: List<Int>, moving: Int, over: Int, pinned: Set<Int>): List<Int> {
        if (moving in pinned || over in pinned || moving == over) return order
        val free = editable(order, pinned)
        val from = free.indexOf(moving)
        val to = free.indexOf(over)
        if (from < 0 || to < 0) return order
        val result = free.toMutableList().also {
            it.removeAt(from)
            // Inserting at over's old index lands the item after over when moving down and before
            // it when moving up.
            it.add(to, moving)
        }.iterator()
        return order.map { if (it in pinned) it else result.next() }
    }
}
