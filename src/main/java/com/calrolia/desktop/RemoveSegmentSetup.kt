/*
 * Removes the Intro Skipper plugin through deps.segments: a busy note is shown, replaced by a
 * result message, then the segment setup status is re-read into its state.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.jellyfin.SegmentSetup
import java.util.concurrent.CancellationException

/** Removes Intro Skipper, then refreshes its setup status. */
suspend fun removeSegmentSetup(
    segmentSetupNote: MutableState<String>,
    segmentSetup: MutableState<SegmentSetup?>,
) {
    setSegmentSetupNote(segmentSetupNote, "Removing...")
    setSegmentSetupNote(
        segmentSetupNote,
        try {
            deps.segments?.remove()
            "Removed - restart Jellyfin to finish"
        } catch (cancelled: CancellationException) {
            // Cancellation must not fall into the Throwable branch below, or a cancelled removal
            // would show the failure note.
            throw cancelled
        } catch (_: Throwable) {
            "Couldn't remove it. You can uninstall Intro Skipper from your Jellyfin dashboard."
        },
    )
    // The status is refreshed even after a failed removal, and any error from status() propagates
    // uncaught.
    setSegmentSetup(segmentSetup, deps.segments?.status())
}

private fun setSegmentSetupNote(segmentSetupNote: MutableState<String>, value: String) {
    segmentSetupNote.value = value
}

private fun setSegmentSetup(segmentSetup: MutableState<SegmentSetup?>, value: SegmentSetup?) {
    segmentSetup.value = value
}
