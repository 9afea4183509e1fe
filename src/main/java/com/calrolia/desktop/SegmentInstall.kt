package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.jellyfin.SegmentSetup

/**
 * Runs the Intro Skipper plugin install and then re-reads the setup status so the panel
 * reflects it. If the install throws, the user is directed to the Jellyfin dashboard.
 */
internal suspend fun segmentInstall(
    segmentSetupNote: MutableState<String?>,
    segmentSetup: MutableState<SegmentSetup?>,
) {
    // Shown while the install suspends, then replaced by the outcome.
    segmentSetupNote.value = "Setting up..."
    segmentSetupNote.value =
        try {
            deps.segments?.install()
            "Installed - restart Jellyfin, then it works through your library"
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation propagates instead of showing the failure note.
            throw ce
        } catch (_: Throwable) {
            "Couldn't set it up. You can install Intro Skipper from your Jellyfin dashboard."
        }
    // The status re-read runs after either outcome and sits outside the try.
    segmentSetup.value = deps.segments?.status()
}
