package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.MediaSourceSelection

/**
 * Seeds [MediaSourceSelection] from the saved preferences and returns the
 * resulting backend kind.
 */
internal class BackendKindSeeder(private val prefs: AppPrefs) {
    /**
     * The return type is inferred from seedFrom, so it changes if seedFrom's result type changes.
     */
    suspend operator fun invoke() = MediaSourceSelection.seedFrom(prefs)
}
