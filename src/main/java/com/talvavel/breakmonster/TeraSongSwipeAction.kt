/*
 * The result of a swipe gesture, either no action or removing the item.
 */
package com.talvavel.breakmonster

enum class TeraSongSwipeAction { NONE, REMOVE }
