/*
 * Builds the bundle for a backend kind. The catalog and session provider share one client
 * provider, while the set-up flow is built on the set-up controller.
 */
package com.calrolia.tv.source

import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinMediaCatalog
import com.calrolia.tv.source.jellyfin.JellyfinMediaSessionProvider
import com.calrolia.tv.source.jellyfin.JellyfinSetupFlow
import com.calrolia.tv.source.jellyfin.SetupController

/** Builds the source bundle for a backend kind. */
class MediaSourceFactory(private val clients: JellyfinClientProvider, private val setup: SetupController) {
    /**
     * The when has no else branch, so adding a BackendKind stops compilation until this method
     * gets a branch for it.
     */
    fun create(kind: BackendKind): MediaSourceBundle = when (kind) {
        BackendKind.JELLYFIN -> MediaSourceBundle(
            catalog = JellyfinMediaCatalog(clients),
            sessionProvider = JellyfinMediaSessionProvider(clients),
            setupFlow = JellyfinSetupFlow(setup),
        )
    }
}
