package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.jellyfin.SubtitleSetup
import java.util.concurrent.CancellationException

/** Installs the subtitle plugin into Jellyfin, reports how that went, then reloads the subtitle setup status.
 *  The user signs the plugin in to their subtitle account from Jellyfin itself.
 */
internal suspend fun setUpSubtitles(
    subtitleSetupNote: MutableState<String?>,
    subtitleSetup: MutableState<SubtitleSetup?>,
) {
    subtitleSetupNote.value = "Setting up..."
    subtitleSetupNote.value =
        try {
            deps.subtitles?.install()
            "Installed - restart Jellyfin, then sign it in to your subtitle account"
        } catch (t: CancellationException) {
            // Rethrown so cancelling the coroutine stops it rather than showing the failure
            // message.
            throw t
        } catch (_: Throwable) {
            "Couldn't set it up. You can install Open Subtitles from your Jellyfin dashboard."
        }
    // Reloaded after success and failure alike.
    subtitleSetup.value = deps.subtitles?.status()
}
