package com.calrolia.desktop.remote

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteEnableController(
    private val agentLifecycle: RemoteAgentLifecycle,
    private val nativeRemote: NativeRemoteController,
    private val pairingStarter: PairingStarter,
) {
    private val tailscale = TailscaleController()
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Idle)
    private val enableMutex = Mutex()
    private val wizardEnableInFlight = AtomicBoolean(false)

    /**
     * Turn watch-from-anywhere on. If another [enable] call is already running,
     * this call returns at once. If a background check holds [enableMutex], this
     * call waits for it before running the chain.
     *
     * Cancellation is rethrown; any other failure is reported through [fail]
     * with a short detail of what broke.
     */
    suspend fun enable() {
        // Only the first concurrent caller passes; later callers return without waiting, and the
        // reset in finally lets a failed or cancelled run be retried.
        if (!wizardEnableInFlight.compareAndSet(false, true)) return
        try {
            // This check only picks the status message; the lock can change hands before withLock,
            // which waits either way.
            if (enableMutex.isLocked) {
                working("Finishing a background check")
            }
            enableMutex.withLock {
                try {
                    enableChain()
                } catch (ce: CancellationException) {
                    // Rethrown so a cancelled enable is not shown to the user as a failure.
                    throw ce
                } catch (t: Throwable) {
                    // The detail is the message if non-blank, else the class name, else "unknown
                    // error".
                    fail(
                        "Something went wrong while turning on watch-from-anywhere. " +
                            "Try again in a moment. (${t.message?.takeIf { it.isNotBlank() } ?: t::class.simpleName ?: "unknown error"})"
                    )
                }
            }
        } finally {
            wizardEnableInFlight.set(false)
        }
    }

    /**
     * Run the winget install of Tailscale and, once it is installed, run [enable].
     * Install failures and errors leave the state at [RemoteEnableState.TailscaleMissing].
     */
    suspend fun installTailscale() {
        try {
            working("Installing Tailscale - approve the Windows prompt if one appears")
            // If an enable is already running, the enable call here returns at once.
            when (val r = tailscale.installViaWinget()) {
                is InstallResult.Installed -> enable()
                is InstallResult.Failed -> _state.value = RemoteEnableState.TailscaleMissing(r.message)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            _state.value = RemoteEnableState.TailscaleMissing(
                t.message?.takeIf { it.isNotBlank() } ?: t::class.simpleName ?: "unknown error"
            )
        }
    }
}
