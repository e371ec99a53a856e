/*
 * Callable that opens the given local folder through the model when invoked.
 */
package com.talvavel.breakmonster

class OpenFolderAction(
    private val model: BreakMonsterModel,
    private val folder: LocalFolder,
) : Function0<Unit> {
    override fun invoke() {
        model.openFolder(folder)
    }
}
