/*
 * Installs segment support through deps.segments, shows progress and the outcome in a note, then
 * refreshes the stored setup status.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.source.jellyfin.SegmentSetup

import java.util.concurrent.CancellationException

private suspend fun installSegmentSetup(
  segmentSetupNote: MutableState<String?>,
  segmentSetup: MutableState<SegmentSetup?>,
) {
  // Set first so the note shows progress while install suspends.
  segmentSetupNote.value = "Setting up..."
  segmentSetupNote.value =
    try {
      deps.segments?.install()
      "Installed - restart Jellyfin, then it works through your library"
    } catch (error: CancellationException) {
      // Rethrown so that cancellation is not reported as a failed setup.
      throw error
    } catch (_: Throwable) {
      "Couldn't set it up. You can install Intro Skipper from your Jellyfin dashboard."
    }
  // The status is read after either outcome, and is null when deps.segments is null.
  segmentSetup.value = deps.segments?.status()
}
