/*
 * Click handler for a result row: it hides the results popup first, then passes the choice's index
 * to onChoose.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal class TeraCloudNativePanelChoiceClick(private val onChoose: (Int) -> Unit, private val choice: TeraPlaylistChoice, private val showResultsPopup: MutableState<Boolean>) : Function0<Unit> {
   override fun invoke() {
      showResultsPopup.value = false
      onChoose.invoke(choice.index);
   }
}
