package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Bundles every argument of one panel call so the panel can be composed again with them.
 * invoke hands them all to TeraCloudNativePanel in its parameter order.
 */
class TeraCloudNativePanelContent(
    private val query: String, private val onQueryChange: (String) -> Unit, private val onSearch: (String) -> Unit, private val onVoice: () -> Unit, private val results: List<TeraPlaylistChoice>, private val state: TeraCloudNativeState, private val expandedFilterOptions: Map<Int, List<TeraCloudOption>>, private val onFilterOpen: (Int) -> Unit, private val connecting: Boolean, private val loading: Boolean, private val message: String?, private val onChoose: (Int) -> Unit, private val onClear: () -> Unit, private val onImport: () -> Unit, private val onFilterChange: (Int, String) -> Unit, private val onRetry: () -> Unit, private val onClose: () -> Unit, private val onLibraryImport: (TeraLibraryItem) -> Unit, private val modifier: Modifier,
) {
   @Composable
   operator fun invoke() {
      TeraCloudNativePanel(query, onQueryChange, onSearch, onVoice, results, state, expandedFilterOptions, onFilterOpen, connecting, loading, message, onChoose, onClear, onImport, onFilterChange, onRetry, onClose, onLibraryImport, modifier)
   }
}
