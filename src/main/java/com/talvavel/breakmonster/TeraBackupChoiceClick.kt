/*
 * Adapts a no-argument click callback to toggleChoice with the captured callback, selection and
 * id.
 */
package com.talvavel.breakmonster

private class TeraBackupChoiceClick(
    private val onSelection: (Set<String>) -> Unit,
    private val selected: Set<String>,
    private val id: String
) : () -> Unit {
    override fun invoke() = toggleChoice(onSelection, selected, id)
}
