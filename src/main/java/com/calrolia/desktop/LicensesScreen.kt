package com.calrolia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.designsystem.CalroliaColors

/** The software Calrolia is built with and its licences, as the libraries' POMs name them (libVLC and GStreamer: their own notices). */
private val COMPONENTS = listOf(
    "Kotlin and kotlinx libraries" to "Apache License 2.0",
    "Compose Multiplatform and Skiko" to "Apache License 2.0",
    "AndroidX DataStore, Lifecycle, SavedState and Collection" to "Apache License 2.0",
    "Protocol Buffers (in DataStore Preferences)" to "BSD 3-Clause License",
    "kotlin-logging" to "Apache License 2.0",
    "JetBrains Runtime API, JetBrains annotations and JSpecify" to "Apache License 2.0",
    "Jellyfin SDK for Kotlin" to "GNU LGPL 3.0",
    "OkHttp and Okio" to "Apache License 2.0",
    "JNA" to "Apache License 2.0 or GNU LGPL 2.1",
    "libVLC" to "GNU LGPL 2.1",
    "GStreamer and gst1-java-core" to "GNU LGPL 2.1 and GNU LGPL 3.0",
    "Sentry for Java" to "MIT License",
    "SLF4J" to "MIT License",
)

/** Licences and attribution: TMDB's notice when the library's details came from TMDB, then the software used. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    var attribution by remember { mutableStateOf<MetadataAttribution?>(null) }
    LaunchedEffect(Unit) {
        attribution = runCatching { loadMetadataAttribution() }.getOrNull()
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Licenses", style = MaterialTheme.typography.headlineMedium, color = CalroliaColors.onInk)
        }
        if (attribution?.usesTmdb == true) {
            tmdbLogo()
            Text(
                "This product uses the TMDB API but is not endorsed or certified by TMDB.",
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        COMPONENTS.forEach { (name, licence) ->
            Column {
                Text(name, color = CalroliaColors.onInk, style = MaterialTheme.typography.titleMedium)
                Text(licence, color = CalroliaColors.onSurfaceVar, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
