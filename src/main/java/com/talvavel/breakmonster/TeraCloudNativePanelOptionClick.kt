/*
 * Click handler for a filter option: it sends the filter's domIndex and the option's value to
 * onFilterChange, then may close the open option list.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal class TeraCloudNativePanelOptionClick(private val onFilterChange: (Int, String) -> Unit, private val selectedFilter: TeraCloudFilter, private val option: TeraCloudOption, private val openFilterIndex: MutableState<Int?>) : Function0<Unit> {
   override fun invoke() {
      onFilterChange.invoke(selectedFilter.domIndex, option.value);
      // Country filters close their option list after a choice
      if (isCountry(selectedFilter)) {
         openFilterIndex.value = null
      }
   }
}
