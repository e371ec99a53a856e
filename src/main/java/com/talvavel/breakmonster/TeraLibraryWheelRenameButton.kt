/*
 * Rename action for the selected library item: the button flashes once an item is selected, a
 * non-blank name is typed and the admin key has at least 16 characters, and a click sends the
 * rename on the given coroutine scope. Outcomes are reported only through caller-owned state:
 * working covers the request, status receives a message, and refresh is incremented on success so
 * observers can reload.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeraLibraryWheelRenameButton(
    private val current: TeraLibraryItem?,
    private val scope: CoroutineScope,
    private val renaming: MutableState<Boolean>,
    private val working: MutableState<Boolean>,
    private val renameName: MutableState<String>,
    private val adminKey: MutableState<String>,
    private val status: MutableState<String>,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun invoke() {
        TeraRailButton(
            label = "RENAME",

            onClick = {
                onRenameClick(current, scope, renaming, working, renameName, adminKey, status, refresh)
            },

            flash = (current != null &&
                    renameName.value.isNotBlank() &&
                    adminKey.value.length >= 16)
        )
    }

    private fun onRenameClick(
        current: TeraLibraryItem?,
        scope: CoroutineScope,
        renaming: MutableState<Boolean>,
        working: MutableState<Boolean>,
        renameName: MutableState<String>,
        adminKey: MutableState<String>,
        status: MutableState<String>,
        refresh: MutableIntState
    ) {
        // With no selected item the click does nothing and no state changes.
        val currentItem = current ?: return

        renaming.value = false
        working.value = true

        scope.launch {
            try {

                TeraLibraryApi.rename(
                    key = currentItem.key,
                    title = renameName.value,
                    adminKey = adminKey.value
                )

                status.value = "RENAMED: " + renameName.value
                refresh.intValue = refresh.intValue + 1


            } catch (e: Exception) {
                // Any exception becomes the status text, falling back to a fixed message when it
                // has none.
                status.value = e.message ?: "Rename failed"
            } finally {
                working.value = false
            }
        }
    }
}
