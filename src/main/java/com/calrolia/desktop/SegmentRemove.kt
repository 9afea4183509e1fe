package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.jellyfin.SegmentSetup

/**
 * Removes Intro Skipper and then re-reads the setup status so the panel reflects the change.
 * If the removal throws, the user is directed to the Jellyfin dashboard.
 */
internal suspend fun segmentRemove(
    segmentSetupNote: MutableState<String?>,
    segmentSetup: MutableState<SegmentSetup?>,
) {
    // Shown while the removal suspends, then replaced by the outcome.
    segmentSetupNote.value = "Removing..."
    segmentSetupNote.value =
        try {
            deps.segments?.remove()
            "Removed - restart Jellyfin to finish"
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation propagates instead of showing the failure note.
            throw ce
        } catch (_: Throwable) {
            "Couldn't remove it. You can uninstall Intro Skipper from your Jellyfin dashboard."
        }
    // The status re-read runs after either outcome, outside the try.
    segmentSetup.value = deps.segments?.status()
}
