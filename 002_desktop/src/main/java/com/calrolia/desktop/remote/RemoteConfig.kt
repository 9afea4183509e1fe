package com.calrolia.desktop.remote

/**
 * The control-plane base URL, resolved from the `CALROLIA_CONTROL_PLANE_URL` environment
 * variable with production as the fallback.
 */
object RemoteConfig {
    /** Production control plane. */
    const val PRODUCTION_URL = "https://api.control-plane.example"

    /** The control-plane base URL: env override if set and not blank, else production. */
    val CONTROL_PLANE_URL: String =
        System.getenv("CALROLIA_CONTROL_PLANE_URL")?.takeIf { it.isNotBlank() } ?: PRODUCTION_URL

    /** Production desktop client's Sentry DSN. */
    private const val PRODUCTION_SENTRY_DSN = "SENTRY_DSN_PLACEHOLDER"

    /** The desktop client's Sentry DSN. `CALROLIA_SENTRY_DSN` overrides it. */
    val SENTRY_DSN: String = System.getenv("CALROLIA_SENTRY_DSN") ?: PRODUCTION_SENTRY_DSN
}
