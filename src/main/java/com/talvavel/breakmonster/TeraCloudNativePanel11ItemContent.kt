/*
 * Draws the option at index as a full-width rail button whose click, built by
 * TeraCloudNativePanelOptionClick, reports the option's value through onFilterChange; selected
 * options use the accent ink.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun TeraCloudOptionItem(items: List<TeraCloudOption>, selected: Set<String>, onFilterChange: (Int, String) -> Unit, selectedFilter: TeraCloudFilter, phone: Boolean, openFilterIndex: MutableState<Int?>, index: Int) {
   val option: TeraCloudOption = items.get(index)
   // Matching is by value, so options that share a value highlight together.
   val isSelected: Boolean = selected.contains(option.value)
   val title = option.title
   // Rebuilt only when one of these three keys changes; openFilterIndex is not a key.
   val onClick = remember(onFilterChange, selectedFilter, option) {
      TeraCloudNativePanelOptionClick(onFilterChange, selectedFilter, option, openFilterIndex)
   }
   TeraRailButton(
      title,
      onClick,
      Modifier.fillMaxWidth(),
      isSelected,
      ink = if (isSelected) cloudAccent else cloudText,
      textSize = (if (phone) 13 else 17).sp
   )
}
