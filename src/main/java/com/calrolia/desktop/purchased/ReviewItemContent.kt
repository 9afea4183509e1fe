/*
 * Renders one import candidate as a row of a lazy list. The composable reads the candidate at
 * index, shows its title and note, and offers a button that reports the candidate's key to onRule.
 * The list and callback are fixed at construction, so index must address the same items the lazy
 * list was built from.
 */
package com.calrolia.desktop.purchased

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.purchased.ingest.PurchasedImport

private class ReviewItemContent(
    private val items: List<PurchasedImport.Candidate>,
    private val onRule: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws here, before anything is drawn.
        val c = items[index]
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(CalroliaColors.surface).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text column take whatever width the button leaves.
            Column(Modifier.weight(1f)) {
                Text(c.title, color = CalroliaColors.silver, style = MaterialTheme.typography.bodyMedium)
                Text(c.note, color = CalroliaColors.silverDim, style =
                    MaterialTheme.typography.bodySmall)
            }
            // The flag is always true here; this row never sends false.
            TextButton(onClick = { onRule(c.key, true) }) {
                Text("Add rule")
            }
        }
    }
}
