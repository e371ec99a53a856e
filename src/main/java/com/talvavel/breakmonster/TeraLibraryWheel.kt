/*
 * Cloud library popup. A LaunchedEffect keyed on a refresh counter fetches TeraLibraryApi.list(),
 * and the save and rename helpers bump that counter to fetch again. All UI state lives here in
 * remembered MutableStates, which the helper objects receive and write back into. A when block
 * shows one view at a time: the source picker, the save form, the rename form or the wheel itself,
 * in that priority. The loading and status lines are shown under whichever view is active.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The cloud library as a drum wheel: lists the library (again after each successful save or
 * rename), IMPORT hands the chosen item to onImport, RENAME and SAVE ON CF open the admin panels
 * that TeraLibraryWheelFields/RenameButton and TeraLibraryWheelSourcePicker/SaveFields/SaveButton/SaveBackButton draw.
 */
@Composable
fun TeraLibraryWheel(onDismiss: () -> Unit, onImport: (TeraLibraryItem) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context. Only the source picker uses the store.
    val store = remember(context) { BreakPlaylistStore.shared(context) }
    val items = remember { mutableStateOf<List<TeraLibraryItem>>(emptyList()) }
    val current = remember { mutableStateOf<TeraLibraryItem?>(null) }
    val status = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    val renaming = remember { mutableStateOf(false) }
    val renameName = remember { mutableStateOf("") }
    // Shared by the save and rename forms, so a key typed in one is already filled in the other
    // for as long as the popup lives.
    val adminKey = remember { mutableStateOf("") }
    val saveSource = remember { mutableStateOf<Int?>(null) }
    val saveName = remember { mutableStateOf("") }
    val selectSource = remember { mutableStateOf(false) }
    val wheel = rememberLazyListState()
    // Runs on the first composition and again whenever refresh changes.
    LaunchedEffect(refresh.intValue) {
        working.value = true
        try {
            items.value = TeraLibraryApi.list()
            // Keeps the selection only if an equal item is still listed, and clears it otherwise.
            // This stops IMPORT and RENAME from acting on an item that has disappeared.
            current.value = current.value?.takeIf { it in items.value }
        } catch (e: Exception) {
            // On failure, items keeps the previous list and only the message is shown.
            status.value = e.message ?: "Library unavailable"
        } finally {
            working.value = false
        }
    }
    TeraPopup("CLOUD LIBRARY", onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Order matters here. selectSource is checked before saveSource, and the picker clears
            // selectSource once a source is chosen, which moves the popup on to the save form.
            when {
                // The helpers are built again on every recomposition and invoked at once with the
                // trailing ().
                selectSource.value -> TeraLibraryWheelSourcePicker(store, saveSource, saveName, selectSource)()
                saveSource.value != null -> {
                    TeraLibraryWheelSaveFields(saveName, adminKey)()
                    Row {
                        TeraLibraryWheelSaveButton(scope, context, saveSource, working, saveName, adminKey, status, refresh)()
                        TeraLibraryWheelSaveBackButton(saveSource)()
                    }
                }
                renaming.value -> {
                    TeraLibraryWheelFields(renameName, adminKey)()
                    Row {
                        TeraLibraryWheelRenameButton(current.value, scope, renaming, working, renameName, adminKey, status, refresh)()
                        TeraLibraryWheelBackButton(renaming)()
                    }
                }
                else -> {
                    // The 320 dp cap makes the wheel scroll inside the popup instead of growing
                    // it.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), state = wheel) {
                        items(items.value.size) { index ->
                            val item = items.value[index]
                            // The graphicsLayer block is built from the list state and the row
                            // index, so each row's drawing follows the scroll position.
                            TeraRailButton(
                                item.name, { current.value = item },
                                Modifier.fillMaxWidth().graphicsLayer(TeraLibraryWheelGraphicsLayer(wheel, index)),
                                on = current.value == item
                            )
                        }
                    }
                    Row {
                        // Does nothing without a selection. Otherwise it hands the item over and
                        // then closes the popup. flash highlights the button while something is
                        // selected.
                        TeraRailButton("IMPORT", { current.value?.let { onImport(it); onDismiss() } }, flash = current.value != null)
                        TeraRailButton("RENAME", {
                            // Prefills the rename field with the current name before the rename
                            // form opens.
                            current.value?.let { renameName.value = it.name; renaming.value = true }
                        }, flash = current.value != null)
                        TeraRailButton("SAVE ON CF", { selectSource.value = true })
                    }
                }
            }
            // Shown under whichever view is active, including during a save or rename.
            if (working.value) Text(AppLanguage.text("LOADING…"), color = Color.White)
            if (status.value.isNotBlank()) Text(status.value, color = Color.White)
        }
    }
}
