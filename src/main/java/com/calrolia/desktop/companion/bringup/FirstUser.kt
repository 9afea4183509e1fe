package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.extensions.startupApi
import org.jellyfin.sdk.model.api.StartupUserDto

/** Step 2: fetch the startup user — the default admin account. */
internal suspend fun fetchFirstUser(api: ApiClient): Response<StartupUserDto> =
    api.startupApi.getFirstUser()
