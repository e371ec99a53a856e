package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Bundles every argument of one panel call so the runtime can call it again on recomposition.
 * invoke hands them all to recomposeTeraCloudNativePanel, along with the three stored changed
 * masks and the composer and force values it receives.
 */
class TeraCloudNativePanelLambda3(
    private val text: String, private val onSelect: (Int) -> Unit, private val onDismiss: (String) -> Unit, private val onClose: () -> Unit, private val items: List<TeraCloudItem>, private val state: TeraCloudNativeState, private val options: Map<String, List<TeraCloudOption>>, private val onChange: (String) -> Unit, private val phone: Boolean, private val expanded: Boolean, private val label: String, private val onAction: (String) -> Unit, private val onRefresh: () -> Unit, private val onReset: () -> Unit, private val content: @Composable () -> Unit, private val onBack: () -> Unit, private val onNext: () -> Unit, private val onFilter: (Int) -> Unit, private val modifier: Modifier, private val changed: Int, private val changed2: Int, private val changed3: Int,
) : Function2<Composer?, Int?, Unit> {
   override fun invoke(composer: Composer?, force: Int?) {
      recomposeTeraCloudNativePanel(text, onSelect, onDismiss, onClose, items, state, options, onChange, phone, expanded, label, onAction, onRefresh, onReset, content, onBack, onNext, onFilter, modifier, changed, changed2, changed3, composer, force)
   }
}
