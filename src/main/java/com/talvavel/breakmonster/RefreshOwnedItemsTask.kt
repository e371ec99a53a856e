/*
 * Reloads the model's owned items, then increments refreshSerial after that call returns.
 */
package com.talvavel.breakmonster

class RefreshOwnedItemsTask(private val model: BreakMonsterModel) {
    fun run() {
        model.refreshOwnedItems()
        model.refreshSerial += 1
    }
}
