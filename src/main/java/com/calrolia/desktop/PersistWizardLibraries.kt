/*
 * Saves the chosen libraries as reachable, but only when the wizard backend is Jellyfin.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

private suspend fun persistWizardLibraries(
    wizardBackend: MutableState<BackendKind>,
    libraries: Set<String>,
) {
    // Any other backend kind makes this call a no-op.
    if (wizardBackend.value == BackendKind.JELLYFIN) deps.setup.saveReachableLibraries(libraries)
}
