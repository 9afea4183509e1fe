package com.calrolia.desktop

import com.calrolia.tv.model.Library
import com.calrolia.tv.source.MediaSourceBundle

/** Lists the libraries of the wizard source's catalog. */
internal class LoadLibraries(private val wizardSource: MediaSourceBundle) : suspend () -> List<Library> {
    /**
     * Catalog errors are not caught here; callers must handle failure.
     */
    override suspend fun invoke(): List<Library> = wizardSource.catalog.libraries()
}
