package com.talvavel.breakmonster

/**
 * Adapts a Boolean change callback to toggleChoice; the checked value passed in is ignored.
 */
private class TeraBackupChoiceToggle(
    private val onSelection: (Set<String>) -> Unit,
    private val selected: Set<String>,
    private val id: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = toggleChoice(onSelection, selected, id)
}
