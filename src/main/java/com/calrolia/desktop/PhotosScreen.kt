/*
 * Shows one photo at a time from a list, full screen on black, with a footer holding Close, the
 * name and position, and Previous and Next. The index is Compose state, changed by the arrow keys
 * or the buttons. A new index means a new photo id, which restarts the produceState loader. The
 * loader calls loadPhoto on the IO dispatcher to fetch the item detail, download its image URL and
 * decode it. The Result then decides whether a spinner, the image or an error message is drawn.
 */
package com.calrolia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.photos.PhotoItem
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** The photo viewer over a wall's [reel], from [startIndex]; Left and Right step through it. */
@Composable
fun PhotosScreen(reel: List<PhotoItem>, startIndex: Int, onBack: () -> Unit) {
    // Reset when the reel changes. The start is clamped into range, and an empty reel gives 0,
    // which getOrNull turns into no photo.
    var index by remember(reel) { mutableStateOf(startIndex.coerceIn(0, (reel.size - 1).coerceAtLeast(0))) }
    val photo = reel.getOrNull(index)
    val focus = remember { FocusRequester() }
    // Keyed on the photo id, so each step starts a fresh load and cancels the one before it; a
    // null value means still loading.
    val image by produceState<Result<ImageBitmap>?>(null, photo?.id) {
        // Cleared first, so the old picture gives way to the spinner instead of staying up while
        // the next one loads.
        value = null
        // runCatching turns any load failure into a failed Result, which the Box below shows as a
        // message.
        value = photo?.let { runCatching { loadPhoto(it.id) } }
    }
    // Clamped, so stepping past either end leaves the index unchanged: with 10 photos, Right at
    // index 9 stays at 9.
    fun step(by: Int) {
        index = (index + by).coerceIn(0, (reel.size - 1).coerceAtLeast(0))
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events reach here. Returning true consumes Left and Right, and
                // other keys pass on.
                when (event.key) {
                    Key.DirectionLeft -> { step(-1); true }
                    Key.DirectionRight -> { step(1); true }
                    else -> false
                }
            },
    ) {
        // weight(1f) gives the picture all the height the footer does not take.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val shown = image
            when {
                photo == null -> Text("There are no photos here.", color = CalroliaColors.onInk)
                // A null photo is checked first, because an empty reel never loads anything and
                // would otherwise show a spinner forever.
                shown == null -> CircularProgressIndicator()
                shown.isFailure -> Text("This photo could not be shown.", color = CalroliaColors.onInk)
                else -> Image(shown.getOrThrow(), photo.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("Close") }
            // The counter is 1-based, so index 2 of 10 reads 3 / 10. An empty reel shows neither a
            // name nor a counter.
            Text(
                "${photo?.name.orEmpty()}  ${if (reel.isEmpty()) "" else "${index + 1} / ${reel.size}"}",
                color = CalroliaColors.onInk,
                modifier = Modifier.weight(1f),
            )
            // The enabled flags match the clamp in step, so each button greys out at its end of
            // the reel.
            OutlinedButton(enabled = index > 0, onClick = { step(-1) }) { Text("Previous") }
            OutlinedButton(enabled = index < reel.size - 1, onClick = { step(1) }) { Text("Next") }
        }
    }
    // Focus is requested once, so arrow keys reach onKeyEvent without a click first; a failed
    // request is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** The photo's picture, fetched from the server and decoded. */
private suspend fun loadPhoto(id: String): ImageBitmap = withContext(Dispatchers.IO) {
    // A detail with no image URL throws here, and the runCatching in produceState turns that into
    // the error message.
    val url = deps.catalog.itemDetail(id).imageUrl ?: error("This photo has no picture.")
    // use closes the stream even when reading fails, and the whole image is read into memory
    // before decoding.
    val bytes = URI(url).toURL().openStream().use { it.readBytes() }
    // Skia decodes the encoded bytes, and the result is converted into a Compose bitmap for Image.
    SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}
