package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.Response
import org.jellyfin.sdk.api.client.extensions.startupApi

/** Step 4: mark the startup wizard as complete. */
internal suspend fun completeWizard(api: ApiClient): Response<Unit> =
    api.startupApi.completeWizard()
