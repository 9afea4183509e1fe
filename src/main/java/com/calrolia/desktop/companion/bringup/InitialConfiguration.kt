package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.extensions.startupApi
import org.jellyfin.sdk.model.api.StartupConfigurationDto

/** Step 1: the startup configuration DTO (serverName/UICulture/country/metadata language). */
internal suspend fun sendInitialConfiguration(api: ApiClient, request: BringUpRequest): Response<Unit> =
    api.startupApi.updateInitialConfiguration(
        StartupConfigurationDto(
            request.serverName,
            request.uiCulture,
            request.metadataCountryCode,
            request.preferredMetadataLanguage,
        ),
    )
