package com.calrolia.desktop.remote

import java.util.Locale

/**
 * Configuration read from environment variables and system properties.
 *
 * Defaults:
 *  - [CONTROL_PLANE_URL] = [PRODUCTION_URL].
 *  - [SENTRY_DSN]        = production DSN when packaged (`jpackage.app-version`
 *                          property present); empty when running unpackaged.
 *
 * Overrides:
 *  - `CALROLIA_CONTROL_PLANE_URL` replaces the control plane URL when not blank.
 *  - `CALROLIA_SENTRY_DSN=""` opts out of Sentry.
 *  - `CALROLIA_SENTRY_DSN="https://..."` sets a specific DSN.
 */
object RemoteConfig {
    /**
     * Used whenever CALROLIA_CONTROL_PLANE_URL is unset, empty or only whitespace. Being const, it
     * is inlined into callers at compile time, so changing it needs those callers rebuilt. Unlike
     * the switches below, the URL, version and DSN are read once when the object first
     * initialises, so later environment changes have no effect. The switches treat any unlisted
     * value, such as "disabled", as on. An empty CALROLIA_SENTRY_DSN disables Sentry even in
     * packaged builds.
     */
    const val PRODUCTION_URL = "https://api.vendor.example"

    /** Production Sentry DSN, used for packaged builds. */
    private const val PRODUCTION_SENTRY_DSN =
        "https://<public-key>@<org-id>.ingest.us.sentry.io/<project-id>"

    /** Resolved control plane URL; a blank override falls back to [PRODUCTION_URL]. */
    val CONTROL_PLANE_URL: String =
        System.getenv("CALROLIA_CONTROL_PLANE_URL")?.takeIf { it.isNotBlank() } ?: PRODUCTION_URL

    /** Packaged app version from `jpackage.app-version`; null when running unpackaged. */
    val APP_VERSION: String? =
        System.getProperty("jpackage.app-version")

    /** Resolved Sentry DSN; empty string disables Sentry. See [resolveSentryDsn]. */
    val SENTRY_DSN: String = resolveSentryDsn(
        envOverride = System.getenv("CALROLIA_SENTRY_DSN"),
        appVersion = APP_VERSION,
    )

    /**
     * Switch for the exposure reconciler, env `CALROLIA_EXPOSURE_RECONCILER` — default ON.
     * `0`/`no`/`off`/`false` turns it off. Read on every access.
     */
    val EXPOSURE_RECONCILER: Boolean
        get() = when (System.getenv("CALROLIA_EXPOSURE_RECONCILER")?.trim()?.lowercase(Locale.ROOT)) {
            "0", "false", "off", "no" -> false
            else -> true
        }

    /**
     * Switch for the desired-state channel, env `CALROLIA_DESIRED_STATE` — default ON.
     * `0`/`no`/`off`/`false` turns it off. Read on every access.
     */
    val DESIRED_STATE_CHANNEL: Boolean
        get() = when (System.getenv("CALROLIA_DESIRED_STATE")?.trim()?.lowercase(Locale.ROOT)) {
            "0", "false", "off", "no" -> false
            else -> true
        }

    /**
     * Switch for remote control, env `CALROLIA_REMOTE_CONTROL` — default ON.
     * `0`/`no`/`off`/`false` turns it off. Read on every access.
     */
    val REMOTE_CONTROL_ALLOWED: Boolean
        get() = when (System.getenv("CALROLIA_REMOTE_CONTROL")?.trim()?.lowercase(Locale.ROOT)) {
            "0", "false", "off", "no" -> false
            else -> true
        }

    /**
     * Resolution rules for [SENTRY_DSN].
     *
     * - explicit non-null [envOverride] wins, including `""` to opt out;
     * - [appVersion]'s presence means "packaged install";
     * - unpackaged installs get an empty DSN.
     */
    internal fun resolveSentryDsn(envOverride: String?, appVersion: String?): String =
        envOverride ?: if (appVersion != null) PRODUCTION_SENTRY_DSN else ""
}
