package com.talvavel.breakmonster

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class TeraCloudNativePanel11ItemContent(private val items: List<TeraCloudOption>, private val selected: Set<String>, private val onFilterChange: (Int, String) -> Unit, private val selectedFilter: TeraCloudFilter, private val phone: Boolean, private val openFilterIndex: MutableState<Int?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
   override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
      var dirty = changed
      sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
      // If the caller left bits 1-2 unset, ask the composer whether the scope changed: 4 means
      // changed, 2 means the same.
      if ((changed and 6) == 0) {
         dirty = dirty or (if (composer.changed(scope)) 4 else 2);
      }

      // Bits 4-5 do the same for the index: 32 means changed, 16 means the same.
      if ((changed and 48) == 0) {
         dirty = dirty or (if (composer.changed(index)) 32 else 16);
      }

      // Skip only when neither the scope nor the index changed and recomposition may be skipped
      if ((dirty and 147) != 146 || !composer.skipping) {
         if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
         }

         val option: TeraCloudOption = items.get(index)
         composer.startReplaceGroup(-674101252);
         val isSelected: Boolean = selected.contains(option.value)
         val title = option.title
         composer.startReplaceGroup(-1224400529);
         // The click handler is rebuilt when the callback, the filter instance or the option
         // changes. Otherwise the remembered one is reused, so the button keeps a stable lambda.
         val invalid = composer.changed(onFilterChange) or composer.changedInstance(selectedFilter) or composer.changed(option)
         var onClick = composer.rememberedValue()
         if (invalid || onClick == Composer.Empty) {
            onClick = TeraCloudNativePanelOptionClick(onFilterChange, selectedFilter, option, openFilterIndex)
            composer.updateRememberedValue(onClick);
         }
         val function = onClick as () -> Unit
         composer.endReplaceGroup();
         // Selected rows use the accent colour, others the plain text colour. Text is 13 sp on
         // phones and 17 sp otherwise.
         TeraRailButton(
            title,
            function,
            Modifier.fillMaxWidth(),
            isSelected,
            false,
            if (isSelected) cloudAccent else cloudText,
            (if (phone) 13 else 17).sp,
            null,
            0.0f,
            0,
            0L,
            false,
            false,
            null,
            0.0f,
            false,
            false,
            composer,
            384,
            0,
            130960
         )
         composer.endReplaceGroup();
         if (isTraceInProgress()) {
            traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
   }
}
