package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.detail.DetailScreen
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import kotlinx.coroutines.launch

/**
 * Тело секции «детали»: загрузка деталей элемента и, для папок, всех вложенных;
 * наружу — только навигационные обратные вызовы.
 * Отметку «просмотрено/не» и сброс прогресса с карточки передаёт в репозиторий.
 */
@Composable
fun DetailFlow(
    itemId: String,
    media: MediaRepository,
    onPlay: (id: String, startPositionMs: Long) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on itemId, so opening another item starts from null and an empty list instead of
    // showing the previous item's data.
    var detail by remember(itemId) { mutableStateOf<MediaDetail?>(null) }
    var children by remember(itemId) { mutableStateOf<List<MediaCard>>(emptyList()) }
    LaunchedEffect(itemId) {
        // Ошибки загрузки не роняют секцию.
        runCatching { media.itemDetail(itemId) }.onSuccess { d ->
            // Позицию возобновления уточняем по своей памяти последнего воспроизведения.
            val resumeMs = PlaybackMemos.resolveResume(itemId, d.resumePositionMs)
            // A new copy is made only when the remembered resume position differs from the
            // repository's.
            detail = if (resumeMs != d.resumePositionMs) d.copy(resumePositionMs = resumeMs) else d
            // If loading children fails, the detail still shows with an empty list; non-folders
            // keep the empty list.
            if (d.isFolder) children = runCatching { media.allChildren(itemId) }.getOrElse { emptyList() }
        }
    }
    // Jobs launched here are cancelled when this section leaves the composition.
    val scope = rememberCoroutineScope()
    DetailScreen(
        detail = detail,
        children = children,
        onPlay = { startPositionMs -> onPlay(itemId, startPositionMs) },
        onOpenChild = onOpenChild,
        onBack = onBack,
        onToggleWatched = { watched ->
            scope.launch {
                // Failures are swallowed; the screen gets no signal that marking failed.
                runCatching {
                    val key = itemId
                    if (watched) media.markWatched(key) else media.markUnwatched(key)
                }
            }
        },
        // Сброс прогресса: забываем локальную позицию и очищаем её в репозитории.
        onResetProgress = {
            PlaybackMemos.forget(itemId)
            scope.launch { runCatching { media.clearResume(itemId) } }
        },
    )
}
