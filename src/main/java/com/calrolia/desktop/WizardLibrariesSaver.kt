package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.jellyfin.SetupController

/** The setup wizard's library save: commit the chosen libraries via [SetupController]. Jellyfin
 *  only — any other backend saves nothing here. */
internal class WizardLibrariesSaver(
    private val wizardBackend: MutableState<BackendKind>,
) : suspend (Set<String>) -> Unit {
    override suspend fun invoke(libraries: Set<String>) {
        // The backend is read when saving, not at construction, so switching backend mid-wizard
        // decides whether anything is saved.
        if (wizardBackendValue(wizardBackend) == BackendKind.JELLYFIN) {
            deps.setup.saveReachableLibraries(libraries)
        }
    }
}

private fun wizardBackendValue(wizardBackend: MutableState<BackendKind>): BackendKind = wizardBackend.value
