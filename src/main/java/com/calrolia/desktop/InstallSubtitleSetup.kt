/*
 * Installs the Open Subtitles plugin through deps.subtitles and reports progress in two Compose
 * states: the note shows a busy message, then a success or fallback message, and afterwards the
 * setup status is read back so the UI reflects the server.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.jellyfin.SubtitleSetup
import java.util.concurrent.CancellationException

/** Installs Open Subtitles on the Jellyfin server, then refreshes its setup status. */
suspend fun installSubtitleSetup(
    subtitleSetupNote: MutableState<String>,
    subtitleSetup: MutableState<SubtitleSetup?>,
) {
    setSubtitleSetupNote(subtitleSetupNote, "Setting up...")
    setSubtitleSetupNote(
        subtitleSetupNote,
        try {
            deps.subtitles?.install()
            "Installed - restart Jellyfin, then sign it in to your subtitle account"
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than being reported as a
            // failed install.
            throw cancelled
        } catch (_: Throwable) {
            "Couldn't set it up. You can install Open Subtitles from your Jellyfin dashboard."
        },
    )
    // The status is read after either outcome and outside the try, so a failure here reaches the
    // caller; with no deps.subtitles it becomes null.
    setSubtitleSetup(subtitleSetup, deps.subtitles?.status())
}

private fun setSubtitleSetupNote(subtitleSetupNote: MutableState<String>, value: String) {
    subtitleSetupNote.value = value
}

private fun setSubtitleSetup(subtitleSetup: MutableState<SubtitleSetup?>, value: SubtitleSetup?) {
    subtitleSetup.value = value
}
