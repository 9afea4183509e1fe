package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * Says that this PC may still expose [ports] to the internet, with [detail] from the last check,
 * and offers Try again ([onRetry]) while no retry is [busy]. Nothing shows while no port is open.
 */
@Composable
fun ExposureBanner(
    ports: Set<String>,
    detail: String,
    busy: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (ports.isEmpty()) return
    Row(
        modifier = modifier
            .widthIn(max = 720.dp)
            .background(CalroliaColors.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "This PC may still be reachable from the internet on port ${ports.sorted().joinToString(", ")}.",
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.titleSmall,
            )
            if (detail.isNotBlank()) {
                Text(detail, color = CalroliaColors.onSurfaceVar, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Button(onClick = onRetry, enabled = !busy) { Text(if (busy) "Trying..." else "Try again") }
    }
}
