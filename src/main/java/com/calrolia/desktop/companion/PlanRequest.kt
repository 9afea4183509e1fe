package com.calrolia.desktop.companion

/**
 * The decoded plan request body.
 */
data class PlanRequest(
    val jellyfinUrl: String,
    val adminUser: String,
    val adminPassword: String,
    val mediaRoot: String,
    val serverMediaRoot: String? = null,
    val serverName: String? = null,
    val allowConfiguredServer: Boolean = false,
)
