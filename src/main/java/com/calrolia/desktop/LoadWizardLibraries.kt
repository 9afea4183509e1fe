/*
 * Fetches the library list from the wizard source's catalog.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

private suspend fun loadWizardLibraries(wizardSource: MediaSourceBundle) =
    wizardSource.catalog.libraries()
