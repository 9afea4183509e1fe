package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.extensions.startupApi
import org.jellyfin.sdk.model.api.StartupUserDto

/** Step 3: set the admin account's name and password. */
internal suspend fun updateStartupUser(api: ApiClient, request: BringUpRequest): Response<Unit> =
    api.startupApi.updateStartupUser(
        StartupUserDto(name = request.adminUser, password = request.adminPassword),
    )
