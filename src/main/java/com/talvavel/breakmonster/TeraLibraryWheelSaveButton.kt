/*
 * Renders the button that uploads the playlist whose index is in saveSource through
 * TeraLibraryApi.publish. A click takes that index, clears saveSource and sets working, then
 * starts a coroutine in scope. The coroutine writes either the saved song count or an error
 * message into status. It lowers working in every outcome, and only a successful save bumps
 * refresh.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeraLibraryWheelSaveButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val saveSource: MutableState<Int?>,
    private val working: MutableState<Boolean>,
    private val saveName: MutableState<String>,
    private val adminKey: MutableState<String>,
    private val status: MutableState<String>,
    private val refresh: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                    // flash is true only for a non-blank save name and an admin key of at least 16
                    // characters; onClick itself tests neither.
                    TeraRailButton(
                        label = "SAVE ON CF",
                        flash = saveName.value.isNotBlank() && adminKey.value.length >= 16,
                        onClick = {
                        val index = saveSource.value ?: return@TeraRailButton
                        saveSource.value = null; working.value = true
                        scope.launch {
                            try {
                                // The index is captured at click time, but saveName and adminKey
                                // are read only when the coroutine runs.
                                val count = TeraLibraryApi.publish(context, index, saveName.value, adminKey.value)
                                status.value = "SAVED $count SONGS TO CLOUDFLARE"
                                refresh.intValue += 1
                            } catch (e: Exception) {
                                status.value = e.message ?: "Save failed"
                            } finally {
                                working.value = false
                            }
                        }
                    })

    }
}
