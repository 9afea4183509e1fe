package com.calrolia.desktop.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.calrolia.desktop.remote.tailscale.TailscaleCli
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class RemoteEnableController(
    internal val tailscale: TailscaleCli,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Idle)
    private val enableMutex = Mutex()

    // Set while an enable started from here runs, so a second call returns at once.
    private val wizardEnableInFlight = AtomicBoolean(false)

    suspend fun enable() {
        // Only one enable started here runs at a time; a second call returns at once rather than
        // queueing behind the mutex.
        if (!wizardEnableInFlight.compareAndSet(false, true)) return
        try {
            // The mutex can be held by another holder, so show progress before waiting for it
            // here.
            if (enableMutex.isLocked) {
                working("Finishing a background check")
            }
            enableMutex.withLock {
                try {
                    clearHubYield()
                    enableChain()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being shown as
                    // a failure.
                    throw e
                } catch (e: Throwable) {
                    // Anything that escapes the inner steps is reported so the
                    // user gets a message and can try again.
                    val detail = e.message?.takeIf { !it.isBlank() }
                        ?: e::class.simpleName
                        ?: "unknown error"
                    fail(
                        "Something went wrong while turning on watch-from-anywhere. " +
                            "Try again in a moment. ($detail)",
                    )
                }
            }
        } finally {
            // Cleared in finally so a failed or cancelled run never blocks later calls.
            wizardEnableInFlight.set(false)
        }
    }

    /**
     * Install Tailscale, then flow straight into [enable].
     */
    suspend fun installTailscale() {
        try {
            working("Installing Tailscale - approve the Windows prompt if one appears")
            // If an enable is already in flight, the enable() after install returns immediately.
            when (val install = tailscale.ensureInstalled()) {
                is InstallResult.Installed -> enable()
                is InstallResult.Failed ->
                    _state.value = RemoteEnableState.TailscaleMissing(install.message)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Unexpected failures are shown as a missing-Tailscale state.
            _state.value = RemoteEnableState.TailscaleMissing(
                e.message?.takeIf { !it.isBlank() } ?: e::class.simpleName ?: "unknown error",
            )
        }
    }
}
