package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TeraCloudNativePanelResults(private val results: List<TeraPlaylistChoice>, private val onChoose: (Int) -> Unit, private val phone: Boolean, private val showResultsPopup: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
   override fun invoke(composer: Composer, changed: Int) {
      // A value of 2 in the low two bits means no input changed; only then may the body be
      // skipped.
      if ((changed and 3) != 2 || !composer.skipping) {
         if (isTraceInProgress()) {
            traceEventStart(-364837221, changed, -1, "com.talvavel.breakmonster.TeraCloudNativePanel.<anonymous> (TeraCloudNativePanel.kt:219)");
         }

         // The list is capped at 480 dp high, with rows 7 dp apart.
         val modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)
         val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(7.dp)
         composer.startReplaceGroup(-1224400529);
         // The list content is rebuilt only when the results instance, onChoose or phone changes.
         // showResultsPopup is not compared, so a new state object alone keeps the old content.
         val invalid = composer.changedInstance(results) or composer.changed(onChoose) or composer.changed(phone)
         val choices = results
         val onChooseIndex = onChoose
         val popupState = showResultsPopup
         val isPhone = phone
         var content = composer.rememberedValue()
         if (invalid || content == Composer.Empty) {
            // Rows are keyed by choice.index, so indices must be unique within results; the lazy
            // list rejects duplicate keys.
            content = { scope: LazyListScope ->
               val key: (TeraPlaylistChoice) -> Any = { it.index }
               val contentType = TeraCloudNativePanel7ItemsDefault1
               scope.items(
                  choices.size,
                  TeraCloudNativePanel7ItemsKey(key, choices),
                  TeraCloudNativePanel7ItemsContentType(contentType, choices),
                  composableLambdaInstance(-632812321, true, TeraCloudNativePanel7ItemContent(choices, onChooseIndex, popupState, isPhone))
               )
            }
            composer.updateRememberedValue(content);
         }
         val listContent = content as LazyListScope.() -> Unit
         composer.endReplaceGroup();
         LazyColumn(modifier, null, null, false, verticalArrangement, null, null, false, listContent, composer, 24582, 238);
         if (isTraceInProgress()) {
            traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
   }

   companion object {
      @JvmStatic
      internal fun readState(state: State<Boolean>): Boolean {
         // Reading the value during composition subscribes the reader to later changes.
         return state.value;
      }
   }
}
