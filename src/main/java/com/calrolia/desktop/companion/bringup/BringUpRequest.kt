package com.calrolia.desktop.companion.bringup

/**
 * What the caller wants brought up.
 */
data class BringUpRequest(
    val baseUrl: String,
        val adminUser: String,
        val adminPassword: String,
        val folders: List<MediaFolder>,
        val hostVideo: HostVideoFacts,
        val serverName: String? = null,
        /**
     * Allows going ahead against a server that is already configured.
     * Off by default.
     */
    val allowConfiguredServer: Boolean = false,
        val uiCulture: String = "en-US",
        val metadataCountryCode: String = "US",
        val preferredMetadataLanguage: String = "en",
        val refreshAfterCreate: Boolean = true,
)
