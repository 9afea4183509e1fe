package com.calrolia.tv.source

/** The kind of media server behind a connection. */
enum class BackendKind { JELLYFIN }

/** The kind named by the control plane's `serverKind`; null for a missing or unknown kind. */
fun backendKindFromWire(serverKind: String?): BackendKind? = when (serverKind?.trim()?.lowercase()) {
    "jellyfin" -> BackendKind.JELLYFIN
    else -> null
}

/** The control plane's `serverKind` for this kind. */
fun BackendKind.controlPlaneServerKind(): String? = when (this) {
    BackendKind.JELLYFIN -> "jellyfin"
}
