package com.calrolia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.Library

/**
 * The home menu: the libraries, Resume and Settings ([menu]); while loading a spinner, and after an
 * error its message, the server rescue card ([onRetry] connects again once it has helped) and Reconnect
 * and Settings. [nowPlaying] names the music playing, if any.
 */
@Composable
internal fun HomeScreen(
    homeState: HomeState,
    menu: List<Library>,
    onOpen: (Library) -> Unit,
    nowPlaying: String?,
    onOpenNowPlaying: () -> Unit,
    onRetry: () -> Unit,
) {
    val first = remember { FocusRequester() }
    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text("Calrolia", style = MaterialTheme.typography.displaySmall, color = CalroliaColors.onInk)
        when (homeState) {
            HomeState.Loading -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Text("Connecting to your server...", color = CalroliaColors.onSurfaceVar)
            }
            is HomeState.Error -> {
                Text(homeState.message, color = CalroliaColors.crimsonBright, style = MaterialTheme.typography.titleMedium)
                serverRescueContent(onRetry)
            }
            is HomeState.Ready -> if (homeState.libraries.isEmpty()) {
                Text("Your server has no libraries yet.", color = CalroliaColors.onSurfaceVar)
            }
        }
        if (nowPlaying != null) {
            OutlinedButton(onClick = onOpenNowPlaying) { Text("Now playing: $nowPlaying") }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            itemsIndexed(menu, key = { _, library -> library.id }) { index, library ->
                Button(
                    onClick = { onOpen(library) },
                    modifier = Modifier.width(360.dp).let { if (index == 0) it.focusRequester(first) else it },
                ) {
                    Text(library.name, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
    // Focus lands on the first entry once the menu is there, so the arrow keys work at once.
    LaunchedEffect(menu.isNotEmpty()) {
        if (menu.isNotEmpty()) runCatching { first.requestFocus() }
    }
}
