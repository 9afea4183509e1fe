/*
 * Invokes the bundle's session-provider reset; unlike SafeSessionResetter, failures propagate to
 * the caller.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

/**
 * Resets the session provider.
 */
internal class SessionResetter(private val bundle: MediaSourceBundle) {
    suspend operator fun invoke() {
        bundle.sessionProvider.reset()
    }
}
