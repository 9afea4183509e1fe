package com.calrolia.desktop

import com.calrolia.desktop.remote.DisableRemoteOutcome

/**
 * Turns off remote hosting via [tearDownRemoteIfHub] first, then clears the stored accounts.
 */
internal suspend fun tearDownAndClearAccounts(tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome) {
    // The returned outcome is ignored, so accounts are cleared whatever the remote teardown
    // reports.
    tearDownRemoteIfHub()
    deps.accounts.clear()
}
