package com.calrolia.tv.source

/** Everything one media source offers: its catalog, its sessions and its set-up steps. */
class MediaSourceBundle(
    val catalog: MediaCatalog,
    val sessionProvider: MediaSessionProvider,
    val setupFlow: SetupFlow,
)
