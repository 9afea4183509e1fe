package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

/**
 * Resets the session provider, swallowing failures.
 */
internal class SafeSessionResetter(private val bundle: MediaSourceBundle) {
    suspend operator fun invoke() {
        // Any exception thrown by reset is caught and dropped, so callers never see a failure.
        runCatching { bundle.sessionProvider.reset() }
    }
}
