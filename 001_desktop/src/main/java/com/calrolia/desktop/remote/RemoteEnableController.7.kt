package com.calrolia.desktop.remote

import kotlinx.coroutines.sync.Mutex

class RemoteEnableController {
    private val enableMutex = Mutex()

    /**
     * The display-less enable entry point: runs the chained enable work while holding the
     * enable mutex.
     *
     *  - [AutoEnableOutcome.Busy] — another enable is already in flight.
     *
     * [hasScope] is passed through to the chained enable work unchanged.
     */
    suspend fun enableHeadless(hasScope: Boolean? = null): AutoEnableOutcome {
        // tryLock never suspends, so a concurrent caller gets Busy instead of queuing.
        if (!enableMutex.tryLock()) return AutoEnableOutcome.Busy
        return try {
            enableHeadlessChain(hasScope)
        } finally {
            // Released even on exception or cancellation, so a failed enable cannot block later
            // ones.
            enableMutex.unlock()
        }
    }

}
