package com.calrolia.desktop.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The install button, as a small state machine.
 *
 * It has no idea what a button is: a press either finds nothing to install, runs the download,
 * hands over the installer, and - only once the installer is on its way - quits; or it fails and
 * puts the button back.
 *
 * **The download and the quit are both injected**, so this can be exercised without a window,
 * without a network, and without closing the process.
 *
 * **Ordering.** The app does not quit while the installer has not been launched: the sequence is
 * "download, launch, and only then quit", and a launch that did not happen is reported as a
 * failure instead of quitting into it. The button stays busy for the *entire* press, download
 * included.
 */
internal class UpdateInstall(
    /** Downloads and verifies the release. */
    private val download: suspend (WindowsRelease) -> DownloadResult,
    private val launch: (DownloadResult.Verified) -> InstallerStart,
    private val quit: () -> Unit,
    /** Awaited after the hand-off, before [quit]. */
    private val settle: suspend () -> Unit = { delay(SETTLE_MS) },
) {

    // Written only by press and reopen; as Compose state, each assignment can recompose whatever
    // reads it.
    var stage by mutableStateOf(UpdateStage.Offered)
        private set

    /**
     * What the button says: the progress sentence while a press runs, and the failure sentence on
     * the way back to [UpdateStage.Offered].
     */
    var status by mutableStateOf<String?>(null)
        private set

    // True through Working and Handed. Handed is never reset, so after a successful hand-off this
    // stays true until the process quits.
    val busy: Boolean get() = stage != UpdateStage.Offered

    /**
     * The press has its own guard, independent of [busy], claimed atomically before anything
     * suspends so two overlapping presses cannot both run.
     */
    private val claimed = AtomicBoolean(false)

    /** Runs one press to its end. */
    suspend fun press(release: WindowsRelease?): Press {
        // No release offered: nothing to install.
        if (release == null) return Press.NothingOffered
        // Checked after the null test, so a press with no release never takes the guard.
        // compareAndSet runs before the first suspension point.
        if (!claimed.compareAndSet(false, true)) return Press.AlreadyRunning

        return try {
            stage = UpdateStage.Working
            status = UpdateCopy.downloading(release.version)

            // Every non-verified result leaves through reopen, which also releases the claim.
            val verified = when (val result = download(release)) {
                is DownloadResult.Verified -> result
                is DownloadResult.HashMismatch ->
                    return reopen(UpdateCopy.HASH_MISMATCH)
                is DownloadResult.SignatureRefused ->
                    return reopen(UpdateCopy.SIGNATURE_REFUSED)
                is DownloadResult.Failed ->
                    return reopen(UpdateCopy.failed(result.message))
                is DownloadResult.Stalled ->
                    return reopen(UpdateCopy.STALLED)
            }

            status = UpdateCopy.STARTING
            val started = launch(verified)
            if (!InstallerOutcome.isOnItsWay(started)) {
                // The installer is not running, so the previous binary is untouched: report
                // "could not start" rather than quitting.
                return reopen(UpdateCopy.couldNotStart(InstallerOutcome.detailFor(started)))
            }

            // A successful press never calls reopen, so the claim stays held and any later press
            // returns AlreadyRunning.
            stage = UpdateStage.Handed
            status = UpdateCopy.HANDED
            // Gives the HANDED sentence time to show before quit. By default this waits SETTLE_MS
            // (900 ms).
            settle()
            quit()
            Press.Installed
        } catch (t: Throwable) {
            // Whatever went wrong, the user is never left looking at a button labelled "Working".
            val message = t.message ?: t::class.simpleName ?: "the update failed"
            // Resets the sentence, stage and claim before rethrowing, including on cancellation.
            // The caller still receives the original throwable.
            reopen(UpdateCopy.failed(message))
            throw t
        }
    }

    private fun reopen(sentence: String): Press {
        status = sentence
        stage = UpdateStage.Offered
        // This is the only place the claim is released, after the status and stage are back to
        // Offered.
        claimed.set(false)
        return Press.Failed
    }

    companion object {
        /** Default pause before quitting. Only the exiting path pays it. */
        const val SETTLE_MS = 900L
    }
}
