/*
 * Asks the wizard source's catalog for its libraries and returns the list unchanged.
 */
package com.calrolia.desktop

import com.calrolia.tv.model.Library
import com.calrolia.tv.source.MediaSourceBundle

internal suspend fun wizardLibraries(wizardSource: MediaSourceBundle): List<Library> =
    wizardSource.catalog.libraries()
