/*
 * Lists search results in a lazy column capped at 480 dp high, with one full-width rail button per
 * choice; clicking a row closes the results popup and reports that choice's index through
 * onChoose.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TeraCloudResultsList(results: List<TeraPlaylistChoice>, onChoose: (Int) -> Unit, phone: Boolean, showResultsPopup: MutableState<Boolean>) {
   val modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)
   val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(7.dp)
   LazyColumn(modifier, verticalArrangement = verticalArrangement) {
      // Rows are keyed by choice.index, so Compose needs these indexes to be unique within
      // results.
      val key: (TeraPlaylistChoice) -> Any = { it.index }
      // Every row reports a null content type, so all rows share one type.
      val contentType = TeraCloudNativePanel7ItemsDefault1
      // The key and content-type adapters look up results by row position.
      items(
         results.size,
         TeraCloudNativePanel7ItemsKey(key, results),
         TeraCloudNativePanel7ItemsContentType(contentType, results)
      ) { index ->
         val choice = results[index]
         // The click handler is rebuilt only when onChoose or the choice changes.
         val onClick = remember(onChoose, choice) { TeraCloudNativePanelChoiceClick(onChoose, choice, showResultsPopup) }
         // Text is 13 sp on phones and 17 sp otherwise, as in the filter option rows.
         TeraRailButton(choice.title, onClick, Modifier.fillMaxWidth(), ink = cloudText, textSize = (if (phone) 13 else 17).sp)
      }
   }
}
