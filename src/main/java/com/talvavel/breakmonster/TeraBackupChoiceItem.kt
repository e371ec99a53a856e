/*
 * Draws one lazy-list row as a checkbox with a cleaned label and turns taps into a new selection
 * set passed to onSelection. The class holds the item pairs and the current selection, and invoke
 * is called once per row index. It keeps no state of its own, so the caller must store the new set
 * and hand it back as selected.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TeraBackupChoiceItem(
    private val items: List<Pair<String, String>>,
    private val onSelection: (Set<String>) -> Unit,
    private val selected: Set<String>?
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first value is the key kept in the selection and the second is the shown text; index
        // must be within items.
        val (rawToken, rawLabel) = items[index]
        val label = TeraVisibleTitle.clean(rawLabel)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = remember(onSelection, selected, rawToken) {
                    {
                        // Clicking the row toggles this entry in the selection
                        val current = selected.orEmpty()
                        // A null selection counts as empty, so with selected {"a"}, tapping "a"
                        // sends an empty set and tapping "b" sends {"a","b"}.
                        onSelection(if (rawToken in current) current - rawToken else current + rawToken)
                    }
                }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The remember keys rebuild the callback whenever the selection changes, so it never
            // adds to a stale set.
            Checkbox(
                checked = selected?.contains(rawToken) == true,
                onCheckedChange = remember(onSelection, selected, rawToken) {
                    { checked: Boolean ->
                        val current = selected.orEmpty()
                        onSelection(if (checked) current + rawToken else current - rawToken)
                    }
                }
            )
            // Weight 1f gives the label all the width the checkbox leaves.
            Text(text = label, modifier = Modifier.weight(1f), fontSize = 17.sp)
        }
    }
}
