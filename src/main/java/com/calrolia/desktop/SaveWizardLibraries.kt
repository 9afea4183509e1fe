package com.calrolia.desktop

import com.calrolia.tv.source.BackendKind

// Library choices are only saved when the wizard is set up for Jellyfin.
internal suspend fun saveWizardLibraries(
    libraries: Set<String>,
    wizardBackend: BackendKind,
) {
    // Other backends leave any previously saved library set untouched.
    if (wizardBackend == BackendKind.JELLYFIN) deps.setup.saveReachableLibraries(libraries)
}
